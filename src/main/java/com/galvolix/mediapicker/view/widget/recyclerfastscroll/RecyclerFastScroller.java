/*
 * Fast-scroll track for a RecyclerView. After attachRecyclerView, each scroll callback moves a
 * fixed-height thumb in proportion to the list's scroll offset. Touches on the track map their
 * height fraction to an adapter position and jump the list there. Touches are ignored until a list
 * is attached and the thumb is showing.
 */
package com.galvolix.mediapicker.view.widget.recyclerfastscroll;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galvolix.mediapicker.R;

/**
 * A track beside a {@link RecyclerView} with a thumb that follows the list's scroll position;
 * touching or dragging along the track scrolls the list to the matching row. The thumb is hidden
 * while the whole list fits.
 */
public class RecyclerFastScroller extends FrameLayout {
    private final View thumb;
    private RecyclerView recyclerView;

    public RecyclerFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumb = new View(context);
        thumb.setBackgroundResource(R.drawable.mpick_fastscroll_thumb);
        // Stays hidden until the first scroll callback measures the list.
        thumb.setVisibility(INVISIBLE);
        int thumbHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));
        // Full width of the track and 48dp tall.
        addView(thumb, new LayoutParams(LayoutParams.MATCH_PARENT, thumbHeight));
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // onScrolled also runs after each layout, so new data moves the thumb too.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateThumb();
            }
        });
    }

    private void updateThumb() {
        int range = recyclerView.computeVerticalScrollRange();
        int extent = recyclerView.computeVerticalScrollExtent();
        int offset = recyclerView.computeVerticalScrollOffset();
        if (range > extent) {
            thumb.setVisibility(VISIBLE);
            // Example: track 500, thumb 50, range 2000, extent 500, offset 750 gives 450 * 750 /
            // 1500 = 225.
            thumb.setTranslationY((getHeight() - thumb.getHeight()) * (float) offset / (range - extent));
        } else {
            thumb.setVisibility(INVISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || thumb.getVisibility() != VISIBLE) {
            // Returning false leaves the touch for the views beneath.
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Keeps a parent from taking over the drag while the finger moves along the track.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Clamped to 0..1 so a finger dragged past the track still maps to the first or last
            // row.
            float fraction = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
            int count = recyclerView.getAdapter().getItemCount();
            // Example: y 250 on a 500 track with 100 items gives round(0.5 * 99) = 50. The list
            // jumps there without animating.
            recyclerView.scrollToPosition(Math.round(fraction * (count - 1)));
        }
        return true;
    }
}
