package com.renbevan.template;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

/**
 * Full-screen player for a movie or an episode. It starts at start_pos (ms) and, when a stream_id
 * is given, keeps the position in WatchHistoryProvider when the screen is left.
 */
public class PlayerActivity extends Activity {

    private ExoPlayer player;
    private String streamId;

    /**
     * The player of Live TV and of this screen.
     */
    static ExoPlayer buildPlayer(Context context) {
        // All stream requests use this fixed user agent and may follow redirects between http and
        // https.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("IPTVSmarters/1.0.3")
                .setAllowCrossProtocolRedirects(true);

        return new ExoPlayer.Builder(context)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(context).setDataSourceFactory(dataSourceFactory))
                .build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);

        streamId = getIntent().getStringExtra("stream_id");
        long startPos = getIntent().getLongExtra("start_pos", 0);
        TextView title = findViewById(R.id.player_movie_title);
        title.setText(getIntent().getStringExtra("movie_name"));

        player = buildPlayer(this);
        PlayerView playerView = findViewById(R.id.player_view);
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(getIntent().getStringExtra("stream_url")));
        if (startPos > 0) player.seekTo(startPos);
        player.prepare();
        player.play();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The home hero sends no stream_id, so nothing is kept for it.
        if (streamId != null) {
            WatchHistoryProvider.savePosition(this, streamId, player.getCurrentPosition(), player.getDuration());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }
}
