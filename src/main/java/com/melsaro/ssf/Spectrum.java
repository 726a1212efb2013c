/*
 * Plots signal levels across 950 to 2150 MHz on a line chart and lets the user pick four scan
 * settings that are sent over the Wi-Fi link. onCreate fills the shared static lists with 1201
 * frequency labels and 1201 zero-level points, styles the chart, and labels each settings button
 * with its saved choice. Picking a value in any of the four dialogs saves its index, sends all
 * four indices through SendSpecDataToWifi and zeroes the points with resetChart. showSpecChart
 * then writes one converted level at a time into yValues and redraws the whole chart from both
 * lists. startSpec runs the same send-and-reset step without a dialog.
 */
package com.melsaro.ssf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

public class Spectrum extends Activity {
    // region my code
    private Button   btnSpecSample,  btnSpecDiSEqc,  btnSpec22K,  btnSpecPolar;

    /**
     * Inclusive bounds in MHz of the plotted band. The loops in onCreate and resetChart both make
     * Max-Min+1 = 1201 items, so xValues and yValues stay the same length and index i stands for
     * frequency 950+i.
     */
    private int      SpecFreqMin=950, SpecFreqMax=2150;

    private Common comm;

    /**
     * These are static, so the chart and both lists are shared across instances. Each onCreate
     * replaces them with new objects, and showSpecChart and resetChart act on whatever they point
     * to at that moment.
     */
    public static LineChart mLineChart;
    public static ArrayList<String> xValues;
    public static ArrayList<Entry> yValues;

    public static WebView  wvADSpec;

    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_spec);
        // Common supplies the config store and the option arrays whose stored indices label the
        // buttons below, so it must exist before those labels are built.
        comm=new Common(this);

        //region my code
        xValues = new ArrayList<>();
        yValues = new ArrayList<>();

        mLineChart   = (LineChart) findViewById(R.id.spread_line_chart);
        setChart(mLineChart, Color.rgb(  0, 0, 0));

        // -90 -> 0 dBuVolt
        // 950 -> 2150 MHz
        xValues.clear();
        // One label per MHz, "950" through "2150". getLineData pairs label i with the Entry whose
        // x index is i.
        for (int i = SpecFreqMin; i <= SpecFreqMax; i++) {
            xValues.add("" + i);
        }
        yValues.clear();
        // Every point starts at 0, the end of the -90..0 range set in setChart, so the chart shows
        // a full-width flat line before any reading arrives.
        for (int i = 0; i <= SpecFreqMax-SpecFreqMin; i++) {
            yValues.add(new Entry(0f, i));
        }

        btnSpecSample=(Button) findViewById(R.id.btnSpecSample);
        btnSpecDiSEqc=(Button) findViewById(R.id.btnSpecDiSEqc);
        btnSpec22K=(Button) findViewById(R.id.btnSpec22K);
        btnSpecPolar=(Button) findViewById(R.id.btnSpecPolar);

        // Each setting is stored as an index in string form. It must parse as an int inside its
        // array; for example, a stored "2" shows the third SpecSample item under the button text.
        btnSpecSample.setText(getResources().getString(R.string.sample)+"\r\n("+comm.SpecSample[Integer.parseInt(comm.getConfig("CurrentSpecSID"))]+")");
        btnSpecDiSEqc.setText(getResources().getString(R.string.txt_diseqc)+"\r\n("+comm.AlertDialogItemsDiseqc_10[Integer.parseInt(comm.getConfig("CurrentSpecDID"))]+")");
        btnSpec22K.setText(getResources().getString(R.string.txt_k22)+"\r\n("+comm._22kArray[Integer.parseInt(comm.getConfig("CurrentSpec22KID"))]+")");
        btnSpecPolar.setText(getResources().getString(R.string.polar)+"\r\n("+comm.AlertDialogItemsPolArray[Integer.parseInt(comm.getConfig("CurrentSpecPID"))]+")");

        //region 广告：小条广告
        wvADSpec = (WebView) findViewById(R.id.wvADSpec);
        wvADSpec.getSettings().setJavaScriptEnabled(true);
        wvADSpec.getSettings().setDomStorageEnabled(true);
        wvADSpec.loadUrl("about:blank");
        //endregion

        btnSpecSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Common.bReceive is cleared while the dialog is built and shown, and set back to
                // true once show() returns.
                Common.bReceive = false;

                new AlertDialog.Builder(Spectrum.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setSingleChoiceItems(comm.SpecSample,
                                Integer.parseInt(comm.getConfig("CurrentSpecSID")), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The choice is stored first because SendSpecDataToWifi
                                        // reads all four indices back from the config to build its
                                        // message, and the button label is rebuilt from that same
                                        // stored value.
                                        comm.saveConfig("CurrentSpecSID",Integer.toString(whichButton));
                                        btnSpecSample.setText(getResources().getString(R.string.sample)+"\r\n("+comm.SpecSample[Integer.parseInt(comm.getConfig("CurrentSpecSID"))]+")");

                                        SendSpecDataToWifi();
                                        // All 1201 levels go back to 0. The chart only shows this
                                        // on the next showSpecChart call, since resetChart does
                                        // not redraw.
                                        resetChart(yValues, SpecFreqMin, SpecFreqMax);

                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .show();

                Common.bReceive = true;
            }
        });

        // Same flow as the sample button, for the index stored under CurrentSpecDID.
        btnSpecDiSEqc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.bReceive = false;

                new AlertDialog.Builder(Spectrum.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setSingleChoiceItems(comm.AlertDialogItemsDiseqc_10,
                                Integer.parseInt(comm.getConfig("CurrentSpecDID")), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        comm.saveConfig("CurrentSpecDID",Integer.toString(whichButton));
                                        btnSpecDiSEqc.setText(getResources().getString(R.string.txt_diseqc)+"\r\n("+comm.AlertDialogItemsDiseqc_10[Integer.parseInt(comm.getConfig("CurrentSpecDID"))]+")");

                                        SendSpecDataToWifi();
                                        resetChart(yValues, SpecFreqMin, SpecFreqMax);

                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .show();

                Common.bReceive = true;
            }
        });

        // Same flow as the sample button, for the index stored under CurrentSpec22KID.
        btnSpec22K.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.bReceive = false;

                new AlertDialog.Builder(Spectrum.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setSingleChoiceItems(comm._22kArray,
                                Integer.parseInt(comm.getConfig("CurrentSpec22KID")), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        comm.saveConfig("CurrentSpec22KID",Integer.toString(whichButton));
                                        btnSpec22K.setText(getResources().getString(R.string.txt_k22)+"\r\n("+comm._22kArray[Integer.parseInt(comm.getConfig("CurrentSpec22KID"))]+")");

                                        SendSpecDataToWifi();
                                        resetChart(yValues,  SpecFreqMin, SpecFreqMax);

                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .show();

                Common.bReceive = true;
            }
        });

        // Same flow as the sample button, for the index stored under CurrentSpecPID.
        btnSpecPolar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.bReceive = false;

                new AlertDialog.Builder(Spectrum.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setSingleChoiceItems(comm.AlertDialogItemsPolArray,
                                Integer.parseInt(comm.getConfig("CurrentSpecPID")), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        comm.saveConfig("CurrentSpecPID",Integer.toString(whichButton));
                                        btnSpecPolar.setText(getResources().getString(R.string.polar)+"\r\n("+comm.AlertDialogItemsPolArray[Integer.parseInt(comm.getConfig("CurrentSpecPID"))]+")");

                                        SendSpecDataToWifi();
                                        resetChart(yValues,  SpecFreqMin, SpecFreqMax);

                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .show();

                Common.bReceive = true;
            }
        });
        //endregion
    }

    //region my code
    public void setChart(LineChart mLineChart, int color) {
        // 没有边框
        mLineChart.setDrawBorders(false);
        //主标题
        mLineChart.setDescription("MHz");
        //无数据时的提示
        mLineChart.setNoDataTextDescription(getString(R.string.chart_have_not_received));
        //标题颜色
        mLineChart.setDescriptionColor(Color.RED);
        //网格
        mLineChart.setDrawGridBackground(false);
        mLineChart.setGridBackgroundColor(0x70FFFFFF);
        //
        mLineChart.setTouchEnabled(true);
        //
        mLineChart.setDragEnabled(true);
        // 放大缩小
        mLineChart.setScaleEnabled(true);
        // 支持多点触摸
        mLineChart.setPinchZoom(true);
        //背景颜色
        mLineChart.setBackgroundColor(color & 0x70FFFFFF);
        //图例
        Legend mLegend = mLineChart.getLegend();
        mLegend.setForm(Legend.LegendForm.CIRCLE);
        mLegend.setFormSize(6f);
        mLegend.setTextColor(Color.WHITE);
        //坐标轴
        YAxis leftAxis = mLineChart.getAxisLeft();
        YAxis rightAxis = mLineChart.getAxisRight();
        // 不显示左边 Y 轴上面的值
        leftAxis.setDrawLabels(false);
        // The data set is drawn against the left axis, which is the library default. That axis is
        // inverted and unlabelled, while the right axis keeps the normal direction and shows the
        // scale. A stored value v therefore appears at the height where the right axis reads -90 -
        // v; a stored -33 sits at -57 on the visible scale.
        leftAxis.setInverted(true);
        // 设置 Y 轴的值与轴的边界
        leftAxis.setAxisMinValue(-90f);
        rightAxis.setAxisMinValue(-90f);
        leftAxis.setAxisMaxValue(0f);
        rightAxis.setAxisMaxValue(0f);

        rightAxis.setTextColor(Color.WHITE);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setTextColor(Color.WHITE);
    }

    //显示图表
    public void showChart(LineChart lineChart, LineData lineData) {
        //X轴显示动画
        lineChart.setData(lineData);
        // A zero-length animateX makes the redraw immediate. showSpecChart calls this for every
        // point it receives, each time with a freshly built LineData.
        lineChart.animateX(0);

    }

    //设置显示的样式
    public LineData getLineData(ArrayList<String> xValues, ArrayList<Entry> yValues) {
        // y轴的数据集合

        LineDataSet leftLineDataSet1 = new LineDataSet(yValues, "dBm");
        //用y轴的集合来设置参数
        //线宽
        //显示的圆形大小
        //显示颜色
        //圆形的颜色
        //设置不显示圆圈
        //设置折线弯曲
        //设置是否显示图表填充区域

        leftLineDataSet1.setDrawCircles(false);
        // The line is smoothed with cubic curves at intensity 0.6 and filled underneath in cyan.
        leftLineDataSet1.setDrawCubic(true);
        leftLineDataSet1.setCubicIntensity(0.6f);
        leftLineDataSet1.setDrawFilled(true);
        leftLineDataSet1.setFillColor(Color.rgb(  0,255,255));

        leftLineDataSet1.setLineWidth(1.75f);
        leftLineDataSet1.setCircleSize(3f);
        leftLineDataSet1.setColor(Color.GREEN );
        leftLineDataSet1.setCircleColor(Color.WHITE);
        leftLineDataSet1.setHighLightColor(Color.WHITE);

        // add DataSet
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(leftLineDataSet1);

        // Label i of xValues is paired with each Entry's x index. Both lists must stay 1201 long
        // for every frequency to line up.
        LineData mLineData = new LineData(xValues, dataSets);
        return mLineData;
    }

    /**
     * Refills the given list in place with Max-Min+1 zero entries, x index 0 to Max-Min; with 950
     * and 2150 that is 1201 points. It changes the data only and does not redraw.
     */
    public void resetChart(ArrayList<Entry> yValues, int Min, int Max) {
        yValues.clear();
        for (int i = 0; i <= Max-Min; i++) {
            yValues.add(new Entry(0f, i));
        }
    }
    //endregion

    //region my code
    private void SendSpecDataToWifi() {
        // Without a connection nothing is sent. The error is logged with this file's name and
        // line, a toast is shown, and the caller still goes on to resetChart.
        if (!ClientThread.APP_CONN) {
            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": disconnect");

            Toast.makeText(Spectrum.this, R.string.disconnect, Toast.LENGTH_LONG).show();
            return;
        }

        // The progress dialog is only a brief cue: a background thread dismisses it after 300 ms,
        // however the send turns out.
        final ProgressDialog pd= ProgressDialog.show(Spectrum.this, null, getText(R.string.sending));
        new Thread() {
            public void run() {
                try{sleep(300);}catch(InterruptedException e) {e.printStackTrace();}
                pd.dismiss();
            }
        }.start();

        // 1,2,3,4
        // ToWifi: 1,
        String SendBuff=comm.getConfig("CurrentSpecSID")+","+comm.getConfig("CurrentSpecDID")+","+comm.getConfig("CurrentSpec22KID")+","+comm.getConfig("CurrentSpecPID");

        // The four stored indices are joined in the order sample, DiSEqC, 22K, polarisation, for
        // example "2,0,1,1". The result is then passed through comm.ToWifiAddFlag with "1" before
        // it is queued.
        SendBuff=comm.ToWifiAddFlag("1",SendBuff);

        // The string goes to ClientThread.revHandler as a Message with what 837. Any exception
        // raised while queuing it is only printed.
        try {
            Message msg = new Message();
            msg.what = 837;
            msg.obj = SendBuff.toString();
            ClientThread.revHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region my code
    public void startSpec() {
        // Runs the same send-then-reset step as a settings change, without a dialog. The current
        // stored settings are sent again and the plot starts from zero.
        Common.bReceive = false;

        //region Adjust FFT Plot
        SendSpecDataToWifi();
        resetChart(yValues, SpecFreqMin, SpecFreqMax);
        //endregion

        Common.bReceive = true;
    }

    /**
     * Converts one reading with getdBum and stores it at index loc, which is x index loc and
     * frequency 950+loc MHz. It then rebuilds and redraws the whole chart from both lists. For
     * example, dBM -50 gives getdBum -57 and a stored -33.
     */
    public void showSpecChart(int loc, float dBM) {
        // 1. any changes on yValues, such as add data
        // 2. call new the setData(dataSets) method

        float dBum = getdBum(dBM) ;

        // loc must be 0..1200. The stored value is -90 - getdBum(dBM); getdBum returns -107..-7,
        // so this lands in 17..-83, and is held at 0, the axis' end, below -83 dBm.
        yValues.set(loc, new Entry(Math.min(0f, -90f-dBum), loc));

        LineData data = getLineData(xValues, yValues);

        showChart(mLineChart, data);
    }
    //endregion

    //region back key
    @Override
    public void onBackPressed() {
        // Confirming ends the whole process with System.exit(0) rather than only closing this
        // activity. Cancel leaves everything as it was.
        new AlertDialog.Builder(Spectrum.this)
                .setTitle(R.string.app_name)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        })
                .setNegativeButton(R.string.cancel,null).show();

    }
    //endregion

    //region dBM to dBum convert
    public float getdBum(float dBM) {
        float Max = 100f;
        float Min = 0f;

        // shift by +100, clamp to 0..100, then shift down by 107
        float dBum = dBM + 100f;

        // For example, -50 becomes 50, stays in range, and -57 is returned. Any input at or below
        // -100 returns -107, and any input at or above 0 returns -7.
        if (dBum < Min) dBum = Min;
        else if (dBum > Max) dBum = Max;

        return dBum-107f;
    }
    //endregion
}
