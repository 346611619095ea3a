// Stand-in for the chart library, written for this project.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

public interface ILineDataSet {
    int getEntryCount();
    Entry getEntryForIndex(int i);
    LineDataSet.Mode getMode();
    boolean isDrawFilledEnabled();
    Drawable getFillDrawable();
}
