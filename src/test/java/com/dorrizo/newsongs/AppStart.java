/*
 * Starts the app through AppHost, which does the system's part: pumping the main looper and
 * running each started service intent at once, so every read below sees finished work. The list
 * from StartTest.recordManager is printed after each start and cleared in between, so the second
 * print shows only what the second start added. The second start uses a new AppHost, so its
 * services are new instances while the files the first run saved stay in the app's storage.
 */
package com.dorrizo.newsongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric, prints what the screen shows and saves the window as
 * target/screen.png. Not one of the tests: run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        List<String> manager = StartTest.recordManager(host.app);
        Audio547328 activity = host.start();
        System.out.println("Playlist manager, first start: " + manager);
        System.out.println("Title: " + activity.getTitle());
        // texts treats the recycler's first child as the container whose children are the rows.
        ViewGroup list = activity.findViewById(R.id.recycler);
        for (String row : texts(list, new ArrayList<>())) {
            System.out.println("Row: " + row);
        }
        TextView nowPlaying = activity.findViewById(R.id.track_title);
        System.out.println("Now playing: " + nowPlaying.getText());
        System.out.println("Playlist status: " + Audio547328_PlaylistManager.getStatus(activity));

        View window = activity.getWindow().getDecorView();
        // The decor view was measured and laid out by setup, so its size sets the bitmap's; NATIVE
        // graphics mode makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: target/screen.png");

        // A second start within a day loads the saved playlist file.
        host.controller.pause().stop().destroy();
        // Runs any service intent the activity's teardown started before the second host is built.
        host.pump();
        manager.clear();
        AppHost again = new AppHost();
        Audio547328 second = again.start();
        System.out.println("Playlist manager, second start: " + manager);
        System.out.println("Rows: " + texts(second.findViewById(R.id.recycler), new ArrayList<>()).size());
    }

    /** The texts of the list's rows, one line a row. */
    private static List<String> texts(final ViewGroup recycler, final List<String> rows) {
        ViewGroup list = (ViewGroup) recycler.getChildAt(0);
        for (int index = 0; index < list.getChildCount(); index++) {
            StringBuilder row = new StringBuilder();
            collect((ViewGroup) list.getChildAt(index), row);
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Walks the row depth first; a TextView with no text adds nothing, and " | " goes only between
     * texts, so a title "A", an empty subtitle and a nested "B" give "A | B".
     */
    private static void collect(final ViewGroup group, final StringBuilder row) {
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child instanceof TextView && ((TextView) child).getText().length() > 0) {
                row.append(row.length() > 0 ? " | " : "").append(((TextView) child).getText());
            } else if (child instanceof ViewGroup) {
                collect((ViewGroup) child, row);
            }
        }
    }
}
