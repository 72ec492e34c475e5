/*
 * Runs the live TV screen: a LiveView for categories, channels and the programme guide, beside a
 * player that is either a box at the top right or full screen. Startup chains three requests:
 * categories, then the channels of one category, then the short guide of the channel that starts
 * playing. Each reply is parsed with Gson on the network thread and applied on the UI thread.
 * Start ids from the launching intent choose the first category and channel once and are then
 * dropped. requestedCategoryId and currentPlayingStreamId let replies for an earlier choice be
 * ignored, and isFullScreen decides how remote keys are read.
 */
package com.renbevan.template;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LiveActivity extends Activity {

    /**
     * Built once in onCreate, reused for every channel change and released in onDestroy.
     */
    private ExoPlayer player;

    private PlayerView playerView;
    private FrameLayout playerContainer;
    private LiveView liveView;
    private final OkHttpClient client = ApiClient.getClient();

    private final Gson gson = new Gson();

    private boolean isFullScreen = false;
    /**
     * Starts empty so the first playChannel never matches it; it changes before the new stream
     * starts, and the guide reply is checked against it.
     */
    private String currentPlayingStreamId = "";
    public boolean isFullScreen() {
        return isFullScreen;
    }

    /**
     * Optional ids from the launching intent, cleared once the first channel list with items has
     * been handled.
     */
    private String startStreamId;
    private String startCategoryId;
    /** The category whose channels were asked for last; replies for any other are dropped. */
    private String requestedCategoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_live);

        startStreamId = getIntent().getStringExtra("start_stream_id");
        startCategoryId = getIntent().getStringExtra("start_category_id");

        playerContainer = findViewById(R.id.player_container);
        playerView = findViewById(R.id.live_mini_player);
        liveView = findViewById(R.id.live_view);

        player = PlayerActivity.buildPlayer(this);
        playerView.setPlayer(player);
        // The mini-player shows no playback controls.
        playerView.setUseController(false);

        // Initial Mini-Player Layout
        updateMiniPlayerLayout();

        // Everything else on screen follows from this request: categories lead to channels, which
        // lead to playback and the guide.
        fetchCategories();
    }

    private void fetchCategories() {
        Request request = new Request.Builder().url(ApiClient.getLiveCategoriesUrl()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    String data = new String(response.body().bytes(), StandardCharsets.UTF_8);
                    // The list reaches setCategories even when Gson returns null, but channels are
                    // fetched only when it has at least one category.
                    List<MovieActivity.Category> categories = gson.fromJson(data,
                            new TypeToken<List<MovieActivity.Category>>() {
                            }.getType());
                    runOnUiThread(() -> {
                        liveView.setCategories(categories);
                        if (categories != null && !categories.isEmpty()) {
                            // Falls back to the first category when no start id was given or none
                            // matches.
                            int targetCatIdx = 0;
                            if (startCategoryId != null) {
                                for (int i = 0; i < categories.size(); i++) {
                                    if (categories.get(i).category_id.equals(startCategoryId)) {
                                        targetCatIdx = i;
                                        break;
                                    }
                                }
                            }
                            liveView.setFocusedCategory(targetCatIdx);
                            fetchChannels(categories.get(targetCatIdx).category_id);
                        }
                    });
                } else {
                    response.close();
                }
            }
        });
    }

    public void fetchChannels(String catId) {
        // Recorded before the request goes out, so a newer call replaces it at once. Example:
        // fetch A, then B; if A's reply lands last, its catId is A while requestedCategoryId is B,
        // so the check below drops it.
        requestedCategoryId = catId;
        Request request = new Request.Builder().url(ApiClient.getLiveStreamsUrl(catId)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    String data = new String(response.body().bytes(), StandardCharsets.UTF_8);
                    List<Channel> channels = gson.fromJson(data, new TypeToken<List<Channel>>() {
                    }.getType());
                    runOnUiThread(() -> {
                        if (!catId.equals(requestedCategoryId)) return;
                        liveView.setChannels(channels);
                        if (channels != null && !channels.isEmpty()) {
                            // The first channel plays unless a start stream id names another; if
                            // that id is not found, index 0 plays and the start ids are cleared
                            // anyway.
                            int targetChanIdx = 0;
                            if (startStreamId != null) {
                                for (int i = 0; i < channels.size(); i++) {
                                    if (channels.get(i).stream_id.equals(startStreamId)) {
                                        targetChanIdx = i;
                                        break;
                                    }
                                }
                                // The start target is only used for the first lookup
                                startStreamId = null;
                                startCategoryId = null;
                            }
                            liveView.setFocusedChannel(targetChanIdx);
                            // Plays in the mini-player, so opening a category starts its focused
                            // channel without going full screen.
                            playChannel(channels.get(targetChanIdx), false);
                        }
                    });
                } else {
                    response.close();
                }
            }
        });
    }

    public void playChannel(Channel channel, boolean fullScreen) {
        // Choosing the channel already playing does not restart the stream, unless it failed. It
        // only enlarges the player when full screen is requested.
        if (channel.stream_id.equals(currentPlayingStreamId) && player.getPlayerError() == null) {
            if (!isFullScreen && fullScreen) {
                toggleFullScreen(true);
            }
            return;
        }
        currentPlayingStreamId = channel.stream_id;

        String url = ApiClient.getLiveStreamUrl(channel.stream_id);

        // The old stream is stopped and its items removed before the new item is set, on whichever
        // thread called this method.
        player.stop();
        player.clearMediaItems();

        runOnUiThread(() -> {
            playerView.setAlpha(0f); // Reset for smooth fade
            player.setMediaItem(MediaItem.fromUri(url));
            player.prepare();
            player.play();

            // Smooth Fade-in Animation for "Stream Open" effect
            playerView.animate().alpha(1f).setDuration(800).start();

            if (fullScreen) {
                toggleFullScreen(true);
            }
        });

        // The guide is fetched for each channel that actually starts, not when the playing channel
        // is chosen again.
        fetchEpg(channel.stream_id);
    }

    /**
     * The result of a favourite toggle is shown twice: as a system toast and inside the LiveView.
     */
    public void showFavoriteNotification(boolean added) {
        String msg = added ? "Favorilere eklendi" : "Favorilerden çıkarıldı";
        runOnUiThread(() -> {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            liveView.showNotification(msg);
        });
    }

    private void fetchEpg(String streamId) {
        Request request = new Request.Builder().url(ApiClient.getShortEpgUrl(streamId)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    String data = new String(response.body().bytes(), StandardCharsets.UTF_8);
                    try {
                        JsonObject obj = gson.fromJson(data, JsonObject.class);
                        // A reply without epg_listings never reaches setEpg, and any parse error
                        // is caught without a message.
                        if (obj.has("epg_listings")) {
                            JsonArray arr = obj.getAsJsonArray("epg_listings");
                            List<EpgItem> epg = new ArrayList<>();
                            for (JsonElement e : arr)
                                epg.add(gson.fromJson(e, EpgItem.class));
                            // A reply for a channel no longer playing is dropped.
                            runOnUiThread(() -> {
                                if (streamId.equals(currentPlayingStreamId)) liveView.setEpg(epg);
                            });
                        }
                    } catch (Exception e) {
                    }
                } else {
                    response.close();
                }
            }
        });
    }

    public void toggleFullScreen(boolean full) {
        // The flag changes at once on the calling thread, so onKeyDown sees the new mode even
        // before the layout change runs.
        isFullScreen = full;
        runOnUiThread(() -> {
            if (full) {
                // Full screen makes the container fill its parent and shows the LiveView overlay;
                // leaving it rebuilds the mini-player box.
                playerContainer.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                liveView.showOverlay();
            } else {
                updateMiniPlayerLayout();
            }
            liveView.invalidate();
        });
    }

    private void updateMiniPlayerLayout() {
        // Example at density 1 on a 1920 × 1080 display: startX = 560, width = 1920 - 560 = 1360,
        // height = 1080 × 0.36 + 55 = 443.8, cast to 443 pixels.
        float density = getResources().getDisplayMetrics().density;
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;

        // Place the player to the right of the sidebar and the channel list
        float sidebarW = 280 * density;
        float channelListW = 280 * density;
        float startX = sidebarW + channelListW;
        float boxW = w - startX;
        float boxH = h * 0.36f + (55 * density);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) boxW, (int) boxH);
        lp.leftMargin = (int) startX;
        lp.topMargin = 0;
        playerContainer.setLayoutParams(lp);

        playerView.setUseController(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are remapped only in full screen: BACK leaves full screen instead of the screen, UP
        // and DOWN change channel through the LiveView, and centre or enter shows its overlay.
        // With the mini-player, every key goes to the default handling.
        if (isFullScreen) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                toggleFullScreen(false);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                liveView.prevChannel();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                liveView.nextChannel();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                liveView.showOverlay();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player's resources; it must not be used after this.
        if (player != null)
            player.release();
    }

    /**
     * Gson fills these fields from each guide entry by matching JSON keys to field names.
     */
    public static class EpgItem {
        public String title, start, end, description;
    }

    /**
     * Gson fills these from the channel list reply by field name; stream_id is compared directly
     * in several places, so each entry needs one.
     */
    public static class Channel {
        public String stream_id, name, stream_icon, category_id;
    }
}
