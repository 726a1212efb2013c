/*
 * Lets the user add a satellite record or edit one in the SQLite "sat" table. onCreate reads an
 * optional "sat_id" extra. If it is present, the row is loaded and each stored integer column is
 * shown as a label taken from the matching array in Common; if not, default labels are filled in.
 * Each settings row opens a single-choice dialog that writes the chosen label back into its
 * TextView, so those labels are the only state kept between the dialogs and saving. On save,
 * comm.getIndex turns the labels back into column values, and the code either updates the row or
 * inserts a new one plus a default "tp" row, then returns RESULT_OK and finishes. The database
 * opened in onCreate is closed in onDestroy.
 */
package com.melsaro.ssf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A single screen serves both modes; bEDIT decides which one, and it is fixed once in onCreate.
 */
public class SatAMD extends Activity {
    private ImageView ivWifiConn, ivMenu;
    private ConstraintLayout  ConstraintLayoutBackIcon, ConstraintLayoutSaveOK;
    private LinearLayout llBattery;
    private ProgressBar pbBattery;
    private TextView tvPageTitle, tvDirection, tvLNB_Power, tvLNB_Frequency, tv22k, tvDiseqc_10, tvDiseqc_11;
    private EditText edtSatName, edtLongitude;
    private Button btSaveOK;

    /**
     * True only when the launching intent carried a "sat_id" extra; it picks the page title, how
     * the fields are filled, and update versus insert on save.
     */
    private boolean bEDIT = false;
    /**
     * Kept so the same intent can be handed back to the caller through setResult when the screen
     * closes.
     */
    private Intent intent;
    private String sat_id;
    private Common comm;
    private MyDatabaseHelper dbHelper;
    /**
     * Opened in onCreate and used for the initial query and for the later update or insert calls;
     * onDestroy closes it.
     */
    private SQLiteDatabase sdb;

    private RelativeLayout rlDirection, rlLNB_Power, rlLNB_Frequency, rl22k, rlDiseqc_10, rlDiseqc_11;

    /**
     * Holds the 22K index read from the stored row, so the LNB frequency dialog can restore it
     * after a frequency below index 3 has forced index 2. It stays 0 when adding a new satellite.
     */
    private int _22kOld = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sat_amd);

        ConstraintLayoutBackIcon = (ConstraintLayout) findViewById(R.id.ConstraintLayoutBackIcon);
        tvPageTitle = (TextView) findViewById(R.id.tvPageTitle);
        ivWifiConn = (ImageView) findViewById(R.id.ivWifiConn);
        ivMenu = (ImageView) findViewById(R.id.ivMenuIcon);
        btSaveOK = (Button) findViewById(R.id.btSaveOK);
        ConstraintLayoutSaveOK = (ConstraintLayout) findViewById(R.id.ConstraintLayoutSaveOK);
        pbBattery = (ProgressBar) findViewById(R.id.pbBattery);
        llBattery = (LinearLayout) findViewById(R.id.llBattery);

        /*--------------------------------------------------------------------------------*/
        btSaveOK.setText(R.string.save);
        // The title-bar layout is shared with other screens, so the Wi-Fi and battery indicators
        // are hidden here and the back and save controls are shown.
        ivWifiConn.setVisibility(View.GONE);        // 隱藏
        pbBattery.setVisibility(View.GONE);         // 隱藏
        llBattery.setVisibility(View.GONE);         // 隱藏
        ConstraintLayoutBackIcon.setVisibility(View.VISIBLE);   // 顯示
        btSaveOK.setVisibility(View.VISIBLE);       // 顯示
        ConstraintLayoutSaveOK.setVisibility(View.VISIBLE);     // 顯示
        /*--------------------------------------------------------------------------------*/

        comm = new Common(this);

        // 取出來
        intent = this.getIntent();
        sat_id = intent.getStringExtra("sat_id");
        // Any non-null extra, even an empty string, switches the screen into edit mode.
        bEDIT = null != sat_id;

        dbHelper = new MyDatabaseHelper(this);
        sdb = dbHelper.getReadableDatabase();

        rlDirection = (RelativeLayout) findViewById(R.id.rlSatAdd_Direction);
        rlLNB_Power = (RelativeLayout) findViewById(R.id.rlSatAdd_LNB_Power);
        rlLNB_Frequency = (RelativeLayout) findViewById(R.id.rlSatAdd_LNB_Frequency);
        rl22k = (RelativeLayout) findViewById(R.id.rlSatAdd_22k);
        rlDiseqc_10 = (RelativeLayout) findViewById(R.id.rlSatAdd_Diseqc_1_0);
        rlDiseqc_11 = (RelativeLayout) findViewById(R.id.rlSatAdd_Diseqc_1_1);

        edtSatName = (EditText) findViewById(R.id.edtSatAdd_SatName);
        edtLongitude = (EditText) findViewById(R.id.edtSatAdd_Longitude);
        tvDirection = (TextView) findViewById(R.id.tvSatAdd_Direction);
        tvLNB_Power = (TextView) findViewById(R.id.tvSatAdd_LNB_Power);
        tvLNB_Frequency = (TextView) findViewById(R.id.tvSatAdd_LNB_Frequency);
        tv22k = (TextView) findViewById(R.id.tvSatAdd_22k);
        tvDiseqc_10 = (TextView) findViewById(R.id.tvSatAdd_Diseqc_1_0);
        tvDiseqc_11 = (TextView) findViewById(R.id.tvSatAdd_Diseqc_1_1);

        if (bEDIT) {
            tvPageTitle.setText(R.string.sat_edit);

            // The id is passed as a bound argument instead of being joined into the SQL text.
            Cursor cursor = sdb.rawQuery("select * from sat where sat_id=?", new String[]{sat_id});

            // No matching row shows a toast and finishes the activity. finish() does not return
            // early, so the rest of onCreate still runs and sets up the listeners.
            if (cursor.getCount() == 0) {
                Log.e("CSM_DEBUG",
                    new Throwable().getStackTrace()[0].getFileName() + ", " +
                            new Throwable().getStackTrace()[0].getLineNumber() + ": cant_empty");

                Toast.makeText(SatAMD.this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                cursor.moveToFirst();
                // Each integer column below is used directly as an index into its label array, so
                // stored values must lie within that array's bounds or the lookup throws.
                edtSatName.setText(cursor.getString(cursor.getColumnIndex("sat_name")));
                edtLongitude.setText(String.valueOf(cursor.getFloat(cursor.getColumnIndex("longitude"))));
                tvDirection.setText(comm.AlertDialogItemsDirection[cursor.getInt(cursor.getColumnIndex("longitude_direct"))]);
                tvLNB_Power.setText(comm.AlertDialogItemsLnbPower[cursor.getInt(cursor.getColumnIndex("lnb_power"))]);
                tvLNB_Frequency.setText(comm.AlertDialogItemsLnbFrequency[cursor.getInt(cursor.getColumnIndex("lnb1"))]);
                tv22k.setText(comm._22kArray[cursor.getInt(cursor.getColumnIndex("switch_22K"))]);
                tvDiseqc_10.setText(comm.AlertDialogItemsDiseqc_10[cursor.getInt(cursor.getColumnIndex("diseqc10"))]);
                tvDiseqc_11.setText(comm.AlertDialogItemsDiseqc_11[cursor.getInt(cursor.getColumnIndex("diseqc11"))]);

                // Read again from the same column because tv22k keeps only the label, not the
                // index.
                _22kOld = cursor.getInt(cursor.getColumnIndex("switch_22K"));   // backup
            }
            // Closed on both branches, after the data has been copied into the views.
            cursor.close();
        }   // if (bEDIT)
        else {   // if (!bEDIT)
            tvPageTitle.setText(R.string.sat_add);
            // The defaults match the 22K rule below. Frequency index 0 is below 3, so 22K starts
            // at index 2, the value the frequency dialog forces for those frequencies.
            edtLongitude.setText("134.0");  // default 134E
            tvDirection.setText(comm.AlertDialogItemsDirection[0]);
            tvLNB_Power.setText(comm.AlertDialogItemsLnbPower[1]);
            tvLNB_Frequency.setText(comm.AlertDialogItemsLnbFrequency[0]);
            tv22k.setText(comm._22kArray[2]);
            tvDiseqc_10.setText(comm.AlertDialogItemsDiseqc_10[0]);
            tvDiseqc_11.setText(comm.AlertDialogItemsDiseqc_11[0]);
        }

        // Keeps the longitude field within 0 to 180 with at most five characters. Each replace or
        // delete inside afterTextChanged fires this watcher again, so the text is corrected in
        // passes until nothing changes.
        edtLongitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String str = editable.toString().trim();

                // Clearing the field makes it "0.0", so saving never sees an empty longitude from
                // this field.
                if (str.equals("")) {   // 空字串給預設值
                    editable.replace(0, editable.length(), "0.0");
                } else if (str.equals(".")) {   // 輸入小數點補 0
                    editable.replace(0, editable.length(), "0.");
                } else {
                    // For example, "200" becomes "180.0". On the next pass 180.0 is not above 180
                    // and the length is 5, so the text stays.
                    if (Float.valueOf(str) > 180.0f) {
                        editable.replace(0, editable.length(), "180.0");
                    }
                    // Removes one character at index 5, so "123.45" becomes "123.4". Longer text
                    // is cut one character per re-entry until it is five long.
                    if (editable.length() > 5) {    // 最大長度為 XXX.X
                        editable.delete(5, 6);
                    }
                }
            }
        });

        // The back control closes the screen without calling setResult.
        ConstraintLayoutBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rlDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current label's index is passed in as the preselected item. Picking an item
                // only changes the label; nothing is written to the database until save.
                new AlertDialog.Builder(SatAMD.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setSingleChoiceItems(
                                comm.AlertDialogItemsDirection,
                                comm.getIndex(comm.AlertDialogItemsDirection, tvDirection),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        tvDirection.setText(comm.AlertDialogItemsDirection[i]);
                                        dialogInterface.dismiss();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });

        rlLNB_Power.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SatAMD.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setSingleChoiceItems(
                                comm.AlertDialogItemsLnbPower,
                                comm.getIndex(comm.AlertDialogItemsLnbPower, tvLNB_Power),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        tvLNB_Power.setText(comm.AlertDialogItemsLnbPower[i]);
                                        dialogInterface.dismiss();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });

        rlLNB_Frequency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SatAMD.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setSingleChoiceItems(
                                comm.AlertDialogItemsLnbFrequency,
                                comm.getIndex(comm.AlertDialogItemsLnbFrequency, tvLNB_Frequency),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        tvLNB_Frequency.setText(comm.AlertDialogItemsLnbFrequency[i]);

                                        // Picking a frequency also rewrites the 22K label. For
                                        // example, with _22kOld = 2 and frequency index 4 chosen,
                                        // the 22K label becomes _22kArray[0]. With _22kOld = 1 it
                                        // becomes _22kArray[1]. Any frequency index from 0 to 2
                                        // gives _22kArray[2].
                                        if (i<3) {  // 前三種 LNB 頻率: 22K 固定為 index 2
                                            tv22k.setText(comm._22kArray[2]);
                                        } else {    // 其餘 LNB 頻率: 依原本的 22K 設定
                                            if (2 == _22kOld) { // index 2 => index 0
                                                tv22k.setText(comm._22kArray[0]);
                                            } else {
                                                tv22k.setText(comm._22kArray[_22kOld]);
                                            }
                                        }
                                        dialogInterface.dismiss();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });

        rl22k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below frequency index 3 the click is ignored, which keeps the 22K label at the
                // value the frequency dialog forced.
                if (comm.getIndex(comm.AlertDialogItemsLnbFrequency, tvLNB_Frequency)>=3)    // 只有 index >= 3 的 LNB 頻率可選 22K
                {
                    // The choices and the preselected item come from comm.OnOffArray, while save
                    // looks up tv22k in comm._22kArray.
                    new AlertDialog.Builder(SatAMD.this)
                            .setTitle(R.string.app_name)
                            .setIcon(R.mipmap.ic_launcher)
                            .setSingleChoiceItems(
                                    comm.OnOffArray,
                                    comm.getIndex(comm.OnOffArray, tv22k),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            tv22k.setText(comm.OnOffArray[i]);
                                            dialogInterface.dismiss();
                                        }
                                    }
                            )
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }   // if (comm.getIndex(comm.AlertDialogItemsLnbFrequency, tvLNB_Frequency)>=3)
            }
        });

        rlDiseqc_10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SatAMD.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setSingleChoiceItems(
                                comm.AlertDialogItemsDiseqc_10,
                                comm.getIndex(comm.AlertDialogItemsDiseqc_10, tvDiseqc_10),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // UI Button 對應 dbTable field["diseqc10"]
                                        tvDiseqc_10.setText(comm.AlertDialogItemsDiseqc_10[i]);
                                        dialogInterface.dismiss();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });

        rlDiseqc_11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SatAMD.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setSingleChoiceItems(
                                comm.AlertDialogItemsDiseqc_11,
                                comm.getIndex(comm.AlertDialogItemsDiseqc_11, tvDiseqc_11),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // UI Button 對應 dbTable field["diseqc11"]
                                        tvDiseqc_11.setText(comm.AlertDialogItemsDiseqc_11[i]);
                                        dialogInterface.dismiss();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });

        btSaveOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before validation, so it stays set even when onClickSatAddSave
                // shows the empty-field toast and the screen stays open.
                SatAMD.this.setResult(RESULT_OK, intent);   // 告知呼叫端要 REFRESH!
                // Called with null; the method body never reads its view argument.
                onClickSatAddSave(null);
            }
        });

        ConstraintLayoutSaveOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the wider save area go through the button's own listener, so both paths
                // share the same result-and-save steps.
                btSaveOK.performClick();    // 模擬觸發 btSaveOK
            }
        });
    }

    /**
     * Validates the two text fields, normalizes the longitude, then either updates the current row
     * or inserts a new satellite with one default transponder. It finishes the activity only on
     * success.
     */
    public void onClickSatAddSave(View view) {
        String strSatName = edtSatName.getText().toString().trim();
        String strLongitude = edtLongitude.getText().toString().trim();
        String strfloatLongitude;   // float 字串
        float fLongitude;
        int emptyID;

        // The non-short-circuit | evaluates both tests; either string being empty after trim shows
        // the combined message and saves nothing.
        if (strSatName.equals("") | strLongitude.equals("")) {
            String msg = this.getString(R.string.sat_name) +
                    " , " +
                    this.getString(R.string.longitude) +
                    " " +
                    this.getString(R.string.cant_empty);

            Toast.makeText(SatAMD.this, msg, Toast.LENGTH_SHORT).show();
            Log.e("CSM_DEBUG",
                    new Throwable().getStackTrace()[0].getFileName() + ", " +
                            new Throwable().getStackTrace()[0].getLineNumber() + ": " + msg);
        } else {
            // A whole number gets ".0" appended so the substring below always finds a decimal
            // point.
            int i = strLongitude.indexOf('.');
            if (-1 == i) { // 沒找到小數點
                strLongitude = strLongitude + ".0";
            }
            // 只保留小數點後一位 (小數點在結尾時不超出長度)
            strfloatLongitude = strLongitude.substring(0, Math.min(strLongitude.indexOf('.')+2, strLongitude.length()));
            // Parsing and printing again makes text such as "5." into "5.0", the form stored on
            // update.
            fLongitude = Float.valueOf(strfloatLongitude);
            strfloatLongitude = String.valueOf(fLongitude);

            ContentValues newdata = new ContentValues();
            if (bEDIT) {
                // 輸入值塞進物件裡
                newdata.put("sat_name", strSatName);
                newdata.put("longitude", strfloatLongitude);
                // Each setting is saved as the index that comm.getIndex returns for its label in
                // the matching array, which is the form onCreate reads back.
                newdata.put("longitude_direct", comm.getIndex(comm.AlertDialogItemsDirection, tvDirection));
                newdata.put("lnb_power", comm.getIndex(comm.AlertDialogItemsLnbPower, tvLNB_Power));
                newdata.put("lnb1", comm.getIndex(comm.AlertDialogItemsLnbFrequency, tvLNB_Frequency));
                newdata.put("switch_22K", comm.getIndex(comm._22kArray, tv22k));
                newdata.put("diseqc10", comm.getIndex(comm.AlertDialogItemsDiseqc_10, tvDiseqc_10));
                newdata.put("diseqc11", comm.getIndex(comm.AlertDialogItemsDiseqc_11, tvDiseqc_11));

                // SQL Update
                sdb.update("sat", newdata, "sat_id=?", new String[]{sat_id});

                setResult(RESULT_OK,intent);    // 告知呼叫端要 REFRESH!
                finish();
            } else {
                // The same id is used for the new "sat" row and as the "sat_id" of the "tp" row
                // inserted below, which links the two.
                emptyID = comm.getEmptyIDFromTable("sat", "sat_id");
                // 輸入值塞進物件裡
                newdata.put("sat_id", emptyID);
                newdata.put("sat_name", edtSatName.getText().toString().trim());
                // On this path the trimmed field text is stored as it is, not the normalized
                // strfloatLongitude.
                newdata.put("longitude", edtLongitude.getText().toString().trim());
                newdata.put("longitude_direct", comm.getIndex(comm.AlertDialogItemsDirection, tvDirection));
                newdata.put("lnb_power", comm.getIndex(comm.AlertDialogItemsLnbPower, tvLNB_Power));
                newdata.put("lnb1", comm.getIndex(comm.AlertDialogItemsLnbFrequency, tvLNB_Frequency));
                newdata.put("switch_22K", comm.getIndex(comm._22kArray, tv22k));
                newdata.put("diseqc10", comm.getIndex(comm.AlertDialogItemsDiseqc_10, tvDiseqc_10));
                newdata.put("diseqc11", comm.getIndex(comm.AlertDialogItemsDiseqc_11, tvDiseqc_11));

                // SQL Insert
                sdb.insert("sat", null, newdata);

                // 新增後直接塞一筆 TP
                newdata.clear();
                newdata.put("sat_id", emptyID);
                // A fresh "tp_id" is looked up in the "tp" table; frequency, polar and symbol rate
                // are fixed values.
                newdata.put("tp_id",comm.getEmptyIDFromTable("tp", "tp_id"));
                newdata.put("frequency","12354");
                newdata.put("polar",1);
                newdata.put("symbol_rate","43000");

                // SQL Insert
                sdb.insert("tp", null, newdata);

                setResult(RESULT_OK,intent);    // 告知呼叫端要 REFRESH!
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database handle before its helper; the null checks cover a destroy that
        // happens before onCreate assigned them.
        if (null != sdb) {
            sdb.close();
        }

        if (null != dbHelper) {
            dbHelper.close();
        }
    }
}
