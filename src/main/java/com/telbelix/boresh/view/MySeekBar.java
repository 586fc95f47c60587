/*
 * A SeekBar with no added behaviour, built from layout attributes through the two-argument
 * constructor.
 */
package com.telbelix.boresh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The trimmer's scrub bar over the whole video, laid over the timeline.
 */
public class MySeekBar extends SeekBar {

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
