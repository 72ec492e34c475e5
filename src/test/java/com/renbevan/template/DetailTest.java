/*
 * Opens the movie and series detail screens against the stub provider and reads DetailView and
 * SeriesDetailView state by reflection. Watch positions are saved first so the play intents can be
 * checked for them. The series-info tests open a series the stub doesn't know and wait for its
 * toast. They then call the private processSeriesData with hand-written JSON, so parsing cases are
 * fed directly without the network.
 */
package com.renbevan.template;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/** The movie and the series detail screens. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    @Test
    public void movieDetailPlaysFromTheKeptPositionAndShowsSimilarTitles() throws Exception {
        Context context = StubServer.useStub(true);
        // 4000 of 10000 ms watched, so play should start at 4000.
        WatchHistoryProvider.savePosition(context, "1031", 4000, 10000);
        // As the home screen opens it: no image, category "0".
        DetailActivity detail = Host.open(DetailActivity.class, new Intent()
                .putExtra("stream_id", "1031").putExtra("movie_name", "Yıldız Miras (2017)").putExtra("category_id", "0"));
        DetailView view = Host.contentView(detail);
        // Since the category is "0", similar titles come from movie_data's category. The stub
        // gives five once 1031 itself is dropped.
        Host.waitUntil(() -> ((List<?>) ReflectionHelpers.getField(view, "similarMovies")).size() == 5);
        assertEquals("Aksiyon", ReflectionHelpers.getField(view, "genre"));
        assertEquals("2017-04-15", ReflectionHelpers.getField(view, "year"));
        assertTrue(((String) ReflectionHelpers.getField(view, "plot")).startsWith("Yıldız miras üzerine"));

        Host.press(detail, KEYCODE_DPAD_CENTER);
        Intent play = Host.started(detail, PlayerActivity.class);
        // The stub's movie_data gives mkv, so the URL must no longer end in mp4.
        assertEquals(ApiClient.getMovieStreamUrl("1031", "mkv"), play.getStringExtra("stream_url"));
        assertEquals("1031", play.getStringExtra("stream_id"));
        assertEquals(4000, play.getLongExtra("start_pos", -1));

        // Right moves from play to trailer; Center opens the trailer dialog.
        Host.press(detail, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Right again reaches the favourite button, and Center adds the movie.
        Host.press(detail, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        assertEquals("Favorilere eklendi", ReflectionHelpers.getField(view, "notificationMsg"));
        FavoriteManager.FavItem fav = FavoriteManager.getByType(context, "movie").get(0);
        assertEquals("1031", fav.id);
        // The intent carried no image, so the favourite's icon came from info.movie_image.
        assertTrue(fav.icon.endsWith("/images/poster/1031.png"));
        // A second Center on the same button removes the favourite again.
        Host.press(detail, KEYCODE_DPAD_CENTER);
        assertEquals("Favorilerden çıkarıldı", ReflectionHelpers.getField(view, "notificationMsg"));

        // Down enters the similar row and Right moves to its second title, 1029. Its detail gets
        // the category taken from movie_data.
        Host.press(detail, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        Intent similar = Host.started(detail, DetailActivity.class);
        assertEquals("1029", similar.getStringExtra("stream_id"));
        assertEquals("10", similar.getStringExtra("category_id"));

        // Fields sent as JSON null leave what is shown.
        view.setFullDetails(JsonParser.parseString("{\"info\":{\"plot\":null,\"genre\":null}}").getAsJsonObject());
        assertEquals("Aksiyon", ReflectionHelpers.getField(view, "genre"));
    }

    private static SeriesDetailView openSeries(String id, String name) throws Exception {
        // Only the id and name are given, as a grid would send them.
        SeriesDetailActivity detail = Host.open(SeriesDetailActivity.class, new Intent()
                .putExtra("series_id", id).putExtra("series_name", name));
        return Host.contentView(detail);
    }

    @Test
    public void seriesDetailResumesOrStartsAnEpisodeAndTogglesTheFavourite() throws Exception {
        Context context = StubServer.useStub(true);
        // A kept position for the first episode makes playing it ask whether to resume.
        WatchHistoryProvider.savePosition(context, "40001", 3000, 10000);
        SeriesDetailView view = openSeries("3001", "Kuzey Güney Rüzgarı");
        SeriesDetailActivity detail = (SeriesDetailActivity) view.getContext();
        // The stub's series 3001 has two seasons, of three and two episodes.
        Host.waitUntil(() -> ((List<?>) ReflectionHelpers.getField(view, "seasons")).size() == 2);
        List<List<SeriesDetailActivity.Episode>> episodes = ReflectionHelpers.getField(view, "episodesBySeason");
        assertEquals(3, episodes.get(0).size());
        assertEquals(2, episodes.get(1).size());

        // Down enters the episode row; Center on the first episode, which has a kept position,
        // raises the resume dialog.
        Host.press(detail, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("İzlemeye Devam Et", shadowOf(resume).getTitle().toString());
        resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the button's click work finish before the started intent is read.
        Host.idle(10);
        Intent play = Host.started(detail, PlayerActivity.class);
        assertEquals(ApiClient.getSeriesStreamUrl("40001", "mp4"), play.getStringExtra("stream_url"));
        // The player title is the series name plus season and episode, both padded to two digits.
        assertEquals("Kuzey Güney Rüzgarı - S01E01", play.getStringExtra("movie_name"));
        assertEquals(3000, play.getLongExtra("start_pos", -1));

        // The second episode has no kept position, so it starts at 0 with its own mkv extension.
        Host.press(detail, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        play = Host.started(detail, PlayerActivity.class);
        assertEquals(ApiClient.getSeriesStreamUrl("40002", "mkv"), play.getStringExtra("stream_url"));
        assertEquals(0, play.getLongExtra("start_pos", -1));

        // Up returns to the buttons and two Rights reach the favourite.
        Host.press(detail, KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        assertTrue(FavoriteManager.isFavorite(context, "3001"));
        assertEquals("Favorilere eklendi", ReflectionHelpers.getField(view, "notificationMsg"));
    }

    /** Opens the detail of a series the provider doesn't know, then gives it json as its info. */
    private static SeriesDetailActivity seriesWithInfo(String json) throws Exception {
        StubServer.useStub(true);
        // Id "0" is unknown to the stub, so the screen starts with no seasons and shows its toast.
        SeriesDetailActivity detail = (SeriesDetailActivity) openSeries("0", "Yok").getContext();
        Host.waitUntil(() -> "Sezon bilgisi bulunamadı.".equals(ShadowToast.getTextOfLatestToast()));
        // processSeriesData is private, so it is called by reflection with the given JSON.
        ReflectionHelpers.callInstanceMethod(detail, "processSeriesData", ClassParameter.from(com.google.gson.JsonObject.class,
                JsonParser.parseString(json).getAsJsonObject()));
        // Lets the screen finish the work started by processSeriesData before the test reads the
        // view.
        Host.idle(10);
        return detail;
    }

    /** Null fields, as providers often send them, count as missing. */
    @Test
    public void seasonsComeFromTheEpisodeKeysWhenNoneAreSent() throws Exception {
        // Keys "2", "1" and "x" with no seasons array should yield three seasons. Null title,
        // cover, plot and genre must not break parsing.
        SeriesDetailActivity detail = seriesWithInfo("{\"info\":{\"cover\":null,\"plot\":null,\"genre\":null},"
                + "\"episodes\":{\"2\":[{\"id\":\"b\",\"title\":null}],\"1\":[{\"id\":\"a\",\"title\":\"A\",\"info\":{\"plot\":null}}],"
                + "\"x\":[{\"id\":\"c\"}]}}");
        SeriesDetailView view = Host.contentView(detail);
        List<SeriesDetailActivity.Season> seasons = ReflectionHelpers.getField(view, "seasons");
        List<List<SeriesDetailActivity.Episode>> episodes = ReflectionHelpers.getField(view, "episodesBySeason");
        // Seasons are ordered by number, so "x", read as 1, lies between "1" and "2".
        assertEquals(3, seasons.size());
        assertEquals("1. Sezon", seasons.get(0).name);
        assertEquals("2. Sezon", seasons.get(2).name);
        // "x" counts as season 1 and is read from key "1".
        assertEquals("a", episodes.get(0).get(0).id);
        assertEquals("a", episodes.get(1).get(0).id);
        // A null title falls back to a default label, and a missing extension to mp4.
        assertEquals("Bölüm", episodes.get(2).get(0).title);
        assertEquals("mp4", episodes.get(2).get(0).container_extension);
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp")
    public void episodeRowFollowsTheFocusAndSkipsAnEmptySeason() throws Exception {
        StringBuilder twenty = new StringBuilder("{\"id\":\"e1\"}");
        // Twenty episodes in season 1 are more than one row shows; season 2 gets none.
        for (int i = 2; i <= 20; i++) twenty.append(",{\"id\":\"e").append(i).append("\"}");
        SeriesDetailActivity detail = seriesWithInfo("{\"seasons\":[{\"season_number\":1,\"name\":\"S1\"},"
                + "{\"season_number\":2,\"name\":\"S2\"}],\"episodes\":{\"1\":[" + twenty + "]}}");
        SeriesDetailView view = Host.contentView(detail);
        // Down enters the episode row and nineteen Rights move focus to the 20th.
        Host.press(detail, KEYCODE_DPAD_DOWN);
        for (int i = 1; i < 20; i++) Host.press(detail, KEYCODE_DPAD_RIGHT);
        // The view is drawn onto a bitmap so the recorded text calls show where each label landed.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        float labelX = -1;
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            // The last draw of the 20th label gives its x; it must fall inside the view width.
            if (drawn.getDrawnTextEvent(i).text.equals("20. Bölüm")) labelX = drawn.getDrawnTextEvent(i).x;
        }
        assertTrue("the focused 20th episode is drawn on screen", labelX > 0 && labelX < view.getWidth());

        // Up, Right picks the empty second season. Down then finds no episodes, so Center starts
        // nothing.
        Host.press(detail, KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
