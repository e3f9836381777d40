package com.lorvinia.hidescreen;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.lorvinia.hidescreen.activity.MainActivity;
import com.lorvinia.hidescreen.service.ChatHeadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host: launches MainActivity, grants the overlay
 * permission as the system screen would, presses START, lets Android create ChatHeadService, and
 * saves the screen with the overlay windows as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.service_btn).performClick();
        Robolectric.buildService(ChatHeadService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.getVisibility() == View.VISIBLE) {
                WindowManager.LayoutParams at = window.getViewRootImpl().mWindowAttributes;
                canvas.save();
                canvas.translate(at.x, at.y);
                window.draw(canvas);
                canvas.restore();
            }
        }
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + file);
    }
}
