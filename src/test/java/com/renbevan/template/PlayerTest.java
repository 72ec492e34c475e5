package com.renbevan.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void playsFromStartPosShowsTheNameAndKeepsThePositionWhenLeft() throws Exception {
        Context context = StubServer.useStub(true);
        Intent intent = new Intent(context, PlayerActivity.class)
                .putExtra("stream_url", ApiClient.getMovieStreamUrl("1028", "mp4"))
                .putExtra("movie_name", "Altın Yolculuk (2024)")
                .putExtra("stream_id", "1028")
                .putExtra("start_pos", 3000L);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).create();
        PlayerActivity activity = controller.get();
        // The viewer pauses at once with the controller's button, so the stream stays at start_pos.
        activity.findViewById(androidx.media3.ui.R.id.exo_play_pause).performClick();
        controller.start().resume().visible();
        assertEquals("Altın Yolculuk (2024)", ((TextView) activity.findViewById(R.id.player_movie_title)).getText().toString());
        assertTrue(activity.findViewById(androidx.media3.ui.R.id.exo_settings) != null);

        ExoPlayer player = ReflectionHelpers.getField(activity, "player");
        assertEquals(ApiClient.getMovieStreamUrl("1028", "mp4"),
                player.getCurrentMediaItem().localConfiguration.uri.toString());
        Host.waitUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(10000, player.getDuration());
        assertEquals(3000, player.getCurrentPosition());

        controller.pause();
        assertEquals(3000, WatchHistoryProvider.getPosition(context, "1028"));
        assertEquals(0.3f, WatchHistoryProvider.getProgress(context, "1028"), 0.001f);
        controller.stop().destroy();
    }
}
