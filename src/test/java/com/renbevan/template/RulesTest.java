package com.renbevan.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules the jobs rest on: resume positions, favourites and the base64 rule of names. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void watchHistoryForgetsAStreamPast95PercentAndIgnoresUnknownDurations() {
        WatchHistoryProvider.savePosition(context, "s", 5700, 6000);
        assertEquals(5700, WatchHistoryProvider.getPosition(context, "s"));
        assertEquals(0.95f, WatchHistoryProvider.getProgress(context, "s"), 0.0001f);

        WatchHistoryProvider.savePosition(context, "s", 100, 0);
        assertEquals(5700, WatchHistoryProvider.getPosition(context, "s"));

        WatchHistoryProvider.savePosition(context, "s", 5800, 6000);
        assertEquals(0, WatchHistoryProvider.getPosition(context, "s"));
        assertEquals(0f, WatchHistoryProvider.getProgress(context, "s"), 0f);
    }

    private List<String> ids(String type) {
        List<String> ids = new ArrayList<>();
        for (FavoriteManager.FavItem f : FavoriteManager.getByType(context, type)) ids.add(f.id);
        return ids;
    }

    @Test
    public void favouriteToggleKeepsStoredOrderPerType() {
        FavoriteManager.toggle(context, "a", "A", "", "movie", "0");
        FavoriteManager.toggle(context, "b", "B", "", "movie", "0");
        FavoriteManager.toggle(context, "l", "L", "", "live", "5");
        FavoriteManager.toggle(context, "c", "C", "", "movie", "0");
        FavoriteManager.toggle(context, "a", "A", "", "movie", "0");
        assertFalse(FavoriteManager.isFavorite(context, "a"));
        FavoriteManager.toggle(context, "a", "A", "", "movie", "0");
        assertTrue(FavoriteManager.isFavorite(context, "a"));
        assertEquals(List.of("b", "c", "a"), ids("movie"));
        assertEquals(List.of("l"), ids("live"));
        assertEquals("5", FavoriteManager.getByType(context, "live").get(0).categoryId);
    }

    @Test
    public void namesAreBase64OnlyWithoutSpacesFromEightCharacters() {
        assertEquals("", ApiClient.decodeBase64(null));
        assertEquals("TRT 1 HD", ApiClient.decodeBase64("TRT 1 HD"));
        assertEquals("SGFiZXI", ApiClient.decodeBase64("SGFiZXI"));
        assertEquals("Haber Bülteni", ApiClient.decodeBase64("SGFiZXIgQsO8bHRlbmk="));
        // Not base64 (one character too many): re-read as the Latin-1 bytes of UTF-8 text.
        assertEquals("Süper_Ligim", ApiClient.decodeBase64("SÃ¼per_Ligim"));
    }
}
