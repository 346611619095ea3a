// Stand-in for the chart library, written for this project.
package com.github.mikephil.charting.components;

public class LimitLine {
    public enum LimitLabelPosition { LEFT_TOP, RIGHT_TOP }
    private final float limit;
    private final String label;
    private float lineWidth = 2;
    private int textColor = 0xFF000000, lineColor = 0xFFED5B5B;
    private LimitLabelPosition pos = LimitLabelPosition.RIGHT_TOP;

    public LimitLine(float limit, String label) { this.limit = limit; this.label = label; }
    public float getLimit() { return limit; }
    public String getLabel() { return label; }
    /**
     * Stored as given, whereas the library clamps widths to 0.2–12 and converts dp to pixels.
     */
    public void setLineWidth(float dp) { lineWidth = dp; }
    public float getLineWidth() { return lineWidth; }
    public void setTextColor(int c) { textColor = c; }
    public int getTextColor() { return textColor; }
    public void setLineColor(int c) { lineColor = c; }
    public int getLineColor() { return lineColor; }
    public void setLabelPosition(LimitLabelPosition p) { pos = p; }
    public LimitLabelPosition getLabelPosition() { return pos; }
}
