// Stand-in for the chart library, written for this project.
package com.github.mikephil.charting.components;

public class ComponentBase {
    private boolean enabled = true;
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
}
