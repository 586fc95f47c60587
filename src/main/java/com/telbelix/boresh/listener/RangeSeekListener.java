/*
 * Callbacks a RangeSeekBarView sends to every added listener; a drag gives onSeekStart, then
 * onSeek or onRangeMoved for each move, then onSeekStop, and onRangeInitialized comes only from
 * initMaxWidth.
 */
package com.telbelix.boresh.listener;

import com.telbelix.boresh.view.RangeSeekBarView;

/**
 * Events of a {@link RangeSeekBarView}. Values are percentages of the video; index 0 is the start
 * thumb and 1 the end thumb.
 */
public interface RangeSeekListener {

    /**
     * The range bar took its current span as the largest one (RangeSeekBarView.initMaxWidth).
     */
    void onRangeInitialized(RangeSeekBarView rangeSeekBarView, float minValue, float maxValue);

    /**
     * One thumb moved.
     */
    void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value);

    /**
     * The thumb at index pushed the other one to keep the span within the largest, so both moved.
     */
    void onRangeMoved(RangeSeekBarView rangeSeekBarView, int index, float minValue, float maxValue);

    /**
     * Sent on touch down; value is the thumb's unchanged position.
     */
    void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value);

    /**
     * Sent on release or cancel, with the value the last move left.
     */
    void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value);
}
