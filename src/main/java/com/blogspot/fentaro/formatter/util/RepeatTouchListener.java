package com.blogspot.fentaro.formatter.util;

import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fires the click once on press, then repeatedly while the view is held: the first repeat after
 * 300 ms, then every 60 ms, since the constructor overrides the field defaults.
 */
public final class RepeatTouchListener implements View.OnTouchListener {
    private long initialDelay = 300;
    private long repeatInterval = 80;
    private Timer timer;
    private View pressedView;
    private View.OnClickListener clickListener;

    public RepeatTouchListener(View.OnClickListener onClickListener) {
        this.initialDelay = 300;
        this.repeatInterval = 60;
        this.clickListener = onClickListener;
    }

    @Override
    public final boolean onTouch(final View view, MotionEvent motionEvent) {
        boolean handled = false;
        switch (motionEvent.getAction()) {
            // Each press creates a new Timer.
            case MotionEvent.ACTION_DOWN:
                this.timer = new Timer();
                // Keeps firing the click while the view is held down. Each tick posts the click to
                // the main thread, where it is skipped once the release has cleared pressedView.
                this.timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public final void run() {
                        view.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (RepeatTouchListener.this.clickListener != null && RepeatTouchListener.this.pressedView != null) {
                                    RepeatTouchListener.this.clickListener.onClick(RepeatTouchListener.this.pressedView);
                                }
                            }
                        });
                    }
                }, this.initialDelay, this.repeatInterval);
                // Assigned after scheduling. The first click comes only after initialDelay, so it
                // already sees this view.
                this.pressedView = view;
                this.pressedView.setPressed(true);
                if (this.clickListener != null) {
                    this.clickListener.onClick(this.pressedView);
                }
                handled = true;
                break;
            // Either one stops the repeats and clears the pressed state.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.timer != null) {
                    this.timer.cancel();
                }
                this.pressedView.setPressed(false);
                this.pressedView = null;
                handled = true;
                break;
        }
        return handled;
    }
}
