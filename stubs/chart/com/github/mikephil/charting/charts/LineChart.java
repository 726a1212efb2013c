// Stand-in for the MPAndroidChart 2.x chart library (not served by any registry we reach): only
// the members that Spectrum calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** A line chart view: draws each data set's entries as a line, scaled to the left axis. */
public class LineChart extends View {
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String noDataText = "";

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setNoDataTextDescription(String text) {
        noDataText = text;
    }

    // Styling and touch settings: the stand-in draws one plain style.
    public void setDrawBorders(boolean enabled) {}
    /**
     * The real chart draws this description text on the chart. In this stub it is dropped, and the
     * colour, grid background and touch settings around it are ignored too.
     */
    public void setDescription(String description) {}
    public void setDescriptionColor(int color) {}
    public void setDrawGridBackground(boolean enabled) {}
    public void setGridBackgroundColor(int color) {}
    public void setTouchEnabled(boolean enabled) {}
    public void setDragEnabled(boolean enabled) {}
    public void setScaleEnabled(boolean enabled) {}
    public void setPinchZoom(boolean enabled) {}
    /**
     * The real chart animates its lines in along x over this many milliseconds; this stub does
     * nothing and draws them at once on the next draw.
     */
    public void animateX(int durationMillis) {}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getXVals().size() < 2) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(32f);
            canvas.drawText(noDataText, 16f, getHeight() / 2f, paint);
            return;
        }
        float range = axisLeft.getAxisMaxValue() - axisLeft.getAxisMinValue();
        float xStep = getWidth() / (float) (data.getXVals().size() - 1);
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            float lastX = 0, lastY = 0;
            boolean first = true;
            for (Entry e : set.getEntries()) {
                float share = (e.getVal() - axisLeft.getAxisMinValue()) / range;
                float x = e.getXIndex() * xStep;
                float y = (axisLeft.isInverted() ? share : 1f - share) * getHeight();
                if (!first) canvas.drawLine(lastX, lastY, x, y, paint);
                lastX = x;
                lastY = y;
                first = false;
            }
        }
    }
}
