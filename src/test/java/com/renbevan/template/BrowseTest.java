package com.renbevan.template;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The movie and series screens: categories, their grid, the parental PIN and the way to the detail. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private static String firstId(View view, String listField, String idField) {
        List<?> items = ReflectionHelpers.getField(view, listField);
        return items.isEmpty() ? "" : ReflectionHelpers.getField(items.get(0), idField);
    }

    @Test
    public void moviesShowTheFirstCategoryAndOpenTheDetail() throws Exception {
        StubServer.useStub(true);
        MovieActivity movies = Host.open(MovieActivity.class, new Intent());
        MovieView grid = Host.contentView(movies);
        Host.waitUntil(() -> firstId(grid, "movies", "stream_id").equals("1001"));
        assertEquals(21, ((List<?>) ReflectionHelpers.getField(grid, "categories")).size());

        Host.press(movies, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        Intent detail = Host.started(movies, DetailActivity.class);
        assertEquals("1002", detail.getStringExtra("stream_id"));
        assertEquals("Rüzgar Kaçış (2016)", detail.getStringExtra("movie_name"));
        assertEquals("1", detail.getStringExtra("category_id"));
        assertEquals(true, detail.getStringExtra("movie_image").endsWith("/images/poster/1002.png"));

        Host.press(movies, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT);
        for (int i = 0; i < 20; i++) Host.press(movies, KEYCODE_DPAD_DOWN);
        Host.answer(movies, "9999");
        assertEquals("Hatalı Şifre!", ShadowToast.getTextOfLatestToast());
        Host.idle(2000);
        assertEquals("1001", firstId(grid, "movies", "stream_id"));
        Host.answer(movies, ApiClient.PARENTAL_PIN);
        Host.waitUntil(() -> firstId(grid, "movies", "stream_id").equals("1064"));
    }

    @Test
    public void seriesShowTheFirstCategoryAndOpenTheDetail() throws Exception {
        StubServer.useStub(true);
        SeriesActivity series = Host.open(SeriesActivity.class, new Intent());
        SeriesView grid = Host.contentView(series);
        Host.waitUntil(() -> firstId(grid, "seriesList", "series_id").equals("3001"));

        Host.press(series, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        Intent detail = Host.started(series, SeriesDetailActivity.class);
        assertEquals("3001", detail.getStringExtra("series_id"));
        assertEquals("Kuzey Güney Rüzgarı", detail.getStringExtra("series_name"));

        Host.press(series, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        Host.answer(series, "9999");
        Host.idle(2000);
        assertEquals("3001", firstId(grid, "seriesList", "series_id"));
        Host.answer(series, ApiClient.PARENTAL_PIN);
        Host.waitUntil(() -> firstId(grid, "seriesList", "series_id").equals("3007"));
    }
}
