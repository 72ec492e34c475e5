/*
 * Shows one movie's detail screen. onCreate first fills DetailView with the name, image and id
 * from the intent. It then asks the provider for get_vod_info; when that answers, it passes the
 * full details on, takes the container extension and a category from them, and loads that
 * category's titles as similar ones. The play, trailer and similar-title callbacks read the fields
 * when they run, not when they are set up. So before the info arrives, play and trailer use mp4.
 * Play also hands PlayerActivity the kept watch position.
 */
package com.renbevan.template;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Movie detail. Loads get_vod_info for the stream_id of the intent into DetailView, and the other
 * titles of its category as similar titles.
 */
public class DetailActivity extends Activity {

    /**
     * Kept in fields because the callbacks set up in onCreate and the later info callback all read
     * them.
     */
    private DetailView detailView;
    /**
     * Taken from the intent. It is also the watch-history key and the id left out of the similar
     * titles.
     */
    private String streamId;
    private String movieName;
    /**
     * The category the similar titles come from; a similar title's own detail uses it too.
     */
    private String similarCategoryId;
    /**
     * mp4 until movie_data gives the stream's own extension.
     */
    private String extension = "mp4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android refuses window features once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        streamId = getIntent().getStringExtra("stream_id");
        movieName = getIntent().getStringExtra("movie_name");
        // The image and the category may be absent from the intent; both are null-checked once the
        // info arrives.
        String movieImage = getIntent().getStringExtra("movie_image");
        String categoryId = getIntent().getStringExtra("category_id");

        detailView = new DetailView(this);
        detailView.setBasicInfo(movieName, movieImage, streamId);
        detailView.setOnPlayClickListener(this::play);
        // The lambda reads extension at click time, so once movie_data has given one, the trailer
        // URL uses it.
        detailView.setOnTrailerClickListener(() -> MainActivity.showTrailerDialog(this, movieName,
                ApiClient.getMovieStreamUrl(streamId, extension)));
        detailView.setOnMovieClickListener(movie -> {
            Intent intent = new Intent(this, DetailActivity.class);
            intent.putExtra("stream_id", movie.stream_id);
            intent.putExtra("movie_name", movie.name);
            intent.putExtra("movie_image", movie.stream_icon);
            // Passing the category on lets the next detail use it at once instead of taking it
            // from its own movie_data.
            intent.putExtra("category_id", similarCategoryId);
            startActivity(intent);
        });
        setContentView(detailView);

        // On a failed request or an unparsable body this callback never runs, so the screen keeps
        // the basic info, mp4 and no similar titles.
        ApiClient.fetchJson(this, ApiClient.getMovieInfoUrl(streamId), JsonObject.class, (JsonObject details) -> {
            detailView.setFullDetails(details);
            // A missing or non-object info or movie_data becomes an empty object, so the hasValue
            // checks below return false rather than throwing.
            JsonObject info = details.has("info") && details.get("info").isJsonObject()
                    ? details.getAsJsonObject("info") : new JsonObject();
            JsonObject movieData = details.has("movie_data") && details.get("movie_data").isJsonObject()
                    ? details.getAsJsonObject("movie_data") : new JsonObject();
            // For example, movie_data {"container_extension":"mkv"} turns the play URL into
            // .../movie/user/pass/1031.mkv.
            if (ApiClient.hasValue(movieData, "container_extension")) extension = movieData.get("container_extension").getAsString();

            MovieActivity.Movie movie = new MovieActivity.Movie();
            movie.stream_id = streamId;
            movie.name = movieName;
            // The intent's image wins; without it, info.movie_image is used, and failing both an
            // empty string.
            movie.stream_icon = movieImage != null && !movieImage.isEmpty() ? movieImage
                    : ApiClient.hasValue(info, "movie_image") ? info.get("movie_image").getAsString() : "";
            detailView.setCurrentMovie(movie);

            // The home screen and favourites send "0" or nothing; the movie's own category is used
            // then.
            similarCategoryId = categoryId != null && !categoryId.equals("0") ? categoryId
                    : ApiClient.hasValue(movieData, "category_id") ? movieData.get("category_id").getAsString() : null;
            // If neither source gives a category, no similar list is requested.
            if (similarCategoryId != null) fetchSimilar();
        });
    }

    private void fetchSimilar() {
        ApiClient.fetchJson(this, ApiClient.getVodStreamsUrl(similarCategoryId), new TypeToken<List<MovieActivity.Movie>>() {
        }.getType(), (List<MovieActivity.Movie> movies) -> {
            List<MovieActivity.Movie> similar = new ArrayList<>();
            for (MovieActivity.Movie m : movies) {
                // The movie on screen is dropped from its own similar list by comparing stream_id.
                if (m.stream_id.equals(streamId)) continue;
                // Names may arrive base64-encoded; decodeBase64 returns plain text unchanged.
                m.name = ApiClient.decodeBase64(m.name);
                similar.add(m);
            }
            detailView.setSimilarMovies(similar);
        });
    }

    private void play() {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("stream_url", ApiClient.getMovieStreamUrl(streamId, extension));
        intent.putExtra("movie_name", movieName);
        intent.putExtra("stream_id", streamId);
        // The kept position becomes the start offset. For example, a kept 4000 ms makes the player
        // seek to 4000.
        intent.putExtra("start_pos", WatchHistoryProvider.getPosition(this, streamId));
        startActivity(intent);
    }
}
