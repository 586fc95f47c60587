/*
 * Holds two Thumb values in percent and turns drags into range changes for the added
 * RangeSeekListeners. A touch down picks the nearer thumb, each move goes through
 * setThumbValueAndNotify, which clamps the value and keeps the span within the largest one set by
 * initMaxWidth, and release reports the final position. setThumbValue moves a thumb silently for
 * code that drives the bar, and onDraw turns percentages into pixels across the width less one
 * thumb width on each side.
 */
package com.telbelix.boresh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telbelix.boresh.R;
import com.telbelix.boresh.listener.RangeSeekListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Two thumbs over the timeline that pick a range, in percent (0..100) of the video. The thumbs sit
 * outside the range, the parts of the timeline outside it are shaded.
 */
public class RangeSeekBarView extends View {

    /**
     * Index 0 is the start thumb and 1 the end thumb; every method relies on this order.
     */
    private final List<Thumb> thumbs = new ArrayList<>();
    private final List<RangeSeekListener> listeners = new ArrayList<>();
    private final Paint shadowPaint = new Paint();
    private final Paint thumbPaint = new Paint();
    private final int thumbWidth;
    // The largest span between the thumbs, in percent.
    private float maxWidth = 100f;
    private int currentThumb;

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbWidth = getResources().getDimensionPixelSize(R.dimen.vtrim_thumb_width);
        thumbs.add(new Thumb(thumbWidth, 0f));
        thumbs.add(new Thumb(thumbWidth, 100f));
        shadowPaint.setColor(ContextCompat.getColor(context, R.color.vtrim_shadow));
        thumbPaint.setColor(ContextCompat.getColor(context, R.color.vtrim_thumb));
    }

    public List<Thumb> getThumbs() {
        return thumbs;
    }

    public void addOnRangeSeekBarListener(RangeSeekListener listener) {
        listeners.add(listener);
    }

    /**
     * Sets a thumb without telling the listeners.
     */
    public void setThumbValue(int index, float value) {
        // No clamping or span check here; the value is stored as given.
        thumbs.get(index).setValue(value);
        invalidate();
    }

    /**
     * Takes the span now between the thumbs as the largest the user may select.
     */
    public void initMaxWidth() {
        // With the start at 10 and the end at 40, maxWidth becomes 30 and later drags can never
        // widen the span past it.
        maxWidth = thumbs.get(1).getValue() - thumbs.get(0).getValue();
        for (RangeSeekListener listener : listeners) {
            listener.onRangeInitialized(this, thumbs.get(0).getValue(), thumbs.get(1).getValue());
        }
    }

    /**
     * Moves a thumb as a drag would: it stays within 0..100 and does not pass the other thumb, and
     * a span over the largest one pushes the other thumb along.
     */
    public void setThumbValueAndNotify(int index, float value) {
        Thumb other = thumbs.get(1 - index);
        if (index == 0) {
            value = Math.max(0f, Math.min(value, other.getValue()));
        } else {
            value = Math.min(100f, Math.max(value, other.getValue()));
        }
        thumbs.get(index).setValue(value);
        // With maxWidth 30 and thumbs at 10..40, dragging the end to 60 makes a span of 50, so the
        // start is pulled to 30 and listeners get onRangeMoved(1, 30, 60) instead of onSeek.
        if (thumbs.get(1).getValue() - thumbs.get(0).getValue() > maxWidth) {
            other.setValue(index == 0 ? value + maxWidth : value - maxWidth);
            for (RangeSeekListener listener : listeners) {
                listener.onRangeMoved(this, index, thumbs.get(0).getValue(), thumbs.get(1).getValue());
            }
        } else {
            for (RangeSeekListener listener : listeners) {
                listener.onSeek(this, index, value);
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Finger x as a percent of the track between the thumb insets, not clamped here: width
        // 1000 and thumb width 50 give a span of 900, so x = 500 maps to 50.
        float value = (event.getX() - thumbWidth) * 100f / (getWidth() - 2 * thumbWidth);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb follows the finger.
                float start = thumbs.get(0).getValue();
                // A finger left of the start always takes it and a tie goes to the end thumb; the
                // thumb does not move until the first move.
                currentThumb = value < start || Math.abs(value - start) < Math.abs(value - thumbs.get(1).getValue()) ? 0 : 1;
                for (RangeSeekListener listener : listeners) {
                    listener.onSeekStart(this, currentThumb, thumbs.get(currentThumb).getValue());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                setThumbValueAndNotify(currentThumb, value);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release does not move the thumb, so the value reported is where the last move
                // left it.
                for (RangeSeekListener listener : listeners) {
                    listener.onSeekStop(this, currentThumb, thumbs.get(currentThumb).getValue());
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float span = getWidth() - 2 * thumbWidth;
        float left = thumbWidth + span * thumbs.get(0).getValue() / 100f;
        float right = thumbWidth + span * thumbs.get(1).getValue() / 100f;
        canvas.drawRect(thumbWidth, 0, left, getHeight(), shadowPaint);
        canvas.drawRect(right, 0, getWidth() - thumbWidth, getHeight(), shadowPaint);
        canvas.drawRect(left - thumbWidth, 0, left, getHeight(), thumbPaint);
        canvas.drawRect(right, 0, right + thumbWidth, getHeight(), thumbPaint);
    }
}
