// Stand-in for the chart library, written for this project.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {}
