/*
 * Builds a full-screen, remote-driven home screen drawn entirely by one custom view. The activity
 * fetches movie and series categories and their streams on OkHttp threads, decodes names, and
 * passes trimmed lists to the view on the UI thread through setRowData. Each movie of the first
 * row also goes through a request chain (provider info, then a TMDB search and details lookup)
 * that ends in addHeroItem for the rotating hero banner. The view keeps focus across five zones,
 * paints everything in onDraw and starts other activities from handleAction. Search reads a live
 * channel list fetched ten seconds after start.
 */
package com.renbevan.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Owns the network loading and the shared state the home view reads back through getContext(): the
 * live channel list for search and the count of loaded rows.
 */
public class MainActivity extends Activity {
    private EproXHomeView homeView;
    /**
     * Filled only on the UI thread by fetchAllDataForSearch and read by performGlobalSearch on the
     * UI thread, so the two never touch it at once. It stays empty until that delayed request
     * succeeds.
     */
    private final List<LiveActivity.Channel> allLiveChannels = new ArrayList<>();
    /**
     * Bound to the main looper, so every delayed load step below runs on the UI thread and may
     * touch the view directly.
     */
    private final Handler loadHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts rows delivered by fetchMoviesForRow and fetchSeriesForRow, on the UI thread only. The
     * second arrival, whichever kind it is, lifts the loading screen.
     */
    private int loadedRowsCount = 0;

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Credentials must be loaded before any ApiClient URL is built, which is why this runs
        // before the view and the delayed fetches.
        ApiClient.loadCredentials(this);
        homeView = new EproXHomeView(this);
        setContentView(homeView);
        
        // The rows start loading 300 ms after creation. The live channel list for search waits 10
        // s so it does not compete with the row and hero requests.
        loadHandler.postDelayed(this::fetchHeroAndRows, 300);
        loadHandler.postDelayed(this::fetchAllDataForSearch, 10000);
    }

    /**
     * Requests movie and series category lists in parallel and maps chosen categories to fixed row
     * slots. Movie rows go to indexes 0, 2, 3 and 5 and series rows to 1, 4 and 6, which
     * handleAction relies on to pick the detail screen. Only the movie category request reports
     * failure to the user.
     */
    private void fetchHeroAndRows() {
        // If rows already hold data, the loading screen is just lifted and no request is sent
        // again.
        if (!homeView.rowDataMap.isEmpty()) { homeView.hideLoading(); return; }
        
        OkHttpClient c = ApiClient.getClient();
        Gson g = new Gson();
        // A failed category request lifts the loading screen with a message, so the menu, and
        // Settings with the server address, can still be reached.
        c.newCall(new Request.Builder().url(ApiClient.getVodCategoriesUrl()).build()).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) { showLoadError(); }
            public void onResponse(Call call, Response r) throws IOException {
                if (r.isSuccessful() && r.body() != null) {
                    try {
                        // Gson returns null for an empty body, hence the null check below. A parse
                        // error lands in the catch and lifts the loading screen with the message.
                        List<MovieActivity.Category> allCats = g.fromJson(r.body().string(), new TypeToken<List<MovieActivity.Category>>() {}.getType());
                        if (allCats != null) {
                            final List<MovieActivity.Category> cats = new ArrayList<>();
                            for (MovieActivity.Category cat : allCats) {
                                String name = ApiClient.decodeBase64(cat.category_name).toLowerCase(Locale.ROOT).replace("\u0307", "");
                                // Categories whose decoded, lower-cased name mentions animation or
                                // documentary, in Turkish or English, are dropped before any index
                                // is picked. Removing one shifts every later row's category. The
                                // name is lowercased alike on every device, without the dot that
                                // "İ" leaves, so "ANIMASYON" matches under a Turkish locale too.
                                if (name.contains("animasyon") || name.contains("belgesel") || name.contains("animation") || name.contains("documentary")) continue;
                                cats.add(cat);
                            }
                            runOnUiThread(() -> {
                                // Row 0, the hero row, takes the ninth kept category when at least
                                // nine survive the filter, otherwise the first one. With an empty
                                // list no movie row loads, and the screen stays on loading until
                                // series rows arrive.
                                if (cats.size() >= 9) fetchMoviesForRow(cats.get(8).category_id, 0, true);
                                else if (!cats.isEmpty()) fetchMoviesForRow(cats.get(0).category_id, 0, true);
                                
                                // One second later rows 2, 3 and 5 take the kept categories at
                                // indexes 15, 16 and 17, each only when the filtered list is long
                                // enough. With 16 kept categories only row 2 loads.
                                loadHandler.postDelayed(() -> {
                                    if (cats.size() >= 16) fetchMoviesForRow(cats.get(15).category_id, 2, false);
                                    if (cats.size() >= 17) fetchMoviesForRow(cats.get(16).category_id, 3, false);
                                    if (cats.size() >= 18) fetchMoviesForRow(cats.get(17).category_id, 5, false);
                                }, 1000);
                            });
                        }
                    } catch (Exception e) { showLoadError(); }
                } else { r.close(); showLoadError(); }
            }
        });
        
        // Series category failures are ignored silently. Those rows simply stay absent and are
        // skipped when drawing.
        c.newCall(new Request.Builder().url(ApiClient.getSeriesCategoriesUrl()).build()).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {}
            public void onResponse(Call call, Response r) throws IOException {
                if (r.isSuccessful() && r.body() != null) {
                    try {
                        List<MovieActivity.Category> cats = g.fromJson(r.body().string(), new TypeToken<List<MovieActivity.Category>>() {}.getType());
                        if (cats != null) {
                            runOnUiThread(() -> {
                                loadHandler.postDelayed(() -> {
                                    // After 500 ms, rows 1, 4 and 6 take series categories 0, 2
                                    // and 1. The order is deliberate: row 4 gets the third
                                    // category and row 6 the second.
                                    if (!cats.isEmpty()) fetchSeriesForRow(cats.get(0).category_id, 1);
                                    if (cats.size() >= 3) fetchSeriesForRow(cats.get(2).category_id, 4);
                                    if (cats.size() >= 2) fetchSeriesForRow(cats.get(1).category_id, 6);
                                }, 500);
                            });
                        }
                    } catch (Exception e) {}
                }
            }
        });
    }

    /**
     * Loads one category's movies into a row slot. For the hero row it keeps up to 20 entries and
     * starts a backdrop chain for each; other rows keep 12.
     */
    private void fetchMoviesForRow(String catId, final int rowIndex, final boolean isHero) {
        ApiClient.getClient().newCall(new Request.Builder().url(ApiClient.getVodStreamsUrl(catId)).build()).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {}
            public void onResponse(Call call, Response r) throws IOException {
                if (r.isSuccessful() && r.body() != null) {
                    try {
                        List<MovieActivity.Movie> movies = new Gson().fromJson(r.body().string(), new TypeToken<List<MovieActivity.Movie>>() {}.getType());
                        if (movies != null && !movies.isEmpty()) {
                            // Names are decoded on the network thread before truncation, so the
                            // view only ever sees readable titles.
                            for (MovieActivity.Movie m : movies) m.name = ApiClient.decodeBase64(m.name);
                            int limit = isHero ? 20 : 12;
                            // The subList is copied into a new list, so the row the view holds
                            // does not depend on the full parsed list. For example, 35 movies with
                            // isHero true keep indexes 0 to 19.
                            final List<MovieActivity.Movie> limited = new ArrayList<>(movies.subList(0, Math.min(movies.size(), limit)));
                            runOnUiThread(() -> {
                                homeView.setRowData(rowIndex, limited);
                                loadedRowsCount++;
                                // An empty or unparsable response never reaches this point, so
                                // such rows do not count toward lifting the loading screen.
                                if (loadedRowsCount >= 2) homeView.hideLoading();
                            });
                            // Runs on the OkHttp callback thread, so up to 20 chains start at
                            // once. Each adds its hero on its own, so the hero order follows
                            // response order, not row order.
                            if (isHero) {
                                for (int i = 0; i < limited.size(); i++) fetchBackdropForMovie(limited.get(i));
                            }
                        }
                    } catch (Exception e) {}
                }
            }
        });
    }

    /**
     * Loads a series category and converts each entry into the movie type so the same row drawing
     * code can show it. series_id goes into stream_id, and handleAction reads it back as series_id
     * for rows 1, 4 and 6.
     */
    private void fetchSeriesForRow(String catId, final int rowIndex) {
        ApiClient.getClient().newCall(new Request.Builder().url(ApiClient.getSeriesStreamsUrl(catId)).build()).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {}
            public void onResponse(Call call, Response r) throws IOException {
                if (r.isSuccessful() && r.body() != null) {
                    try {
                        List<SeriesActivity.Series> series = new Gson().fromJson(r.body().string(), new TypeToken<List<SeriesActivity.Series>>() {}.getType());
                        if (series == null) return;
                        List<MovieActivity.Movie> converted = new ArrayList<>();
                        for (SeriesActivity.Series s : series) {
                            MovieActivity.Movie m = new MovieActivity.Movie();
                            m.stream_id = s.series_id; m.name = ApiClient.decodeBase64(s.name); m.stream_icon = s.cover; m.rating = s.rating;
                            converted.add(m);
                            // Stops after 12 converted entries. Later entries are neither decoded
                            // nor copied.
                            if (converted.size() >= 12) break;
                        }
                        runOnUiThread(() -> {
                            homeView.setRowData(rowIndex, converted);
                            loadedRowsCount++;
                            if (loadedRowsCount >= 2) homeView.hideLoading();
                        });
                    } catch (Exception e) {}
                }
            }
        });
    }

    /**
     * Builds one hero entry for a movie in three requests: the provider's movie info, then a TMDB
     * title search, then TMDB details with credits and images. Genre filters at the first and last
     * step can drop the movie entirely. Failed or unsuccessful TMDB steps still add the hero with
     * provider data only.
     */
    private void fetchBackdropForMovie(final MovieActivity.Movie movie) {
        ApiClient.getClient().newCall(new Request.Builder().url(ApiClient.getMovieInfoUrl(movie.stream_id)).build()).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {}
            public void onResponse(Call call, Response r) throws IOException {
                if (r.isSuccessful() && r.body() != null) {
                    try {
                        JsonObject obj = new Gson().fromJson(r.body().string(), JsonObject.class);
                        if (obj.has("info")) {
                            JsonObject info = obj.getAsJsonObject("info");
                            // A missing or null genre gives an empty string, which passes the
                            // filter below.
                            String gStr = ApiClient.hasValue(info, "genre") ? info.get("genre").getAsString().toLowerCase() : "";
                            if (gStr.contains("animasyon") || gStr.contains("belgesel") || gStr.contains("animation") || gStr.contains("documentary")) return;
                            
                            String backdrop = "";
                            // backdrop_path may arrive as an array, where the first element is
                            // used, or as a single string. An empty array leaves the backdrop
                            // empty.
                            if (info.has("backdrop_path")) {
                                JsonElement bp = info.get("backdrop_path");
                                if (bp.isJsonArray() && !bp.getAsJsonArray().isEmpty()) backdrop = bp.getAsJsonArray().get(0).getAsString();
                                else if (bp.isJsonPrimitive()) backdrop = bp.getAsString();
                            }
                            // movie_image is only the fallback when backdrop_path gave nothing.
                            if (backdrop.isEmpty() && ApiClient.hasValue(info, "movie_image")) backdrop = info.get("movie_image").getAsString();
                            
                            // A value starting with "/" is a TMDB path and gets the original-size
                            // image base. For example "/abc.jpg" becomes the full image URL. An
                            // empty result falls back to the poster icon.
                            final String fBack = (backdrop != null && !backdrop.isEmpty()) ? (backdrop.startsWith("/") ? "https://image.tmdb.org/t/p/original" + backdrop : backdrop) : movie.stream_icon;
                            // The plot prefers "plot", then "description", and ends as an empty
                            // string when both are missing or empty; drawHero then draws no plot
                            // lines.
                            String plotText = (ApiClient.hasValue(info, "plot") && !info.get("plot").getAsString().isEmpty()) ? info.get("plot").getAsString() : ((ApiClient.hasValue(info, "description") && !info.get("description").getAsString().isEmpty()) ? info.get("description").getAsString() : "");
                            // The defaults keep the hero's info line drawable: rating "0.0", the
                            // genre label and the "mp4" extension the play button needs for the
                            // stream URL.
                            final String rat = ApiClient.hasValue(info, "rating") ? info.get("rating").getAsString() : "0.0";
                            final String fGen = ApiClient.hasValue(info, "genre") ? info.get("genre").getAsString() : "Sinema";
                            final String ext = obj.has("movie_data") && obj.getAsJsonObject("movie_data").has("container_extension") ? obj.getAsJsonObject("movie_data").get("container_extension").getAsString() : "mp4";
                            
                            // The hero is built before the TMDB lookups, so every later path,
                            // success or failure, can add it as it stands. The TMDB steps only
                            // enrich it.
                            final EproXHomeView.HeroItem hero = new EproXHomeView.HeroItem(movie.name, fBack, plotText, rat, fGen, movie.stream_id, ext);
                            // Builds the search title: it cuts everything from the first "(" and
                            // strips quality and language tags, as whole words, case-insensitively.
                            // For example, "Dune 1080p (2021)" becomes "Dune".
                            String clean = movie.name.split("\\(")[0].replaceAll("(?i)\\b(4k|1080p|720p|tr|en|dublaj|altyazı|dual|x264|h265|web-dl)\\b", "").trim();
                            
                            // The search is sent in Turkish with the cleaned title URL-encoded as
                            // UTF-8.
                            ApiClient.getClient().newCall(new Request.Builder().url("https://api.themoviedb.org/3/search/movie?api_key=YOUR_TMDB_API_KEY&query=" + URLEncoder.encode(clean, "UTF-8") + "&language=tr-TR").build()).enqueue(new Callback() {
                                // A network failure still shows the movie, just without runtime,
                                // cast or logo.
                                public void onFailure(Call call, IOException e) { runOnUiThread(() -> homeView.addHeroItem(hero)); }
                                public void onResponse(Call call, Response r2) throws IOException {
                                    if (r2.isSuccessful() && r2.body() != null) {
                                        JsonObject sr = new Gson().fromJson(r2.body().string(), JsonObject.class);
                                        if (sr.has("results") && !sr.getAsJsonArray("results").isEmpty()) {
                                            // The first search result is taken as the match, with
                                            // no check that its title or year fits.
                                            int tid = sr.getAsJsonArray("results").get(0).getAsJsonObject().get("id").getAsInt();
                                            // credits and images are appended to one details
                                            // request. Logo languages are limited to Turkish,
                                            // English and untagged images.
                                            ApiClient.getClient().newCall(new Request.Builder().url("https://api.themoviedb.org/3/movie/" + tid + "?api_key=YOUR_TMDB_API_KEY&language=tr-TR&append_to_response=credits,images&include_image_language=tr,en,null").build()).enqueue(new Callback() {
                                                public void onFailure(Call call, IOException e) { runOnUiThread(() -> homeView.addHeroItem(hero)); }
                                                public void onResponse(Call call, Response r3) throws IOException {
                                                    if (r3.isSuccessful() && r3.body() != null) {
                                                        JsonObject d = new Gson().fromJson(r3.body().string(), JsonObject.class);
                                                        // The second genre check uses TMDB's genre names. It
                                                        // catches movies whose provider info carried no
                                                        // matching genre. A match returns without adding the
                                                        // hero at all.
                                                        boolean isForbidden = false;
                                                        if (d.has("genres")) {
                                                            JsonArray genres = d.getAsJsonArray("genres");
                                                            for (JsonElement ge : genres) {
                                                                String gn = ge.getAsJsonObject().get("name").getAsString().toLowerCase();
                                                                if (gn.contains("animation") || gn.contains("documentary") || gn.contains("animasyon") || gn.contains("belgesel")) {
                                                                    isForbidden = true; break;
                                                                }
                                                            }
                                                        }
                                                        if (isForbidden) return;
                                                        // runtime may be JSON null; it is only copied when
                                                        // present, otherwise it stays 0 and drawHero omits
                                                        // the duration.
                                                        if (d.has("runtime") && !d.get("runtime").isJsonNull()) hero.runtime = d.get("runtime").getAsInt();
                                                        if (d.has("overview") && !d.get("overview").getAsString().isEmpty()) hero.plot = d.get("overview").getAsString();
                                                        if (d.has("credits") && d.getAsJsonObject("credits").has("cast")) {
                                                            JsonArray ca = d.getAsJsonObject("credits").getAsJsonArray("cast");
                                                            // The cast list is rebuilt from the first 8 billed
                                                            // entries, and only those with a profile photo are
                                                            // kept. For example, 8 entries with 3 photos leave 3
                                                            // cast circles.
                                                            hero.cast.clear();
                                                            for (int i = 0; i < Math.min(ca.size(), 8); i++) {
                                                                JsonObject c = ca.get(i).getAsJsonObject();
                                                                if (c.has("profile_path") && !c.get("profile_path").isJsonNull()) hero.cast.add(new EproXHomeView.CastMember(c.get("name").getAsString(), c.get("profile_path").getAsString()));
                                                            }
                                                        }
                                                        if (d.has("images") && d.getAsJsonObject("images").has("logos")) {
                                                            JsonArray logos = d.getAsJsonObject("images").getAsJsonArray("logos");
                                                            // Only the first logo is used, at the w500 size.
                                                            if (logos.size() > 0) hero.logoUrl = "https://image.tmdb.org/t/p/w500" + logos.get(0).getAsJsonObject().get("file_path").getAsString();
                                                        }
                                                    }
                                                    // Outside the success check, so an unsuccessful
                                                    // details response still adds the hero with the data
                                                    // gathered so far.
                                                    runOnUiThread(() -> homeView.addHeroItem(hero));
                                                }
                                            });
                                        } else runOnUiThread(() -> homeView.addHeroItem(hero));
                                    } else runOnUiThread(() -> homeView.addHeroItem(hero));
                                }
                            });
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }
        });
    }

    /**
     * Loads the full live channel list that search filters. Any failure leaves the previous list,
     * empty at first, so search finds nothing.
     */
    private void fetchAllDataForSearch() {
        OkHttpClient c = ApiClient.getClient();
        Gson g = new Gson();
        c.newCall(new Request.Builder().url(ApiClient.getLiveStreamsUrl("")).build()).enqueue(new Callback() { 
            public void onFailure(Call call, IOException e) {}
            public void onResponse(Call call, Response r) throws IOException {
                if (r.isSuccessful() && r.body() != null) {
                    try {
                        List<LiveActivity.Channel> channels = g.fromJson(r.body().string(), new TypeToken<List<LiveActivity.Channel>>(){}.getType());
                        if (channels != null) { 
                            // Names are decoded here; the list search reads is replaced on the UI thread.
                            for (LiveActivity.Channel cn : channels) cn.name = ApiClient.decodeBase64(cn.name);
                            runOnUiThread(() -> { allLiveChannels.clear(); allLiveChannels.addAll(channels); });
                        }
                    } catch (Exception e) {}
                }
            }
        });
    }

    /**
     * Shows the error toast and lifts the loading screen, both on the UI thread, because callers
     * run on OkHttp threads.
     */
    private void showLoadError() {
        runOnUiThread(() -> { Toast.makeText(this, "İçerik yüklenemedi", Toast.LENGTH_SHORT).show(); homeView.hideLoading(); });
    }

    /**
     * Only starts the banner: the view shows it for about 3 s from updateStartTime and then clears
     * isUpdating by itself while drawing.
     */
    public void showUpdatingNotification() { homeView.isUpdating = true; homeView.updateStartTime = System.currentTimeMillis(); homeView.postInvalidate(); }

    /**
     * Back asks for confirmation instead of closing the screen straight away.
     */
    @Override
    public void onBackPressed() { showExitDialog(); }

    /**
     * The positive button finishes the activity. The negative one only dismisses the dialog.
     */
    private void showExitDialog() {
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Çıkış Yap").setIcon(R.drawable.logo)
            .setMessage("Uygulamadan çıkmak istediğinize emin misiniz?")
            .setPositiveButton("Evet", (d, i) -> finish())
            .setNegativeButton("Hayır", (d, i) -> d.dismiss())
            .show();
    }

    /**
     * The trailer of the home hero and of a movie's detail screen, played in a full-screen dialog
     * over the given activity.
     */
    public static void showTrailerDialog(Activity activity, String name, String url) {
        // A full-screen dialog on the caller's activity, so it can be opened from this screen or
        // any other.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF05070F);
        
        FrameLayout videoContainer = new FrameLayout(activity);
        videoContainer.setBackgroundColor(0xFF000000);
        PlayerView pv = new PlayerView(activity);
        pv.setUseController(false);
        // Each call builds its own player, which starts at once. The dialog's close paths below
        // are the only place it is released.
        ExoPlayer p = new ExoPlayer.Builder(activity).build();
        pv.setPlayer(p);
        p.setMediaItem(MediaItem.fromUri(url));
        p.prepare();
        p.play();
        
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Margins and sizes in this dialog are raw pixels, not dp, so the frame looks different on
        // screens of different density.
        vlp.setMargins(150, 50, 150, 180);
        root.addView(videoContainer, vlp);
        videoContainer.addView(pv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        
        LinearLayout bottomBar = new LinearLayout(activity);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // A 120 px bar pinned to the bottom holds the logo, the centered credit text, which takes
        // the remaining width through weight 1, and the close button.
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 120);
        blp.gravity = android.view.Gravity.BOTTOM;
        blp.setMargins(150, 0, 150, 30);
        root.addView(bottomBar, blp);
        
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.logo);
        bottomBar.addView(logo, new LinearLayout.LayoutParams(80, 80));
        
        TextView dev = new TextView(activity);
        dev.setText("Developed by Studio Example");
        dev.setTextColor(0x80FFFFFF);
        dev.setGravity(android.view.Gravity.CENTER);
        bottomBar.addView(dev, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        
        Button close = new Button(activity);
        close.setText("KAPAT");
        close.setBackgroundColor(0xFFFF0000);
        close.setTextColor(Color.WHITE);
        bottomBar.addView(close, new LinearLayout.LayoutParams(200, 80));
        
        // The player is stopped and released through this button, or when Back cancels the dialog.
        close.setOnClickListener(v -> { p.stop(); p.release(); dialog.dismiss(); });
        // Back on a dialog cancels it, so this listener releases the player on that path. The
        // close button dismisses instead and releases it itself.
        dialog.setOnCancelListener(d -> { p.stop(); p.release(); });
        dialog.setContentView(root);
        dialog.show();
    }

    /**
     * The whole home screen as one focusable view: no child views, all drawing in onDraw and all
     * navigation in onKeyDown. The activity writes its rows and heroes through setRowData and
     * addHeroItem, only on the UI thread.
     */
    static class EproXHomeView extends View {
        /**
         * One Paint and one TextPaint are shared by every draw method, so each method resets them
         * before use. Styles would leak between elements otherwise.
         */
        Paint p = new Paint();
        TextPaint t = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // focusZone: 0 sidebar menu, 1 search box, 2 hero buttons, 3 poster rows, 4 search results
        int focusZone = 0, focusedMenu = 0, focusedRow = 0, focusedCol = 0, focusedHeroButton = 0, focusedSearchIdx = 0;
        /**
         * Holds the vertical scroll of the last frame. It is written on each draw.
         */
        float lastScrollY = 0;
        /**
         * isLoadingScreen starts true and blocks all keys and the slider until hideLoading runs.
         * isSearchActive controls the results overlay.
         */
        boolean isSearchActive = false, isUpdating = false, isLoadingScreen = true;
        String searchQuery = "";
        long updateStartTime = 0;
        List<SearchResult> searchResults = new ArrayList<>();
        List<HeroItem> heroItems = new ArrayList<>();
        /**
         * Keyed by row index 0 to 6. A missing key means the row has not loaded, and drawing and
         * navigation skip it.
         */
        Map<Integer, List<MovieActivity.Movie>> rowDataMap = new HashMap<>();
        /**
         * A null value marks a poster whose load has started, so drawing does not request it again
         * on every frame.
         */
        Map<String, Bitmap> posterCache = new HashMap<>();
        /**
         * Layout constants in dp units, always converted through dp(). ROW_STEP is the vertical
         * distance between row tops, and OVERLAP pulls the first row up into the hero area.
         */
        float HERO_HEIGHT = 650, ITEM_W = 150, ITEM_H = 182, GAP = 15, ROW_STEP = 240, OVERLAP = 50;
        Drawable[] menuDrawables = new Drawable[7];
        String[] menuLabels = {"Canlı Tv", "Filmler", "Diziler", "Favoriler", "İçeriği Güncelle", "Ayarlar", "Hesaptan Çıkış"};
        /**
         * Its length, 7, bounds downward row navigation and the drawing loop. rowColors and
         * rowIcons are indexed alike.
         */
        String[] rowTitles = {"Vizyondakiler", "Güncel Yerli Diziler", "Yerli Filmler", "Netflix Filmleri", "Netflix Dizileri", "Disney+ Filmleri", "Amazon Prime Dizileri"};
        int[] rowColors = {0xFF00D8FF, 0xFF00D8FF, 0xFF00D8FF, 0xFFE50914, 0xFFE50914, 0xFF113CCF, 0xFF00A8E1};
        Drawable[] rowIcons = new Drawable[7];

        private final Handler sliderHandler = new Handler(Looper.getMainLooper());
        /**
         * Advances the hero every 7 s and wraps with the modulo. For example, with 5 heroes, index
         * 4 goes back to 0.
         */
        private final Runnable sliderRunnable = new Runnable() {
            @Override
            public void run() {
                // The slider holds still while search is open or the loading screen shows, but
                // keeps rescheduling itself.
                if (!heroItems.isEmpty() && !isSearchActive && !isLoadingScreen) {
                    currentHeroIndex = (currentHeroIndex + 1) % heroItems.size();
                    postInvalidate();
                }
                sliderHandler.postDelayed(this, 7000);
            }
        };

        /**
         * Always below heroItems.size() when heroes exist: the slider wraps it, and addHeroItem
         * keeps the list at 20 after a removal.
         */
        private int currentHeroIndex = 0;

        /**
         * Text fields are set on network threads before the item reaches the UI thread. The
         * bitmaps are filled later by Glide, and drawHero draws each one only once it is non-null.
         */
        static class HeroItem {
            String title, backdropUrl, plot, rating, genre, streamId, extension, logoUrl;
            Bitmap bitmap, logoBitmap;
            int runtime;
            List<CastMember> cast = new ArrayList<>();
            HeroItem(String t, String b, String p, String r, String g, String sid, String ext) {
                title = t; backdropUrl = b; plot = p; rating = r; genre = g; streamId = sid; extension = ext;
            }
        }

        /**
         * profilePath is a TMDB path. The full URL with the w200 size is built in addHeroItem.
         */
        static class CastMember {
            String name, profilePath; Bitmap bitmap;
            CastMember(String n, String p) { name = n; profilePath = p; }
        }

        /**
         * type is "live", "movie" or anything else, which handleAction treats as a series. For
         * live results extra carries the category id passed to the player screen.
         */
        static class SearchResult {
            String id, name, type, extra;
            SearchResult(String id, String name, String type, String extra) {
                this.id = id; this.name = name; this.type = type; this.extra = extra;
            }
        }

        /**
         * A field initializer runs after super(c), so getResources() already has a context here.
         */
        float density = getResources().getDisplayMetrics().density;
        EproXHomeView(Context c) {
            super(c); setFocusable(true); setFocusableInTouchMode(true); loadIcons();
            // The first slide change comes 7 s after creation, and each later tick schedules the
            // next.
            sliderHandler.postDelayed(sliderRunnable, 7000);
            p.setAntiAlias(true);
        }

        // The slider stops with the screen, so it no longer holds the view and activity.
        @Override
        protected void onDetachedFromWindow() { super.onDetachedFromWindow(); sliderHandler.removeCallbacks(sliderRunnable); }

        void hideLoading() { isLoadingScreen = false; postInvalidate(); }
        void setRowData(int rowIndex, List<MovieActivity.Movie> data) { rowDataMap.put(rowIndex, data); postInvalidate(); }
        /**
         * Keeps at most 20 heroes by dropping the oldest first. Its images load asynchronously
         * afterwards, each one triggering a redraw.
         */
        void addHeroItem(HeroItem item) {
            heroItems.add(item);
            if (heroItems.size() > 20) heroItems.remove(0);
            // Glide delivers on the main thread, so the bitmap fields are set on the same thread
            // that draws them.
            Glide.with(getContext()).asBitmap().load(item.backdropUrl).into(new CustomTarget<Bitmap>() {
                public void onResourceReady(Bitmap r, Transition<? super Bitmap> tr) { item.bitmap = r; postInvalidate(); }
                public void onLoadCleared(Drawable pp) {}
            });
            if (item.logoUrl != null) Glide.with(getContext()).asBitmap().load(item.logoUrl).into(new CustomTarget<Bitmap>() {
                public void onResourceReady(Bitmap r, Transition<? super Bitmap> tr) { item.logoBitmap = r; postInvalidate(); }
                public void onLoadCleared(Drawable pp) {}
            });
            for (CastMember cm : item.cast) {
                // A cast member's photo loads only when the TMDB step kept them, and drawHero
                // skips members whose photo has not arrived.
                Glide.with(getContext()).asBitmap().load("https://image.tmdb.org/t/p/w200" + cm.profilePath).into(new CustomTarget<Bitmap>() {
                    public void onResourceReady(Bitmap r, Transition<? super Bitmap> tr) { cm.bitmap = r; postInvalidate(); }
                    public void onLoadCleared(Drawable pp) {}
                });
            }
        }

        /**
         * Menu drawables are indexed to match menuLabels and the focusedMenu branches in
         * handleAction, and row icons to match rowTitles.
         */
        void loadIcons() {
            menuDrawables[0] = getContext().getDrawable(R.drawable.ic_live);
            menuDrawables[1] = getContext().getDrawable(R.drawable.ic_movie);
            menuDrawables[2] = getContext().getDrawable(R.drawable.ic_series);
            menuDrawables[3] = getContext().getDrawable(android.R.drawable.btn_star_big_on);
            menuDrawables[4] = getContext().getDrawable(R.drawable.ic_history);
            menuDrawables[5] = getContext().getDrawable(R.drawable.ic_settings);
            menuDrawables[6] = getContext().getDrawable(android.R.drawable.ic_lock_power_off);
            
            rowIcons[0] = getContext().getDrawable(android.R.drawable.ic_menu_view);
            rowIcons[1] = getContext().getDrawable(android.R.drawable.ic_menu_slideshow);
            rowIcons[2] = getContext().getDrawable(android.R.drawable.ic_menu_camera);
            rowIcons[3] = getContext().getDrawable(android.R.drawable.ic_menu_gallery);
            rowIcons[4] = getContext().getDrawable(android.R.drawable.ic_menu_sort_by_size);
            rowIcons[5] = getContext().getDrawable(android.R.drawable.ic_menu_today);
            rowIcons[6] = getContext().getDrawable(android.R.drawable.ic_menu_directions);
        }

        /**
         * Converts a dp size to pixels with the screen density; for example 90 dp at density 2.0
         * is 180 px.
         */
        float dp(float v) { return v * density; }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // All keys, Back included, are consumed while loading, so the app cannot be left or
            // navigated until content arrives or an error lifts the screen.
            if (isLoadingScreen) return true;
            boolean handled = false;
            // Up from the first result closes search and returns to the search box, and Back does
            // the same. Enter opens the focused result.
            if (isSearchActive && focusZone == 4) {
                // Inside the results list, up from the first entry closes search and returns to
                // the search box.
                // Focus stays on the six results the overlay draws.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { focusedSearchIdx = Math.min(focusedSearchIdx + 1, Math.min(searchResults.size(), 6) - 1); handled = true; }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { if (focusedSearchIdx > 0) focusedSearchIdx--; else { focusZone = 1; isSearchActive = false; } handled = true; }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) { handleAction(); handled = true; }
                else if (keyCode == KeyEvent.KEYCODE_BACK) { isSearchActive = false; focusZone = 1; handled = true; }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Down past the last menu item, index 6, jumps straight into the first poster row
                // at column 0.
                if (focusZone == 0) { if (focusedMenu < 6) focusedMenu++; else { focusZone = 3; focusedRow = 0; focusedCol = 0; } }
                else if (focusZone == 1) focusZone = 2;
                else if (focusZone == 2) focusZone = 3;
                else if (focusZone == 3 && focusedRow < rowTitles.length - 1) { focusedRow++; keepColInRow(); }
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up from the first poster row moves to the hero buttons, and up from the buttons
                // or the results moves to the search box.
                if (focusZone == 0) focusedMenu = Math.max(focusedMenu - 1, 0);
                else if (focusZone == 2 || focusZone == 4) focusZone = 1;
                else if (focusZone == 3) { if (focusedRow > 0) { focusedRow--; keepColInRow(); } else focusZone = 2; }
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // From the sidebar Right goes to the hero buttons. Within a row the column stops
                // at the last loaded poster, and a row without data does not move.
                if (focusZone == 0) focusZone = 2;
                else if (focusZone == 2) { if (focusedHeroButton < 2) focusedHeroButton++; }
                else if (focusZone == 3) { List<MovieActivity.Movie> row = rowDataMap.get(focusedRow); if (row != null && focusedCol < row.size() - 1) focusedCol++; }
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Left from column 0 or from the first hero button returns to the sidebar.
                if (focusZone == 3) { if (focusedCol > 0) focusedCol--; else focusZone = 0; }
                else if (focusZone == 2) { if (focusedHeroButton > 0) focusedHeroButton--; else focusZone = 0; }
                else if (focusZone == 1) focusZone = 0;
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) { handleAction(); handled = true; }
            // Every handled key triggers a redraw, because focus lives only in these fields.
            if (handled) { postInvalidate(); return true; }
            // Back reaches here only outside the results list, and opens the same exit
            // confirmation as the activity.
            if (keyCode == KeyEvent.KEYCODE_BACK) { ((MainActivity)getContext()).showExitDialog(); return true; }
            return super.onKeyDown(keyCode, event);
        }

        // The row moved to may hold fewer posters, so the column stays within it.
        private void keepColInRow() { List<MovieActivity.Movie> row = rowDataMap.get(focusedRow); focusedCol = Math.max(0, Math.min(focusedCol, row == null ? 0 : row.size() - 1)); }

        /**
         * Turns the focused element into an action: a menu entry, the search dialog, a search
         * result, a hero button or a poster.
         */
        private void handleAction() {
            MainActivity act = (MainActivity) getContext();
            if (focusZone == 0) {
                // Menu indexes 0 to 6 map to live TV, movies, series, favorites, the update
                // banner, settings and exit, in menuLabels order.
                if (focusedMenu == 0) act.startActivity(new Intent(act, LiveActivity.class));
                else if (focusedMenu == 1) act.startActivity(new Intent(act, MovieActivity.class));
                else if (focusedMenu == 2) act.startActivity(new Intent(act, SeriesActivity.class));
                else if (focusedMenu == 3) act.startActivity(new Intent(act, FavoriteActivity.class));
                else if (focusedMenu == 4) act.showUpdatingNotification();
                else if (focusedMenu == 5) act.startActivity(new Intent(act, SettingsActivity.class));
                else if (focusedMenu == 6) act.showExitDialog();
            } else if (focusZone == 1) openSearchInput();
            else if (focusZone == 4 && !searchResults.isEmpty()) {
                // focusedSearchIdx is kept below the six drawn results, so it indexes the list
                // directly.
                SearchResult res = searchResults.get(focusedSearchIdx);
                Intent i;
                // Live results open the channel screen with both the stream and its category, so
                // that screen can start on that channel.
                if (res.type.equals("live")) { i = new Intent(act, LiveActivity.class); i.putExtra("start_stream_id", res.id); i.putExtra("start_category_id", res.extra); }
                else if (res.type.equals("movie")) { i = new Intent(act, DetailActivity.class); i.putExtra("stream_id", res.id); i.putExtra("movie_name", res.name); i.putExtra("category_id", "0"); }
                else { i = new Intent(act, SeriesDetailActivity.class); i.putExtra("series_id", res.id); i.putExtra("series_name", res.name); }
                act.startActivity(i); isSearchActive = false; postInvalidate();
            } else if (focusZone == 2 && !heroItems.isEmpty()) {
                // Button 0 plays the hero's stream, 1 opens the trailer dialog with the same
                // stream URL, and 2 opens the movie detail screen.
                HeroItem item = heroItems.get(currentHeroIndex);
                if (focusedHeroButton == 0) { Intent i = new Intent(act, PlayerActivity.class); i.putExtra("stream_url", ApiClient.getMovieStreamUrl(item.streamId, item.extension)); i.putExtra("movie_name", item.title); act.startActivity(i); }
                else if (focusedHeroButton == 1) showTrailerDialog(act, item.title, ApiClient.getMovieStreamUrl(item.streamId, item.extension));
                else {
                    Intent i = new Intent(act, DetailActivity.class); i.putExtra("stream_id", item.streamId); i.putExtra("movie_name", item.title); i.putExtra("category_id", "0"); act.startActivity(i);
                }
            } else if (focusZone == 3) {
                List<MovieActivity.Movie> row = rowDataMap.get(focusedRow);
                if (row != null && !row.isEmpty()) {
                    MovieActivity.Movie m = row.get(focusedCol);
                    // Rows 1, 4 and 6 hold converted series, so they open the series detail screen
                    // with series extras; other rows open movie details with category "0".
                    Intent i = (focusedRow == 1 || focusedRow == 4 || focusedRow == 6) ? new Intent(act, SeriesDetailActivity.class) : new Intent(act, DetailActivity.class);
                    if (focusedRow == 1 || focusedRow == 4 || focusedRow == 6) { i.putExtra("series_id", m.stream_id); i.putExtra("series_name", m.name); }
                    else { i.putExtra("stream_id", m.stream_id); i.putExtra("movie_name", m.name); i.putExtra("category_id", "0"); }
                    act.startActivity(i);
                }
            }
        }

        @Override
        protected void onDraw(Canvas c) {
            // The background is cleared every frame. While loading, only the loading screen is
            // drawn.
            int w = getWidth(), h = getHeight(); p.reset(); p.setColor(0xFF05070F); c.drawRect(0, 0, w, h, p);
            if (isLoadingScreen) { drawLoadingScreen(c, w, h); return; }
            
            // Scroll only follows the poster rows. At density 1 on a 1080 px screen, focusing row
            // 2 puts its top at 600 + 480 = 1080 and the target at 594, giving a scroll of 486.
            // Row 0 adds 45 dp for its title: 600 - 594 + 45 = 51.
            float cSY = 0;
            if (focusZone == 3) {
                float tY = h * 0.55f; float aY = dp(HERO_HEIGHT - OVERLAP) + (focusedRow * dp(ROW_STEP));
                float eP = (focusedRow == 0) ? dp(45) : 0;
                cSY = Math.max(0, aY - tY + eP);
            }
            lastScrollY = cSY;
            // Hero, search box, buttons, rows and search overlay scroll together. Everything drawn
            // after restore stays fixed on screen.
            c.save();
            c.translate(0, -cSY);
            
            drawHero(c, w, h, dp(90));
            drawModernSearch(c, w, h);
            drawHeroButtons(c, w, h);
            drawPosterRows(c, w, h, dp(HERO_HEIGHT - OVERLAP), dp(90));
            
            if (isSearchActive && !searchResults.isEmpty()) drawSearchOverlay(c, w);
            c.restore();
            
            // Drawn after the scroll is undone, so the sidebar stays fixed and covers content
            // passing beneath its left edge.
            drawFixedSidebar(c);
            if (isUpdating) drawUpdateNotification(c, w, h);
        }

        void drawFixedSidebar(Canvas c) {
            // A 75 dp bar with seven icons every 65 dp from 80 dp. For example, the last icon is
            // centered at 80 + 6 × 65 = 470 dp.
            int h = getHeight(); float barR = dp(75); float iG = dp(65); float cX = barR / 2; float sY = dp(80);
            p.reset(); p.setColor(0xEE05070F); c.drawRect(0, 0, barR, h, p);
            for (int i = 0; i < 7; i++) {
                float y = sY + (i * iG); boolean isF = (focusZone == 0 && focusedMenu == i);
                Drawable icon = menuDrawables[i];
                if (icon != null) {
                    int s = (int)dp(22); icon.setBounds((int)(cX-s/2), (int)(y-s/2), (int)(cX+s/2), (int)(y+s/2));
                    // The exit icon, index 6, is red unless focused. The others are
                    // half-transparent white and turn solid white when focused.
                    icon.setTint(i == 6 ? (isF ? 0xFFFFFFFF : 0xFFFF0000) : (isF ? 0xFFFFFFFF : 0x80FFFFFF));
                    icon.draw(c);
                }
                // The focused entry gets a 3 dp accent strip on the bar's right edge.
                if (isF) { p.reset(); p.setColor(0xFF00D8FF); c.drawRect(barR-dp(3), y-dp(20), barR, y+dp(20), p); }
            }
        }

        /**
         * Draws the current hero: center-cropped backdrop with fading edges, badge, logo or title,
         * info line, up to three plot lines and cast circles. The text is drawn even before the
         * backdrop bitmap arrives.
         */
        void drawHero(Canvas c, int w, int h, float lP) {
            float heroH = dp(HERO_HEIGHT);
            if (heroItems.isEmpty()) return;
            HeroItem item = heroItems.get(currentHeroIndex);
            if (item.bitmap != null) {
                c.save(); c.clipRect(0, 0, w, heroH);
                // Scales by the larger ratio so the image covers the hero area, then centers it.
                // For example, 1280 × 720 on a 1920 × 650 area scales by max(1.5, 0.90) = 1.5 to
                // 1920 × 1080, with its top at -215.
                float bmpW = item.bitmap.getWidth(), bmpH = item.bitmap.getHeight(), scale = Math.max(w/bmpW, heroH/bmpH);
                float dW = bmpW * scale, dH = bmpH * scale;
                c.drawBitmap(item.bitmap, null, new RectF((w-dW)/2, (heroH-dH)/2, (w+dW)/2, (heroH+dH)/2), p);
                // Four gradients fade the image into the background color from the left, bottom,
                // right and top, so the text on the left stays readable.
                p.setShader(new LinearGradient(0,0,w*0.45f,0,0xFF05070F,0, Shader.TileMode.CLAMP)); c.drawRect(0,0,w,heroH,p);
                p.setShader(new LinearGradient(0,heroH*0.45f,0,heroH,0,0xFF05070F, Shader.TileMode.CLAMP)); c.drawRect(0,0,w,heroH,p);
                p.setShader(new LinearGradient(w*0.75f,0,w,0,0,0xFF05070F, Shader.TileMode.CLAMP)); c.drawRect(0,0,w,heroH,p);
                p.setShader(new LinearGradient(0,0,0,heroH*0.3f,0xFF05070F,0, Shader.TileMode.CLAMP)); c.drawRect(0,0,w,heroH,p);
                p.setShader(null); c.restore();
            }
            float left = lP + dp(40);
            t.reset(); t.setAntiAlias(true); t.setTextAlign(Paint.Align.LEFT);
            float startY = dp(60);
            // The badge alternates with the hero index: even indexes get the yellow label and odd
            // indexes the cyan one.
            String topB = (currentHeroIndex % 2 == 0) ? "GÜNÜN FAVORİSİ" : "YENİ EKLENDİ";
            t.setTextSize(dp(10)); t.setTypeface(Typeface.DEFAULT_BOLD);
            float tbw = t.measureText(topB) + dp(15);
            p.reset(); p.setColor(topB.equals("GÜNÜN FAVORİSİ") ? 0xFFFFD400 : 0xFF00D8FF);
            c.drawRoundRect(new RectF(left, startY, left + tbw, startY + dp(20)), dp(4), dp(4), p);
            t.setColor(Color.BLACK); t.setTextAlign(Paint.Align.CENTER);
            c.drawText(topB, left + tbw/2, startY + dp(14), t);
            t.setTextAlign(Paint.Align.LEFT); 
            float logoY = startY + dp(30);
            // The logo image replaces the text title once it has loaded. Until then, or without a
            // logo, the title is drawn in white.
            if (item.logoBitmap != null) { float lW = dp(200), lH = dp(80); c.drawBitmap(item.logoBitmap, null, new RectF(left, logoY, left + lW, logoY + lH), p); }
            else { t.setTypeface(Typeface.DEFAULT_BOLD); t.setTextSize(dp(30)); t.setColor(Color.WHITE); c.drawText(item.title, left, logoY + dp(40), t); }
            float infoY = logoY + dp(100); t.setTextSize(dp(15)); t.setColor(0xFFFFD400);
            // The duration only appears when TMDB supplied a runtime above 0.
            String durStr = item.runtime > 0 ? " | " + item.runtime + " DK" : "";
            c.drawText(item.genre + durStr + "  |  ★ " + item.rating, left, infoY, t);
            float plotY = infoY + dp(25); t.setTypeface(Typeface.DEFAULT); t.setTextSize(dp(13)); t.setColor(0xCCFFFFFF);
            String plot = item.plot;
            if (plot != null && !plot.isEmpty()) {
                // Wrapping uses t, which was just set to 13 dp, so line widths match the drawn
                // text. Only the first three lines are drawn.
                String[] lines = wrapText(plot, (int)dp(400));
                for (int i = 0; i < Math.min(lines.length, 3); i++) c.drawText(lines[i], left, plotY + (i * dp(20)), t);
            }
            float castY = plotY + dp(75);
            for (int i=0; i<item.cast.size(); i++) {
                // Cast photos sit 60 dp apart as 44 dp circles. A member without a loaded photo
                // leaves an empty slot at its position.
                CastMember cm = item.cast.get(i); float cx = left + (i * dp(60));
                if (cm.bitmap != null) {
                    c.save();
                    Path path = new Path(); path.addCircle(cx + dp(22), castY + dp(22), dp(22), Path.Direction.CCW);
                    c.clipPath(path);
                    c.drawBitmap(cm.bitmap, null, new RectF(cx, castY, cx + dp(44), castY + dp(44)), p);
                    c.restore();
                    t.setTextSize(dp(7.5f)); t.setColor(0x88FFFFFF); t.setTextAlign(Paint.Align.CENTER);
                    // Names longer than 10 characters are cut to 8 plus "..", so "Christopher"
                    // becomes "Christop..".
                    String n = cm.name.length()>10 ? cm.name.substring(0,8)+".." : cm.name;
                    c.drawText(n, cx + dp(22), castY + dp(55), t);
                    t.setTextAlign(Paint.Align.LEFT);
                }
            }
        }

        void drawHeroButtons(Canvas c, int w, int h) {
            // Button i starts at 130 + i × 122 dp, at a fixed 450 dp from the top, and scrolls
            // with the hero because it is drawn under the translation.
            float bW = dp(110), bH = dp(38), bG = dp(12), sX = dp(130), bY = dp(450);
            String[] bTexts = { "▶ Hemen İzle", "🎬 Fragman", "ⓘ Detaylar" };
            for (int i=0; i<3; i++) {
                RectF b = new RectF(sX + i*(bW+bG), bY, sX + i*(bW+bG) + bW, bY + bH);
                boolean isF = (focusZone == 2 && focusedHeroButton == i);
                p.reset(); p.setColor(i==0 ? (isF ? 0xFFFF4444 : 0xFFFF0000) : (i==1 ? (isF ? 0xFF555555 : 0xFF333333) : (isF ? 0xFF444444 : 0xFF222222)));
                c.drawRoundRect(b, dp(6), dp(6), p);
                if (isF) {
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2)); p.setColor(0xFFFFFFFF);
                    c.drawRoundRect(b, dp(6), dp(6), p); p.setStyle(Paint.Style.FILL);
                }
                t.reset(); t.setAntiAlias(true); t.setTextSize(dp(11)); t.setTypeface(Typeface.DEFAULT_BOLD);
                t.setTextAlign(Paint.Align.CENTER); t.setColor(0xFFFFFFFF); c.drawText(bTexts[i], b.centerX(), b.centerY() + dp(4), t);
            }
        }

        /**
         * Greedy word wrap that measures with the shared TextPaint t, so the caller must set its
         * text size first. Lines keep a trailing space and are split only at single spaces.
         */
        private String[] wrapText(String text, int maxWidth) {
            if (text == null || text.isEmpty()) return new String[0];
            List<String> list = new ArrayList<>();
            String[] words = text.split(" ");
            StringBuilder sb = new StringBuilder();
            for (String word : words) {
                // A word joins the line while the line plus that word stays narrower than
                // maxWidth. Otherwise the line is closed and the word starts the next one.
                if (t.measureText(sb.toString() + word) < maxWidth) sb.append(word).append(" ");
                else { list.add(sb.toString()); sb = new StringBuilder(word + " "); }
            }
            // The last line is always added, so any non-empty text yields at least one line.
            list.add(sb.toString());
            return list.toArray(new String[0]);
        }

        /**
         * The logo sits above the vertical center and the label 50 dp below it.
         */
        private void drawLoadingScreen(Canvas c, int w, int h) {
            Drawable logo = getContext().getDrawable(R.drawable.logo);
            if (logo != null) { int s = (int)dp(100); logo.setBounds((w-s)/2, h/2-s, (w+s)/2, h/2); logo.draw(c); }
            t.reset(); t.setAntiAlias(true); t.setColor(0xFF00D8FF); t.setTextSize(dp(16)); t.setTypeface(Typeface.DEFAULT_BOLD); t.setTextAlign(Paint.Align.CENTER);
            c.drawText("İÇERİKLER HAZIRLANIYOR", w/2f, h/2f + dp(50), t);
            // Keeps redrawing about every 30 ms while the loading screen is up. onDraw stops
            // calling this once hideLoading clears the flag.
            postInvalidateDelayed(30);
        }

        /**
         * Draws a row icon tinted with the row color, or a circle outline when no drawable exists
         * for that index.
         */
        private void drawModernIcon(Canvas c, float x, float y, int index, int color) {
            Drawable icon = (index >= 0 && index < rowIcons.length) ? rowIcons[index] : null;
            if (icon != null) {
                int s = (int)dp(18);
                icon.setBounds((int)(x-s/2f), (int)(y-s/2f), (int)(x+s/2f), (int)(y+s/2f));
                icon.setTint(color);
                icon.draw(c);
            } else {
                p.reset(); p.setAntiAlias(true); p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2));
                float s = dp(8); c.drawCircle(x, y, s, p);
            }
        }

        /**
         * The search box is only a drawn label. Enter on it opens the text dialog in
         * openSearchInput.
         */
        private void drawModernSearch(Canvas c, int w, int h) {
            float sw = dp(180), hS = dp(38);
            RectF sRect = new RectF(w - sw - dp(60), dp(40), w - dp(60), dp(40) + hS);
            boolean isF = (focusZone == 1);
            p.reset(); p.setColor(isF ? 0x44FFFFFF : 0x15FFFFFF);
            c.drawRoundRect(sRect, dp(10), dp(10), p);
            if (isF) { p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2)); p.setColor(0xFF00D8FF); c.drawRoundRect(sRect, dp(10), dp(10), p); }
            p.setStyle(Paint.Style.FILL);
            t.reset(); t.setAntiAlias(true); t.setTextSize(dp(12)); t.setColor(isF ? Color.WHITE : 0x80FFFFFF); t.setTextAlign(Paint.Align.LEFT);
            c.drawText("Ara...", sRect.left + dp(20), sRect.centerY() + dp(4), t);
        }

        /**
         * Draws up to six results below the search box. The focused one gets a highlight band and
         * accent text.
         */
        private void drawSearchOverlay(Canvas c, int w) {
            float sw = dp(200), hS = dp(35);
            float sX = w - sw - dp(60); float sY = dp(40) + 42 + dp(5);
            int vC = Math.min(searchResults.size(), 6); float oH = (vC * hS) + dp(10);
            RectF oR = new RectF(sX, sY, sX + sw, sY + oH);
            p.reset(); p.setColor(0xEE0A0C1A); c.drawRoundRect(oR, dp(8), dp(8), p);
            for (int i=0; i<vC; i++) {
                SearchResult res = searchResults.get(i); float iY = sY + dp(10) + (i * hS);
                boolean isF = (focusZone == 4 && focusedSearchIdx == i);
                if (isF) { p.setColor(0x4400D8FF); c.drawRect(sX + dp(5), iY - dp(20), sX + sw - dp(5), iY + dp(8), p); }
                t.reset(); t.setAntiAlias(true); t.setTextSize(dp(11)); t.setColor(isF ? 0xFF00D8FF : Color.WHITE); t.setTextAlign(Paint.Align.LEFT);
                // Names longer than 18 characters are cut to 16 plus "..".
                String n = res.name; if (n.length() > 18) n = n.substring(0, 16) + "..";
                c.drawText(n, sX + dp(12), iY, t);
            }
        }

        /**
         * Opens a text dialog. Cancel closes it without changing any search state.
         */
        private void openSearchInput() {
            AlertDialog.Builder b = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert);
            b.setTitle("İçerik Ara");
            final EditText input = new EditText(getContext());
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setTextColor(Color.WHITE); input.setHint("İçerik adı...");
            b.setView(input);
            b.setPositiveButton("Ara", (dialog, which) -> { 
                String q = input.getText().toString().trim(); 
                // Queries shorter than 3 characters after trimming are ignored, and the previous
                // results stay.
                if (q.length() >= 3) performGlobalSearch(q); 
            });
            b.setNegativeButton("İptal", (dialog, which) -> dialog.cancel());
            b.show(); input.requestFocus();
        }

        /**
         * Replaces the results and moves focus to the first one in the results zone, even when
         * nothing matches.
         */
        private void performGlobalSearch(String q) {
            searchQuery = q; isSearchActive = true; searchResults.clear();
            focusZone = 4; focusedSearchIdx = 0;
            MainActivity act = (MainActivity) getContext();
            String lQ = q.toLowerCase();
            // Results come only from the live channel list, matched as a case-insensitive
            // substring of the decoded name, so every entry here is of type "live".
            for (LiveActivity.Channel c : act.allLiveChannels) {
                if (c.name.toLowerCase().contains(lQ)) searchResults.add(new SearchResult(c.stream_id, c.name, "live", c.category_id));
            }
            postInvalidate();
        }

        /**
         * Shows the banner until 3000 ms have passed since updateStartTime. The first frame after
         * that clears isUpdating instead of drawing.
         */
        private void drawUpdateNotification(Canvas c, int w, int h) {
            if (System.currentTimeMillis() - updateStartTime > 3000) { isUpdating = false; return; }
            float bW = dp(200), bH = dp(40), sX = (w - bW) / 2f, sY = h - bH - dp(50);
            p.reset(); p.setColor(0xEE0A0C1A); c.drawRoundRect(new RectF(sX, sY, sX + bW, sY + bH), dp(8), dp(8), p);
            t.reset(); t.setAntiAlias(true); t.setTextSize(dp(11)); t.setColor(Color.WHITE); t.setTextAlign(Paint.Align.CENTER);
            c.drawText("Güncelleniyor...", w/2f, sY + dp(25), t);
            // Keeps requesting frames so the banner's timeout is checked even without other
            // redraws.
            postInvalidate();
        }

        /**
         * Draws every loaded row at ROW_STEP spacing. Each row scrolls horizontally on its own,
         * and the focused poster is drawn last and enlarged.
         */
        private void drawPosterRows(Canvas c, int w, int h, float startY, float leftStart) {
            float cw = dp(ITEM_W); float ch = dp(ITEM_H); float gap = dp(GAP); int fIdx = -1; RectF fRect = null; MovieActivity.Movie fMovie = null;
            // Counts the posters that fit beside the sidebar, at least 1. At density 1 with w =
            // 1920: (1920 - 90) / 165 = 11.
            int vC = (int)((w - leftStart) / (cw + gap)); if (vC < 1) vC = 1;
            for (int r=0; r<rowTitles.length; r++) {
                float rowY = startY + (r * dp(ROW_STEP));
                List<MovieActivity.Movie> data = rowDataMap.get(r); if (data == null) continue;
                int itemCount = data.size(); float totalW = leftStart + (itemCount * (cw + gap));
                float maxS = Math.max(0, totalW - w + dp(50));
                // Once focus reaches column vC - 1 or beyond, the row scrolls so the focused
                // poster stays second from the right, capped at maxS. With vC = 11, 12 posters and
                // column 11: target 2 × 165 = 330, total width 2070, cap 2070 - 1920 + 50 = 200,
                // so it scrolls 200.
                float targetS = (focusZone == 3 && focusedRow == r && focusedCol >= vC - 1) ? (focusedCol - (vC - 2)) * (cw + gap) : 0;
                float rowScrollX = Math.min(targetS, maxS);
                t.reset(); t.setAntiAlias(true); t.setTextAlign(Paint.Align.LEFT); t.setTypeface(Typeface.DEFAULT_BOLD); t.setTextSize(dp(14)); t.setColor(Color.WHITE);
                drawModernIcon(c, leftStart + dp(5), rowY - dp(22), r, rowColors[r]);
                c.drawText(rowTitles[r], leftStart + dp(25), rowY - dp(18), t);
                c.save(); c.translate(-rowScrollX, 0);
                for (int col=0; col<itemCount; col++) {
                    float x = leftStart + (col * (cw + gap)); RectF rect = new RectF(x, rowY, x + cw, rowY + ch);
                    boolean isF = (focusZone == 3 && focusedRow == r && focusedCol == col);
                    // The focused poster is skipped in the loop and drawn after the others, so its
                    // enlarged frame lies over its neighbors.
                    if (isF) { fIdx = col; fRect = new RectF(rect); fMovie = data.get(col); }
                    else drawRealMoviePoster(c, data.get(col), rect, false);
                }
                if (fIdx != -1 && focusedRow == r) { 
                    // Scales by 1.15 around the poster's center, inside the row's horizontal
                    // translation, so the enlarged poster stays in place.
                    c.save(); c.scale(1.15f, 1.15f, fRect.centerX(), fRect.centerY());
                    drawRealMoviePoster(c, fMovie, fRect, true); c.restore(); fIdx = -1; 
                }
                c.restore();
            }
        }

        /**
         * Draws the cached poster, if any, with its title over the bottom edge. The first time a
         * URL is seen it only starts the load.
         */
        private void drawRealMoviePoster(Canvas c, MovieActivity.Movie movie, RectF rect, boolean isF) {
            p.reset();
            // A cached null means the load is still pending, so only the frame and title are
            // drawn.
            if (posterCache.containsKey(movie.stream_icon)) {
                Bitmap bmp = posterCache.get(movie.stream_icon);
                if (bmp != null) c.drawBitmap(bmp, null, rect, p);
            } else loadPoster(movie.stream_icon);
            if (isF) {
                p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(6)); p.setColor(0xAA00D8FF);
                c.drawRoundRect(rect, dp(8), dp(8), p);
                p.setStrokeWidth(dp(2)); p.setColor(0xFFFFFFFF); c.drawRoundRect(rect, dp(8), dp(8), p);
                p.setStyle(Paint.Style.FILL);
            }
            t.reset(); t.setAntiAlias(true); t.setTextSize(dp(10)); t.setColor(Color.WHITE); t.setTextAlign(Paint.Align.CENTER);
            String n = movie.name; if (n.length() > 18) n = n.substring(0, 16) + "..";
            c.drawText(n, rect.centerX(), rect.bottom - dp(10), t);
        }

        /**
         * Empty, null or already-requested URLs are skipped, so each poster URL is requested at
         * most once per view.
         */
        private void loadPoster(String url) {
            if (url == null || url.isEmpty() || posterCache.containsKey(url)) return;
            posterCache.put(url, null);
            // Posters are decoded center-cropped at 150 × 182 px, the raw ITEM_W and ITEM_H
            // values, then stretched to the dp-sized slot when drawn.
            Glide.with(getContext()).asBitmap().load(url).centerCrop().override(150, 182).into(new CustomTarget<Bitmap>() {
                @Override public void onResourceReady(Bitmap res, Transition<? super Bitmap> vt) { posterCache.put(url, res); postInvalidate(); }
                @Override public void onLoadCleared(Drawable placeholder) {}
            });
        }
    }
}
