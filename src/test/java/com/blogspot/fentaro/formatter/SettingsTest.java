/*
 * Drives the settings screen reached from the side menu and checks three things: how it looks, how
 * the text size dialog behaves, and how toggled preferences reach the main screen after going
 * back. The helpers find the settings fragment in R.id.container and open the text size dialog
 * through the support preference library's dialog tag. They also read texts from that dialog and
 * read the stored size from the default shared preferences. Each test calls launch from AppTest
 * first, because every helper relies on its activity.
 */
package com.blogspot.fentaro.formatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

public class SettingsTest extends AppTest {

    /**
     * After the side menu click, the fragment in R.id.container is read back, and the tests find
     * their preferences on it.
     */
    private PreferenceFragmentCompat openSettings() {
        click(R.id.side_settings);
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The dialog fragment is looked up only after idle, under the fixed tag the support preference
     * library gives its preference dialogs.
     */
    private AlertDialog openTextSizeDialog(PreferenceFragmentCompat settings) {
        settings.findPreference("text_size").performClick();
        idle();
        return (AlertDialog) ((DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG")).getDialog();
    }

    private String dialogText(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The default of 0 applies only when the key was never written, so a real size always reads
     * above zero.
     */
    private float storedTextSize() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getFloat("text_size", 0);
    }

    @Test
    public void screenShowsTitleOnWhiteAndHidesTheBarButtons() {
        launch();
        PreferenceFragmentCompat settings = openSettings();
        assertEquals(activity.getString(R.string.Mikesew1320), text(R.id.bar_title));
        // The background must be a ColorDrawable of opaque white; any other drawable type fails
        // the cast.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) settings.getView().getBackground()).getColor());
        assertEquals(View.GONE, visibility(R.id.bar_edit));
        assertEquals(View.GONE, visibility(R.id.bar_format));
        assertEquals(View.GONE, visibility(R.id.bar_paste));
    }

    @Test
    public void textSizeDialogShowsBoundsStepsAndStoresOnlyOnOk() {
        launch();
        PreferenceFragmentCompat settings = openSettings();
        assertEquals("Text size 16 sp", settings.findPreference("text_size").getSummary().toString());
        AlertDialog dialog = openTextSizeDialog(settings);
        assertEquals("Text size 16 sp", dialogText(dialog, R.id.alertTitle));
        SeekBar bar = dialog.findViewById(R.id.prefSeekBar);
        // Progress p stands for 14 + p sp. Max 36 therefore reaches 50 sp, and progress 2 is the
        // current 16 sp.
        assertEquals(36, bar.getMax());
        assertEquals(2, bar.getProgress());
        assertEquals("14 sp", dialogText(dialog, R.id.prefSeekBarUnitsLeft));
        assertEquals("50 sp", dialogText(dialog, R.id.prefSeekBarUnitsRight));
        // Progress 10 gives 14 + 10 = 24 sp. The title follows at once, but nothing is stored yet.
        bar.setProgress(10);
        assertEquals("Text size 24 sp", dialogText(dialog, R.id.alertTitle));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel leaves the stored size at 16.
        assertEquals(16f, storedTextSize(), 0);

        dialog = openTextSizeDialog(settings);
        ((SeekBar) dialog.findViewById(R.id.prefSeekBar)).setProgress(10);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only OK stores 24, and the summary follows the stored value.
        assertEquals(24f, storedTextSize(), 0);
        assertEquals("Text size 24 sp", settings.findPreference("text_size").getSummary().toString());
    }

    @Test
    public void changesReachTheMainScreenWhenTheScreenIsLeft() {
        launch("ab ab\nab");
        PreferenceFragmentCompat settings = openSettings();
        AlertDialog dialog = openTextSizeDialog(settings);
        ((SeekBar) dialog.findViewById(R.id.prefSeekBar)).setProgress(10);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each click flips that preference from its current value.
        for (String key : new String[]{"pinch", "line_numbers", "show_arrows", "match_case"}) {
            settings.findPreference(key).performClick();
        }
        idle();
        activity.onBackPressed();
        idle();
        // Sizes are compared in pixels, as 24 sp times the scaled density, for each of the three
        // views textSizes returns.
        float px = 24 * activity.getResources().getDisplayMetrics().scaledDensity;
        assertTrue(Arrays.equals(new float[]{px, px, px}, textSizes()));
        // With pinch flipped, this gesture leaves the size at px.
        pinch(200, 400, 800);
        assertEquals(px, textSizes()[0], 0);
        assertEquals(View.GONE, visibility(R.id.tvLines));
        click(R.id.bar_edit);
        assertEquals(View.GONE, visibility(R.id.arrows));
        click(R.id.bar_edit);
        click(R.id.side_search);
        // "AB" matches all three lowercase "ab" in the launched text, so after the match_case flip
        // the search ignores case.
        search("AB");
        assertEquals("1/3", text(R.id.bar_search_count));
        click(R.id.bar_search_x);

        settings = openSettings();
        // A second click on these two flips them back, so line numbers and arrows show again.
        for (String key : new String[]{"line_numbers", "show_arrows"}) {
            settings.findPreference(key).performClick();
        }
        idle();
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.tvLines));
        click(R.id.bar_edit);
        assertEquals(View.VISIBLE, visibility(R.id.arrows));
    }
}
