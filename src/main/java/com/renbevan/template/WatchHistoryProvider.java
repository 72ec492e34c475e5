/*
 * Keeps per-stream playback position and duration in a private SharedPreferences file. The
 * position is stored under the stream id, and the duration under the same id with a "_dur" suffix.
 * savePosition writes or removes both keys together, getPosition and getProgress read them back
 * with 0 as the default, and clear wipes every entry.
 */
package com.renbevan.template;

import android.content.Context;
import android.content.SharedPreferences;

public class WatchHistoryProvider {
    private static final String PREF_NAME = "WatchHistory";

    public static void savePosition(Context context, String streamId, long position, long duration) {
        // A zero or negative duration is ignored, which also avoids dividing by zero below.
        if (duration <= 0) return;
        
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        float progress = (float) position / duration;
        
        // For example, 96 of 100 gives 0.96, so both keys are removed and the stream later reads
        // as position 0 and progress 0.
        if (progress > 0.95) {
            // Video bitmişse kayıtlı pozisyonu ve süreyi sil
            prefs.edit().remove(streamId).remove(streamId + "_dur").apply();
        } else {
            prefs.edit().putLong(streamId, position).putLong(streamId + "_dur", duration).apply();
        }
    }

    public static long getPosition(Context context, String streamId) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(streamId, 0);
    }
    
    public static float getProgress(Context context, String streamId) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long pos = prefs.getLong(streamId, 0);
        long dur = prefs.getLong(streamId + "_dur", 0);
        // Without a stored duration, the progress is 0 even if a position exists.
        if (dur > 0) return (float) pos / dur;
        return 0;
    }

    /**
     * Forgets every stored position.
     */
    public static void clear(Context context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
