/*
 * Starts the HttpStub and launches the podcast list screen under Robolectric with native graphics.
 * It prints the action bar title, then one line per row the list shows, made by joining the texts
 * of the row's views with " | ". It then draws the window's decor view into an ARGB bitmap and
 * writes it as podcast-list.png, in the directory named by the build.dir system property or in
 * "target" when that is unset. The stub is stopped in a finally block, so it is closed even when
 * launching, drawing or writing throws.
 */
package com.ixlerel.dev14624.app1091379;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.HttpStub;

/**
 * The README's start command: the launcher screen under Robolectric with the feed stand-in,
 * printed, and saved as target/podcast-list.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpStub stub = App.start();
        try {
            // get() gives the launched screen. The loop below prints only the rows the
            // RecyclerView has laid out as child views, not every item its adapter holds.
            Podcast_1609030714_a229c7f309 screen = App.launch().get();
            System.out.println("Screen: " + screen.getSupportActionBar().getTitle());
            RecyclerView list = screen.recyclerView;
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + texts(list.getChildAt(i)));
            }
            View root = screen.getWindow().getDecorView();
            // The bitmap is sized from the decor view's laid-out size, so the screen must already
            // be measured; a width or height of zero makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("build.dir", "target"), "podcast-list.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png);
        } finally {
            stub.stop();
        }
    }

    /**
     * Flattens a view tree into one line. A TextView gives its own text; a ViewGroup gives its
     * children's non-empty texts, depth-first and joined by " | "; any other view gives "". A row
     * holding a title and a subtitle thus prints "Title | Subtitle".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder line = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    line.append(line.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return line.toString();
    }
}
