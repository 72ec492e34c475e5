/*
 * Drives the movie and series screens with D-pad keys against the stub provider. firstId reads the
 * views' private lists by reflection to see what has loaded. Each browse test waits for the first
 * category's first item and opens a detail, checking the extras it gets. It then walks the sidebar
 * to a locked category and answers the PIN dialog wrongly, then with ApiClient.PARENTAL_PIN. One
 * test points the server at a stub path that gives no categories, and one fills each grid with
 * twenty items to check that focus scrolls its row into view.
 */
package com.renbevan.template;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The movie and series screens: categories, their grid, the parental PIN and the way to the detail.
 * The PIN is checked under a Turkish locale, where "I" lowercases to a dotless "ı".
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Gives "" for an empty list, so a wait can test for an empty grid. The field names are the
     * views' private ones; renaming those fields breaks these tests.
     */
    private static String firstId(View view, String listField, String idField) {
        List<?> items = ReflectionHelpers.getField(view, listField);
        return items.isEmpty() ? "" : ReflectionHelpers.getField(items.get(0), idField);
    }

    @Test
    @Config(qualifiers = "tr")
    public void moviesShowTheFirstCategoryAndOpenTheDetail() throws Exception {
        StubServer.useStub(true);
        MovieActivity movies = Host.open(MovieActivity.class, new Intent());
        MovieView grid = Host.contentView(movies);
        // Polls until the first title of the first category has loaded.
        Host.waitUntil(() -> firstId(grid, "movies", "stream_id").equals("1001"));
        // The stub serves 22 VOD categories.
        assertEquals(22, ((List<?>) ReflectionHelpers.getField(grid, "categories")).size());

        // The sidebar moves on to the second category without loading it; the grid keeps the first.
        Host.press(movies, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        Intent detail = Host.started(movies, DetailActivity.class);
        assertEquals("1002", detail.getStringExtra("stream_id"));
        assertEquals("Rüzgar Kaçış (2016)", detail.getStringExtra("movie_name"));
        // The first category's id, "1", travels with the title into the detail.
        assertEquals("1", detail.getStringExtra("category_id"));
        // The image is an absolute URL, so only its ending is checked.
        assertEquals(true, detail.getStringExtra("movie_image").endsWith("/images/poster/1002.png"));

        // An empty category leaves the grid empty, so Right on the locked one asks for its list.
        Host.press(movies, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT);
        // Eight Downs from the top of the sidebar reach the empty category, and Center loads it.
        for (int i = 0; i < 8; i++) Host.press(movies, KEYCODE_DPAD_DOWN);
        Host.press(movies, KEYCODE_DPAD_CENTER);
        Host.waitUntil(() -> firstId(grid, "movies", "stream_id").isEmpty());
        // Twelve more Downs reach the locked category. Right then raises the PIN dialog, whose
        // title answer returns.
        for (int i = 0; i < 12; i++) Host.press(movies, KEYCODE_DPAD_DOWN);
        // A wrong PIN gives the error toast; two seconds later the grid is still empty.
        assertEquals("Ebeveyn Kilidi", Host.answer(movies, KEYCODE_DPAD_RIGHT, "9999"));
        assertEquals("Hatalı Şifre!", ShadowToast.getTextOfLatestToast());
        Host.idle(2000);
        assertEquals("", firstId(grid, "movies", "stream_id"));
        Host.answer(movies, ApiClient.PARENTAL_PIN);
        // The right PIN loads the locked category, whose first title is 1064.
        Host.waitUntil(() -> firstId(grid, "movies", "stream_id").equals("1064"));
    }

    @Test
    @Config(qualifiers = "tr")
    public void seriesShowTheFirstCategoryAndOpenTheDetail() throws Exception {
        StubServer.useStub(true);
        SeriesActivity series = Host.open(SeriesActivity.class, new Intent());
        SeriesView grid = Host.contentView(series);
        Host.waitUntil(() -> firstId(grid, "seriesList", "series_id").equals("3001"));

        // Down moves the sidebar without loading, Right enters the grid on 3001, and Center opens
        // it.
        Host.press(series, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        Intent detail = Host.started(series, SeriesDetailActivity.class);
        assertEquals("3001", detail.getStringExtra("series_id"));
        assertEquals("Kuzey Güney Rüzgarı", detail.getStringExtra("series_name"));
        assertEquals("31", detail.getStringExtra("category_id"));

        Host.press(series, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        // The wrong PIN leaves the first category's 3001 in the grid.
        Host.answer(series, "9999");
        Host.idle(2000);
        assertEquals("3001", firstId(grid, "seriesList", "series_id"));
        Host.answer(series, ApiClient.PARENTAL_PIN);
        Host.waitUntil(() -> firstId(grid, "seriesList", "series_id").equals("3007"));
    }

    @Test
    public void keysBeforeAnyCategoryDoNothing() throws Exception {
        Context context = StubServer.useStub(true);
        // With the server moved to this path no category arrives, so the keys below meet views
        // with no categories.
        ApiClient.saveServerUrl(context, StubServer.url() + "/yok");
        MovieActivity movies = Host.open(MovieActivity.class, new Intent());
        SeriesActivity series = Host.open(SeriesActivity.class, new Intent());
        Host.press(movies, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        Host.press(series, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        // No detail may start when nothing is listed.
        assertNull(shadowOf(movies).getNextStartedActivity());
        assertNull(shadowOf(series).getNextStartedActivity());
    }

    /** Whether the focused card of a five-column grid lies wholly on screen after its scroll. */
    private static boolean focusedCardShows(View grid, String focusField) {
        // Card sizes are in dp, so they are scaled by density to compare with pixel sizes.
        float dp = grid.getResources().getDisplayMetrics().density;
        // Five cards share the width left after 308 dp, each 1.5 times as tall as wide. On the
        // 960dp xhdpi screen this gives (1920 - 616) / 5 * 1.5 = 391.2 px.
        float cardH = (grid.getWidth() - 308 * dp) / 5 * 1.5f;
        int row = (int) ReflectionHelpers.getField(grid, focusField) / 5;
        // Rows start 50 dp down with 30 dp gaps. Focus 15 is row 3: top = 100 + 3 * 451.2 = 1453.6
        // px, so it fits 1080 px only with scrollY at least 764.8.
        float top = 50 * dp + row * (cardH + 30 * dp) - (float) ReflectionHelpers.getField(grid, "scrollY");
        return top >= 0 && top + cardH <= grid.getHeight();
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-xhdpi")
    public void gridsScrollTheFocusedRowIntoView() throws Exception {
        StubServer.useStub(true);
        MovieActivity movies = Host.open(MovieActivity.class, new Intent());
        MovieView movieGrid = Host.contentView(movies);
        Host.waitUntil(() -> firstId(movieGrid, "movies", "stream_id").equals("1001"));
        List<MovieActivity.Movie> manyMovies = new ArrayList<>();
        // Twenty items make four rows, more than one screen holds.
        for (int i = 0; i < 20; i++) {
            MovieActivity.Movie m = new MovieActivity.Movie();
            m.stream_id = m.name = "m" + i;
            manyMovies.add(m);
        }
        movieGrid.setMovies(manyMovies);
        // Right enters the grid; three Downs move focus down to a row below the first screen.
        Host.press(movies, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        assertTrue(focusedCardShows(movieGrid, "focusedMovie"));

        SeriesActivity series = Host.open(SeriesActivity.class, new Intent());
        SeriesView seriesGrid = Host.contentView(series);
        Host.waitUntil(() -> firstId(seriesGrid, "seriesList", "series_id").equals("3001"));
        List<SeriesActivity.Series> manySeries = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            SeriesActivity.Series s = new SeriesActivity.Series();
            s.series_id = s.name = "s" + i;
            manySeries.add(s);
        }
        seriesGrid.setSeries(manySeries);
        Host.press(series, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        assertTrue(focusedCardShows(seriesGrid, "focusedSeries"));
    }
}
