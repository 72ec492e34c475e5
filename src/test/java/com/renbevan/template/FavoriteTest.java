/*
 * Stores four favourites of three types, opens the favourites screen and drives it with remote
 * keys. It checks the intent each entry starts: DetailActivity for a movie, LiveActivity for a
 * live channel and SeriesDetailActivity for a series. Between steps the activity is stopped and
 * restarted around changes made elsewhere, in a detail screen and by a direct toggle, to show that
 * the list reloads on return. It ends with the Back keys.
 */
package com.renbevan.template;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    @Test
    public void eachTabOpensItsItemAndTheListFollowsChangesMadeElsewhere() throws Exception {
        Context context = StubServer.useStub(true);
        // These are stored before the activity is built, so its first load sees them. The last
        // argument is a category id, which for the live entry comes back as start_category_id (52,
        // checked below).
        FavoriteManager.toggle(context, "1031", "Yıldız Miras (2017)", "http://img/1031.png", "movie", "0");
        FavoriteManager.toggle(context, "1029", "Demir Kaçış (2015)", "http://img/1029.png", "movie", "10");
        FavoriteManager.toggle(context, "505", "CNN Türk HD", "http://img/505.png", "live", "52");
        FavoriteManager.toggle(context, "3001", "Kuzey Güney Rüzgarı", "http://img/3001.png", "series", "0");
        ActivityController<FavoriteActivity> controller = Robolectric.buildActivity(FavoriteActivity.class).setup();
        FavoriteActivity favourites = controller.get();
        // Kept so that its currentList can be read by reflection at the end.
        FavoriteView view = Host.contentView(favourites);

        Host.press(favourites, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        Intent movie = Host.started(favourites, DetailActivity.class);
        assertEquals("1029", movie.getStringExtra("stream_id"));
        assertEquals("http://img/1029.png", movie.getStringExtra("movie_image"));

        // The framed movie is removed in its detail; back here, OK opens the one left.
        controller.pause().stop();
        // Stopping the favourites screen first mirrors it going behind the detail screen. The
        // detail is built from the very intent the favourites screen sent.
        Host.press(Host.open(DetailActivity.class, movie), KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        // Restarting brings the removal into the list: with 1029 gone, a single OK opens 1031.
        controller.restart().start().resume();
        Host.press(favourites, KEYCODE_DPAD_CENTER);
        assertEquals("1031", Host.started(favourites, DetailActivity.class).getStringExtra("stream_id"));

        // The same four keys move on to the next tab, here the live entry, whose intent carries
        // the ids LiveActivity starts from.
        Host.press(favourites, KEYCODE_DPAD_UP, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        Intent live = Host.started(favourites, LiveActivity.class);
        assertEquals("505", live.getStringExtra("start_stream_id"));
        assertEquals("52", live.getStringExtra("start_category_id"));

        Host.press(favourites, KEYCODE_DPAD_UP, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        Intent series = Host.started(favourites, SeriesDetailActivity.class);
        assertEquals("3001", series.getStringExtra("series_id"));

        controller.pause().stop();
        FavoriteManager.toggle(context, "3001", "Kuzey Güney Rüzgarı", "", "series", "0");
        controller.restart().start().resume();
        // The toggle on the already stored series removes it, and after the restart the view's
        // list is empty.
        assertTrue(((List<?>) ReflectionHelpers.getField(view, "currentList")).isEmpty());

        // The first Back is taken by the screen without finishing it; only the second finishes the
        // activity.
        Host.press(favourites, KEYCODE_BACK);
        assertFalse(favourites.isFinishing());
        Host.press(favourites, KEYCODE_BACK);
        assertTrue(favourites.isFinishing());
    }
}
