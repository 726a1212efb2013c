// Stand-in for the MPAndroidChart 2.x chart library (not served by any registry we reach): only
// the members that Spectrum calls.
package com.github.mikephil.charting.components;

/** What legend and axes share. */
public abstract class ComponentBase {
    // Styling only: the stand-in draws no labels.
    public void setTextColor(int color) {}
}
