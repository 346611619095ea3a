// Stand-in for the chart library, written for this project.
package com.github.mikephil.charting.formatter;

public class ValueFormatter {
    public String getFormattedValue(float value) {
        return value == (int) value ? "" + (int) value : "" + value;
    }
}
