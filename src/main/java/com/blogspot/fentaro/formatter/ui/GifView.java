package com.blogspot.fentaro.formatter.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.blogspot.fentaro.formatter.R;
import com.blogspot.fentaro.formatter.attr.StyleableAttrs;
import com.blogspot.fentaro.formatter.util.DebugLog;
import com.blogspot.fentaro.formatter.util.FormatterUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Draws a GIF through android.graphics.Movie. It loops by elapsed time and asks for a redraw
 * roughly every 200 ms while visible and not paused.
 */
public class GifView extends View {

    // This is the @resource with the GIF file
    private int gifResource;
    // This is the Movie object obtained from the GIF
    private Movie movie;
    // Variable for pausing the GIF
    private volatile boolean paused;
    // Variables used for drawing the GIF on View
    private long startTime;
    /**
     * Position inside the loop in milliseconds, always in the range 0 to duration - 1.
     */
    private int elapsedTime;
    // This defines if the Animation is visible or not
    private boolean visible = true;
    // Timer handler
    private Handler handler;


    /**
     * Constructor of the GIF View class.
     *
     * @see android.view.View#View(android.content.Context)
     */
    public GifView(Context context) {
        this(context, null);
        handler = new Handler();
    }

    /**
     * Constructor of the GIF View class.
     *
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
     */
    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        handler = new Handler();
    }

    /**
     * Constructor of the GIF View class.
     * Reads the GIF resource id and the paused flag from the styled attributes, decodes the
     * GIF stream and stores it on this.movie object.
     *
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet, int)
     */
    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Switches this view to a software layer so Movie can draw; the call only exists from
        // Honeycomb on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(GifView.LAYER_TYPE_SOFTWARE, null);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.GifView, defStyleAttr, R.style.Widget_GifView);
        gifResource = typedArray.getResourceId(R.styleable.GifView_gif, -1);
        paused = typedArray.getBoolean(R.styleable.GifView_paused, false);
        // Must come after the last read; the TypedArray cannot be used once recycled.
        typedArray.recycle();
        // -1 means no resource was given; movie then stays null and onDraw draws nothing.
        if(gifResource != -1)
            try (InputStream stream = getResources().openRawResource(gifResource)) {
                movie = Movie.decodeStream(stream);
            } catch (IOException e) {
                DebugLog.error();
            }
        handler = new Handler();
    }

    /**
     * Starts invalidate animation process for current time. This is done basically by providing Runnable
     * post commands.
     */
    @SuppressLint("NewApi")
    private void updateAnimation() {
        // While hidden or with the screen off no redraw is requested, so the post loop in onDraw
        // stops until a visibility callback restarts it.
        if(visible) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                postInvalidateOnAnimation();
            else invalidate();
        }
    }

    /**
     * Calls this.movie draw method passing the current time to the view canvas.
     *
     * @param canvas the current View canvas
     */
    private void drawMovie(Canvas canvas) {
        // The frame time must be set before draw, or the previous frame is painted again.
        movie.setTime(elapsedTime);
        canvas.save();
        // Scales GIF pixels by screen density; save and restore keep the scale from leaking into
        // later drawing.
        canvas.scale(FormatterUtils.density, FormatterUtils.density);
        movie.draw(canvas, 0, 0);
        canvas.restore();
    }

    public int getGifResource() {
        return gifResource;
    }

    /*
     *  (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if(movie != null) { // Make sure we have something to draw
            if (!paused) { // If we are not paused, then show next frame and call this post invalidate
                long now = SystemClock.uptimeMillis();
                // 0 means playback has not started. Pausing does not reset it, so after a resume
                // playback jumps to the position given by elapsed time.
                if(startTime == 0)
                    startTime = now; // Init time
                int duration = movie.duration(); // Time is on a loop, get total time
                if(duration == 0)
                    duration = 5000; // By default we are going to iterate for 5 seconds
                // Example: duration 1200 and 3500 ms since start give 3500 % 1200 = 1100. The
                // modulo runs on long before the int cast, so the result always fits.
                elapsedTime = (int)((now - startTime) % duration); // Calculate current time
                drawMovie(canvas); // Draw current time and post invalidate
                // Each drawn frame schedules the next invalidate, which caps playback near 5 fps.
                // The chain ends when paused is set or updateAnimation skips the redraw.
                handler.postDelayed(new Runnable() { // setup timer for next animation loop
                    @Override
                    public final void run() {
                        updateAnimation();
                    }
                }, 200);
            } else {
                drawMovie(canvas); // Otherwise paint our frame and terminate process
            }
        }
    }

    /*
     *  (non-Javadoc)
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        visible = getVisibility() == View.VISIBLE;
    }

    /*
     *  (non-Javadoc)
     * @see android.view.View#onScreenStateChanged(int)
     */
    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        visible = screenState == View.SCREEN_STATE_ON;
        updateAnimation();
    }

    /*
     *  (non-Javadoc)
     * @see android.view.View#onVisibilityChanged(android.view.View, int)
     */
    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == View.VISIBLE;
        updateAnimation();
    }

    /*
     *  (non-Javadoc)
     * @see android.view.View#onWindowVisibilityChanged(int)
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == View.VISIBLE;
        updateAnimation();
    }

    /**
     * A null file leaves the current movie. A read failure is only logged and also keeps the
     * previous movie.
     */
    public void setGifImageFile(final File file) {
        DebugLog.traceArgs();
        if(file != null) {
            try (BufferedInputStream bis =
                         new BufferedInputStream(new FileInputStream(file), 16 * 1024)) {
                // Marks the start so the decoder can rewind within the first 16 KB, the same size
                // as the buffer.
                bis.mark(16 * 1024);
                movie = Movie.decodeStream(bis);
            } catch (Exception e) {
                DebugLog.warn();
                DebugLog.error();
            }
        }
    }

    /**
     * Sets a new GIF resource ID.
     * @param resId raw resource id of the GIF
     */
    public void setGifResource(int resId) {
        // resId must name a raw resource; unlike the constructor there is no -1 check, and
        // openRawResource throws for an unknown id.
        this.gifResource = resId;
        try (InputStream stream = getResources().openRawResource(this.gifResource)) {
            this.movie = Movie.decodeStream(stream);
        } catch (IOException e) {
            DebugLog.error();
        }
        // Remeasures so a GIF of a different size gets a new layout.
        requestLayout();
    }
}
