/*
 * Seek-bar dialog that edits an IntervalPref value. newInstance stores the preference key in the
 * arguments. onBindDialogView copies the range, step, units, value and title from the preference
 * and maps the range onto seek-bar positions. Each move of the bar converts the position back to a
 * value and shows it in the dialog title, and a positive close writes that value back with
 * setValue.
 */
package com.blogspot.fentaro.formatter.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blogspot.fentaro.formatter.R;

public final class IntervalDialogFragment extends PreferenceDialogFragmentCompat implements SeekBar.OnSeekBarChangeListener {
    private Dialog dialog;
    /**
     * These defaults apply only until onBindDialogView copies the preference's own settings, or
     * throughout if the preference is not an IntervalPref.
     */
    private float maxValue = 60.0f;
    private float minValue = 30.0f;
    private float stepSize = 1.0f;
    private String units = "";
    private float currentValue = 50.0f;
    private String label = "";

    public static IntervalDialogFragment newInstance(String key) {
        IntervalDialogFragment intervalDialogFragment = new IntervalDialogFragment();
        Bundle bundle = new Bundle(1);
        // PreferenceDialogFragmentCompat reads the "key" argument to look up the preference it
        // edits.
        bundle.putString("key", key);
        intervalDialogFragment.setArguments(bundle);
        return intervalDialogFragment;
    }

    private void updateDialogTitle() {
        // Keeps currentValue inside [minValue, maxValue]; for example 65 with a maximum of 60
        // becomes 60.
        if (this.currentValue > this.maxValue) {
            this.currentValue = this.maxValue;
        } else if (this.currentValue < this.minValue) {
            this.currentValue = this.minValue;
        }
        // The dialog exists only after onCreateDialog(Bundle), so earlier calls only clamp.
        if (this.dialog != null) {
            // The value is truncated to int for display, so 50.0 shows as 50.
            this.dialog.setTitle(String.format("%s %s %s", this.label, (int) this.currentValue, this.units));
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        this.dialog = super.onCreateDialog(bundle);
        updateDialogTitle();
        return this.dialog;
    }

    @Override
    protected final void onBindDialogView(View view) {
        super.onBindDialogView(view);
        DialogPreference preference = getPreference();
        if (preference instanceof IntervalPref) {
            this.maxValue = ((IntervalPref) preference).maxValue;
            this.minValue = ((IntervalPref) preference).minValue;
            this.stepSize = ((IntervalPref) preference).stepValue;
            this.units = ((IntervalPref) preference).units;
            this.currentValue = ((IntervalPref) preference).value;
            this.label = ((IntervalPref) preference).title;
            SeekBar seekBar = (SeekBar) view.findViewById(R.id.prefSeekBar);
            TextView textView = (TextView) view.findViewById(R.id.prefSeekBarUnitsLeft);
            TextView textView2 = (TextView) view.findViewById(R.id.prefSeekBarUnitsRight);
            // Positions count steps from minValue: min 30, max 60 and step 5 give a maximum of 6,
            // and a value of 50 gives progress 4.
            seekBar.setMax((int) ((this.maxValue - this.minValue) / this.stepSize));
            seekBar.setOnSeekBarChangeListener(this);
            textView.setText(String.format("%s %s", (int) this.minValue, this.units));
            textView2.setText(String.format("%s %s", (int) this.maxValue, this.units));
            // If this moves the bar, onProgressChanged recomputes currentValue from the position,
            // snapping it down to a step: with step 5 a stored 52 becomes progress 4 and then 50.
            seekBar.setProgress((int) ((this.currentValue - this.minValue) / this.stepSize));
        }
    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
        // Cancel or dismiss leaves the preference unchanged.
        if (positiveResult) {
            DialogPreference preference = getPreference();
            if (preference instanceof IntervalPref) {
                IntervalPref intervalPref = (IntervalPref) preference;
                if (intervalPref != null) {
                    intervalPref.setValue(this.currentValue);
                }
            }
        }
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // While the preference is disabled the bar can still move, but neither currentValue nor
        // the title changes.
        if (getPreference().isEnabled()) {
            // Inverse of the mapping in onBindDialogView: progress 4 with min 30 and step 5 gives
            // 50.
            this.currentValue = (progress * this.stepSize) + this.minValue;
            updateDialogTitle();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
