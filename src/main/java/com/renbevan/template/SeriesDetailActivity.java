/*
 * Shows one series' seasons and episodes in a full-screen SeriesDetailView. onCreate reads the
 * series id and name from the intent, sets up the view and starts fetchSeriesDetails, which needs
 * seriesId to be set first. The OkHttp request runs asynchronously, and its callback parses the
 * JSON on the network thread in processSeriesData. That method builds the cover, the season list
 * and one episode list per season. Only then does it post the results to the view on the UI
 * thread.
 */
package com.renbevan.template;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SeriesDetailActivity extends Activity {

    /**
     * Filled by Gson from each object in the "seasons" array, matching the JSON keys to the field
     * names.
     */
    public static class Season {
        public int season_number;
        public String name;
    }

    /**
     * Built field by field in processSeriesData rather than by Gson.
     */
    public static class Episode {
        public String id;
        public String title;
        public String plot;
        public String still_path;
        public String container_extension;
        public String info;
        public String movie_image;
    }

    private SeriesDetailView detailView;
    private final OkHttpClient client = ApiClient.getClient();
    private final Gson gson = new Gson();

    private String seriesId;
    private String seriesName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        seriesId = getIntent().getStringExtra("series_id");
        seriesName = getIntent().getStringExtra("series_name");

        detailView = new SeriesDetailView(this);
        detailView.setTitle(seriesName);
        setContentView(detailView);

        fetchSeriesDetails();
    }

    private void fetchSeriesDetails() {
        Request request = new Request.Builder()
                .url(ApiClient.getSeriesInfoUrl(seriesId))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(
                        () -> Toast.makeText(SeriesDetailActivity.this, "Dizi detayları yüklenemedi", Toast.LENGTH_SHORT)
                                .show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and parsed here on OkHttp's background thread; a parse failure
                // is only printed, with no message to the user.
                if (response.isSuccessful() && response.body() != null) {
                    String data = response.body().string();
                    try {
                        JsonObject json = gson.fromJson(data, JsonObject.class);
                        processSeriesData(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    response.close();
                }
            }
        });
    }

    /**
     * Runs off the UI thread, so it touches the view only inside runOnUiThread.
     */
    private void processSeriesData(JsonObject json) {
        try {
            JsonObject info;
            if (json.has("info") && json.get("info").isJsonObject()) {
                info = json.getAsJsonObject("info");
            } else {
                info = new JsonObject(); // Null olmaması için boş nesne
            }

            // Series nesnesini oluştur ve seriesId'yi ata
            SeriesActivity.Series currentSeries = new SeriesActivity.Series();
            currentSeries.series_id = seriesId;
            currentSeries.name = seriesName;
            // The cover is taken from info "cover", then info "stream_icon", then the same two
            // fields in movie_data; it stays empty if none has a value.
            String cover = "";
            if (ApiClient.hasValue(info, "cover"))
                cover = info.get("cover").getAsString();
            else if (ApiClient.hasValue(info, "stream_icon"))
                cover = info.get("stream_icon").getAsString();
            else if (ApiClient.hasValue(json, "movie_data")) {
                JsonObject md = json.getAsJsonObject("movie_data");
                if (ApiClient.hasValue(md, "cover"))
                    cover = md.get("cover").getAsString();
                else if (ApiClient.hasValue(md, "stream_icon"))
                    cover = md.get("stream_icon").getAsString();
            }
            currentSeries.cover = cover;

            List<Season> seasonsList = new ArrayList<>();
            if (json.has("seasons") && json.get("seasons").isJsonArray()) {
                JsonArray seasonsArr = json.getAsJsonArray("seasons");
                for (JsonElement el : seasonsArr) {
                    if (el.isJsonObject()) {
                        seasonsList.add(gson.fromJson(el, Season.class));
                    }
                }
            }

            List<List<Episode>> episodesBySeason = new ArrayList<>();
            if (json.has("episodes") && json.get("episodes").isJsonObject()) {
                JsonObject episodesObj = json.getAsJsonObject("episodes");

                // With no "seasons" array, seasons come from the keys of the "episodes" object. A
                // key that isn't a number becomes season 1. Sorting puts keys "2", "10", "1" in
                // the order 1, 2, 10.
                if (seasonsList.isEmpty()) {
                    List<String> seasonKeys = new ArrayList<>(episodesObj.keySet());
                    for (String key : seasonKeys) {
                        Season s = new Season();
                        try {
                            s.season_number = Integer.parseInt(key);
                        } catch (Exception e) {
                            s.season_number = 1;
                        }
                        s.name = s.season_number + ". Sezon";
                        seasonsList.add(s);
                    }
                    Collections.sort(seasonsList, (o1, o2) -> Integer.compare(o1.season_number, o2.season_number));
                }

                // Adds one list for every season, empty when its key has no array, so each list's
                // index equals its season's index in seasonsList. If "episodes" is missing
                // altogether, no lists are added at all.
                for (Season s : seasonsList) {
                    // Looks up episodes by the season number written as text, so season 3 reads
                    // the "3" key.
                    String key = String.valueOf(s.season_number);
                    List<Episode> seasonEps = new ArrayList<>();
                    if (episodesObj.has(key) && episodesObj.get(key).isJsonArray()) {
                        JsonArray epArr = episodesObj.getAsJsonArray(key);
                        for (JsonElement epEl : epArr) {
                            if (!epEl.isJsonObject())
                                continue;
                            JsonObject eo = epEl.getAsJsonObject();
                            Episode ep = new Episode();
                            // Missing or null fields get defaults: an empty id, the title "Bölüm"
                            // and the extension "mp4".
                            ep.id = ApiClient.hasValue(eo, "id") ? eo.get("id").getAsString() : "";
                            ep.title = ApiClient.hasValue(eo, "title") ? eo.get("title").getAsString() : "Bölüm";
                            ep.container_extension = ApiClient.hasValue(eo, "container_extension")
                                    ? eo.get("container_extension").getAsString()
                                    : "mp4";

                            // Plot ve Image bazen doğrudan üst seviyede bazen info içinde gelir
                            if (eo.has("info") && eo.get("info").isJsonObject()) {
                                JsonObject ei = eo.getAsJsonObject("info");
                                ep.plot = ApiClient.hasValue(ei, "plot") ? ei.get("plot").getAsString() : "";
                                ep.still_path = ApiClient.hasValue(ei, "movie_image") ? ei.get("movie_image").getAsString() : "";
                            }

                            // Fallback alanlarından al
                            if (ep.plot == null || ep.plot.isEmpty())
                                ep.plot = ApiClient.hasValue(eo, "plot") ? eo.get("plot").getAsString() : "";
                            if (ep.still_path == null || ep.still_path.isEmpty())
                                ep.still_path = ApiClient.hasValue(eo, "still_path") ? eo.get("still_path").getAsString() : "";

                            seasonEps.add(ep);
                        }
                    }
                    episodesBySeason.add(seasonEps);
                }
            }

            // UI'yi güncelle (Main Thread)
            runOnUiThread(() -> {
                // The view is updated even when no seasons were found, after the toast.
                if (seasonsList.isEmpty()) {
                    Toast.makeText(this, "Sezon bilgisi bulunamadı.", Toast.LENGTH_SHORT).show();
                }
                detailView.setCurrentSeries(currentSeries);
                detailView.setDetails(info, seasonsList, episodesBySeason);
            });
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> Toast.makeText(SeriesDetailActivity.this, "Hata: Dizi formatı uyumsuz!", Toast.LENGTH_SHORT)
                    .show());
        }
    }
}
