package com.blogspot.fentaro.formatter;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/** Launches MainActivity as the system does and acts on its views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void runTasksInline() throws Exception {
        // AsyncTask work runs in the caller; its results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps its roots for the process; each test has a new files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Float) e.putFloat(key, (Float) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    MainActivity launch(Intent intent) {
        // The shown activity has the window focus, as on a phone.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        activity = controller.get();
        idle();
        return activity;
    }

    MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts with the text shared to the app, as another app's "share" does. */
    MainActivity launch(String text) {
        return launch(share(text));
    }

    static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_TEXT, text);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next second of frames, each drawn as the screen draws it: drawer slides settle. */
    void frames() {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            idleFor(50);
            decor.draw(canvas);
        }
    }

    /** Installs another app whose activity takes what the filter matches. */
    void installApp(String name, IntentFilter filter) {
        ComponentName app = new ComponentName("app." + name, "app." + name + ".Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    static IntentFilter viewScheme(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        return filter;
    }

    /** Two fingers down {@code spans[0]} pixels apart, then moved to each further span. */
    void pinch(float... spans) {
        View zoom = activity.findViewById(R.id.zoom);
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = at[0].y = at[1].y = 100;
        at[1].x = 100 + spans[0];
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
        for (float span : spans) {
            at[1].x = 100 + span;
            zoom.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    float[] textSizes() {
        return new float[]{((TextView) activity.findViewById(R.id.tv)).getTextSize(),
                ((TextView) activity.findViewById(R.id.et)).getTextSize(), ((TextView) activity.findViewById(R.id.tvLines)).getTextSize()};
    }

    /** Clicks the fold mark of the given row of the number column. */
    void clickFold(int row) {
        Spanned numbers = (Spanned) ((TextView) activity.findViewById(R.id.tvLines)).getText();
        ClickableSpan[] spans = numbers.getSpans(0, numbers.length(), ClickableSpan.class);
        Arrays.sort(spans, (a, b) -> numbers.getSpanStart(a) - numbers.getSpanStart(b));
        spans[row].onClick(activity.findViewById(R.id.tvLines));
        idle();
    }

    /** Types the query in the search bar and sends the keyboard action. */
    void search(String query) {
        EditText field = activity.findViewById(R.id.bar_search);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }
}
