/*
 * Tab strip for a ViewPager. setViewPager builds one equal-width text tab per adapter page and
 * registers a page listener. That listener stores the scroll position and offset for onDraw, which
 * slides an accent-coloured bar under the tabs, and it marks the selected tab on page changes.
 * setViewPager must be called after the pager has its adapter, and tabs reflect the adapter's
 * count at that moment.
 */
package com.galvolix.mediapicker.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvolix.mediapicker.R;

/**
 * One tab per page of a {@link ViewPager}, titled by the adapter's page titles, with an
 * indicator under the current page that follows swipes. A tapped tab is reported to the
 * {@link OnTabClickListener} before the pager switches to it.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private OnTabClickListener tabClickListener;
    private int scrollPosition;
    private float scrollOffset;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the tab row to the strip's width, so the weighted tabs can
        // divide it.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // Lets onDraw run for this container, which otherwise skips drawing itself.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(ContextCompat.getColor(context, R.color.mpick_colorAccent));
        // 3dp in pixels, e.g. 6px at density 2.
        indicatorHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        tabClickListener = listener;
    }

    public void setViewPager(final ViewPager pager) {
        // Calling again rebuilds the tabs, but each call also adds another page listener to the
        // pager.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            // The colours follow the selected state that selectTab sets.
            tab.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.mpick_tab_text));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener hears the tap before the pager changes page.
                    if (tabClickListener != null) {
                        tabClickListener.onTabClick(position);
                    }
                    pager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the row.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page on the left of the two being shown, and offset runs from 0
                // to 1 towards the next page.
                scrollPosition = position;
                scrollOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The page listener only reports changes, so the current page is applied once here.
        scrollPosition = pager.getCurrentItem();
        selectTab(scrollPosition);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Guards the moment before tabs exist, or a stored position beyond the current tab count.
        if (scrollPosition >= tabsContainer.getChildCount()) {
            return;
        }
        // The indicator slides from the current tab towards the next one as the page scrolls.
        View tab = tabsContainer.getChildAt(scrollPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        if (scrollOffset > 0 && scrollPosition + 1 < tabsContainer.getChildCount()) {
            View next = tabsContainer.getChildAt(scrollPosition + 1);
            // Example: current tab 0 to 100, next 100 to 200, offset 0.25 draws the bar from 25 to
            // 125.
            left += (next.getLeft() - left) * scrollOffset;
            right += (next.getRight() - right) * scrollOffset;
        }
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }

    public interface OnTabClickListener {
        void onTabClick(int position);
    }
}
