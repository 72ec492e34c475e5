package com.renbevan.template;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the host does for a test: runs the main looper and its clock, presses remote keys and
 * starts the activity an intent names.
 */
final class Host {
    private Host() {
    }

    /** Runs the main looper and its clock in small steps until done holds, for at most 30 s. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(5);
        }
        assertTrue("condition not reached in time", done.getAsBoolean());
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Presses and releases each key in turn, as the remote sends them to the activity. */
    static void press(Activity activity, int... keyCodes) {
        for (int code : keyCodes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            idle(10);
        }
    }

    /** Presses OK to open a dialog and answers it, as answer(activity, key, text) does. */
    static String answer(Activity activity, String text) {
        return answer(activity, KeyEvent.KEYCODE_DPAD_CENTER, text);
    }

    /**
     * Presses key to open a dialog, types text into its field (none when null) and confirms it.
     * Returns the dialog's title.
     */
    static String answer(Activity activity, int key, String text) {
        press(activity, key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** The view an activity set as its whole content. */
    @SuppressWarnings("unchecked")
    static <T extends View> T contentView(Activity activity) {
        return (T) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The activity this one started last, with its intent checked against the expected class. */
    static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
        return intent;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
