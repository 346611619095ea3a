// Stand-in for the chart library, written for this project.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class XAxis extends AxisBase {
    // Labels are always drawn below the chart.
    public enum XAxisPosition { BOTTOM }
    private final List<LimitLine> limits = new ArrayList<>();

    public void setPosition(XAxisPosition p) {}
    public void addLimitLine(LimitLine l) { limits.add(l); }
    public void removeAllLimitLines() { limits.clear(); }
    public List<LimitLine> getLimitLines() { return limits; }
}
