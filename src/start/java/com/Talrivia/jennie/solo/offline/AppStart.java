/*
 * Each test launches one screen through Host and waits for its list to fill. show then prints the
 * visible texts and renders the decor view to a PNG. Each test instance gets a fresh Host, and its
 * shutdown after the test keeps state from leaking between the two screens.
 */
package com.Talrivia.jennie.solo.offline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts a screen of the app as its launcher entry does, under Robolectric as the host, prints what
 * the screen shows and draws it to a PNG under target/. Run through Maven (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** The audio screen, the app's launcher. */
    @Test
    public void audio() throws IOException {
        show(launch(Audio480602.class, null), "audio-screen");
    }

    /** The video screen, listing the feed at the -Dfeed URL, or at its own setting without one. */
    @Test
    public void youtube() throws IOException {
        final String feed = System.getProperty("feed");
        show(launch(YouTubeActivity.class, feed != null ? Uri.parse(feed) : null), "youtube-screen");
    }

    private Activity launch(final Class<? extends Activity> screen, final Uri data) {
        // host.launch has already run the service starts that creating the screen recorded.
        final Activity activity = host.launch(screen, data).get();
        // The video list comes from a loader on a background thread: give it a moment.
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // This waits at most 200 rounds of 10 ms, about two seconds of real time, for the first
        // row. A list still empty after that is shown as it is.
        for (int wait = 0; wait < 200 && list.getAdapter().getItemCount() == 0; wait++) {
            host.pause(10);
        }
        // Posts delayed by up to 100 ms run before anything is drawn.
        host.advance(100);
        return activity;
    }

    private void show(final Activity activity, final String name) throws IOException {
        final View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        print(root);
        // The bitmap is sized to the decor view's current layout, and a zero width or height makes
        // createBitmap throw.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening fails with an IOException if
        // target/ is missing there.
        final File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== drawn to " + png);
    }

    /** Prints each shown text, a line per row or control group. */
    private static void print(final View view) {
        // A hidden group hides its whole subtree, so none of its texts print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped, and each other TextView, buttons included, prints on its
            // own indented line.
            if (text.length() > 0) {
                System.out.println("  " + text);
            }
        } else if (view instanceof ViewGroup) {
            // A view that is neither a TextView nor a group, such as an image, prints nothing.
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
