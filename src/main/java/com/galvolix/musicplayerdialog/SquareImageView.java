/*
 * An ImageView that measures itself with the height spec for both dimensions, so its width follows
 * its height.
 */
package com.galvolix.musicplayerdialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passing the height spec twice means any width limit from the parent is ignored.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Force the view to be square
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
