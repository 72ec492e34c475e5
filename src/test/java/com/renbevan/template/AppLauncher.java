package com.renbevan.template;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of a run: starts the launcher activity on a 1920x1080 TV screen against the
 * provider stub, signs in with -Dlaunch.user and -Dlaunch.password when given, and writes a PNG of
 * what shows to target/app-screen.png. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StubServer.useStub(false);
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String user = System.getProperty("launch.user", "");
        if (!user.isEmpty()) {
            ((EditText) screen.findViewById(R.id.etUsername)).setText(user);
            ((EditText) screen.findViewById(R.id.etPassword)).setText(System.getProperty("launch.password", ""));
            screen.findViewById(R.id.btnLogin).performClick();
            Activity login = screen;
            Host.waitUntil(() -> login.isFinishing() || login.findViewById(R.id.btnLogin).isEnabled());
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next != null) {
                MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
                MainActivity.EproXHomeView home = ReflectionHelpers.getField(main, "homeView");
                Host.waitUntil(() -> !home.isLoadingScreen && !home.heroItems.isEmpty());
                screen = main;
            }
        }
        // A first drawing asks Glide for the images; the second shows those that arrived.
        draw(screen);
        long imagesDue = System.currentTimeMillis() + 3000;
        Host.waitUntil(() -> System.currentTimeMillis() > imagesDue);
        Bitmap bitmap = draw(screen);
        File png = new File("target/app-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + screen.getClass().getSimpleName() + " written to " + png.getAbsolutePath());
    }

    private static Bitmap draw(Activity screen) {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
