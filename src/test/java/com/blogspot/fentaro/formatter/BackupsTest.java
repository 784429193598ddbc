/*
 * Tests the backups screen reached from the side menu. openBackups shares a text, writes three
 * backup_ files and one other file with chosen modification times, then opens the screen, where
 * only the backups named new and old are listed, newest first. Each test then acts on rows through
 * the list's adapter and on the latest dialog, and checks the listed titles, the buttons' enabled
 * states and the files on disk.
 */
package com.blogspot.fentaro.formatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.fentaro.formatter.util.FormatterUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BackupsTest extends AppTest {

    private ListView list() {
        return activity.findViewById(R.id.list);
    }

    /**
     * Builds a fresh row from the adapter, so it shows the adapter's current state rather than a
     * view already on screen.
     */
    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.tvName)).getText().toString());
        }
        return titles;
    }

    /**
     * The row view is passed as null and the position doubles as the id; idle lets the click's
     * effects run.
     */
    private void clickRow(int position) {
        list().performItemClick(null, position, position);
        idle();
    }

    /**
     * Setting the modification time after writing makes the list order follow these times, not the
     * order of writing.
     */
    private void backup(String name, String content, long modified) {
        FormatterUtils.writeFile(activity, content, name);
        new File(activity.getFilesDir(), name).setLastModified(modified);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Depth-first search of the dialog's view tree for its first EditText; null when there is
     * none.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private MainActivity openBackups(String text) {
        launch(text);
        // backup_tiny.txt has the latest time yet is not listed, and notes.txt lacks the backup_
        // prefix, so only new and old appear.
        backup("backup_old.txt", "old", 1_000_000_000_000L);
        backup("backup_new.txt", "new", 1_600_000_000_000L);
        backup("backup_tiny.txt", "x", 1_700_000_000_000L);
        backup("notes.txt", "not a backup", 1_700_000_000_000L);
        click(R.id.side_backups);
        return activity;
    }

    @Test
    public void listShowsBackupsNewestFirstWithDateAndSize() {
        openBackups("");
        assertEquals(Arrays.asList("new", "old"), titles());
        assertEquals(activity.getString(R.string.backups), text(R.id.bar_title));
        // The description ends in five spaces and the size: the 3 bytes written for new.
        assertTrue(((TextView) row(0).findViewById(R.id.tvDescription)).getText().toString().endsWith("     3 B"));
        assertEquals(View.GONE, visibility(R.id.bar_edit));
        assertEquals(View.GONE, visibility(R.id.bar_format));
        assertEquals(View.GONE, visibility(R.id.bar_paste));
        assertFalse(activity.findViewById(R.id.btCreate).isEnabled());
    }

    @Test
    public void createWritesTheTextAndListsIt() {
        openBackups("{\"c\":3}");
        assertTrue(activity.findViewById(R.id.btCreate).isEnabled());
        click(R.id.btCreate);
        assertEquals(3, titles().size());
        String created = titles().get(0);
        // The created title ends with the text length: the shared text has 7 characters, giving
        // _7_chars, and it comes first in the list.
        assertTrue(created.endsWith("_7_chars"));
        assertEquals("{\"c\":3}\n", FormatterUtils.readFile(activity, "backup_" + created + ".txt"));
    }

    @Test
    public void rowsCheckAndUncheckAndEnableTheButtons() {
        openBackups("");
        assertFalse(activity.findViewById(R.id.tvDeleteSelected).isEnabled());
        // One checked row enables delete, rename and restore; with a second row checked only
        // delete stays enabled.
        clickRow(0);
        assertEquals(activity.getString(R.string.i_checked), ((TextView) row(0).findViewById(R.id.icCheck)).getText().toString());
        assertEquals(Typeface.BOLD, ((TextView) row(0).findViewById(R.id.tvName)).getTypeface().getStyle());
        assertEquals(activity.getString(R.string.i_check_o), ((TextView) row(1).findViewById(R.id.icCheck)).getText().toString());
        assertTrue(activity.findViewById(R.id.tvDeleteSelected).isEnabled());
        assertTrue(activity.findViewById(R.id.tvRename).isEnabled());
        assertTrue(activity.findViewById(R.id.tvRestore).isEnabled());
        clickRow(1);
        assertTrue(activity.findViewById(R.id.tvDeleteSelected).isEnabled());
        assertFalse(activity.findViewById(R.id.tvRename).isEnabled());
        assertFalse(activity.findViewById(R.id.tvRestore).isEnabled());
        clickRow(1);
        clickRow(0);
        assertEquals(activity.getString(R.string.i_check_o), ((TextView) row(0).findViewById(R.id.icCheck)).getText().toString());
        assertFalse(activity.findViewById(R.id.tvDeleteSelected).isEnabled());
    }

    @Test
    public void deleteAsksThenRemovesTheCheckedFiles() {
        openBackups("");
        clickRow(0);
        click(R.id.tvDeleteSelected);
        // The confirmation lists each checked title followed by a newline; the neutral button
        // cancels and both backups stay.
        assertEquals(activity.getString(R.string.sure_delete, "new\n"),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("new", "old"), titles());

        click(R.id.tvDeleteSelected);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("old"), titles());
        assertFalse(new File(activity.getFilesDir(), "backup_new.txt").exists());
    }

    @Test
    public void renameKeepsTheBackupNamingAndIgnoresAnEmptyName() {
        openBackups("");
        clickRow(1);
        click(R.id.tvRename);
        EditText name = field(dialog().getWindow().getDecorView());
        assertEquals("old", name.getText().toString());
        // An empty name leaves the list unchanged; a new name renames the file to backup_notes.txt
        // with the same content, beside the unrelated notes.txt.
        name.setText("");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("new", "old"), titles());

        click(R.id.tvRename);
        field(dialog().getWindow().getDecorView()).setText("notes");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("new", "notes"), titles());
        assertEquals("old\n", FormatterUtils.readFile(activity, "backup_notes.txt"));
    }

    @Test
    public void restoreShowsTheBackupOnTheMainScreen() {
        openBackups("current");
        clickRow(1);
        // Restore replaces the shared text with the backup's content and returns to the main
        // screen with its title, menu glyph, unlocked drawer and edit button.
        click(R.id.tvRestore);
        assertEquals("old\n", text(R.id.tv));
        assertEquals(activity.getString(R.string.app_name), text(R.id.bar_title));
        assertEquals(activity.getString(R.string.i_menu), text(R.id.menu));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
        assertEquals(View.VISIBLE, visibility(R.id.bar_edit));
    }
}
