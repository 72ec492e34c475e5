package com.renbevan.template;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity settings;

    private void answer(String text) {
        Host.press(settings, KEYCODE_DPAD_CENTER);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(10);
    }

    @Test
    public void showsTheAccountAndStoresPinServerAndClearsTheHistory() throws Exception {
        Context context = StubServer.useStub(true);
        settings = Host.open(SettingsActivity.class, new Intent());
        SettingsView view = (SettingsView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        Host.waitUntil(() -> "Active".equals(ReflectionHelpers.getField(view, "status")));
        assertEquals("0 / 2", ReflectionHelpers.getField(view, "connections"));
        assertNotEquals("Yükleniyor...", ReflectionHelpers.getField(view, "expiryDate"));

        Host.press(settings, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT);
        answer("123");
        assertEquals("0000", ApiClient.PARENTAL_PIN);
        answer("4321");
        assertEquals("4321", ApiClient.PARENTAL_PIN);

        String moved = StubServer.url() + "/yeni";
        Host.press(settings, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT);
        answer(moved);
        assertTrue(ApiClient.getLiveCategoriesUrl().startsWith(moved + "/player_api.php?"));

        WatchHistoryProvider.savePosition(context, "1028", 3000, 10000);
        Host.press(settings, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT);
        answer(null);
        assertEquals(0, WatchHistoryProvider.getPosition(context, "1028"));

        ApiClient.PARENTAL_PIN = "";
        ApiClient.loadCredentials(context);
        assertEquals("4321", ApiClient.PARENTAL_PIN);
        assertTrue(ApiClient.getMovieStreamUrl("1", "mp4").startsWith(moved + "/movie/"));
    }
}
