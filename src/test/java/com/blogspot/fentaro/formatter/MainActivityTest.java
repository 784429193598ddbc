package com.blogspot.fentaro.formatter;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsTitleBarButtonsAndEmptyText() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.bar_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar_edit).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar_format).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar_paste).getVisibility());
        assertEquals("", ((TextView) activity.findViewById(R.id.tv)).getText().toString());
    }
}
