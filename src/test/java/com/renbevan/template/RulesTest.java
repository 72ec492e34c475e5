package com.renbevan.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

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

    /** The rule of ApiClient, as the live and series detail screens reach it. */
    @Test
    public void namesAreBase64OnlyWithoutSpacesFromEightCharacters() {
        LiveView live = new LiveView(context, null);
        SeriesDetailView series = new SeriesDetailView(context);
        List<UnaryOperator<String>> decoders = List.of(ApiClient::decodeBase64,
                s -> ReflectionHelpers.callInstanceMethod(live, "decodeBase64", ClassParameter.from(String.class, s)),
                s -> ReflectionHelpers.callInstanceMethod(series, "decodeBase64", ClassParameter.from(String.class, s)));
        for (UnaryOperator<String> decode : decoders) {
            assertEquals("", decode.apply(null));
            assertEquals("TRT 1 HD", decode.apply("TRT 1 HD"));
            assertEquals("SGFiZXI", decode.apply("SGFiZXI"));
            assertEquals("Haber Bülteni", decode.apply("SGFiZXIgQsO8bHRlbmk="));
            // Not base64 (one character too many): re-read as the Latin-1 bytes of UTF-8 text.
            assertEquals("Süper_Ligim", decode.apply("SÃ¼per_Ligim"));
            // Plain words: base64 that gives no UTF-8 text, or correct Turkish, stay as they are.
            assertEquals("National", decode.apply("National"));
            assertEquals("Habertürk", decode.apply("Habertürk"));
            assertEquals("Beşiktaş", decode.apply("Beşiktaş"));
        }
    }
}
