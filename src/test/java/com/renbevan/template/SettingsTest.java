package com.renbevan.template;

import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void showsTheAccountAndStoresPinServerAndClearsTheHistory() throws Exception {
        Context context = StubServer.useStub(true);
        SettingsActivity settings = Host.open(SettingsActivity.class, new Intent());
        SettingsView view = Host.contentView(settings);
        Host.waitUntil(() -> "Active".equals(ReflectionHelpers.getField(view, "status")));
        assertEquals("0 / 2", ReflectionHelpers.getField(view, "connections"));
        assertNotEquals("Yükleniyor...", ReflectionHelpers.getField(view, "expiryDate"));

        Host.press(settings, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT);
        Host.answer(settings, "123");
        assertEquals("0000", ApiClient.PARENTAL_PIN);
        Host.answer(settings, "4321");
        assertEquals("4321", ApiClient.PARENTAL_PIN);

        String moved = StubServer.url() + "/yeni";
        Host.press(settings, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT);
        Host.answer(settings, moved);
        assertTrue(ApiClient.getLiveCategoriesUrl().startsWith(moved + "/player_api.php?"));

        WatchHistoryProvider.savePosition(context, "1028", 3000, 10000);
        Host.press(settings, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT);
        Host.answer(settings, null);
        assertEquals(0, WatchHistoryProvider.getPosition(context, "1028"));

        ApiClient.PARENTAL_PIN = "";
        ApiClient.loadCredentials(context);
        assertEquals("4321", ApiClient.PARENTAL_PIN);
        assertTrue(ApiClient.getMovieStreamUrl("1", "mp4").startsWith(moved + "/movie/"));
    }

    @Test
    public void anAccountThatNeverExpiresShowsNoDate() throws Exception {
        ApiClient.saveCredentials(StubServer.useStub(false), "sinirsiz", "sinirsiz1234");
        SettingsView view = Host.contentView(Host.open(SettingsActivity.class, new Intent()));
        Host.waitUntil(() -> "Süresiz".equals(ReflectionHelpers.getField(view, "expiryDate")));
        assertEquals("0 / 1", ReflectionHelpers.getField(view, "connections"));
    }
}
