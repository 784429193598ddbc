/*
 * Runs MainActivity once under Robolectric and prints its title, then its text with the line
 * number column beside it. If the file property is set, the activity gets a plain text share
 * intent holding that file's UTF-8 contents; otherwise it gets a launcher intent. Async tasks run
 * inline and the main looper is idled before any view is read, so the printout shows the finished
 * screen.
 */
package com.blogspot.fentaro.formatter;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start, not a test: `mvn -B -q test -Dtest=Start [-Dfile=FILE]` launches MainActivity under
 * Robolectric from the launcher intent, or from a share of FILE's text, and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Runs each AsyncTask on the calling thread, so background work ends before setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String file = System.getProperty("file");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (file != null && !file.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                    new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println(((TextView) activity.findViewById(R.id.bar_title)).getText());
        // The -1 limit keeps trailing empty strings, so a text ending in a newline still prints
        // its last empty line.
        String[] numbers = ((TextView) activity.findViewById(R.id.tvLines)).getText().toString().split("\n", -1);
        String[] lines = ((TextView) activity.findViewById(R.id.tv)).getText().toString().split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            // A line with no matching number gets a blank, five-wide column.
            System.out.printf("%5s | %s%n", i < numbers.length ? numbers[i] : "", lines[i]);
        }
    }
}
