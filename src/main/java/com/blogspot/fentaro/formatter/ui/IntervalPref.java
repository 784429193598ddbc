/*
 * Dialog preference holding a float value shown in the pref_seek_bar layout. The constructor reads
 * max, min and step from custom XML attributes, falling back to floats stored under tsmax, tsmin
 * and tsin and then to the field defaults, and takes units and a title. The initial value is
 * restored through onGetDefaultValue and onSetInitialValue, and setValue persists it and rewrites
 * the summary.
 */
package com.blogspot.fentaro.formatter.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceManager;
import android.util.AttributeSet;

import com.blogspot.fentaro.formatter.R;
import com.blogspot.fentaro.formatter.attr.StyleableAttrs;
import com.blogspot.fentaro.formatter.util.DebugLog;

public class IntervalPref extends DialogPreference {

    private final int layoutResId = R.layout.pref_seek_bar;
    /**
     * Defaults used when neither attributes nor stored preferences supply a value.
     */
    float maxValue = 60;
    float minValue = 30;
    float stepValue = 1;
    String units = "";
    float value = 50;
    String title = "";

    public IntervalPref(Context context) {
        this(context, null);
    }

    public IntervalPref(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    public IntervalPref(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IntervalPref(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // With null attrs every default is kept and title stays empty.
        if(context != null && attrs != null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Attribute wins, otherwise the stored float, otherwise the field's own default (60
            // for max).
            this.maxValue = attrs.getAttributeFloatValue("http://formatter.example/", "max", prefs.getFloat("tsmax", maxValue));
            this.minValue = attrs.getAttributeFloatValue("http://formatter.example/", "min", prefs.getFloat("tsmin", minValue));
            this.stepValue = attrs.getAttributeFloatValue("http://formatter.example/", "interval", prefs.getFloat("tsin", stepValue));
            this.units = attrs.getAttributeValue("http://formatter.example/", "units");
            if(this.units == null) this.units = "";
            final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.DialogPreference, defStyleAttr, defStyleRes);
            this.title = a.getString(R.styleable.DialogPreference_dialogTitle);
            // Falls back to the preference title; a null title throws on toString and leaves the
            // title empty.
            if(this.title == null) {
                try {
                    this.title = getTitle().toString();
                } catch (Exception e) {
                    this.title = "";
                }
            }
            a.recycle();
        }
    }

    @Override
    public final int getDialogLayoutResource() {
        DebugLog.trace();
        return this.layoutResId;
    }

    @Override
    protected final Object onGetDefaultValue(final TypedArray array, final int index) {
        DebugLog.traceArgs();
        // Reads the XML default as a float, using the current value (50 unless changed) when
        // absent.
        return array.getFloat(index, value);
    }

    @Override
    protected final void onSetInitialValue(final boolean flag, final Object obj) {
        DebugLog.traceArgs();
        // True restores the persisted float, defaulting to the current value; otherwise the XML
        // default is unboxed as a Float.
        setValue(flag ? getPersistedFloat(value) : (Float) obj);
    }

    public final void setValue(float f) {
        this.value = f;
        persistFloat(this.value);
        // Summary drops the fraction: title Interval, value 45.7 and units s show "Interval 45 s".
        setSummary(String.format("%s %s %s", this.title, (int) this.value, this.units));
    }
}
