/*
 * Holds one thumb's position and fixed width; only classes in this package can change the
 * position.
 */
package com.telbelix.boresh.view;

/**
 * One thumb of a {@link RangeSeekBarView}: its value in percent of the video and its width.
 */
public class Thumb {

    private final int width;
    private float value;

    Thumb(int width, float value) {
        this.width = width;
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    /**
     * Stores the value unchecked; range and span rules are kept by RangeSeekBarView.
     */
    void setValue(float value) {
        this.value = value;
    }

    /**
     * Width in px. The thumbs sit just outside the range, so the timeline under the bar is inset by
     * this much on each side.
     */
    public int getWidth() {
        return width;
    }
}
