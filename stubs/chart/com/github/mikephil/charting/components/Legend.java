// Stand-in for the MPAndroidChart 2.x chart library (not served by any registry we reach): only
// the members that Spectrum calls.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm { SQUARE, CIRCLE, LINE }

    // Styling only: the stand-in draws no legend.
    public void setForm(LegendForm form) {}
    public void setFormSize(float size) {}
}
