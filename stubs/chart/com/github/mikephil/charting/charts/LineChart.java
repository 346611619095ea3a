// Stand-in for the chart library, written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.*;
import com.github.mikephil.charting.data.*;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

// Draws the left Y axis, the bottom X axis with limit lines, and each data set as a line with
// optional fill. No gestures, grid background, legend, description, right axis or axis lines.
public class LineChart extends View {
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis left = new YAxis(), right = new YAxis();
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private float l, t, w, h, xMax, yMax;

    public LineChart(Context c) { super(c); }
    public LineChart(Context c, AttributeSet a) { super(c, a); }

    public void setDrawGridBackground(boolean b) {}
    public void setTouchEnabled(boolean b) {}
    public void setDragEnabled(boolean b) {}
    public void setScaleEnabled(boolean b) {}
    public Legend getLegend() { return legend; }
    public Description getDescription() { return description; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return left; }
    public YAxis getAxisRight() { return right; }
    public void setData(LineData d) { data = d; }

    private float px(float x) { return l + w * x / xMax; }
    private float py(float y) { return t + h - h * y / yMax; }

    // Spacing rounded to one significant digit.
    private static float step(float raw) {
        float mag = (float) Math.pow(10, Math.floor(Math.log10(raw)));
        return Math.max(1, Math.round(raw / mag)) * mag;
    }

    private void line(Canvas c, float x0, float y0, float x1, float y1, int color, float width) {
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setStrokeWidth(width);
        c.drawLine(x0, y0, x1, y1, p);
    }

    private void text(Canvas c, String s, float x, float y, int color, Paint.Align a) {
        if (s == null || s.isEmpty()) return;
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setTextAlign(a);
        c.drawText(s, x, y, p);
    }

    @Override
    protected void onDraw(Canvas c) {
        int n = 0;
        xMax = yMax = 0;
        // With no data this stub draws nothing, whereas the library's chart paints its no-data
        // text.
        if (data == null) return;
        for (ILineDataSet s : data.getDataSets()) {
            n = Math.max(n, s.getEntryCount());
            for (int i = 0; i < s.getEntryCount(); i++) {
                xMax = Math.max(xMax, s.getEntryForIndex(i).getX());
                yMax = Math.max(yMax, s.getEntryForIndex(i).getY());
            }
        }
        if (xMax <= 0) xMax = 1;
        // Only the left axis maximum is honoured, and the plot always starts at 0. The library's
        // chart instead takes the axis minimum from the data unless one is set.
        if (!Float.isNaN(left.getAxisMaximum())) yMax = left.getAxisMaximum();
        if (yMax <= 0) yMax = 1;
        float d = getResources().getDisplayMetrics().density, th = 10 * d;
        p.setTextSize(th);
        boolean ly = left.isEnabled(), xe = xAxis.isEnabled();
        l = getPaddingLeft() + (ly ? p.measureText(left.getValueFormatter().getFormattedValue(yMax)) + 4 * d : th);
        t = getPaddingTop() + th;
        float r = getWidth() - getPaddingRight() - th, b = getHeight() - getPaddingBottom() - th / 2 - (xe ? th + 4 * d : 0);
        w = r - l;
        h = b - t;
        if (w <= 0 || h <= 0) return;

        if (ly) {
            float s = step(yMax / (left.getLabelCount() - 1));
            for (int i = 0; i * s <= yMax * 1.0001f; i++) {
                float y = py(i * s);
                if (left.isDrawGridLinesEnabled()) line(c, l, y, r, y, left.getGridColor(), d);
                text(c, left.getValueFormatter().getFormattedValue(i * s), l - 3 * d, y + th / 3, left.getTextColor(), Paint.Align.RIGHT);
            }
        }

        if (xe) {
            // At most labelCount labels, no more than one per entry, and none overlapping.
            n = Math.max(2, Math.min(xAxis.getLabelCount(), Math.min(n, (int) (w / (3 * th)))));
            float s = xAxis.isForceLabelsEnabled() ? xMax / (n - 1) : step(xMax / (n - 1));
            for (int i = 0; i * s <= xMax * 1.0001f; i++) {
                float x = px(i * s);
                if (xAxis.isDrawGridLinesEnabled()) line(c, x, t, x, b, xAxis.getGridColor(), d);
                text(c, xAxis.getValueFormatter().getFormattedValue(i * s), x, b + 4 * d + th, xAxis.getTextColor(), Paint.Align.CENTER);
            }
        }

        for (ILineDataSet s : data.getDataSets()) {
            if (s.getEntryCount() == 0) continue;
            Path path = new Path();
            float x0 = px(s.getEntryForIndex(0).getX()), y0 = py(s.getEntryForIndex(0).getY()), x = x0;
            path.moveTo(x0, y0);
            for (int i = 1; i < s.getEntryCount(); i++) {
                float xp = x, y = py(s.getEntryForIndex(i).getY());
                x = px(s.getEntryForIndex(i).getX());
                if (s.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) path.cubicTo((xp + x) / 2, y0, (xp + x) / 2, y, x, y);
                else path.lineTo(x, y);
                y0 = y;
            }
            Drawable f = s.getFillDrawable();
            if (s.isDrawFilledEnabled() && f != null) {
                Path fill = new Path(path);
                fill.lineTo(x, b);
                fill.lineTo(x0, b);
                c.save();
                c.clipPath(fill);
                f.setBounds((int) l, (int) t, (int) r, (int) b);
                f.draw(c);
                c.restore();
            }
            // Every set is stroked in this one fixed colour at 1.5 dp, ignoring the set's own
            // colour and line width, which the library's chart draws with.
            p.setStyle(Paint.Style.STROKE);
            p.setColor(0xFF009AD6);
            p.setStrokeWidth(1.5f * d);
            c.drawPath(path, p);
        }

        // Limit lines: vertical at their x, label at the top, right or left of the line.
        if (xe) for (LimitLine ll : xAxis.getLimitLines()) {
            float x = px(ll.getLimit());
            boolean rt = ll.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP;
            line(c, x, t, x, b, ll.getLineColor(), ll.getLineWidth() * d);
            text(c, ll.getLabel(), rt ? x + 4 * d : x - 4 * d, t + th, ll.getTextColor(), rt ? Paint.Align.LEFT : Paint.Align.RIGHT);
        }
    }
}
