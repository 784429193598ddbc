/*
 * Tests the main screen: paste, copy and delete with their backups, formatting, the number column
 * and its fold marks, edit mode with repeating arrows, search, pinch zoom, the drawer and back
 * key, rotation, and the text helpers of FormatterUtils. Most tests share a text through launch,
 * act by clicks, then read views, preferences and backup files. Two tests use native graphics or
 * swap the AsyncTask executor where real text layout or threading matters.
 */
package com.blogspot.fentaro.formatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blogspot.fentaro.formatter.util.FormatterUtils;
import com.blogspot.fentaro.formatter.util.RepeatTouchListener;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainScreenTest extends AppTest {

    private ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Joins the contents of every backup_ file; the listing order is not fixed, but each test here
     * makes at most one backup.
     */
    private String backups() {
        StringBuilder all = new StringBuilder();
        for (File f : activity.getFilesDir().listFiles()) {
            if (f.getName().startsWith("backup_")) all.append(FormatterUtils.readFile(activity, f.getName()));
        }
        return all.toString();
    }

    @Test
    public void pasteBacksUpThenShowsClipboardAndEmptyClipboardChangesNothing() {
        // Pasting first backs up the old text, read back with a final newline, then shows the
        // clipboard text; an empty clipboard changes neither.
        launch("old");
        clipboard().setPrimaryClip(ClipData.newPlainText("t", "{\"new\":1}"));
        click(R.id.bar_paste);
        assertEquals("{\"new\":1}", text(R.id.tv));
        assertEquals("old\n", backups());

        clipboard().clearPrimaryClip();
        click(R.id.side_paste);
        assertEquals("{\"new\":1}", text(R.id.tv));
        assertEquals("old\n", backups());
    }

    @Test
    public void formatIndentsObjectsAndHandFormatsWhatJsonObjectRefuses() {
        launch("{\"b\":{\"c\":[1,2]},\"a\":true}");
        click(R.id.bar_format);
        // An object is indented by four spaces with keys in their given order and no final
        // newline; the latest dialog exists but is no longer showing.
        assertEquals("{\n    \"b\": {\n        \"c\": [\n            1,\n            2\n        ]\n    },\n    \"a\": true\n}", text(R.id.tv));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        launch("[1,{\"x\":2}]");
        click(R.id.side_format);
        assertEquals("[\n    1,\n    {\n        \"x\": 2\n    }\n]\n", text(R.id.tv));
        assertTrue(text(R.id.snackbar_text).startsWith(activity.getString(R.string.err_json, "\n")));
        assertEquals(activity.getString(R.string.ok), text(R.id.snackbar_action));

        launch("{");
        click(R.id.bar_format);
        assertEquals("{", text(R.id.tv));

        // Spaces, commas, colons and escaped quotes inside a string are kept as they are, not
        // treated as structure; unbalanced input above is left unchanged.
        launch("[ {\"k\": \"a b, c: \\\"d\\\"\"}\n]");
        click(R.id.bar_format);
        assertEquals("[\n    {\n        \"k\": \"a b, c: \\\"d\\\"\"\n    }\n]\n", text(R.id.tv));
    }

    @Test
    public void numberColumnMarksBlocksAndFoldsThem() {
        launch("{\n  \"a\": 1\n}");
        // Rows 1 and 3 carry the open and close marks; folding row 0 collapses the block into one
        // row with an ellipsis, and unfolding restores the exact text.
        assertEquals("1\u25bc\n2 \n3\u25b2\n", text(R.id.tvLines));
        clickFold(0);
        assertEquals("{\u2026}", text(R.id.tv));
        assertEquals("1\u25b6\n", text(R.id.tvLines));
        clickFold(0);
        assertEquals("{\n  \"a\": 1\n}", text(R.id.tv));
        assertEquals("1\u25bc\n2 \n3\u25b2\n", text(R.id.tvLines));
    }

    @Test
    public void foldOfRepeatedBlockIsRefusedAndSixthFoldAsksForRating() {
        // With two identical blocks the fold is refused and the text stays unchanged.
        launch("[\n1\n]\n[\n1\n]");
        clickFold(0);
        assertEquals("[\n1\n]\n[\n1\n]", text(R.id.tv));

        launch("{\n  \"a\": 1\n}");
        // Six folds with five unfolds between them: the dialog is absent before each fold and
        // appears only after the sixth, so folds, not clicks, are counted.
        for (int i = 0; i < 6; i++) {
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            clickFold(0);
            if (i < 5) clickFold(0);
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void nestedBlocksAreMarkedAndEmptyBlocksAreNot() {
        launch("{\n\"a\": [\n1\n],\n\"b\": {}\n}");
        assertEquals("1\u25bc\n2\u25bc\n3 \n4\u25b2\n5 \n6\u25b2\n", text(R.id.tvLines));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text layout that can place a cursor
    public void editModeEditsTheSourceAndArrowsMoveTheCursor() throws Exception {
        launch("ab");
        click(R.id.bar_edit);
        idleFor(100);
        EditText et = activity.findViewById(R.id.et);
        assertEquals(View.VISIBLE, et.getVisibility());
        assertEquals("ab", et.getText().toString());
        assertEquals(activity.getString(R.string.i_no_edit), text(R.id.bar_edit));

        View right = activity.findViewById(R.id.arr_right);
        long t = SystemClock.uptimeMillis();
        // The press moves the cursor one step at once; holding 450 ms repeats, but with two
        // characters the cursor ends at 2.
        right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        assertEquals(1, et.getSelectionStart());
        Thread.sleep(450);
        idle();
        right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        assertEquals(2, et.getSelectionStart());
        // Repeats reach the click listener on the main thread.
        List<Boolean> onMain = Collections.synchronizedList(new ArrayList<Boolean>());
        // A bare listener on the same view shows the repeats: the call on press plus at least one
        // repeat, all on the main looper's thread.
        RepeatTouchListener repeat = new RepeatTouchListener(v -> onMain.add(Looper.getMainLooper().isCurrentThread()));
        repeat.onTouch(right, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(450);
        idle();
        repeat.onTouch(right, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(onMain.size() > 1 && !onMain.contains(false));

        // Leaving edit mode copies the edited text into both the view and activity.text.
        et.setText("{\"typed\":1}");
        click(R.id.side_no_edit);
        assertEquals(View.VISIBLE, visibility(R.id.tv));
        assertEquals("{\"typed\":1}", text(R.id.tv));
        assertEquals("{\"typed\":1}", activity.text);
        assertEquals(activity.getString(R.string.i_edit), text(R.id.bar_edit));
    }

    @Test
    public void searchHighlightsStepsBothWaysAndCloses() {
        launch("ab ab\nab");
        click(R.id.side_search);
        assertEquals(View.VISIBLE, visibility(R.id.bar_search));
        search("ab");
        Spanned shown = (Spanned) ((TextView) activity.findViewById(R.id.tv)).getText();
        // Three highlights for ab ab, newline, ab; down steps to 2/3 and 3/3 and wraps to 1/3, and
        // up from 1/3 wraps to 3/3.
        assertEquals(3, shown.getSpans(0, shown.length(), BackgroundColorSpan.class).length);
        assertEquals("1/3", text(R.id.bar_search_count));
        click(R.id.bar_search_down);
        assertEquals("2/3", text(R.id.bar_search_count));
        click(R.id.bar_search_down);
        click(R.id.bar_search_down);
        assertEquals("1/3", text(R.id.bar_search_count));
        click(R.id.bar_search_up);
        assertEquals("3/3", text(R.id.bar_search_count));

        // Matching is case-sensitive until matchCase is cleared, which the next search reads; a
        // miss leaves the counter empty.
        search("AB");
        assertEquals("", text(R.id.bar_search_count));
        activity.matchCase = false;
        search("aB");
        assertEquals("1/3", text(R.id.bar_search_count));

        // Closing hides the bar and removes every highlight; search still counts with the number
        // column turned off.
        click(R.id.bar_search_x);
        assertEquals(View.GONE, visibility(R.id.bar_search));
        shown = (Spanned) ((TextView) activity.findViewById(R.id.tv)).getText();
        assertEquals(0, shown.getSpans(0, shown.length(), BackgroundColorSpan.class).length);

        pref("line_numbers", false);
        launch("ab\nab");
        click(R.id.side_search);
        search("ab");
        assertEquals("1/2", text(R.id.bar_search_count));
    }

    @Test
    public void copyPutsTextOnClipboardAndDeleteBacksUpThenClears() {
        launch("{\"a\":1}");
        click(R.id.side_copy);
        assertEquals("{\"a\":1}", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        click(R.id.side_delete);
        assertEquals("", text(R.id.tv));
        assertEquals("{\"a\":1}\n", backups());
    }

    @Test
    public void pinchScalesTextWithinBoundsStoresItAndIsOffWhenSetSo() {
        launch("{}");
        // A tenfold spread ends at 50 sp and a shrink to 180/2000 of the span ends at 14 sp, the
        // bounds the test's name refers to; the size is stored in text_size and set on all three
        // text views.
        pinch(200, 400, 2000);
        float px = 50 * activity.getResources().getDisplayMetrics().scaledDensity;
        assertTrue(Arrays.equals(new float[]{px, px, px}, textSizes()));
        assertEquals(50f, PreferenceManager.getDefaultSharedPreferences(activity).getFloat("text_size", 0), 0);
        pinch(2000, 1800, 180);
        assertEquals(14 * activity.getResources().getDisplayMetrics().scaledDensity, textSizes()[0], 0.01);

        pref("text_size", 20f);
        // With pinch off the stored 20 sp stays through a fourfold spread.
        pref("pinch", false);
        launch("{}");
        pinch(200, 400, 800);
        px = 20 * activity.getResources().getDisplayMetrics().scaledDensity;
        assertTrue(Arrays.equals(new float[]{px, px, px}, textSizes()));
    }

    private boolean drawerOpen() {
        return ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(android.view.Gravity.START);
    }

    @Test
    public void menuOpensDrawerAndBackClosesDrawerThenSearchThenLeaves() {
        launch();
        click(R.id.menu);
        frames();
        assertTrue(drawerOpen());
        // Back closes the open drawer first, then the search bar, and only then finishes; the menu
        // key opens the drawer like the menu button.
        activity.onBackPressed();
        frames();
        assertFalse(drawerOpen());
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        frames();
        assertTrue(drawerOpen());
        click(R.id.side_search);
        frames();
        assertFalse(drawerOpen());
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.bar_search));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuGoesBackFromAScreenAndTitleAndMenuGlyphComeBack() {
        launch();
        click(R.id.side_backups);
        // On another screen the menu button shows the back glyph and returns to the main screen
        // instead of opening the drawer.
        assertEquals(activity.getString(R.string.i_back), text(R.id.menu));
        assertEquals(activity.getString(R.string.backups), text(R.id.bar_title));
        click(R.id.menu);
        assertEquals(activity.getString(R.string.i_menu), text(R.id.menu));
        assertEquals(activity.getString(R.string.app_name), text(R.id.bar_title));
        assertEquals(View.VISIBLE, visibility(R.id.bar_edit));
        assertFalse(drawerOpen());
    }

    @Test
    public void rotationKeepsTextCursorEditModeAndSearch() {
        launch("ab ab ab");
        // Edit mode is turned on, off and on again, ending in edit mode with the cursor at 4; the
        // search then stands at match 2.
        click(R.id.bar_edit);
        idleFor(100);
        ((EditText) activity.findViewById(R.id.et)).setSelection(4);
        click(R.id.bar_edit);
        click(R.id.bar_edit);
        click(R.id.side_search);
        search("ab");
        click(R.id.bar_search_down);

        activity = controller.recreate().get();
        // After recreation the text, edit mode, cursor and search bar come back at once; the match
        // count needs a longer idle.
        idleFor(150);
        assertEquals("ab ab ab", activity.text);
        assertEquals(View.VISIBLE, visibility(R.id.et));
        assertEquals(4, ((EditText) activity.findViewById(R.id.et)).getSelectionStart());
        assertEquals(View.VISIBLE, visibility(R.id.bar_search));
        idleFor(1000);
        assertEquals("2/3", text(R.id.bar_search_count));
    }

    @Test
    public void rotationWhileALargeTextsLinesAreRebuiltOnAWorker() throws Exception {
        StringBuilder json = new StringBuilder("[\n\"needle\",\n");
        // The opening bracket, the needle line, 20000 lines of 1 and the closing line make 20003
        // lines.
        for (int i = 0; i < 20000; i++) {
            json.append("1,\n");
        }
        launch(json.append("1]").toString());
        click(R.id.side_search);
        search("needle");
        // From here the line rebuilds run on one worker thread, as AsyncTask runs them on a phone.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // Throwables on the worker are kept here, as they would not reach the test thread.
        List<Throwable> failures = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(task -> worker.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                failures.add(e);
            }
        }));

        activity = controller.recreate().get();
        idleFor(1000);
        // The worker has one thread, so an empty task finishing means every rebuild queued before
        // it has run; idle then delivers their results.
        worker.submit(() -> { }).get();
        worker.shutdown();
        idle();
        assertEquals(Collections.emptyList(), failures);
        assertEquals("1/1", text(R.id.bar_search_count));
        assertEquals(20003, text(R.id.tvLines).split("\n").length);
    }

    @Test
    public void textRulesCountLinesColumnsMatchesAndSizes() {
        // countLines counts newline characters before the optional end index, clamped to the
        // length, and gives 0 for null.
        assertEquals(1, FormatterUtils.countLines("a\nb"));
        assertEquals(0, FormatterUtils.countLines("a\nb", 1));
        assertEquals(2, FormatterUtils.countLines("\n\n", 99));
        assertEquals(0, FormatterUtils.countLines(null));
        // Index 4 of ab, newline, cd is one past the line start at 3, giving 1; index 2 is still
        // on the first line, giving 2; an index past the end gives 0.
        assertEquals(1, FormatterUtils.getColumn("ab\ncd", 4));
        assertEquals(2, FormatterUtils.getColumn("ab\ncd", 2));
        assertEquals(0, FormatterUtils.getColumn("ab", 3));
        // indexesOf finds non-overlapping matches, aa in aaaa at 0 and 2; the flag turns case
        // matching on, and an empty text or query gives no matches.
        assertEquals(Arrays.asList(0, 2), FormatterUtils.indexesOf("aaaa", "aa", true));
        assertEquals(Collections.singletonList(1), FormatterUtils.indexesOf("aAb", "A", true));
        assertEquals(Arrays.asList(0, 1), FormatterUtils.indexesOf("aAb", "A", false));
        assertEquals(Collections.emptyList(), FormatterUtils.indexesOf("", "a", false));
        assertEquals(Collections.emptyList(), FormatterUtils.indexesOf("a", "", false));
        // Sizes below 1024 stay in bytes; larger ones are divided by 1024 with one decimal, so
        // 1536 gives 1.5 KB and 1048576 gives 1.0 MB.
        assertEquals("1023 B", FormatterUtils.formatFileSize(1023));
        assertEquals("1.5 KB", FormatterUtils.formatFileSize(1536));
        assertEquals("1.0 MB", FormatterUtils.formatFileSize(1048576));
    }
}
