/*
 * Screen for adding or editing one transponder row in the local tp table. A tp_id extra selects
 * edit mode, which loads that row into the frequency, symbol rate and polarisation fields; without
 * it, a new row is made under the sat_id extra. Saving checks that both text fields are filled and
 * pass comm.checkTpPara, then updates or inserts the row and finishes with RESULT_OK. The back
 * icon finishes with RESULT_CANCELED. The database opened in onCreate stays open for the save
 * handler and is closed in onDestroy.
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

public class TpAMD extends Activity {

    //region my code
    private Common comm;
    private MyDatabaseHelper dbHelper;
    private SQLiteDatabase sdb;
    /**
     * True when editing an existing transponder. It is decided once, from whether the tp_id extra
     * was present.
     */
    private boolean bEDIT= false;

    private String tp_id, sat_id;
    private RelativeLayout rlPol;
    private EditText edtFreq, edtSym_rate;
    private TextView tvPol;
    private Button btSaveOK;
    private ImageView ivMenu, ivWifiConn;
    private ProgressBar  pbBattery;
    private LinearLayout llBattery;
    private Intent intent;
    private TextView tvPageTitle;
    private ConstraintLayout ConstraintLayoutBackIcon, ConstraintLayoutSaveOK;
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tp_amd);

        //region my code
        ConstraintLayoutBackIcon =(ConstraintLayout) findViewById(R.id.ConstraintLayoutBackIcon);

        tvPageTitle=(TextView)findViewById(R.id.tvPageTitle);
        ///////////////////////////////////////////////////////////////// region status bar
        ivWifiConn=(ImageView)findViewById(R.id.ivWifiConn);
        ivMenu=(ImageView)findViewById(R.id.ivMenuIcon);
        ////////////////////////////////////////////////////////////////// endregion of status bar

        btSaveOK=(Button)findViewById(R.id.btSaveOK);
        ConstraintLayoutSaveOK=(ConstraintLayout) findViewById(R.id.ConstraintLayoutSaveOK);

        ////////////////////////////////////////////////////////////////////
        pbBattery=(ProgressBar) findViewById(R.id.pbBattery);
        llBattery=(LinearLayout) findViewById(R.id.llBattery);

        ///////////////////////////////////////////////////////////////////////
        tvPageTitle.setText(R.string.tp_edit);
        btSaveOK.setText(R.string.save);

        // Hide the unused status-bar items and show the back and save controls.
        ivWifiConn.setVisibility(View.GONE);
        pbBattery.setVisibility(View.GONE);
        llBattery.setVisibility(View.GONE);

        ConstraintLayoutBackIcon.setVisibility(View.VISIBLE);
        btSaveOK.setVisibility(View.VISIBLE);
        ConstraintLayoutSaveOK.setVisibility(View.VISIBLE);

        comm=new Common(this);
        dbHelper=new MyDatabaseHelper(this);
        // One database handle is kept for the activity's lifetime. Both the lookup below and the
        // save handler use it.
        sdb=dbHelper.getReadableDatabase();

        intent=getIntent();
        tp_id=intent.getStringExtra("tp_id");
        sat_id=intent.getStringExtra("sat_id");

        bEDIT=tp_id!=null;

        rlPol=(RelativeLayout) findViewById(R.id.rlTpAdd_Pol);
        edtFreq=(EditText) findViewById(R.id.edtTpAdd_freq);
        edtSym_rate=(EditText) findViewById(R.id.edtTpAdd_sym_rate);
        tvPol=(TextView) findViewById(R.id.tvTpAdd_Pol);

        // This array must be loaded before the lookup below, because the stored polar column is an
        // index into it.
        comm.AlertDialogItemsPolArray = getResources().getStringArray(R.array.polar_array);

        if (bEDIT) {
            Cursor cursor = sdb.rawQuery("select * from tp where tp_id=?", new String[]{tp_id});
            // An unknown tp_id shows a toast and finishes. finish() does not stop onCreate, so the
            // rest of the setup still runs.
            if (cursor.getCount() == 0) {
                Toast.makeText(this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
                Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": cant_empty");
                finish();
            } else {
                cursor.moveToFirst();
                edtFreq.setText(cursor.getString(cursor.getColumnIndex("frequency")));
                // polar holds an array index; for example, 1 shows the second polar_array entry.
                tvPol.setText(comm.AlertDialogItemsPolArray[cursor.getInt(cursor.getColumnIndex("polar"))]);
                edtSym_rate.setText(cursor.getString(cursor.getColumnIndex("symbol_rate")));
            }
            cursor.close();

        } else {
            // New transponders default to the first polarisation.
            tvPol.setText(comm.AlertDialogItemsPolArray[0]);
        }

        rlPol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list opens on the item comm.getIndex gives for the array and tvPol. A pick
                // only changes tvPol; nothing is saved until the save button is pressed.
                new AlertDialog.Builder(TpAMD.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setSingleChoiceItems(comm.AlertDialogItemsPolArray,
                                comm.getIndex(comm.AlertDialogItemsPolArray, tvPol), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        tvPol.setText(comm.AlertDialogItemsPolArray[whichButton]);

                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });

        btSaveOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String freq = edtFreq.getText().toString().trim();
                String sym_rate=edtSym_rate.getText().toString().trim();

                // The polarisation is read back from the label through comm.getIndex, so the saved
                // value is an array index, the same form the edit lookup reads.
                int pol=comm.getIndex(comm.AlertDialogItemsPolArray,tvPol);


                //region check
                boolean t, f, s;
                boolean ALL_OK, NOT_EMPTY;

                // 1. Check empty
                t=freq.equals("")==false;
                s=sym_rate.equals("")==false;

                // NOT_EMPTY is kept apart from ALL_OK so that a failed save can tell an empty
                // field from an invalid one and show the matching toast.
                NOT_EMPTY= (t & s);
                ALL_OK= NOT_EMPTY;

                // 2. If not empty, check input value
                if (ALL_OK) {
                    // Both checks also receive the polarisation index, so a value's validity can
                    // depend on it.
                    f=comm.checkTpPara("frequency",freq,pol);
                    t=comm.checkTpPara("symbol_rate",sym_rate,pol);

                    ALL_OK= (f & t);
                }
                //endregion

                if (ALL_OK) {
                    // Frequency and symbol rate are stored as the trimmed text that was typed;
                    // polar is stored as its index.
                    ContentValues cv=new ContentValues();
                    cv.put("frequency",freq);
                    cv.put("polar",pol);
                    cv.put("symbol_rate",sym_rate);

                    if (bEDIT) {
                        // Editing rewrites only these three columns; tp_id and sat_id stay
                        // unchanged.
                        sdb.update("tp",cv,"tp_id=?",new String[]{tp_id});

                        setResult(RESULT_OK, intent);

                        finish();
                    } else {
                        // A new row gets its id from comm.getEmptyIDFromTable on the tp_id column
                        // and is tied to the sat_id extra. That id is also saved as CurrentTpID.
                        int new_tp_id_int=comm.getEmptyIDFromTable("tp","tp_id");

                        cv.put("sat_id",sat_id);
                        cv.put("tp_id",new_tp_id_int);

                        sdb.insert("tp",null,cv);

                        comm.saveConfig("CurrentTpID",String.valueOf(new_tp_id_int));

                        setResult(RESULT_OK, intent);

                        finish();
                    }

                } else if (NOT_EMPTY) {
                    Toast.makeText(TpAMD.this, R.string.invalid_tp, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TpAMD.this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });

        ConstraintLayoutSaveOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The larger save area forwards to the button, so both run the same checks and the
                // same save.
                btSaveOK.performClick();
            }
        });

        ConstraintLayoutBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, intent);

                finish();
            }
        });
        //endregion
    }

    //region my code
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null checks cover the case where the activity is destroyed before onCreate opened
        // these.
        if (sdb!=null) sdb.close();
        if (dbHelper!=null) dbHelper.close();
    }
//endregion
}
