/*
 * onDraw draws the whole dial from the view's size and one stored value. It paints a grey
 * 240-degree track, then a colored arc and a white needle proportional to the value clamped to
 * 0–120, then the unclamped number as text. setValue stores the value and invalidate schedules the
 * redraw.
 */
package cn.sollelor.fenbeiyi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The dial: an arc from 0 to 120 dB with a needle at the current value and the value as a number.
 */
public class MeterView extends View {
    private static final int MAX = 120;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArc = new RectF();
    private int mValue = 0;

    public MeterView(Context context) {
        super(context);
    }

    public MeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(int value) {
        mValue = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        // The center sits at 60% of the height, which leaves room below it for the text. The
        // radius is 90% of the smaller half-extent.
        float cy = getHeight() * 0.6f;
        float r = Math.min(cx, cy) * 0.9f;
        float stroke = r / 10;
        mArc.set(cx - r, cy - r, cx + r, cy + r);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(0xFF3A3D44);
        // Canvas angles run clockwise from 3 o'clock, so starting at 150 and sweeping 240 goes
        // from lower left, over the top, to lower right at 30 degrees.
        canvas.drawArc(mArc, 150, 240, false, mPaint);
        // For example, 60 dB gives 240·60/120 = 120 degrees, ending at 270, straight up.
        float sweep = 240f * Math.max(0, Math.min(mValue, MAX)) / MAX;
        // Green below 60, yellow from 60 to below 85, red from 85.
        mPaint.setColor(mValue < 60 ? 0xFF3CDF5F : mValue < 85 ? 0xFFCDD513 : 0xFFFF4639);
        canvas.drawArc(mArc, 150, sweep, false, mPaint);
        //指针
        double angle = Math.toRadians(150 + sweep);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(stroke / 3);
        // The needle points at 150 + sweep and ends one stroke width inside the radius, short of
        // the arc.
        canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * (r - stroke), cy + (float) Math.sin(angle) * (r - stroke), mPaint);
        //数值
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(r / 3);
        canvas.drawText(mValue + "dB", cx, cy + r * 0.6f, mPaint);
    }
}
