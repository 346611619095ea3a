// Stand-in for the chart library, written for this project.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    public enum Mode { LINEAR, HORIZONTAL_BEZIER }
    private final List<Entry> values;
    private boolean filled;
    private Mode mode = Mode.LINEAR;
    private Drawable fill;

    // The label, point circles and value texts are not drawn by this stand-in.
    public LineDataSet(List<Entry> values, String label) { this.values = values; }
    public void setDrawCircles(boolean b) {}
    public void setDrawValues(boolean b) {}
    public void setMode(Mode m) { mode = m; }
    public void setDrawFilled(boolean b) { filled = b; }
    public void setFillDrawable(Drawable d) { fill = d; }

    public int getEntryCount() { return values.size(); }
    public Entry getEntryForIndex(int i) { return values.get(i); }
    public Mode getMode() { return mode; }
    public boolean isDrawFilledEnabled() { return filled; }
    public Drawable getFillDrawable() { return fill; }
}
