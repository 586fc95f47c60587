package com.telbelix.boresh.listener;

/**
 * Told the playback position while the trimmer's video plays.
 */
public interface PositionListener {

    /**
     * time and max are in ms; scale is time as a percentage of max.
     */
    void updateProgress(int time, int max, float scale);
}
