/*
 * Builds RsMainActivity and drains the main looper so that posted work has filled its views. It
 * then walks the window's view tree for texts and renders that same tree into a bitmap.
 */
package com.syvanex.systemUpdate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatelix.ota.ui.activity.RsMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app: Robolectric creates RsApplication from the manifest, this
 * opens the launcher screen, prints its texts and writes a picture of it to target/screens/main.png.
 * Run with: mvn -B test -Dtest=StartOnRobolectric
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartOnRobolectric {

    @Test
    public void start() throws Exception {
        RsMainActivity activity = Robolectric.buildActivity(RsMainActivity.class).setup().get();
        // Idling runs tasks the activity posted during setup, so texts set after setup returns are
        // printed too.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        print(root);

        // Measuring and laying out the decor view at exactly 480 by 800 makes the drawing match
        // the bitmap's size, whatever size the activity was set up with.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/main.png");
        // target/screens is resolved against the working directory the test runs in and is created
        // if missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen written to " + out.getAbsolutePath());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped along with all its children, so hidden or gone
        // parts of the layout are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
