/*
 * Opens on the series categories. When they arrive it hands them to SeriesView, focuses the first
 * and loads its series. fetchSeries is public so that other code can load another category into
 * the same grid. Series names are run through decodeBase64 before display. The categories reuse
 * MovieActivity.Category, since both lists share the same keys.
 */
package com.renbevan.template;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Series screen. SeriesView shows the series categories and the series of the chosen one; it opens
 * on the first category.
 */
public class SeriesActivity extends Activity {

    private SeriesView seriesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        seriesView = new SeriesView(this);
        setContentView(seriesView);

        ApiClient.fetchJson(this, ApiClient.getSeriesCategoriesUrl(),
                new TypeToken<List<MovieActivity.Category>>() {
                }.getType(), (List<MovieActivity.Category> categories) -> {
                    seriesView.setCategories(categories);
                    // With no categories, nothing is focused and no series are requested.
                    if (!categories.isEmpty()) {
                        seriesView.setFocusedCategory(0);
                        fetchSeries(categories.get(0).category_id);
                    }
                });
    }

    /**
     * Each new answer replaces the series shown; a failed request leaves the previous list in
     * place.
     */
    public void fetchSeries(String catId) {
        ApiClient.fetchJson(this, ApiClient.getSeriesStreamsUrl(catId), new TypeToken<List<Series>>() {
        }.getType(), (List<Series> series) -> {
            // Decoding happens before setSeries, so the grid never draws a raw base64 name.
            for (Series s : series) s.name = ApiClient.decodeBase64(s.name);
            seriesView.setSeries(series);
        });
    }

    /**
     * Field names match the JSON keys so Gson can fill them.
     */
    public static class Series {
        /**
         * Here cover takes the place of Movie's stream_icon, and series_id that of stream_id.
         */
        public String series_id, name, cover, rating, category_id;
    }
}
