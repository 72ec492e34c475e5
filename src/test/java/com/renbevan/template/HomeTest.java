/*
 * Drives the home screen of MainActivity against the stub server with remote keys. openHome builds
 * the activity, checks that the loading screen is up, and runs the looper until seven rows and six
 * hero items have arrived; the tests then read the view's state directly or by reflection. They
 * cover how rows and hero are filled, the hero slider's timer and its stop on destroy, the sidebar
 * order and exit dialog, the three hero buttons, poster focus across rows, live channel search,
 * and the menu left usable when the server fails.
 */
package com.renbevan.template;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set by openHome for each test that calls it; the failing-server test assigns only main and
     * home.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private MainActivity.EproXHomeView home;

    private void openHome() throws Exception {
        StubServer.useStub(true);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        main = controller.get();
        home = ReflectionHelpers.getField(main, "homeView");
        assertTrue(home.isLoadingScreen);
        // Right after setup the loading screen is still up. Host.waitUntil then idles the main
        // looper in 50 ms steps until both counts are reached or 30 s pass.
        Host.waitUntil(() -> home.rowDataMap.size() == 7 && home.heroItems.size() == 6);
    }

    /**
     * Maps a row to its stream ids in order, so a whole row can be compared in one assertEquals.
     */
    private static List<String> ids(List<MovieActivity.Movie> row) {
        List<String> ids = new ArrayList<>();
        for (MovieActivity.Movie m : row) ids.add(m.stream_id);
        return ids;
    }

    @Test
    @Config(qualifiers = "tr")
    public void homeFillsHeroAndRowsFromTheFilteredCategories() throws Exception {
        // Once openHome returns with all rows filled, the loading screen must be gone.
        openHome();
        assertFalse(home.isLoadingScreen);
        // Movies of the 9th category left after "TR: Belgesel" and "TR: ANIMASYON" are dropped (the
        // latter under a Turkish locale too), then of the 16th-18th.
        assertEquals(List.of("1028", "1029", "1030", "1031", "1032", "1033"), ids(home.rowDataMap.get(0)));
        assertEquals("Altın Yolculuk (2024)", home.rowDataMap.get(0).get(0).name);
        assertEquals(List.of("1055", "1056", "1057"), ids(home.rowDataMap.get(2)));
        assertEquals(List.of("1058", "1059", "1060"), ids(home.rowDataMap.get(3)));
        assertEquals(List.of("1061", "1062", "1063"), ids(home.rowDataMap.get(5)));
        // Series rows 1, 4 and 6 take series categories 0, 2 and 1.
        assertEquals(List.of("3001", "3002"), ids(home.rowDataMap.get(1)));
        assertEquals(List.of("3005", "3006"), ids(home.rowDataMap.get(4)));
        assertEquals(List.of("3003", "3004"), ids(home.rowDataMap.get(6)));

        // Picks the hero by stream id rather than by position. If none matches, hero stays null
        // and the next line fails with a NullPointerException.
        MainActivity.EproXHomeView.HeroItem hero = null;
        for (MainActivity.EproXHomeView.HeroItem h : home.heroItems) if (h.streamId.equals("1031")) hero = h;
        assertEquals("Yıldız Miras (2017)", hero.title);
        assertEquals("Aksiyon", hero.genre);
        assertEquals("8.7", hero.rating);
        assertEquals("mkv", hero.extension);
        assertTrue(hero.plot.startsWith("Yıldız miras üzerine"));
        assertTrue(hero.backdropUrl.endsWith("/images/backdrop/1031.png"));

        // One 7 s step of the looper clock moves the slider on by exactly one item. After destroy,
        // the same step leaves the index where it was.
        int index = ReflectionHelpers.getField(home, "currentHeroIndex");
        Host.idle(7000);
        assertEquals(index + 1, (int) ReflectionHelpers.getField(home, "currentHeroIndex"));
        controller.destroy();
        Host.idle(7000);
        assertEquals("the slider stops with the screen", index + 1, (int) ReflectionHelpers.getField(home, "currentHeroIndex"));
    }

    @Test
    public void aServerThatFailsLiftsTheLoadingScreenForTheMenu() throws Exception {
        // The /yok path makes the stub server refuse the content requests; the context returned by
        // useStub is reused to store that URL.
        ApiClient.saveServerUrl(StubServer.useStub(true), StubServer.url() + "/yok");
        main = Host.open(MainActivity.class, new Intent());
        home = ReflectionHelpers.getField(main, "homeView");
        // The wait ends only once the loading screen lifts, and a failure toast is expected by
        // then.
        Host.waitUntil(() -> !home.isLoadingScreen);
        assertEquals("İçerik yüklenemedi", ShadowToast.getTextOfLatestToast());
        // Five Downs from the first sidebar item reach the sixth item, which opens
        // SettingsActivity. The sidebar test below reaches it the same way: four screens, update,
        // then settings.
        for (int i = 0; i < 5; i++) Host.press(main, KEYCODE_DPAD_DOWN);
        Host.press(main, KEYCODE_DPAD_CENTER);
        Host.started(main, SettingsActivity.class);
    }

    @Test
    public void sidebarOpensEachScreenAndBackAsksBeforeLeaving() throws Exception {
        openHome();
        Class<?>[] screens = {LiveActivity.class, MovieActivity.class, SeriesActivity.class, FavoriteActivity.class};
        for (Class<?> screen : screens) {
            // Focus starts on the first sidebar item. Each pass opens the focused screen with OK
            // and then steps down, so the items run Live, Movies, Series, Favourites.
            Host.press(main, KEYCODE_DPAD_CENTER);
            Host.started(main, screen.asSubclass(android.app.Activity.class));
            Host.press(main, KEYCODE_DPAD_DOWN);
        }
        // The fifth item is taken with ENTER rather than OK and starts an update instead of a
        // screen. The sixth opens settings and the seventh the exit dialog.
        Host.press(main, KEYCODE_ENTER);
        assertTrue(home.isUpdating);
        Host.press(main, KEYCODE_DPAD_DOWN, KEYCODE_ENTER);
        Host.started(main, SettingsActivity.class);

        Host.press(main, KEYCODE_DPAD_DOWN, KEYCODE_ENTER);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals("Çıkış Yap", shadowOf(exit).getTitle().toString());
        // The negative button keeps the app open. The 10 ms idle lets the dismissal run before the
        // dialog is checked.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(10);
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());

        // Back raises the same exit dialog, and its positive button finishes the activity.
        Host.press(main, KEYCODE_BACK);
        exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(10);
        assertTrue(main.isFinishing());
    }

    @Test
    public void heroButtonsPlayShowTheTrailerAndOpenTheDetail() throws Exception {
        openHome();
        MainActivity.EproXHomeView.HeroItem hero = home.heroItems.get(0);
        // Right moves from the sidebar onto the hero's first button, which plays the first hero
        // item. Its stream URL is built from the item's id and container extension.
        Host.press(main, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        Intent play = Host.started(main, PlayerActivity.class);
        assertEquals(ApiClient.getMovieStreamUrl(hero.streamId, hero.extension), play.getStringExtra("stream_url"));
        assertEquals(hero.title, play.getStringExtra("movie_name"));

        // The next button to the right shows the trailer dialog, which is closed here by its KAPAT
        // button.
        Host.press(main, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        Dialog trailer = ShadowDialog.getLatestDialog();
        assertTrue(trailer.isShowing());
        Button close = find(trailer.getWindow().getDecorView(), Button.class, "KAPAT");
        close.performClick();
        assertFalse(trailer.isShowing());
        // Back closes it too, and releases its player.
        Host.press(main, KEYCODE_DPAD_CENTER);
        // OK, with focus still on the trailer button, reopens the dialog. The player is taken from
        // the PlayerView in the dialog's window.
        trailer = ShadowDialog.getLatestDialog();
        ExoPlayer video = (ExoPlayer) find(trailer.getWindow().getDecorView(), PlayerView.class, null).getPlayer();
        // Back is sent to the dialog itself as a down and up pair, as a remote sends it.
        trailer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_BACK));
        trailer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KEYCODE_BACK));
        Host.idle(10);
        assertFalse(trailer.isShowing());
        assertTrue(video.isReleased());

        // The third button opens the movie detail; category_id is "0" for this hero item.
        Host.press(main, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        Intent detail = Host.started(main, DetailActivity.class);
        assertEquals(hero.streamId, detail.getStringExtra("stream_id"));
        assertEquals("0", detail.getStringExtra("category_id"));
    }

    /** The first view of type in the tree, with text when one is given. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Searches depth first, parent before children, and returns null when nothing matches.
        // When text is given, the match is read through a Button cast, so text is used only with
        // Button types here.
        if (type.isInstance(view) && (text == null || ((Button) view).getText().toString().equals(text))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void postersOpenTheMovieOrTheSeriesDetail() throws Exception {
        openHome();
        // Right enters the hero, Down reaches the first row, and Right moves to its second poster,
        // 1029.
        Host.press(main, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        Intent movie = Host.started(main, DetailActivity.class);
        assertEquals("1029", movie.getStringExtra("stream_id"));
        assertEquals("Demir Kaçış (2015)", movie.getStringExtra("movie_name"));

        // Down keeps the column, so index 1 of row 1 is the series 3002.
        Host.press(main, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        Intent series = Host.started(main, SeriesDetailActivity.class);
        assertEquals("3002", series.getStringExtra("series_id"));
        assertEquals("Bizim Mahalle Hikayesi", series.getStringExtra("series_name"));

        // From the 6th poster of the first row, Down lands on the last poster of the shorter row.
        Host.press(main, KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
        // Up returns to row 0 at index 1, and four Rights reach index 5. Row 1 has only two
        // posters, so Down clamps to index 1, which is 3002 again.
        Host.press(main, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals("3002", Host.started(main, SeriesDetailActivity.class).getStringExtra("series_id"));
    }

    @Test
    public void searchMatchesLiveChannelsFromThreeCharactersAndOpensLiveTv() throws Exception {
        openHome();
        // The live channel list fills separately from the rows. Search matches against that list,
        // so the test waits until all six channels are loaded.
        Host.idle(10000);
        Host.waitUntil(() -> ((List<?>) ReflectionHelpers.getField(main, "allLiveChannels")).size() == 6);
        // Right then Up put focus on the search entry, which OK opens as a dialog.
        Host.press(main, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP);

        // Two characters are too few, so the search stays inactive.
        Host.answer(main, "ha");
        assertFalse(home.isSearchActive);

        // Five characters match exactly one channel, 504 in category 52. OK then opens LiveTV at
        // that channel.
        Host.answer(main, "HABER");
        assertTrue(home.isSearchActive);
        assertEquals(1, home.searchResults.size());
        Host.press(main, KEYCODE_DPAD_CENTER);
        Intent live = Host.started(main, LiveActivity.class);
        assertEquals("504", live.getStringExtra("start_stream_id"));
        assertEquals("52", live.getStringExtra("start_category_id"));
    }
}
