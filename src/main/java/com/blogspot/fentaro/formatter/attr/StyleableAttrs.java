package com.blogspot.fentaro.formatter.attr;

import com.blogspot.fentaro.formatter.R;

/**
 * Attribute arrays for obtainStyledAttributes. DialogPreference is preference-v7's own array,
 * whose index 9 is the dialog title; GifView holds the gif resource (0) and the paused flag (1).
 */
public final class StyleableAttrs {
    public static final int[] DialogPreference = R.styleable.DialogPreference;
    public static final int[] GifView = R.styleable.GifView;
}
