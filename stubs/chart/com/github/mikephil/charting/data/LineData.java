// Stand-in for the chart library, written for this project.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> sets;
    public LineData(List<ILineDataSet> sets) { this.sets = sets; }
    public List<ILineDataSet> getDataSets() { return sets; }
}
