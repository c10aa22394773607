/*
 * Launches the splash activity with a launcher intent, then keeps starting whatever intent the
 * current screen started until none is queued. It prints the last screen's class and the
 * EventsManager event count, then draws that screen's decor view into a PNG. NATIVE graphics mode
 * makes Bitmap, Canvas and compress produce real pixels.
 */
package com.daldalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.daldalor.activities.intro.SplashActivity;
import com.daldalor.managers.EventsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens the app from the launcher, follows the screens it opens until it settles, and
 * saves a picture of that screen to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        screen = next(screen);
        // Each pass takes one queued intent, and the loop stops on the first screen that started
        // nothing more.
        for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; ) {
            screen = start(intent);
        }
        System.out.println("Landed on " + screen.getClass().getSimpleName() + ", with "
                + EventsManager.getInstance().getEvents().size() + " events from the API");

        View view = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's size; a width or height of zero makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
