/*
 * Draws one circle per adapter page of the attached ViewPager and fills the circle at currentPage.
 * setViewPager registers the view as the pager's page-change listener. From then on,
 * onPageSelected moves currentPage and triggers a redraw, and every pager event is forwarded to
 * the optional listener. setViewPager has to come before setCurrentItem, because setCurrentItem
 * calls the pager directly.
 */
package com.wellenor.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle per page of its ViewPager, centred in a row, and fills the current one. Page
 * events are passed on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    /**
     * Outline paint for every page except the current one.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Solid paint for the circle at currentPage.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays null until setViewPager; while it is null, onDraw returns before drawing anything.
     */
    private ViewPager viewPager;
    /**
     * Optional; each forwarding callback checks it for null first.
     */
    private ViewPager.OnPageChangeListener listener;
    /**
     * Index of the filled circle; it starts at 0 and is never range-checked, so an index outside
     * the page count leaves every circle unfilled.
     */
    private int currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        // One density unit wide, so the outline is one dp thick at any screen density.
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(Color.GRAY);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.DKGRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // The radius is a quarter of the height, so each circle spans half the view's height.
        float radius = getHeight() / 4f;
        // Centres are three radii apart, which leaves one radius of empty space between
        // neighbouring circles.
        float gap = radius * 3;
        // Centres the row: for width 200, height 40 and 3 pages, radius 10 and gap 30 give left =
        // (200 - 60) / 2 = 70, so centres fall at 70, 100 and 130. With 0 pages the loop draws
        // nothing.
        float left = (getWidth() - gap * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * gap, getHeight() / 2f, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }

    @Override
    public void setViewPager(ViewPager view) {
        viewPager = view;
        // A null pager throws a NullPointerException here, after the field has already been
        // overwritten.
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Moves the pager before recording the index, and needs setViewPager to have run first.
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // A redraw is enough, because onDraw reads the page count from the adapter on each pass.
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Records the new page before forwarding, so the next draw fills it whatever the listener
        // does.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
