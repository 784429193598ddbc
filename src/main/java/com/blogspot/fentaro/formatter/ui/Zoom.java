/*
 * ScrollView that turns two-finger pinches into text-size changes. With pinch enabled, any touch
 * with more than one pointer is taken from children and handed to a ScaleGestureDetector, whose
 * listener scales textSize within 14 to 50, notifies the listener and stores the size under
 * text_size in default shared preferences. Single-pointer touches scroll as usual.
 */
package com.blogspot.fentaro.formatter.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ScrollView;

import com.blogspot.fentaro.formatter.util.DebugLog;

public class Zoom extends ScrollView {

    private SharedPreferences preferences;
    public ZoomListener listener;
    /**
     * Starts at 16 and is not read from preferences here.
     */
    public float textSize = 16f;
    private ScaleGestureDetector scaleDetector;
    private boolean pinchEnabled = true;

    public interface ZoomListener {
        public void onTextSizeChanged(float textSize);
    }

    public Zoom(Context context) {
        super(context);
        setup();
    }

    public Zoom(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setup();
    }

    public Zoom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public Zoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * Every constructor runs this, so the detector and preferences exist before any touch.
     */
    private void setup() {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        this.scaleDetector = new ScaleGestureDetector(getContext(), new PinchListener());
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent e) {
        // Claims multi-pointer gestures so child views do not receive them.
        if(pinchEnabled && e.getPointerCount() > 1)
            return true;
        else return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        // Multi-pointer events go only to the detector and do not scroll.
        if(pinchEnabled && e.getPointerCount() > 1)
            return scaleDetector.onTouchEvent(e);
        else return super.onTouchEvent(e);
    }

    public void setPinch(final boolean state) {
        this.pinchEnabled = state;
    }

    private final class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        PinchListener() {
            super();
        }

        @Override
        public final boolean onScale(final ScaleGestureDetector detector) {
            // Clamps the scaled size: 16 times 1.5 gives 24, while 16 times 4 is capped at 50.
            final float size = Math.max(14f, Math.min(textSize * detector.getScaleFactor(), 50f));
            DebugLog.traceArgs();
            // At a bound the clamped size equals textSize, so no callback or write happens.
            if(textSize != size) {
                textSize = size;
                if(listener != null)
                    listener.onTextSizeChanged(size);
                // apply saves asynchronously without blocking the gesture.
                preferences.edit().putFloat("text_size", size).apply();
            }
            return true;
        }
    }
}
