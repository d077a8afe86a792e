package com.telrevo.spacexnow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

/**
 * The start: does the host's part and no more. It starts the API stand-in on stubs/data, launches
 * MainActivity, runs the main looper until the first fetch has landed, writes target/start.png of
 * the window and prints the texts on the screen. Named so that the test run leaves it out:
 *
 *     mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer(Paths.get("stubs/data"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final RecyclerView upcoming = activity.findViewById(R.id.upcoming_list);
            Screens.runUntil(() -> Screens.prefs().getLong("upcomingCache", 0) > 0 && upcoming.getChildCount() > 0);
            Screens.settle();

            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/start.png. On the screen:");
            for (String text : Screens.texts(window)) {
                System.out.println("  " + text);
            }
        } finally {
            server.stop();
        }
    }

}
