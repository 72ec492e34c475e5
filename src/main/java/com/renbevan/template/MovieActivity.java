/*
 * Opens on the VOD categories. When they arrive it hands them to MovieView, focuses the first and
 * loads its titles. fetchMovies is public so that other code can load another category into the
 * same grid. Titles are run through decodeBase64 before the view gets them. Category and Movie are
 * plain Gson targets.
 */
package com.renbevan.template;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Movies screen. MovieView shows the VOD categories and the titles of the chosen one; it opens on
 * the first category.
 */
public class MovieActivity extends Activity {

    private MovieView movieView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        movieView = new MovieView(this);
        setContentView(movieView);

        ApiClient.fetchJson(this, ApiClient.getVodCategoriesUrl(), new TypeToken<List<Category>>() {
        }.getType(), (List<Category> categories) -> {
            movieView.setCategories(categories);
            // With an empty category list, nothing is focused and no titles are requested.
            if (!categories.isEmpty()) {
                movieView.setFocusedCategory(0);
                fetchMovies(categories.get(0).category_id);
            }
        });
    }

    public void fetchMovies(String catId) {
        ApiClient.fetchJson(this, ApiClient.getVodStreamsUrl(catId), new TypeToken<List<Movie>>() {
        }.getType(), (List<Movie> movies) -> {
            // Each name is decoded in place, so the view only ever sees the decoded text.
            for (Movie m : movies) m.name = ApiClient.decodeBase64(m.name);
            movieView.setMovies(movies);
        });
    }

    /**
     * Field names match the JSON keys so Gson can fill them.
     */
    public static class Category {
        /**
         * Only these keys are read; any other keys in the JSON are ignored.
         */
        public String category_id, category_name;
    }

    public static class Movie {
        /**
         * All fields stay null when the provider omits the key.
         */
        public String stream_id, name, stream_icon, rating, category_id;
    }
}
