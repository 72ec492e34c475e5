package com.renbevan.template;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Favourites screen. FavoriteView reads the stored favourites again whenever the screen comes back
 * to the front, so a change made in a detail screen shows.
 */
public class FavoriteActivity extends Activity {

    private FavoriteView favoriteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        favoriteView = new FavoriteView(this);
        setContentView(favoriteView);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        favoriteView.refreshData();
    }
}
