// Stand-in for the chart library, written for this project.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class AxisBase extends ComponentBase {
    private int textColor = 0xFF000000, gridColor = 0xFFC0C0C0, labelCount = 6;
    private boolean gridLines = true, force;
    private ValueFormatter formatter = new ValueFormatter();

    public void setTextColor(int c) { textColor = c; }
    public int getTextColor() { return textColor; }
    public void setGridColor(int c) { gridColor = c; }
    public int getGridColor() { return gridColor; }
    public void setDrawGridLines(boolean b) { gridLines = b; }
    public boolean isDrawGridLinesEnabled() { return gridLines; }
    // Axis lines are not drawn by this stand-in.
    public void setDrawAxisLine(boolean b) {}
    public void setAxisLineWidth(float dp) {}
    // Without force the chart rounds the label spacing to a tidy step.
    public void setLabelCount(int count, boolean force) { labelCount = Math.max(2, count); this.force = force; }
    public int getLabelCount() { return labelCount; }
    public boolean isForceLabelsEnabled() { return force; }
    public void setValueFormatter(ValueFormatter f) { formatter = f; }
    public ValueFormatter getValueFormatter() { return formatter; }
}
