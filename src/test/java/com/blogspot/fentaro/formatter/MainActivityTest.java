/*
 * Checks a plain launcher start: the title bar shows the app name with the edit, format and paste
 * buttons visible, and the text view is empty.
 */
package com.blogspot.fentaro.formatter;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void launcherShowsTitleBarButtonsAndEmptyText() {
        launch();
        assertEquals(activity.getString(R.string.app_name), text(R.id.bar_title));
        assertEquals(View.VISIBLE, visibility(R.id.bar_edit));
        assertEquals(View.VISIBLE, visibility(R.id.bar_format));
        assertEquals(View.VISIBLE, visibility(R.id.bar_paste));
        assertEquals("", text(R.id.tv));
    }
}
