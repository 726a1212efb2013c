// Stand-in for the MPAndroidChart 2.x chart library (not served by any registry we reach): only
// the members that Spectrum calls.
package com.github.mikephil.charting.components;

/** A value axis: its range, and whether the minimum is drawn at the top. */
public class YAxis extends ComponentBase {
    private boolean inverted;
    private float axisMinValue;
    private float axisMaxValue = 100f;

    public void setDrawLabels(boolean enabled) {}

    public void setInverted(boolean enabled) {
        inverted = enabled;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public float getAxisMinValue() {
        return axisMinValue;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    public float getAxisMaxValue() {
        return axisMaxValue;
    }
}
