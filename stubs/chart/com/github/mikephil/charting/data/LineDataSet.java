// Stand-in for the MPAndroidChart 2.x chart library (not served by any registry we reach): only
// the members that Spectrum calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** Entries with a line colour and width; the other styles are not drawn. */
public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private int color = 0xFF000000;
    private float lineWidth = 1f;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    @Override
    public List<Entry> getEntries() {
        return entries;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /**
     * These are ignored here; MPAndroidChart draws circles, cubic lines and fills by these
     * settings.
     */
    public void setDrawCircles(boolean enabled) {}
    public void setDrawCubic(boolean enabled) {}
    public void setCubicIntensity(float intensity) {}
    public void setDrawFilled(boolean enabled) {}
    public void setFillColor(int color) {}
    public void setCircleSize(float size) {}
    public void setCircleColor(int color) {}
    public void setHighLightColor(int color) {}
}
