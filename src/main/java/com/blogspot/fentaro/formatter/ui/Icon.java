/*
 * Single-line centered TextView drawn in the formatter.ttf asset font. The typeface is created
 * once, on the first Icon built, and cached in FormatterUtils.primaryTypeface so every later Icon
 * reuses it.
 */
package com.blogspot.fentaro.formatter.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.blogspot.fentaro.formatter.util.FormatterUtils;

public class Icon extends AppCompatTextView {

    public Icon(final Context context) {
        super(context);
        applyTypeface(context);
    }

    public Icon(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public Icon(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(context);
    }

    private void applyTypeface(final Context context) {
        // Loaded only while the shared cache is empty.
        if(FormatterUtils.primaryTypeface == null)
            FormatterUtils.primaryTypeface = Typeface.createFromAsset(context.getAssets(), "formatter.ttf");
        if(FormatterUtils.primaryTypeface != null)
            setTypeface(FormatterUtils.primaryTypeface);
        // Forces one centered line so a glyph is not wrapped.
        setSingleLine(true);
        setMaxLines(1);
        setGravity(Gravity.CENTER);
    }
}
