/*
 * Settings screen inside MainActivity, built from R.xml.settings. When the activity is created it
 * hides MainActivity's editing buttons and search bar, sets the title and snapshots five stored
 * settings. On stop it rereads them and pushes each one that differs to MainActivity, so edits
 * made here reach the editor when the screen is left. IntervalPref entries open an
 * IntervalDialogFragment instead of the default dialog.
 */
package com.blogspot.fentaro.formatter.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.View;

import com.blogspot.fentaro.formatter.MainActivity;
import com.blogspot.fentaro.formatter.R;
import com.blogspot.fentaro.formatter.util.DebugLog;

public final class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * The fields below hold the settings as they were when the activity was created; onStop
     * compares against them.
     */
    private SharedPreferences preferences;
    private float textSize;
    private boolean pinch;
    private boolean showArrows;
    private boolean lineNumbers;
    private boolean matchCase;

    /**
     * Same check as BaseFragment.isActivityInvalid, since this class extends
     * PreferenceFragmentCompat instead of BaseFragment.
     */
    private boolean isActivityUnavailable() {
        return !(getActivity() instanceof MainActivity) || getActivity().isFinishing();
    }

    // Inflates the preference screen and schedules binding when it changed.
    @Override
    public final void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        PreferenceDialogFragmentCompat dialogFragment = null;
        // Only IntervalPref gets a custom dialog; every other preference type falls through to the
        // base implementation.
        if (preference instanceof IntervalPref) {
            DebugLog.debug();
            dialogFragment = IntervalDialogFragment.newInstance(preference.getKey());
        }
        if (dialogFragment != null) {
            // The target fragment lets the dialog find its preference through this fragment's
            // preference screen.
            dialogFragment.setTargetFragment(this, 0);
            // Reuses the tag the support library gives its own preference dialogs.
            dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (!isActivityUnavailable()) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.pasteButton.setVisibility(View.GONE);
            mainActivity.formatButton.setVisibility(View.GONE);
            mainActivity.editButton.setVisibility(View.GONE);
            mainActivity.hideSearchBar();
        }
        String string = getString(R.string.Mikesew1320);
        if (!isActivityUnavailable()) {
            getActivity().setTitle(string);
        }
        // Reads the same default SharedPreferences file that the preference screen writes to.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (this.preferences != null) {
            // These defaults apply only to keys that have never been stored.
            this.textSize = this.preferences.getFloat("text_size", 16.0f);
            this.pinch = this.preferences.getBoolean("pinch", true);
            this.showArrows = this.preferences.getBoolean("show_arrows", true);
            this.lineNumbers = this.preferences.getBoolean("line_numbers", true);
            this.matchCase = this.preferences.getBoolean("match_case", true);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (!isActivityUnavailable() && this.preferences != null) {
            // Using the snapshot as the default makes a key that is still absent count as
            // unchanged, so MainActivity is called only for settings that really changed.
            float newTextSize = this.preferences.getFloat("text_size", this.textSize);
            if (newTextSize != this.textSize) {
                ((MainActivity) getActivity()).setTextSize(newTextSize);
            }
            boolean value = this.preferences.getBoolean("show_arrows", this.showArrows);
            if (value != this.showArrows) {
                ((MainActivity) getActivity()).setArrowsVisible(value);
            }
            value = this.preferences.getBoolean("pinch", this.pinch);
            if (value != this.pinch) {
                ((MainActivity) getActivity()).setPinchEnabled(value);
            }
            value = this.preferences.getBoolean("line_numbers", this.lineNumbers);
            if (value != this.lineNumbers) {
                ((MainActivity) getActivity()).setLineNumbersVisible(value);
            }
            value = this.preferences.getBoolean("match_case", this.matchCase);
            // match_case is written straight into MainActivity's field rather than through a
            // setter like the others.
            if (value != this.matchCase) {
                ((MainActivity) getActivity()).matchCase = value;
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Gives the preference list an opaque white background.
        view.setBackgroundColor(Color.WHITE);
    }
}
