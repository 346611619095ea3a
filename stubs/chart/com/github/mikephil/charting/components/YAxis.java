// Stand-in for the chart library, written for this project.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float max = Float.NaN;
    public void setAxisMaximum(float max) { this.max = max; }
    // NaN when unset: the chart then uses the data's maximum.
    public float getAxisMaximum() { return max; }
}
