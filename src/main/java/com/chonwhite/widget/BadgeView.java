/*
 * Draws a pill-shaped badge behind the TextView's text. The constructor sets the paint, horizontal
 * padding and centred white text, onMeasure widens short text to a square, and onDraw paints the
 * rounded background before the text, only when there is text.
 */
package com.chonwhite.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A small count on a red rounded background; with no text nothing is drawn. setTextSize(float)
 * takes px (callers pass DimensionUtil.dip2px values).
 */
public class BadgeView extends TextView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        // 5 dp converted to px and truncated by the int cast; vertical padding is zero, so the
        // height comes from the text line alone.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getResources().getDisplayMetrics());
        setPadding(padding, 0, padding, 0);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    @Override
    public void setTextSize(float size) {
        // Forwards to the unit-taking overload with COMPLEX_UNIT_PX, so a value of 24 gives 24 px
        // on any screen density, where TextView's own one-argument form would read it as sp.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Never narrower than tall, so a single digit sits in a circle.
        if (getMeasuredWidth() < getMeasuredHeight()) {
            // Example: a one-digit count measured 20 wide by 28 tall becomes 28 by 28; text
            // already wider than tall keeps its measured size.
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (length() > 0) {
            bounds.set(0, 0, getWidth(), getHeight());
            // A corner radius of half the height turns the short ends into semicircles; in the
            // square case the whole shape is a circle.
            float radius = getHeight() / 2f;
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }
        // Called after the background is painted, so the text lands on top of it.
        super.onDraw(canvas);
    }
}
