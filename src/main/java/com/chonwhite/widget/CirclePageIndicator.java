/*
 * Draws a row of dots for the pages of a ViewPager and keeps it in step with the pager.
 * setViewPager hooks page selection to a redraw, moves one shared DataSetObserver from the old
 * adapter to the new one on adapter changes, and feeds the pager's touch events to a gesture
 * detector that reports taps. Size and dot positions both come from getCount(), which reads the
 * pager's current adapter each time, so nothing about the count is cached here.
 */
package com.chonwhite.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * One circle per page of a ViewPager, the current page filled white. It follows the pager's
 * adapter, including one set or changed later, and reports taps on the pager's pages with the
 * current position.
 */
public class CirclePageIndicator extends View {

    /** A tap on the page at position. */
    public interface OnPageItemClickListener {
        void onPageItemClicked(int position);
    }

    /**
     * Null until setViewPager; getCount treats that as zero pages, so the view measures to padding
     * plus one dot height and draws nothing.
     */
    private ViewPager viewPager;
    private OnPageItemClickListener onPageItemClickListener;

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius of 3 dp in px; it is also the unit for the spacing and the measured size.
     */
    private final float radius;

    /**
     * A single observer, so the same object can be unregistered from the old adapter when the
     * pager switches. requestLayout is needed because the measured width depends on the page
     * count; invalidate redraws the dots.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radius = 3 * getResources().getDisplayMetrics().density;
        selectedPaint.setColor(Color.WHITE);
        normalPaint.setColor(Color.argb(0x88, 0x80, 0x80, 0x80));
    }

    /**
     * The pager must not be null. The page, adapter and touch listeners added here stay on the
     * pager, and setOnTouchListener replaces any touch listener the pager already had.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        viewPager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(@NonNull ViewPager pager, @Nullable PagerAdapter oldAdapter,
                    @Nullable PagerAdapter newAdapter) {
                if (oldAdapter != null) {
                    oldAdapter.unregisterDataSetObserver(dataSetObserver);
                }
                if (newAdapter != null) {
                    newAdapter.registerDataSetObserver(dataSetObserver);
                }
                // Called directly so the view re-measures and redraws even when only the adapter
                // object changed, for example from none to one.
                dataSetObserver.onChanged();
            }
        });
        // Covers an adapter set before this call, which the adapter-change listener will never
        // report.
        if (viewPager.getAdapter() != null) {
            viewPager.getAdapter().registerDataSetObserver(dataSetObserver);
        }

        // Taps are detected on the pager itself; returning false leaves swipes to it.
        final GestureDetector detector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // The count check keeps a pager with no adapter or no pages from reporting
                        // a position.
                        if (onPageItemClickListener != null && getCount() > 0) {
                            onPageItemClickListener.onPageItemClicked(CirclePageIndicator.this.viewPager.getCurrentItem());
                        }
                        return false;
                    }
                });
        viewPager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return false;
            }
        });
        invalidate();
    }

    public void setOnPageItemClickListener(OnPageItemClickListener listener) {
        this.onPageItemClickListener = listener;
    }

    private int getCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot is 2 * radius wide with a 2 * radius gap. Example: radius 6 px, 3 pages, no
        // padding gives 36 + 24 + 1 = 61 px; the cast truncates, and the added 1 keeps the result
        // from falling below the float size.
        int count = getCount();
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius
                + Math.max(count - 1, 0) * 2 * radius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        // resolveSize keeps the wanted size unless the parent's spec is exact or caps it lower.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        // Circles are 2 * radius apart, centred in the view.
        float spacing = 4 * radius;
        // Example: 3 pages, radius 6 gives spacing 24 and total 48 between the first and last
        // centres; in a 61 px width without padding startX is (61 - 48) / 2 = 6.5, so centres fall
        // at 6.5, 30.5 and 54.5.
        float total = (count - 1) * spacing;
        float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The current item is read at draw time, which is why onPageSelected only has to
        // invalidate.
        int current = viewPager.getCurrentItem();
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * spacing, cy, radius, i == current ? selectedPaint : normalPaint);
        }
    }
}
