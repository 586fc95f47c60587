/*
 * SeekBar whose setEnabled only stores a flag that onTouchEvent checks, so a disabled bar ignores
 * touches without passing the state to the superclass, and whose getThumb returns the drawable
 * last given to setThumb.
 */
package com.galvolix.envideoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * SeekBar that ignores touch events when disabled and keeps its thumb drawable.
 */
public class SaveThumbSeekBar extends AppCompatSeekBar {

    private Drawable thumbDrawable;
    private boolean touchEnabled = true;

    public SaveThumbSeekBar(Context context) {
        super(context);
    }

    public SaveThumbSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SaveThumbSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public Drawable getThumb() {
        // Null unless setThumb has been called on this instance.
        return thumbDrawable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // isEnabled is not updated by this call.
        touchEnabled = enabled;
    }

    @Override
    public void setThumb(Drawable thumb) {
        thumbDrawable = thumb;
        super.setThumb(thumb);
    }

}
