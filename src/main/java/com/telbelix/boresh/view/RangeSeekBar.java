/*
 * Draws a bar with two round thumbs and turns finger positions into a selected min and max. The
 * selection is stored only as fractions 0..1; toValue maps them into the absolute range and its
 * Number type whenever a value is read or sent to the listener, and toScreen maps them to pixels.
 * A touch down picks a thumb, moves drag it without crossing the other, and release reports the
 * final values. Because only fractions are stored, changing the range later rescales the
 * selection.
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

/**
 * A bar with two thumbs that select a range between two values of the same Number type (0..100
 * Integer until setRangeValues).
 */
public class RangeSeekBar<T extends Number> extends View {

    public enum Thumb {
        MIN, MAX
    }

    /**
     * Start comes on touch down; values changed comes on each move only with notifyWhileDragging,
     * and always on release, just before stop. Every call carries both selected values.
     */
    public interface OnRangeSeekBarChangeListener<T extends Number> {

        void onRangeSeekBarValuesChanged(RangeSeekBar<T> bar, Thumb thumb, T minValue, T maxValue);

        void onRangeSeekBarStartTracking(RangeSeekBar<T> bar, Thumb thumb, T minValue, T maxValue);

        void onRangeSeekBarStopTracking(RangeSeekBar<T> bar, Thumb thumb, T minValue, T maxValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Half of vtrim_thumb_width; the track is inset by this on each side so an end thumb is drawn
     * whole.
     */
    private final float thumbRadius;
    private T absoluteMinValue, absoluteMaxValue;
    // The selected values, as fractions (0..1) of the range.
    private double normalizedMinValue = 0d, normalizedMaxValue = 1d;
    private Thumb pressedThumb;
    private boolean notifyWhileDragging, showLabelsAbove;
    private OnRangeSeekBarChangeListener<T> listener;

    @SuppressWarnings("unchecked")
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = getResources().getDimensionPixelSize(R.dimen.vtrim_thumb_width) / 2f;
        paint.setTextSize(getResources().getDimension(R.dimen.vtrim_label_size));
        paint.setTextAlign(Paint.Align.CENTER);
        setRangeValues((T) Integer.valueOf(0), (T) Integer.valueOf(100));
    }

    /**
     * Only the bounds change and the stored fractions stay, so a selection of 0.2..0.8 reads
     * 20..80 over 0..100 and 10..40 after setRangeValues(0, 50).
     */
    public void setRangeValues(T minValue, T maxValue) {
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        invalidate();
    }

    public T getSelectedMinValue() {
        return toValue(normalizedMinValue);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMaxValue);
    }

    /**
     * The value is kept within the range and not above the selected max.
     */
    public void setSelectedMinValue(T value) {
        // Over 0..100 with the max at 0.6, setting 80 gives 0.6 and setting -10 gives 0.
        normalizedMinValue = Math.max(0d, Math.min(toNormalized(value), normalizedMaxValue));
        invalidate();
    }

    /**
     * The value is kept within the range and not below the selected min.
     */
    public void setSelectedMaxValue(T value) {
        normalizedMaxValue = Math.min(1d, Math.max(toNormalized(value), normalizedMinValue));
        invalidate();
    }

    /**
     * With true, the listener hears every move of a dragged thumb, not only where it is let go.
     */
    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setShowLabelsAbove(boolean showLabelsAbove) {
        this.showLabelsAbove = showLabelsAbove;
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double toNormalized(T value) {
        // Equal bounds map every value to 0 instead of dividing by zero.
        double range = absoluteMaxValue.doubleValue() - absoluteMinValue.doubleValue();
        return range == 0 ? 0d : (value.doubleValue() - absoluteMinValue.doubleValue()) / range;
    }

    /**
     * Gives the value in the type of the range's bounds.
     */
    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double value = absoluteMinValue.doubleValue() + normalized * (absoluteMaxValue.doubleValue() - absoluteMinValue.doubleValue());
        Number number;
        // The type of absoluteMinValue decides the result: Integer and Long are rounded, so a
        // fraction of 0.333 over 0..100 gives 33, Float is narrowed, any other type gives a
        // Double.
        if (absoluteMinValue instanceof Integer) {
            number = (int) Math.round(value);
        } else if (absoluteMinValue instanceof Long) {
            number = Math.round(value);
        } else if (absoluteMinValue instanceof Float) {
            number = (float) value;
        } else {
            number = value;
        }
        return (T) number;
    }

    private float toScreen(double normalized) {
        // Inverse of the mapping in onTouchEvent; with width 500 and radius 20, 0.5 lands at 20 +
        // 0.5 * 460 = 250.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar declines the whole gesture, so no thumb is picked and the listener
            // hears nothing.
            return false;
        }
        // Finger x as a fraction of the track between the two radii, clamped to 0..1 so a finger
        // past either end pins the thumb there.
        double value = Math.max(0d, Math.min(1d, (event.getX() - thumbRadius) / (getWidth() - 2 * thumbRadius)));
        switch (event.getActionMasked()) {
            // A finger left of the min thumb always takes MIN and a tie goes to MAX, so thumbs on
            // one spot split by side: with both at 0.3, 0.2 takes MIN and 0.5 takes MAX. Down
            // itself moves nothing.
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb follows the finger.
                pressedThumb = value < normalizedMinValue
                        || Math.abs(value - normalizedMinValue) < Math.abs(value - normalizedMaxValue) ? Thumb.MIN : Thumb.MAX;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onRangeSeekBarStartTracking(this, pressedThumb, getSelectedMinValue(), getSelectedMaxValue());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(value);
                if (notifyWhileDragging && listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, pressedThumb, getSelectedMinValue(), getSelectedMaxValue());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release moves the thumb to the last finger position and reports the values
                // before the stop, even with notifyWhileDragging off.
                moveThumb(value);
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, pressedThumb, getSelectedMinValue(), getSelectedMaxValue());
                    listener.onRangeSeekBarStopTracking(this, pressedThumb, getSelectedMinValue(), getSelectedMaxValue());
                }
                return true;
            default:
                return false;
        }
    }

    private void moveThumb(double value) {
        if (pressedThumb == Thumb.MIN) {
            // Each thumb is clamped only against the other, so min may equal max but never pass
            // it; the 0..1 bound comes from onTouchEvent.
            normalizedMinValue = Math.min(value, normalizedMaxValue);
        } else {
            normalizedMaxValue = Math.max(value, normalizedMinValue);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = toScreen(normalizedMinValue);
        float maxX = toScreen(normalizedMaxValue);
        float barY = getHeight() - thumbRadius - getPaddingBottom();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.vtrim_line));
        canvas.drawRect(thumbRadius, barY - 2, getWidth() - thumbRadius, barY + 2, paint);
        paint.setColor(ContextCompat.getColor(getContext(), isEnabled() ? R.color.vtrim_thumb : R.color.vtrim_disabled));
        canvas.drawRect(minX, barY - 2, maxX, barY + 2, paint);
        canvas.drawCircle(minX, barY, thumbRadius, paint);
        canvas.drawCircle(maxX, barY, thumbRadius, paint);
        if (showLabelsAbove) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.vtrim_text));
            canvas.drawText(String.valueOf(getSelectedMinValue()), minX, paint.getTextSize(), paint);
            canvas.drawText(String.valueOf(getSelectedMaxValue()), maxX, paint.getTextSize(), paint);
        }
    }
}
