/*
 * Tests the live TV screen against the stub server: the channel list, the EPG, playback, zapping,
 * full screen, favourites by key, and the parental lock on the adult category. openLive opens
 * LiveActivity with the given intent and waits until the EPG list is filled, so each test starts
 * with a channel playing. playing() checks that the player's current media item matches the stream
 * URL of currentPlayingStreamId and returns that id. epg() and channels() read the view's lists by
 * reflection.
 */
package com.renbevan.template;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_MENU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    private LiveActivity live;
    private LiveView view;

    private void openLive(Intent intent) throws Exception {
        StubServer.useStub(true);
        live = Host.open(LiveActivity.class, intent);
        view = live.findViewById(R.id.live_view);
        Host.waitUntil(() -> !epg().isEmpty());
    }

    private String playing() {
        // Reads the private player and its current item. A mismatch between the item and the
        // recorded id fails here rather than in the caller.
        ExoPlayer player = ReflectionHelpers.getField(live, "player");
        String uri = player.getCurrentMediaItem().localConfiguration.uri.toString();
        assertEquals(ApiClient.getLiveStreamUrl(ReflectionHelpers.getField(live, "currentPlayingStreamId")), uri);
        return ReflectionHelpers.getField(live, "currentPlayingStreamId");
    }

    private List<LiveActivity.EpgItem> epg() {
        return ReflectionHelpers.getField(view, "epgItems");
    }

    private List<LiveActivity.Channel> channels() {
        return ReflectionHelpers.getField(view, "channels");
    }

    @Test
    public void firstChannelPlaysWithItsEpgThenZapsAndGoesFullScreen() throws Exception {
        openLive(new Intent());
        assertEquals(3, ((List<?>) ReflectionHelpers.getField(view, "categories")).size());
        assertEquals("501", channels().get(0).stream_id);
        assertEquals("501", playing());
        // EPG titles arrive Base64 encoded, and any of the four programme titles is accepted as
        // the first.
        String title = ApiClient.decodeBase64(epg().get(0).title);
        assertTrue(title, List.of("Sabah Kuşağı", "Ana Haber", "Akşam Dizisi", "Yarışma Saati").contains(title));

        // Focus moves into the channel list and down to 502, but playback does not follow at once.
        // 1000 ms later 501 still plays, and by 1600 ms 502 does, so the zap lands between 1 and
        // 1.6 s after the key.
        Host.press(live, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN);
        Host.idle(1000);
        assertEquals("501", playing());
        Host.idle(600);
        assertEquals("502", playing());

        // OK on the channel that is already playing goes full screen.
        Host.press(live, KEYCODE_DPAD_CENTER);
        assertTrue(live.isFullScreen());
        ViewGroup layers = (ViewGroup) view.getParent();
        assertTrue("the overlay lies above the player",
                layers.indexOfChild(view) > layers.indexOfChild(live.findViewById(R.id.player_container)));
        // In full screen, Down zaps within the press's own 10 ms idle and stays full screen.
        Host.press(live, KEYCODE_DPAD_DOWN);
        assertEquals("503", playing());
        assertTrue(live.isFullScreen());
        // Back first leaves full screen rather than the activity.
        Host.press(live, KEYCODE_BACK);
        assertFalse(live.isFullScreen());
        assertFalse(live.isFinishing());
    }

    @Test
    public void okInAnotherCategoryPlaysTheFocusedChannel() throws Exception {
        openLive(new Intent());
        // OK on a channel that is not yet playing plays it at once instead of going full screen.
        Host.press(live, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals("502", playing());
        // Left returns to the categories, and Down and OK choose the second one. Its channels load
        // before 504 plays, hence the wait.
        Host.press(live, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        Host.waitUntil(() -> "504".equals(ReflectionHelpers.getField(live, "currentPlayingStreamId")));
        // Back in the channel list, Down reaches 505; OK plays it, and the screen stays windowed.
        Host.press(live, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals("505", playing());
        assertFalse(live.isFullScreen());
    }

    @Test
    public void startsAtTheRequestedChannel() throws Exception {
        // Category 52 sits at index 1 of the category list, so the start extras move the focus
        // there as well as playing 505.
        openLive(new Intent().putExtra("start_stream_id", "505").putExtra("start_category_id", "52"));
        assertEquals("505", playing());
        assertEquals(1, (int) ReflectionHelpers.getField(view, "focusedCategory"));
    }

    @Test
    public void menuKeyAndLongOkToggleTheFavourite() throws Exception {
        openLive(new Intent());
        // Menu on the focused channel adds it to the favourites as a live entry.
        Host.press(live, KEYCODE_DPAD_RIGHT, KEYCODE_MENU);
        assertTrue(FavoriteManager.isFavorite(live, "501"));
        assertEquals("Favorilere eklendi", ShadowToast.getTextOfLatestToast());
        assertEquals(1, FavoriteManager.getByType(live, "live").size());

        // Repeat counts 0 to 46 model OK held down, and this long press undoes the favourite. The
        // release that follows must not then act as a short OK.
        for (int repeat = 0; repeat <= 46; repeat++) {
            live.dispatchKeyEvent(new KeyEvent(0, 0, ACTION_DOWN, KEYCODE_DPAD_CENTER, repeat));
        }
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KEYCODE_DPAD_CENTER));
        Host.idle(10);
        assertFalse(FavoriteManager.isFavorite(live, "501"));
        assertEquals("Favorilerden çıkarıldı", ShadowToast.getTextOfLatestToast());
        assertFalse("a long press is no short press", live.isFullScreen());
    }

    /** Under a Turkish locale, where "PINK" lowercases to "pınk". */
    @Test
    @Config(qualifiers = "tr")
    public void adultCategoryLoadsOnlyWithTheParentalPin() throws Exception {
        openLive(new Intent());
        // Two Downs reach the third of three categories, the adult one, and OK on it opens the PIN
        // dialog.
        Host.press(live, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        assertEquals("Ebeveyn Kilidi", Host.answer(live, "1234"));
        assertEquals("Hatalı Şifre!", ShadowToast.getTextOfLatestToast());
        // After a wrong PIN and 2 s, the list still shows the first category's 501.
        Host.idle(2000);
        assertEquals("501", channels().get(0).stream_id);

        // With the right PIN the adult category loads and its channel 506 plays.
        Host.answer(live, ApiClient.PARENTAL_PIN);
        Host.waitUntil(() -> channels().get(0).stream_id.equals("506"));
        Host.waitUntil(() -> "506".equals(ReflectionHelpers.getField(live, "currentPlayingStreamId")));
    }
}
