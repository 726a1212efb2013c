/*
 * Computes antenna pointing angles (elevation, azimuth, polarization) for the satellite selected
 * in the app's SQLite tables, and shows them with a sensor-driven compass, signal strength and
 * quality bars, and the receiver position. onCreate loads the receiver position from saved config
 * into Local. initViews then calls LoadSatTP, which fills Sat and leaves the cTP cursor on the
 * transponder saved as CurrentTpID. The location and offset dialogs, GPS fixes, satellite-list
 * results and the periodic handler call sat_guide_calculate, which writes SatGuid_Res and the
 * angle labels; the orientation listener reads SatGuid_Res to rotate the images. A Timer thread
 * posts a message every 200 ms that a UI-thread Handler turns into display refreshes, and
 * transponder changes are saved to config and passed through SendSatTpDataToWifi to the client
 * thread's handler.
 */
package com.melsaro.ssf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melsaro.ssf.location.GPSLocationListener;
import com.melsaro.ssf.location.GPSLocationManager;
import com.melsaro.ssf.location.GPSProviderStatus;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The satellite list is launched through getParent(), so its result reaches the parent activity;
 * this class handles it in the public handleActivityResult rather than in an onActivityResult
 * override.
 */
public class Find extends Activity {
    /**
     * Set to true after edited transponder parameters are written to the tp table; nothing in this
     * class sets it back to false.
     */
    public boolean isTPParaModifiedFinder = false;
    private EditText edtFreqInputTpFind, edtSymRateInputTpFind;
    private ConstraintLayout constraintLayoutSat_Find, constraintLayoutTP_Find, constraintLayoutAntenna_Find, constraintLayoutLocation_Find, ConstraintLayoutE_InputLocation, ConstraintLayoutN_InputLocation;
    private ProgressBar pbStr_Find, pbQua_Find;
    private ImageView ivGuo, ivBack_TP_Find, ivNext_TP_Find, ivJianTou_ZNZ, ivZNZ, ivAutoManual_InputLocation, ivAutoManual_Location_Find, ivGPSState_Location_Find;
    private TextView tvEL_AngleInfo_Find, tvELV_AngleInfo_Find, tvAZ_AngleInfo_Find, tvAZV_AngleInfo_Find, tvPO_AngleInfo_Find, tvPOV_AngleInfo_Find, tvTP_TP_Find, tvPolInputTpFindV, tvZNZV, tvOffsetAngleV_Antenna_Find;
    private TextView tvXV, tvYV, tvZV, tvStrV_Find, tvQuaV_Find, tvSatName_Sat_Find, tvLongitudeV_Sat_Find, tvLocationV_Sat_Find, tvLocationV_InputLocation, tvHemisphereV_InputLocation, tvHintFinder, tvHintFinderPlus;
    private EditText edtLongitudeV_InputLocation, edtLatitudeV_InputLocation, edtOffsetAngleV_InputOffAngle;
    private TextView tvLongitudeV_Location_Find, tvLocationV_Location_Find, tvLatitudeV_Location_Find, tvHemisphereV_Location_Find;
    private SensorListener sensorListener;
    private SensorManager mSensorManager;
    private SQLiteDatabase sdb;
    private MyDatabaseHelper dbHelper;
    private Common comm;
    /**
     * Cursor over every transponder of the current satellite, ordered by tp_id. Its current row is
     * the selected transponder, read by the TP dialog and moved by the back and next buttons;
     * LoadSatTP closes and replaces it.
     */
    private Cursor cTP;
    /**
     * Tolerance used by sat_guide_calculate to treat the receiver latitude and the longitude
     * difference as zero when choosing the straight-overhead case.
     */
    private double EPSILON = 0.00001;
    /**
     * Only the longitude value and east flag are filled for the satellite, by LoadSatTP from the
     * sat table; sat_guide_calculate ignores the satellite's latitude fields.
     */
    private LocalCoordinate Sat;
    /**
     * Receiver position as non-negative degree magnitudes with direction flags (true means east or
     * north), plus the antenna offset angle that the orientation listener subtracts from the
     * elevation.
     */
    private LocalCoordinate Local;
    /**
     * Last result of sat_guide_calculate, in degrees. On the error branch the three angle fields
     * keep their previous values, and the orientation listener keeps using them.
     */
    private SatGuideRes SatGuid_Res;
    /**
     * Receives the azimuth as it stood before the latest computation, 0 in the overhead case, or
     * the random azimuth when no device is connected.
     */
    private double TempAZ;
    /**
     * Each of these is -1 while untouched in the open location dialog, otherwise 0 or 1, matching
     * the "0"/"1" encoding of the GPSAutoManual, GPSLongDirect and GPSLatiDirect config keys.
     */
    private int iAutoManual_InputLocation = -1, iLocationV_InputLocation = -1, iHemisphereV_InputLocation = -1;
    private GPSLocationManager gpsLocationManager;
    /**
     * bGPSAutoManual is true in GPS mode, and GPSListener ignores fixes while it is false.
     * isForegroundFind is written by the timer thread and read on the UI thread to gate sensor
     * updates and GPS toasts.
     */
    private boolean bGPSAutoManual, isForegroundFind;
    /**
     * GPSIconRotation is the spinner angle in degrees advanced by the handler; the x, y and z
     * angles hold the latest orientation sensor values.
     */
    private float GPSIconRotation = 0, xAngle, yAngle, zAngle;
    /**
     * Created in onCreate on the UI thread, so messages posted from the timer thread are handled
     * where views may be touched.
     */
    private Handler hdShowStrQua;
    private boolean bGPSIconRotation = false;
    /**
     * Drives the refresh messages; cancelled in onDestroy so no more messages are posted after the
     * activity is torn down.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find);
        comm = new Common(this);
        dbHelper = new MyDatabaseHelper(this);
        // One database handle serves the queries and the transponder update; it is closed in
        // onDestroy together with dbHelper.
        sdb = dbHelper.getReadableDatabase();

        // These must exist before initViews, because LoadSatTP writes Sat.m_wLongitude and
        // Local.m_wOffsetAngle.
        Sat = new LocalCoordinate();
        Local = new LocalCoordinate();
        SatGuid_Res = new SatGuideRes();

        constraintLayoutSat_Find = findViewById(R.id.constraintLayoutSat_Find);
        tvSatName_Sat_Find = findViewById(R.id.tvSatName_Sat_Find);
        tvLongitudeV_Sat_Find = findViewById(R.id.tvLongitudeV_Sat_Find);
        tvLocationV_Sat_Find = findViewById(R.id.tvLocationV_Sat_Find);
        constraintLayoutTP_Find = findViewById(R.id.constraintLayoutTP_Find);
        tvTP_TP_Find = findViewById(R.id.tvTP_TP_Find);
        ivBack_TP_Find = findViewById(R.id.ivBack_TP_Find);
        ivNext_TP_Find = findViewById(R.id.ivNext_TP_Find);
        tvEL_AngleInfo_Find = findViewById(R.id.tvEL_AngleInfo_Find);
        tvELV_AngleInfo_Find = findViewById(R.id.tvELV_AngleInfo_Find);
        tvAZ_AngleInfo_Find = findViewById(R.id.tvAZ_AngleInfo_Find);
        tvAZV_AngleInfo_Find = findViewById(R.id.tvAZV_AngleInfo_Find);
        tvPO_AngleInfo_Find = findViewById(R.id.tvPO_AngleInfo_Find);
        tvPOV_AngleInfo_Find = findViewById(R.id.tvPOV_AngleInfo_Find);
        tvEL_AngleInfo_Find.setText(getString(R.string.elevation_angle) + ":");
        tvAZ_AngleInfo_Find.setText(getString(R.string.azimuth_angle) + ":");
        tvPO_AngleInfo_Find.setText(getString(R.string.polarizing_angle) + ":");
        tvStrV_Find = findViewById(R.id.tvStrV_Find);
        tvQuaV_Find = findViewById(R.id.tvQuaV_Find);
        pbStr_Find = findViewById(R.id.pbStr_Find);
        pbQua_Find = findViewById(R.id.pbQua_Find);
        tvZNZV = findViewById(R.id.tvZNZV);
        ivZNZ = findViewById(R.id.ivZNZ);
        ivJianTou_ZNZ = findViewById(R.id.ivJianTou_ZNZ);
        viewZNZ = findViewById(R.id.viewZNZ);
        constraintLayoutAntenna_Find = findViewById(R.id.constraintLayoutAntenna_Find);
        tvOffsetAngleV_Antenna_Find = findViewById(R.id.tvOffsetAngleV_Antenna_Find);
        tvXV = findViewById(R.id.tvXV);
        tvYV = findViewById(R.id.tvYV);
        tvZV = findViewById(R.id.tvZV);
        tvHintFinder = findViewById(R.id.tvHintFinder);
        tvHintFinderPlus = findViewById(R.id.tvHintFinderPlus);
        tvHintFinder.setText(R.string.please_connect_the_ssf_to_get_the_right_data);

        ivGuo = findViewById(R.id.ivGuo);
        gpsLocationManager = GPSLocationManager.getInstance(this);
        constraintLayoutLocation_Find = findViewById(R.id.constraintLayoutLocation_Find);
        tvLongitudeV_Location_Find = findViewById(R.id.tvLongitudeV_Location_Find);
        tvLocationV_Location_Find = findViewById(R.id.tvLocationV_Location_Find);
        tvLatitudeV_Location_Find = findViewById(R.id.tvLatitudeV_Location_Find);
        tvHemisphereV_Location_Find = findViewById(R.id.tvHemisphereV_Location_Find);
        ivAutoManual_Location_Find = findViewById(R.id.ivAutoManual_Location_Find);
        ivGPSState_Location_Find = findViewById(R.id.ivGPSState_Location_Find);

        // A saved longitude that is not numeric is passed through comm.fixGPSValue, and if it
        // still fails the check the literal default is used, so the parseDouble below gets a
        // numeric string; the latitude below follows the same path.
        String strTemp = comm.getConfig("GPSLong");
        if (!comm.isNumeric(strTemp)) {
            strTemp = comm.fixGPSValue(strTemp);
            if (!comm.isNumeric(strTemp))
                strTemp = "112.91";
        }
        tvLongitudeV_Location_Find.setText(strTemp);
        Local.m_wLongitude = Double.parseDouble(strTemp);

        strTemp = comm.getConfig("GPSLati");
        if (!comm.isNumeric(strTemp)) {
            strTemp = comm.fixGPSValue(strTemp);
            if (!comm.isNumeric(strTemp))
                strTemp = "22.89";
        }
        tvLatitudeV_Location_Find.setText(strTemp);
        Local.m_wLatitude = Double.parseDouble(strTemp);

        // Only the exact config value "0" selects west; any other value, including a missing one,
        // selects east. The latitude direction below uses the same rule for south and north.
        if (comm.getConfig("GPSLongDirect").equals("0")) {
            tvLocationV_Location_Find.setText("W");
            Local.m_wLongitudeDirect = false;
        } else {
            tvLocationV_Location_Find.setText("E");
            Local.m_wLongitudeDirect = true;
        }
        if (comm.getConfig("GPSLatiDirect").equals("0")) {
            tvHemisphereV_Location_Find.setText("S");
            Local.m_wLatitudeDirect = false;
        } else {
            tvHemisphereV_Location_Find.setText("N");
            Local.m_wLatitudeDirect = true;
        }

        // Config "0" means manual entry. Any other value starts GPS, but only when both location
        // permissions are granted; otherwise only a log line is written and the saved coordinates
        // stay in use.
        if (comm.getConfig("GPSAutoManual").equals("0")) {
            ivAutoManual_Location_Find.setImageResource(R.drawable.manual);
            ivGPSState_Location_Find.setVisibility(View.GONE);
            bGPSAutoManual = false;
        } else {
            ivAutoManual_Location_Find.setImageResource(R.drawable.phone);
            ivGPSState_Location_Find.setVisibility(View.VISIBLE);
            bGPSAutoManual = true;
            String[] strPermission = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
            if (comm.checkPermissionAllGranted(this, strPermission)) {
                gpsLocationManager.start(new GPSListener());
            } else {
                Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": GPS Permission not ok");
            }
        }

        // The dialog is filled from the labels currently shown, and nothing is saved until OK is
        // pressed, so Cancel leaves config and Local unchanged.
        constraintLayoutLocation_Find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View input_location_view = LayoutInflater.from(Find.this).inflate(R.layout.input_location, null);
                edtLongitudeV_InputLocation = input_location_view.findViewById(R.id.edtLongitudeV_InputLocation);
                edtLatitudeV_InputLocation = input_location_view.findViewById(R.id.edtLatitudeV_InputLocation);
                ConstraintLayoutE_InputLocation = input_location_view.findViewById(R.id.ConstraintLayoutE_InputLocation);
                ConstraintLayoutN_InputLocation = input_location_view.findViewById(R.id.ConstraintLayoutN_InputLocation);

                tvLocationV_InputLocation = input_location_view.findViewById(R.id.tvLocationV_InputLocation);
                tvHemisphereV_InputLocation = input_location_view.findViewById(R.id.tvHemisphereV_InputLocation);
                ivAutoManual_InputLocation = input_location_view.findViewById(R.id.ivAutoManual_InputLocation);
                // The GPS icon is hidden only in manual mode, so the coordinate fields are editable
                // only then.
                edtLongitudeV_InputLocation.setEnabled(View.GONE == ivGPSState_Location_Find.getVisibility());
                edtLatitudeV_InputLocation.setEnabled(View.GONE == ivGPSState_Location_Find.getVisibility());

                edtLongitudeV_InputLocation.setText(tvLongitudeV_Location_Find.getText().toString());
                edtLatitudeV_InputLocation.setText(tvLatitudeV_Location_Find.getText().toString());
                tvLocationV_InputLocation.setText(tvLocationV_Location_Find.getText().toString());
                tvHemisphereV_InputLocation.setText(tvHemisphereV_Location_Find.getText().toString());
                ivAutoManual_InputLocation.setImageResource(comm.getConfig("GPSAutoManual").equals("0") ? R.drawable.manual : R.drawable.phone);
                // Resetting on every opening makes toggles from an earlier, cancelled dialog
                // irrelevant; the saved config decides the starting mode again.
                iAutoManual_InputLocation = iLocationV_InputLocation = iHemisphereV_InputLocation = -1;

                ConstraintLayoutE_InputLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean bTemp;
                        // A value of -1 means the mode was not toggled in this dialog, so the
                        // saved GPSAutoManual config decides. These flags are reset each time the
                        // dialog opens. Hemisphere and direction can be flipped only in manual
                        // mode.
                        if (-1 == iAutoManual_InputLocation)
                            bTemp = comm.getConfig("GPSAutoManual").equals("0");
                        else
                            bTemp = 0 == iAutoManual_InputLocation;
                        // Effective manual mode only: E becomes W and records 0, W becomes E and
                        // records 1, the same encoding GPSLongDirect uses.
                        if (bTemp) {
                            if (tvLocationV_InputLocation.getText().toString().equals("E")) {
                                tvLocationV_InputLocation.setText("W");
                                iLocationV_InputLocation = 0;
                            } else {
                                tvLocationV_InputLocation.setText("E");
                                iLocationV_InputLocation = 1;
                            }
                        }
                    }
                });

                ConstraintLayoutN_InputLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean bTemp;
                        if (-1 == iAutoManual_InputLocation)
                            bTemp = comm.getConfig("GPSAutoManual").equals("0");
                        else
                            bTemp = 0 == iAutoManual_InputLocation;
                        // Effective manual mode only: N becomes S and records 0, S becomes N and
                        // records 1, the same encoding GPSLatiDirect uses.
                        if (bTemp) {
                            if (tvHemisphereV_InputLocation.getText().toString().equals("N")) {
                                tvHemisphereV_InputLocation.setText("S");
                                iHemisphereV_InputLocation = 0;
                            } else {
                                tvHemisphereV_InputLocation.setText("N");
                                iHemisphereV_InputLocation = 1;
                            }
                        }
                    }
                });

                // Flips the effective mode. Example with config "0": the first tap sees manual,
                // switches to the phone icon, disables the fields and stores 1; a second tap sees
                // 1, so it switches back and stores 0.
                ivAutoManual_InputLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean bTemp;
                        if (-1 == iAutoManual_InputLocation)
                            bTemp = comm.getConfig("GPSAutoManual").equals("0");
                        else
                            bTemp = 0 == iAutoManual_InputLocation;
                        if (bTemp) {
                            ivAutoManual_InputLocation.setImageResource(R.drawable.phone);
                            edtLongitudeV_InputLocation.setEnabled(false);
                            edtLatitudeV_InputLocation.setEnabled(false);
                            iAutoManual_InputLocation = 1;
                            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": GPSAutoManual: 1");
                        } else {
                            ivAutoManual_InputLocation.setImageResource(R.drawable.manual);
                            edtLongitudeV_InputLocation.setEnabled(true);
                            edtLatitudeV_InputLocation.setEnabled(true);
                            iAutoManual_InputLocation = 0;
                            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": GPSAutoManual: 0");
                        }
                    }
                });

                edtLongitudeV_InputLocation.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    // Clamps typed longitude as the user edits: empty becomes "0.0", a lone dot
                    // becomes "0.", values above 180 become "180.0", and text longer than five
                    // characters loses the character at index 5, e.g. "123.45" becomes "123.4".
                    // Each replace or delete re-enters this method with the new text, which then
                    // passes the checks.
                    public void afterTextChanged(Editable s) {
                        String temp = s.toString().trim();
                        if (temp.equals(""))
                            s.replace(0, s.length(), "0.0");
                        else if (temp.equals("."))
                            s.replace(0, s.length(), "0.");
                        else {
                            if (Float.valueOf(temp) > 180.0f)
                                s.replace(0, s.length(), "180.0");
                            if (s.length() > 5) {
                                int i = 5;
                                s.delete(i, i + 1);
                            }
                        }
                    }
                });

                edtLatitudeV_InputLocation.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    // Same clamping as longitude with a 90 limit and four characters, e.g. "12.34"
                    // loses index 4 and becomes "12.3"; unlike the longitude watcher the text is
                    // not trimmed first.
                    public void afterTextChanged(Editable s) {
                        String temp_lati = s.toString();
                        if (temp_lati.equals(""))
                            s.replace(0, s.length(), "0.0");
                        else if (temp_lati.equals("."))
                            s.replace(0, s.length(), "0.");
                        else {
                            if (Float.valueOf(temp_lati) > 90.0f)
                                s.replace(0, s.length(), "90.0");
                            if (s.length() > 4) {
                                int j = 4;
                                s.delete(j, j + 1);
                            }
                        }
                    }
                });

                new AlertDialog.Builder(Find.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setView(input_location_view)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only values toggled in this dialog are written here; the mode is
                                // then re-read from config, so a mode toggled just now takes
                                // effect immediately.
                                if (-1 != iAutoManual_InputLocation)
                                    comm.saveConfig("GPSAutoManual", String.valueOf(iAutoManual_InputLocation));
                                if (-1 != iLocationV_InputLocation)
                                    comm.saveConfig("GPSLongDirect", String.valueOf(iLocationV_InputLocation));
                                if (-1 != iHemisphereV_InputLocation)
                                    comm.saveConfig("GPSLatiDirect", String.valueOf(iHemisphereV_InputLocation));

                                String strTemp;
                                if (comm.getConfig("GPSAutoManual").equals("0")) {
                                    ivAutoManual_Location_Find.setImageResource(R.drawable.manual);
                                    ivGPSState_Location_Find.setVisibility(View.GONE);
                                    bGPSAutoManual = false;
                                    strTemp = edtLongitudeV_InputLocation.getText().toString().trim();
                                    // Truncates (does not round) to one decimal place before
                                    // saving: "12" becomes "12.0" and "12.345" is cut to "12.3".
                                    // Float.valueOf then normalizes the text, so "07.5" is stored
                                    // as "7.5".
                                    strTemp = String.valueOf(Float.valueOf(-1 == strTemp.indexOf('.') ? strTemp + ".0" : strTemp.substring(0, Math.min(strTemp.length(), strTemp.indexOf('.') + 2))));
                                    tvLongitudeV_Location_Find.setText(strTemp);
                                    comm.saveConfig("GPSLong", strTemp);
                                    Local.m_wLongitude = Double.parseDouble(strTemp);

                                    strTemp = edtLatitudeV_InputLocation.getText().toString().trim();
                                    strTemp = String.valueOf(Float.valueOf(-1 == strTemp.indexOf('.') ? strTemp + ".0" : strTemp.substring(0, Math.min(strTemp.length(), strTemp.indexOf('.') + 2))));
                                    tvLatitudeV_Location_Find.setText(strTemp);
                                    comm.saveConfig("GPSLati", strTemp);
                                    Local.m_wLatitude = Double.parseDouble(strTemp);

                                    // In manual mode the direction is saved from the dialog labels
                                    // whether or not it was toggled, overwriting the values
                                    // written just above with the same encoding.
                                    comm.saveConfig("GPSLongDirect", tvLocationV_InputLocation.getText().toString().equals("E") ? "1" : "0");
                                    comm.saveConfig("GPSLatiDirect", tvHemisphereV_InputLocation.getText().toString().equals("N") ? "1" : "0");
                                    tvLocationV_Location_Find.setText(tvLocationV_InputLocation.getText().toString());
                                    tvHemisphereV_Location_Find.setText(tvHemisphereV_InputLocation.getText().toString());

                                    Local.m_wLongitudeDirect = tvLocationV_InputLocation.getText().toString().equals("E");
                                    Local.m_wLatitudeDirect = tvHemisphereV_InputLocation.getText().toString().equals("N");
                                } else {
                                    ivAutoManual_Location_Find.setImageResource(R.drawable.phone);
                                    ivGPSState_Location_Find.setVisibility(View.VISIBLE);
                                    bGPSAutoManual = true;
                                    String[] strPermission = new String[]{
                                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                    };
                                    if (comm.checkPermissionAllGranted(Find.this, strPermission)) {
                                        gpsLocationManager.start(new GPSListener());
                                    } else {
                                        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": GPS Permission not ok");
                                        Toast.makeText(Find.this, "Permission not ok", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                sat_guide_calculate(Sat, Local);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        });

        // The offset dialog accepts 0 to 30 degrees, limited to four characters by the watcher,
        // e.g. "25.75" becomes "25.7"; OK truncates to one decimal, saves OffsetAngle, updates
        // Local and recomputes.
        constraintLayoutAntenna_Find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View input_offsetangle_find_view = LayoutInflater.from(Find.this).inflate(R.layout.input_offsetangle, null);
                edtOffsetAngleV_InputOffAngle = input_offsetangle_find_view.findViewById(R.id.edtOffsetAngleV_InputOffAngle);
                edtOffsetAngleV_InputOffAngle.setText(tvOffsetAngleV_Antenna_Find.getText().toString());

                edtOffsetAngleV_InputOffAngle.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    public void afterTextChanged(Editable s) {
                        String temp = s.toString();
                        if (temp.equals(""))
                            s.replace(0, s.length(), "0.0");
                        else if (temp.equals("."))
                            s.replace(0, s.length(), "0.");
                        else {
                            if (Float.valueOf(temp) > 30.0f)
                                s.replace(0, s.length(), "30.0");
                            if (s.length() > 4) {
                                int j = 4;
                                s.delete(j, j + 1);
                            }
                        }
                    }
                });

                new AlertDialog.Builder(Find.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setView(input_offsetangle_find_view)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String strTemp;
                                strTemp = edtOffsetAngleV_InputOffAngle.getText().toString().trim();
                                strTemp = String.valueOf(Float.valueOf(-1 == strTemp.indexOf('.') ? strTemp + ".0" : strTemp.substring(0, Math.min(strTemp.length(), strTemp.indexOf('.') + 2))));
                                comm.saveConfig("OffsetAngle", strTemp);
                                Local.m_wOffsetAngle = Double.parseDouble(strTemp);
                                tvOffsetAngleV_Antenna_Find.setText(strTemp);
                                sat_guide_calculate(Sat, Local);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        });
        // Must follow the antenna listener setup: setOnClickListener makes a view clickable, and
        // LoadSatTP then sets the antenna panel's clickability from the satellite's lnb1 value.
        initViews();
        sensorListener = new SensorListener(this);
        // Each refresh shows comm.StrV and comm.QuaV as two-digit percentages, e.g. 7 is shown as
        // "07 %", and feeds the same values to the progress bars.
        hdShowStrQua = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == Common.MSG_SHOW_STR_QUA_FIND) {
                    tvStrV_Find.setText(String.format("%02d %%", comm.StrV));
                    tvQuaV_Find.setText(String.format("%02d %%", comm.QuaV));
                    pbStr_Find.setProgress(comm.StrV);
                    pbQua_Find.setProgress(comm.QuaV);

                    // While searching, the GPS icon turns 10 degrees per tick through 0, 10, …,
                    // 360, then wraps to 0; at one tick per 200 ms that is 37 steps, about 7.4
                    // seconds per turn.
                    if (bGPSIconRotation) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            ivGPSState_Location_Find.setRotation(GPSIconRotation);
                        GPSIconRotation = GPSIconRotation + 10;
                        if (GPSIconRotation > 360)
                            GPSIconRotation = 0;
                    } else {
                        GPSIconRotation = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            ivGPSState_Location_Find.setRotation(GPSIconRotation);
                    }

                    // Recomputes only when the hint's visibility disagrees with the connection
                    // state. sat_guide_calculate sets the visibility from ClientThread.APP_CONN,
                    // so after one recomputation the ticks stay quiet until the connection state
                    // changes.
                    if (ClientThread.APP_CONN) {
                        if (tvHintFinder.getVisibility() == View.VISIBLE) {
                            sat_guide_calculate(Sat, Local);
                            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": !");
                        }
                    } else {
                        if (View.GONE == tvHintFinder.getVisibility()) {
                            sat_guide_calculate(Sat, Local);
                            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": !");
                        }
                    }
                }
            }
        };

        // The task runs on the Timer's own thread, first after 500 ms and then every 200 ms, and
        // posts a message only while comm.iPageIndex is 1 and the app is in the foreground.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                isForegroundFind = comm.isForeground(Find.this.getApplicationContext());
                if ((1 == comm.iPageIndex) && isForegroundFind) {
                    Message message = new Message();
                    message.what = Common.MSG_SHOW_STR_QUA_FIND;
                    hdShowStrQua.sendMessage(message);
                }
            }
        };
        timer.schedule(task, 500, 200);
    }

    private void initViews() {
        // Runs first so cTP is open and positioned before any transponder listener below can read
        // it.
        LoadSatTP();
        // 进入 SatList 页面
        constraintLayoutSat_Find.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Find.this, SatList.class);
                Find.this.getParent().startActivityForResult(intent, Common.SHOW_SAT_LIST_ACTIVITY);
            }
        });

        // 修改当前频点参数
        constraintLayoutTP_Find.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final View input_tp_find_view = LayoutInflater
                        .from(Find.this).inflate(R.layout.input_tp_find, null);
                edtFreqInputTpFind = input_tp_find_view
                        .findViewById(R.id.edtFreqInputTpFind);
                tvPolInputTpFindV = input_tp_find_view
                        .findViewById(R.id.tvPolInputTpFindV);
                edtSymRateInputTpFind = input_tp_find_view
                        .findViewById(R.id.edtSymRateInputTpFind);

                // Pre-fills from cTP's current row; the polar column is used directly as an index
                // into comm.AlertDialogItemsPolArray.
                edtFreqInputTpFind.setText(cTP.getString(cTP.getColumnIndex("frequency")));
                tvPolInputTpFindV.setText(comm.AlertDialogItemsPolArray[cTP.getInt(cTP.getColumnIndex("polar"))]);
                edtSymRateInputTpFind.setText(cTP.getString(cTP.getColumnIndex("symbol_rate")));

                tvPolInputTpFindV.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (tvPolInputTpFindV.getText().toString().equals("H"))
                            tvPolInputTpFindV.setText("V");
                        else
                            tvPolInputTpFindV.setText("H");
                    }
                });

                new AlertDialog.Builder(Find.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setView(input_tp_find_view)
                        .setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        String strFreq = edtFreqInputTpFind.getText().toString().trim();
                                        String strSymRate = edtSymRateInputTpFind.getText().toString().trim();
                                        int i = comm.getIndex(comm.AlertDialogItemsPolArray, tvPolInputTpFindV);
                                        // Both fields must be non-empty, then both must pass
                                        // comm.checkTpPara for the chosen polarization; the
                                        // non-short-circuit & evaluates both checks even when the
                                        // first fails.
                                        boolean bInsert = !strFreq.equals("") & !strSymRate.equals("");
                                        if (bInsert) {
                                            bInsert = comm.checkTpPara("frequency", strFreq, i) & comm.checkTpPara("symbol_rate", strSymRate, i);
                                            if (bInsert) {
                                                ContentValues cV = new ContentValues();
                                                cV.put("frequency", strFreq);
                                                cV.put("polar", i);
                                                cV.put("symbol_rate", strSymRate);
                                                sdb.update("tp", cV, "tp_id=?", new String[]{cTP.getString(cTP.getColumnIndex("tp_id"))});
                                                // Reloading reopens cTP and repositions it on
                                                // CurrentTpID, so the label shows the edited values
                                                // before they are sent.
                                                LoadSatTP();
                                                SendSatTpDataToWifi(null, comm.getConfig("CurrentTpID"), 0, null);
                                                isTPParaModifiedFinder = true;
                                            } else
                                                Toast.makeText(Find.this, R.string.invalid_tp, Toast.LENGTH_SHORT).show();
                                        } else
                                            Toast.makeText(Find.this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
                                    }
                                }).setNegativeButton("Cancel", null).show();
            }
        });

        // 长按列出所有频点
        constraintLayoutTP_Find.setOnLongClickListener(new View.OnLongClickListener() {
            // Kept as a field of the listener so the cursor from the previous long press can be
            // closed before a new query replaces it, while the open dialog still reads from it.
            Cursor c = null;
            public boolean onLongClick(View v) {
                //strFsp: frequency + space + polar + space + symbol rate
                String sqlTP4fsp = "select *, tp_id as _id, frequency || '  ' || case when polar like '0' then 'H' when polar like '1' then 'V' else 'null' end || '  ' || symbol_rate as fsp" +
                        " from tp where sat_id=?";
                if (c != null)
                    c.close();
                c = sdb.rawQuery(sqlTP4fsp, new String[] { comm.getSatIdFromCurrentTp() });
                new AlertDialog.Builder(Find.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setSingleChoiceItems(c, -1, "fsp", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the row position in c, so moving there gives the chosen
                                // transponder's tp_id to save, send and reload.
                                c.moveToPosition(which);
                                comm.saveConfig("CurrentTpID", c.getString(c.getColumnIndex("tp_id")));
                                SendSatTpDataToWifi(null, comm.getConfig("CurrentTpID"), 0, null);
                                LoadSatTP();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
                return true;
            }
        });

        ivBack_TP_Find.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The isFirst check stops the cursor at the first row; the label, the saved
                // CurrentTpID and the device are updated, while the angles are not recomputed
                // because sat_guide_calculate does not use transponder data.
                if (!cTP.isFirst() && cTP.moveToPrevious()) {
                    tvTP_TP_Find.setText(cTP.getString(cTP.getColumnIndex("frequency")) + " " + comm.AlertDialogItemsPolArray[cTP.getInt(cTP.getColumnIndex("polar"))] + " " + cTP.getString(cTP.getColumnIndex("symbol_rate")));
                    comm.saveConfig("CurrentTpID", cTP.getString(cTP.getColumnIndex("tp_id")));
                    SendSatTpDataToWifi(null, comm.getConfig("CurrentTpID"), 0, null);
                }
            }
        });

        ivNext_TP_Find.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Mirror of the back button; isLast stops the cursor at the last row.
                if (!cTP.isLast() && cTP.moveToNext()) {
                    tvTP_TP_Find.setText(cTP.getString(cTP.getColumnIndex("frequency")) + " " + comm.AlertDialogItemsPolArray[cTP.getInt(cTP.getColumnIndex("polar"))] + " " + cTP.getString(cTP.getColumnIndex("symbol_rate")));
                    comm.saveConfig("CurrentTpID", cTP.getString(cTP.getColumnIndex("tp_id")));
                    SendSatTpDataToWifi(null, comm.getConfig("CurrentTpID"), 0, null);
                }
            }
        });

        tvHintFinder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Main.ivWifiConn.performClick();
            }
        });

        tvHintFinderPlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // Opens the help screen with helpType "1".
                intent.putExtra("helpType", "1");
                intent.setClass(Find.this, Help.class);
                startActivityForResult(intent, Common.SHOW_HELP_ACTIVITY);
            }
        });
    }

    private View viewZNZ;

    @Override
    public void onResume() {
        super.onResume();
        // Registers the orientation listener again; onPause and onStop both unregister, and the
        // second call does nothing because disableSensor sets mSensorManager to null.
        sensorListener.enableSensor();
    }

    @Override
    protected void onPause() {
        sensorListener.disableSensor();
        super.onPause();
    }

    @Override
    protected void onStop() {
        sensorListener.disableSensor();
        super.onStop();
    }

    /**
     * Listens to the orientation sensor, whose values are azimuth around the vertical axis, pitch
     * and roll in degrees, and turns them into rotations of the compass and pointing images.
     */
    class SensorListener implements SensorEventListener {
        private Context mContext;

        public SensorListener(Context c) {
            mContext = c;
            enableSensor();
        }

        public void enableSensor() {
            // Fetched on each enable because disableSensor clears the field.
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager == null)
                Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": Sensors not supported");
            mSensorManager.registerListener(this, mSensorManager.
                            getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_GAME);
        }

        public void disableSensor() {
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
                mSensorManager = null;
            }
        }

        public void onSensorChanged(SensorEvent event) {
            // Skips events while another page is shown or the app is in the background;
            // isForegroundFind is only refreshed by the timer task.
            if (1 != comm.iPageIndex || !isForegroundFind)
                return;
            float[] values = event.values;
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                xAngle = values[0];
                yAngle = values[1];
                zAngle = values[2];
                tvXV.setText(String.format("%06f", xAngle));
                tvYV.setText(String.format("%06f", yAngle));
                tvZV.setText(String.format("%06f", zAngle));
                // Heading in whole degrees, e.g. 123.6 is shown as "124".
                tvZNZV.setText(String.format("%.0f", xAngle));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The image reaches 0 when the absolute pitch equals 90 minus the elevation
                    // reduced by the offset: with elevation 40 and offset 20 that target is 70, so
                    // a pitch of -70 gives 70 - 70 = 0.
                    ivGuo.setRotation(Math.abs(yAngle) - (90 - ((float)SatGuid_Res.m_el - (float)Local.m_wOffsetAngle)));
                    ivZNZ.setRotation(360 - xAngle);
                    // Arrow angle relative to where the device points: azimuth 150 with heading
                    // 100 gives 50; sat_guide_calculate sets the absolute azimuth, and this event
                    // overrides it.
                    ivJianTou_ZNZ.setRotation((float) SatGuid_Res.m_az - xAngle);

                    // 扇形显示当前卫星示意图
                    ShapeDrawable myDrawable = new ShapeDrawable(new ArcShape((float) SatGuid_Res.m_az - xAngle - 120, 60));
                    // Semi-transparent yellow, alpha 130 of 255.
                    myDrawable.getPaint().setColor(Color.argb(130, 255, 255, 0));
                    myDrawable.getPaint().setStyle(Paint.Style.FILL);
                    viewZNZ.setBackgroundDrawable(myDrawable);
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    class GPSListener implements GPSLocationListener {
        public void UpdateLocation(Location loc) {
            // Fixes are ignored when null or in manual mode.
            if (null != loc && bGPSAutoManual) {
                Local.m_wLongitude = loc.getLongitude();
                Local.m_wLatitude = loc.getLatitude();

                // Converts the signed fix into a magnitude plus flag, e.g. -73.98 becomes W with
                // 73.98; exactly 0.0 is treated as west or south.
                if (Local.m_wLongitude > 0.0) {
                    tvLocationV_Location_Find.setText("E");
                    Local.m_wLongitudeDirect = true;
                } else {
                    tvLocationV_Location_Find.setText("W");
                    Local.m_wLongitudeDirect = false;
                    Local.m_wLongitude = Math.abs(Local.m_wLongitude);
                }

                if (Local.m_wLatitude > 0.0) {
                    tvHemisphereV_Location_Find.setText("N");
                    Local.m_wLatitudeDirect = true;
                } else {
                    tvHemisphereV_Location_Find.setText("S");
                    Local.m_wLatitudeDirect = false;
                    Local.m_wLatitude = Math.abs(Local.m_wLatitude);
                }
                // Labels and the recalculation change only when the two-decimal text differs, e.g.
                // 113.261 and 113.264 both show "113.26", so the second fix only updates Local.
                // Fixes are not saved to config here; saveLocationToDB does that.
                if (bGPSAutoManual && (!(tvLongitudeV_Location_Find.getText().equals(String.format("%.2f", Local.m_wLongitude)))
                        || !(tvLatitudeV_Location_Find.getText().equals(String.format("%.2f", Local.m_wLatitude))))) {
                    tvLongitudeV_Location_Find.setText("" + String.format("%.2f", Local.m_wLongitude));
                    tvLatitudeV_Location_Find.setText("" + String.format("%.2f", Local.m_wLatitude));
                    ivGPSState_Location_Find.setImageResource(R.drawable.gps1);
                    sat_guide_calculate(Sat, Local);
                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": got the GPS data, to calculate");
                }
                // Any fix received in GPS mode stops the searching spinner.
                bGPSIconRotation = false;
            }
        }

        public void UpdateStatus(String provider, int status, Bundle extras) {
            // A toast appears only for a provider named "location"; other providers are ignored.
            if (provider.equals("location")) {
                Toast.makeText(Find.this, "定位类型：" + provider, Toast.LENGTH_SHORT).show();
            }
        }

        public void UpdateGPSProviderStatus(int gpsStatus) {
            // Each status sets its icon and toast only while in the foreground, but the spinner
            // flag is set regardless: GPS_ENABLED starts the spinner and every other handled
            // status stops it.
            switch (gpsStatus) {
                case GPSProviderStatus.GPS_ENABLED:
                    if (isForegroundFind) {
                        ivGPSState_Location_Find.setImageResource(R.drawable.gps2); // GPS available
                        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": gps_enabled");
                        Toast.makeText(Find.this, R.string.gps_enabled, Toast.LENGTH_SHORT).show();
                    }
                    bGPSIconRotation = true;
                    break;
                case GPSProviderStatus.GPS_DISABLED: // gps_disabled
                    if (isForegroundFind) {
                        ivGPSState_Location_Find.setImageResource(R.drawable.gps4);
                        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": gps_disabled");
                        Toast.makeText(Find.this, R.string.gps_disabled, Toast.LENGTH_SHORT).show();
                    }
                    bGPSIconRotation = false;
                    break;
                case GPSProviderStatus.GPS_OUT_OF_SERVICE:
                    if (isForegroundFind) {
                        ivGPSState_Location_Find.setImageResource(R.drawable.gps3);
                        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": gps_unavailable");
                        Toast.makeText(Find.this, R.string.gps_unavailable, Toast.LENGTH_SHORT).show();
                    }
                    bGPSIconRotation = false;
                    break;
                case GPSProviderStatus.GPS_TEMPORARILY_UNAVAILABLE:
                    if (isForegroundFind) {
                        ivGPSState_Location_Find.setImageResource(R.drawable.gps3);
                        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": gps_temporarily_unavailable");
                        Toast.makeText(Find.this, R.string.gps_temporarily_unavailable, Toast.LENGTH_SHORT).show();
                    }
                    bGPSIconRotation = false;
                    break;
                case GPSProviderStatus.GPS_AVAILABLE:
                    if (isForegroundFind) {
                        ivGPSState_Location_Find.setImageResource(R.drawable.gps1);
                        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": gps_ok");
                    }
                    bGPSIconRotation = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Degree magnitudes with direction flags, true meaning east or north, plus the antenna offset
     * angle.
     */
    private class LocalCoordinate {
        private double m_wLongitude;
        private boolean m_wLongitudeDirect;
        private double m_wLatitude;
        private boolean m_wLatitudeDirect;
        private double m_wOffsetAngle;
    }

    /**
     * Error flag and the three angles in degrees produced by sat_guide_calculate.
     */
    private class SatGuideRes {
        boolean m_err;
        double m_el;
        double m_az;
        double m_po;
    }

    /**
     * Converts both longitudes to signed values (east positive) and takes their difference, flags
     * an error when it lies strictly between 90 and 270, handles the overhead case, and otherwise
     * derives azimuth, elevation and polarization with spherical trigonometry. When no device is
     * connected the results are replaced with random values. It then writes the labels and arrow
     * and returns true unless the error flag is set; no caller in this class uses the return
     * value.
     */
    private boolean sat_guide_calculate(LocalCoordinate sat, LocalCoordinate local) {
        double temp, temp2;
        double Sat_x, Loc_x;

        SatGuid_Res.m_err = false;

        Sat_x = sat.m_wLongitude;
        if (!sat.m_wLongitudeDirect)
            Sat_x = 0 - Sat_x; // 卫星位置东正西负

        Loc_x = (local.m_wLongitude);
        if (!local.m_wLongitudeDirect)
            Loc_x = 0 - Loc_x; // 地面接收天线位置东正西负

        boolean SatFew = false;

        // Sat_x becomes the absolute longitude difference and SatFew records that the satellite
        // lies west of the receiver, e.g. a satellite at 100.5 E seen from 112.91 E gives 12.41
        // with SatFew true.
        if (Sat_x < Loc_x) {
            Sat_x = Loc_x - Sat_x;
            SatFew = true;
        } else {
            Sat_x = Sat_x - Loc_x;
            SatFew = false;
        }

        // Example: a satellite at 19.2 E from 112.91 E differs by 93.71, so m_err is set. A
        // difference of 270 or more is not an error: 170 E seen from 170 W gives 340, which the
        // trigonometry treats like -20.
        if (Math.abs(Sat_x) > 90.0f && Math.abs(Sat_x) < 270.0f) {
            SatGuid_Res.m_err = true;
        } else if (local.m_wLatitude <= EPSILON && Sat_x <= EPSILON) {
            SatGuid_Res.m_el = 90.0f;
            SatGuid_Res.m_az = 0.0f;
            SatGuid_Res.m_po = 0.0f;
            TempAZ = 0.0f;
        } else {
            // Example with difference 12.41 and latitude 22.89: tan 12.41 = 0.2200 and sin 22.89 =
            // 0.3890, ratio 0.5656, atan about 29.5 degrees. At latitude exactly 0 the division
            // gives infinity in Java doubles and atan returns 90 degrees instead of throwing.
            temp2 = Math.atan(Math.tan(comm.DegToRad(Sat_x)) / Math.sin(comm.DegToRad(local.m_wLatitude)));

            temp2 = comm.RadToDeg(temp2);

            // Moves the angle into the right quadrant. North: a satellite to the west adds 180
            // (29.5 becomes 209.5), otherwise 180 minus it. South: west gives 360 minus it,
            // otherwise it plus 360, brought back down by 360 when above 360.
            if (local.m_wLatitudeDirect) {
                if (SatFew) {
                    temp2 = temp2 + 180;
                } else {
                    temp2 = 180 - temp2;
                }
            } else {
                if (SatFew) {
                    temp2 = 360 - temp2;
                } else {
                    temp2 = temp2 + 360;
                }
                if (temp2 > 360)
                    temp2 = temp2 - 360;
            }
            TempAZ = SatGuid_Res.m_az;

            // Folds the 0 to 360 bearing into 0 to 180, so 209.5 becomes 150.5; the displayed
            // azimuth does not show whether the bearing was east or west of 180.
            if (temp2 <= 180) {
                SatGuid_Res.m_az = temp2;
            } else {
                SatGuid_Res.m_az = 360 - temp2;
            }

            // //--------------计算仰角
            temp = Math.cos(comm.DegToRad(Sat_x)) * Math.cos(comm.DegToRad(local.m_wLatitude));
            // cos Δ · cos φ is the cosine of the central angle between the receiver and the point
            // under the satellite, so this square root is that angle's sine; for 12.41 and 22.89
            // that is 0.9766 · 0.9213 = 0.8997, giving 0.4365.
            temp = Math.sqrt(1 - temp * temp);
            temp2 = Math.atan(comm.doubleAngleCalcELFlagJNI(Math.cos(comm.DegToRad(Sat_x)) * Math.cos(comm.DegToRad(local.m_wLatitude))) / temp);
            temp2 = comm.RadToDeg(temp2);
            // --------------------计算飞行器与卫星连线与其轨道平面夹角

            temp2 = Math.atan(comm.doubleAngleCalcELFlagJNI(Math.cos(comm.DegToRad(Sat_x)) * Math.cos(comm.DegToRad(local.m_wLatitude)))
                    / Math.sqrt(1 - (Math.cos(comm.DegToRad(Sat_x)) * Math.cos(comm.DegToRad(local.m_wLatitude))) * (Math.cos(comm.DegToRad(Sat_x)) * Math.cos(comm.DegToRad(local.m_wLatitude)))));

            temp2 = comm.RadToDeg(temp2);
            SatGuid_Res.m_el = temp2;

            // //----------------------计算飞行器天线收发信号方向与纬线反方向的夹角
            temp2 = Math.atan(Math.sin(SatFew ? (0 - comm.DegToRad(Sat_x)) : comm.DegToRad(Sat_x)) / Math.tan(comm.DegToRad(local.m_wLatitude)));
            temp2 = comm.RadToDeg(temp2);

            // Southern latitudes flip the sign, so the same geometry south of the equator gives
            // about +27.0.
            temp2 = local.m_wLatitudeDirect ? temp2 : (0 - temp2);

            SatGuid_Res.m_po = temp2;
        }
        // 未连接设备时显示随机角度
        if (!ClientThread.APP_CONN) {
            // nextInt(90) plus nextDouble gives values from 0 up to but not including 90 for
            // elevation and polarization, and from 0 up to 180 for azimuth. m_err is not cleared
            // here, so an error from the geometry still shows as error text.
            Random rand = new Random();
            this.SatGuid_Res.m_el = rand.nextInt(90) + rand.nextDouble();
            this.SatGuid_Res.m_az = rand.nextInt(180) + rand.nextDouble();
            TempAZ = this.SatGuid_Res.m_az;
            this.SatGuid_Res.m_po = rand.nextInt(90) + rand.nextDouble();

            // Showing the hint while disconnected, and hiding it while connected, is the state the
            // refresh handler compares against ClientThread.APP_CONN to decide whether to
            // recompute.
            tvHintFinder.setVisibility(View.VISIBLE);
            tvHintFinder.setGravity(Gravity.LEFT);
            tvHintFinder.setTextColor(getResources().getColor(R.color.colorAccent));
            tvHintFinder.setText(R.string.please_connect_the_ssf_to_get_the_right_data);
            tvELV_AngleInfo_Find.setTextColor(getResources().getColor(R.color.colorAccent));
            tvAZV_AngleInfo_Find.setTextColor(getResources().getColor(R.color.colorAccent));
            tvPOV_AngleInfo_Find.setTextColor(getResources().getColor(R.color.colorAccent));
        } else {
            tvHintFinder.setVisibility(View.GONE);
            tvHintFinder.setGravity(Gravity.RIGHT);
            tvHintFinder.setTextColor(getResources().getColor(R.color.holo_green_dark));
            tvHintFinder.setText(R.string.find_help_to);
            tvELV_AngleInfo_Find.setTextColor(getResources().getColor(R.color.background_light));
            tvAZV_AngleInfo_Find.setTextColor(getResources().getColor(R.color.background_light));
            tvPOV_AngleInfo_Find.setTextColor(getResources().getColor(R.color.background_light));
        }

        // On error all three labels show the error string; otherwise each angle is shown with two
        // decimals, e.g. 150.503 as "150.50".
        tvELV_AngleInfo_Find.setText(SatGuid_Res.m_err ? getString(R.string.error) : String.format("%.2f", SatGuid_Res.m_el));
        tvAZV_AngleInfo_Find.setText(SatGuid_Res.m_err ? getString(R.string.error) : String.format("%.2f", SatGuid_Res.m_az));
        tvPOV_AngleInfo_Find.setText(SatGuid_Res.m_err ? getString(R.string.error) : String.format("%.2f", SatGuid_Res.m_po));

        // Before Honeycomb a view cannot be rotated, so a toast is shown instead. Otherwise the
        // arrow is set to the absolute azimuth until the next sensor event makes it relative to
        // the heading.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            Toast.makeText(this, R.string.android_version_too_low, Toast.LENGTH_SHORT).show();
        else
            ivJianTou_ZNZ.setRotation((float) SatGuid_Res.m_az);

        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": sat_guide_calculate" + SatGuid_Res.m_err);
        return !SatGuid_Res.m_err;
    }

    /**
     * Reads the satellite that owns the current transponder into Sat and the labels, sets the
     * offset angle rule from lnb1, and reopens cTP on that satellite's transponders, positioned on
     * CurrentTpID.
     */
    public void LoadSatTP() {
        String strCurrentTpID = comm.getConfig("CurrentTpID");

        String sqlSatSqlText = "select * from sat where sat_id=?";
        Cursor cSat = sdb.rawQuery(sqlSatSqlText, new String[]{comm.getSatIdFromCurrentTp()});
        // finish() only asks the activity to close, so execution continues to the transponder
        // query below.
        if (cSat.getCount() == 0) {
            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": cant_empty");
            Toast.makeText(Find.this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            cSat.moveToFirst();
            tvSatName_Sat_Find.setText(cSat.getString(cSat.getColumnIndex("sat_name")));
            // The label shows the longitude read as a float, while Sat stores it read as a double.
            tvLongitudeV_Sat_Find.setText(String.valueOf(cSat.getFloat(cSat.getColumnIndex("longitude"))));
            Sat.m_wLongitude = cSat.getDouble(cSat.getColumnIndex("longitude"));
            // longitude_direct is used as an index into comm.AlertDialogItemsDirection, and Sat
            // counts as east only when the resulting text is exactly "E".
            tvLocationV_Sat_Find.setText(comm.AlertDialogItemsDirection[cSat.getInt(cSat.getColumnIndex("longitude_direct"))]);
            Sat.m_wLongitudeDirect = tvLocationV_Sat_Find.getText().equals("E");
            // An lnb1 value from 3 to 7 inclusive forces the offset angle to 0.0 and makes the
            // antenna panel unclickable; any other value uses the saved OffsetAngle config and
            // allows editing it.
            if ((cSat.getInt(cSat.getColumnIndex("lnb1")) >= 3) && (cSat.getInt(cSat.getColumnIndex("lnb1")) <= 7)) {
                tvOffsetAngleV_Antenna_Find.setText("0.0");
                Local.m_wOffsetAngle = 0.0;
                constraintLayoutAntenna_Find.setClickable(false);
            } else {
                tvOffsetAngleV_Antenna_Find.setText(comm.getConfig("OffsetAngle"));
                Local.m_wOffsetAngle = Double.parseDouble(tvOffsetAngleV_Antenna_Find.getText().toString());
                constraintLayoutAntenna_Find.setClickable(true);
            }
        }
        cSat.close();

        String strSqlTpName = "select * from tp where sat_id=? order by tp_id";
        // The old cursor is closed before replacement so each reload leaves only one transponder
        // cursor open.
        if (cTP != null)
            cTP.close();
        cTP = sdb.rawQuery(strSqlTpName, new String[]{comm.getSatIdFromCurrentTp()});
        if (cTP.getCount() == 0) {
            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": cant_empty");
            Toast.makeText(Find.this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Scanning from before the first row stops on the row whose tp_id equals CurrentTpID,
            // which becomes the selection read by the label, the TP dialog and the back and next
            // buttons.
            while (cTP.moveToNext()) {
                if (cTP.getString(cTP.getColumnIndex("tp_id")).equals(strCurrentTpID)) {
                    break;
                }
            }
            tvTP_TP_Find.setText(cTP.getString(cTP.getColumnIndex("frequency"))
                    + " " + comm.AlertDialogItemsPolArray[cTP.getInt(cTP.getColumnIndex("polar"))]
                    + " " + cTP.getString(cTP.getColumnIndex("symbol_rate")));
        }
    }

    /**
     * satId null selects the rows by tpId, otherwise by satellite; mode 2 skips the query and
     * sends q with flag "2". Every call from this class uses mode 0 with the current transponder
     * id.
     */
    private void SendSatTpDataToWifi(final String satId, String tpId, int mode, String q) {
        // When disconnected, only a toast is shown and nothing is sent.
        if (!ClientThread.APP_CONN) {
            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": disconnect");
            Toast.makeText(Find.this, R.string.disconnect, Toast.LENGTH_LONG).show();
            return;
        }
        // The progress dialog is only a 300 ms indication: a background thread dismisses it after
        // sleeping, independent of whether sending succeeds, and an interrupt ends the wait early.
        final ProgressDialog pd = ProgressDialog.show(Find.this, null, getText(R.string.sending));
        new Thread() {
            public void run() {
                try {
                    sleep(300);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                pd.dismiss();
            }
        }.start();

        String wifiToSend = null, satTpPara;
        if (2 == mode)
            wifiToSend = comm.ToWifiAddFlag("2", q);
        else {
            if (null == satId)
                satTpPara = "and b.tp_id = " + tpId;
            else
                satTpPara = "and b.sat_id = " + satId;

            String strSqlSelect = "select a.sat_id, a.lnb1, a.lnb2, a.diseqc11, a.diseqc12_pos, a.diseqc_version, a.diseqc10, a.lnb_power, a.switch_22K, a.switch_12V, "
                    + "a.longitude_direct, a.reserved, a.longitude, a.sat_name, a.unicable_para, b.tp_id, b.frequency, b.symbol_rate, b.polar "
                    + "from sat as a, tp as b where a.sat_id = b.sat_id " + satTpPara + " order by b.tp_id ";
            Cursor c = sdb.rawQuery(strSqlSelect, null);
            if (0 == c.getCount()) {
                Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": cant_empty");
                Toast.makeText(Find.this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
            } else {
                // Only the first row, the lowest tp_id, is sent. Android's cursor getColumnIndex
                // drops everything up to the last period, so "a.lnb1" looks up the column "lnb1".
                c.moveToFirst();
                int i22K = comm.get22Kfrom22K(c.getInt(c.getColumnIndex("a.switch_22K")), c.getInt(c.getColumnIndex("b.frequency")));
                // Fourteen comma-separated fields: two leading constants, lnb1, 0, diseqc11, 0, 2,
                // diseqc10, lnb_power, the 22K value from comm.get22Kfrom22K, longitude_direct,
                // frequency, symbol_rate and polar; the string is then wrapped by
                // comm.ToWifiAddFlag with flag "0".
                String strSend = "1,0,"
                        + c.getString(c.getColumnIndex("a.lnb1")) + ","
                        + 0 + ","
                        + c.getString(c.getColumnIndex("a.diseqc11")) + ","
                        + 0 + ","
                        +"2,"
                        + c.getString(c.getColumnIndex("a.diseqc10")) + ","
                        + c.getString(c.getColumnIndex("a.lnb_power")) + ","
                        + i22K + ","
                        + c.getString(c.getColumnIndex("a.longitude_direct")) + ","
                        + c.getString(c.getColumnIndex("b.frequency")) + ","
                        + c.getString(c.getColumnIndex("b.symbol_rate")) + ","
                        + c.getString(c.getColumnIndex("b.polar"))
                        ;
                wifiToSend = comm.ToWifiAddFlag("0", strSend);
            }
            c.close();
        }

        // Posted to the client thread's revHandler with message code 837. Any exception here,
        // including wifiToSend still being null after an empty query, is caught and only printed.
        try {
            Message msgRev_1 = new Message();
            msgRev_1.what = 837;
            msgRev_1.obj = wifiToSend.toString();
            MainActivity.clientThread.revHandler.sendMessage(msgRev_1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry point for results delivered to another activity; after the satellite list
     * returns RESULT_OK it reloads the satellite, recomputes the angles and sends the current
     * transponder.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Common.SHOW_SAT_LIST_ACTIVITY:// SatList
                if (resultCode == RESULT_OK) {
                    LoadSatTP();
                    sat_guide_calculate(Sat, Local);
                    SendSatTpDataToWifi(null, comm.getConfig("CurrentTpID"), 0, null);
                }
                break;
        }
    }

    /**
     * true registers the orientation listener and recomputes; false unregisters it.
     */
    public void startTask(boolean isEnabled) {
        if(isEnabled) {
            sensorListener.enableSensor();
            sat_guide_calculate(Sat, Local);
        } else {
            sensorListener.disableSensor();
        }
    }

    /**
     * comm.bReceive is false only for the duration of the send call and true afterwards, including
     * when the send returns early because no device is connected.
     */
    public void startStrQua() {
        comm.bReceive = false;
        SendSatTpDataToWifi(null, comm.getConfig("CurrentTpID"), 0, null);
        comm.bReceive = true;
    }

    /**
     * Writes the position in the format onCreate reads back: two decimals (113.2567 becomes
     * "113.26") and "1"/"0" direction flags, where the manual dialog saves one decimal.
     */
    public void saveLocationToDB(){
        comm.saveConfig("GPSLong", String.format("%.2f", Local.m_wLongitude));
        comm.saveConfig("GPSLati",String.format("%.2f", Local.m_wLatitude));
        comm.saveConfig("GPSLongDirect", Local.m_wLongitudeDirect ? "1" : "0");
        comm.saveConfig("GPSLatiDirect", Local.m_wLatitudeDirect ? "1" : "0");
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so no refresh message arrives after the cursor and database
        // below are closed.
        timer.cancel();
        if (cTP != null)
            cTP.close();
        if (sdb != null)
            sdb.close();
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Confirming calls System.exit(0), which ends the whole process rather than finishing only
        // this activity; Cancel leaves everything as is.
        new AlertDialog.Builder(Find.this)
                .setTitle(R.string.app_name)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        System.exit(0);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }
}
