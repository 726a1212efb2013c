/*
 * An Android screen that detects which satellite the dish points at by trying, one at a time, the
 * transponders flagged for detection in a chosen country. A background thread posts a message to
 * hdCheckLockState every second, chosen by iCheckLockState. State 0 sends the current transponder
 * of cDetectedTp to the Wi-Fi client thread. State 1 polls comm.bIsLock, and either shows the
 * matching satellite name or moves the cursor on after a few polls. The start button, the handler
 * and the timer thread all work through the shared cursor and the two state counters, and
 * onDestroy stops the loop.
 */
package com.melsaro.ssf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class Detected extends Activity {

    private Intent intent;
    private ConstraintLayout
            ConstraintLayoutBackIcon,
            constraintLayoutCountryDetected,
            constraintLayoutSatNameDetected;
    private TextView
            tvPageTitle,
            tvCountryDetected,
            tvSatNamedetected;
    private ImageView ivWifiConn, ivMenu;
    private ProgressBar pbBattery;
    private LinearLayout llBattery;
    private Button btnStartDetected;
    private Common comm;
    private MyDatabaseHelper dbHelper;
    private SQLiteDatabase sdb;
    /**
     * Transponders to try for the chosen country; the current row is the transponder being tested.
     */
    private Cursor cDetectedTp;
    /**
     * -1 means idle, 0 means send the current transponder on the next tick, and 1 means poll the
     * lock flag.
     */
    private int iCheckLockState = -1;
    /**
     * Counts the lock polls since the last send; its parity also picks the flashing background
     * colour.
     */
    private int iCheckLockStateCount = 0;
    /**
     * Created in onCreate with no Looper argument, so it binds to the main thread and
     * handleMessage can touch views.
     */
    public Handler hdCheckLockState;
    private Thread timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detected);

        constraintLayoutCountryDetected = (ConstraintLayout) findViewById(R.id.constraintLayoutCountryDetected);
        constraintLayoutSatNameDetected = (ConstraintLayout) findViewById(R.id.constraintLayoutSatNameDetected);
        tvCountryDetected = (TextView) findViewById(R.id.tvCountryDetected);
        tvSatNamedetected = (TextView) findViewById(R.id.tvSatNamedetected);
        btnStartDetected = (Button) findViewById(R.id.btnStartDetected);

        intent = getIntent();
        ConstraintLayoutBackIcon = (ConstraintLayout) findViewById(R.id.ConstraintLayoutBackIcon);
        tvPageTitle = (TextView) findViewById(R.id.tvPageTitle);
        ivWifiConn = (ImageView) findViewById(R.id.ivWifiConn);
        ivMenu = (ImageView) findViewById(R.id.ivMenuIcon);
        pbBattery = (ProgressBar) findViewById(R.id.pbBattery);
        llBattery = (LinearLayout) findViewById(R.id.llBattery);

        tvPageTitle.setText(R.string.detect_satellite_name);
        ivWifiConn.setVisibility(View.GONE);
        pbBattery.setVisibility(View.GONE);
        llBattery.setVisibility(View.GONE);

        ConstraintLayoutBackIcon.setVisibility(View.VISIBLE);
        ConstraintLayoutBackIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back returns RESULT_CANCELED along with the launching intent.
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });

        comm = new Common(Detected.this);
        dbHelper = new MyDatabaseHelper(Detected.this);
        sdb = dbHelper.getReadableDatabase();

        // The saved country is stored as an index into comm.Country, so the config string must
        // parse as an integer.
        tvCountryDetected.setText(comm.Country[Integer.valueOf(comm.getConfig("Detected_Country"))]);
        // Placeholder text until a detection succeeds.
        tvSatNamedetected.setText("NULL");

        constraintLayoutCountryDetected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(Detected.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setSingleChoiceItems(
                                comm.Country, comm.getIndex(comm.Country, tvCountryDetected),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Stores the index as a string, which this screen reads
                                        // back on start and in the transponder query.
                                        comm.saveConfig("Detected_Country", String.valueOf(which));
                                        tvCountryDetected.setText(comm.Country[which]);
                                        dialog.dismiss();
                                    }
                                }
                        ).setNegativeButton(R.string.cancel, null).show();
            }
        });

        btnStartDetected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Matches transponders on the saved country index with detect='1', ordered by
                // sat_id so that satellites are tried in order.
                String sql = "select * from tp where country='" + comm.getConfig("Detected_Country") + "' and detect='1' order by sat_id";
                // Closes the cursor from any earlier scan before replacing it.
                if (cDetectedTp != null)
                    cDetectedTp.close();
                cDetectedTp = sdb.rawQuery(sql, null);

                if (cDetectedTp.getCount() == 0) {
                    Toast.makeText(Detected.this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
                    Log.e("CSM_DEBUG", "" + new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": cant_empty");
                } else {
                    cDetectedTp.moveToFirst();
                    // Arms the timer loop; its next tick sends the first transponder.
                    iCheckLockState = 0;
                }
            }
        });

        hdCheckLockState = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Sends by tp_id only, so SendSatTpDataToWifi looks the row up by
                        // transponder. State moves to 1 even when nothing could be sent, so the
                        // scan still advances while disconnected.
                        SendSatTpDataToWifi(null, cDetectedTp.getString(cDetectedTp.getColumnIndex("tp_id")), 0, null);
                        iCheckLockState = 1;
                        iCheckLockStateCount = 0;
                        break;
                    case 1:
                        tvSatNamedetected.setText(getString(R.string.detecting) + "...");
                        btnStartDetected.setEnabled(false);
                        // On lock, the current transponder is joined back to its satellite to get
                        // the name to show.
                        if (comm.bIsLock) {
                            String sql = "select a.sat_id, a.sat_name, b.tp_id from sat as a, tp as b where a.sat_id = b.sat_id and b.tp_id=" + cDetectedTp.getString(cDetectedTp.getColumnIndex("tp_id"));
                            Cursor cSat = sdb.rawQuery(sql, null);

                            if (cSat.getCount() == 0) {
                                Toast.makeText(Detected.this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
                            } else {
                                cSat.moveToFirst();
                                tvSatNamedetected.setText(cSat.getString(cSat.getColumnIndex("a.sat_name")));
                                // Stops polling, re-enables the button and saves this transponder
                                // as the current one.
                                iCheckLockState = -1;
                                btnStartDetected.setEnabled(true);
                                comm.saveConfig("CurrentTpID", cDetectedTp.getString(cDetectedTp.getColumnIndex("tp_id")));
                            }
                            cSat.close();
                        } else {
                            // Worked trace with no lock: polls at count 0 and 1 do nothing, and
                            // the poll at count 2 resets to state 0 and advances. Each transponder
                            // therefore gets about three one-second polls before the next one is
                            // sent.
                            if (iCheckLockStateCount > 1) {
                                iCheckLockState = 0;
                                iCheckLockStateCount = 0;
                                // Running past the last row ends the scan, and the screen reports
                                // that it finished.
                                if (cDetectedTp.moveToNext() == false) {
                                    iCheckLockState = -1;
                                    tvSatNamedetected.setText(getString(R.string.scan_finish));
                                    btnStartDetected.setEnabled(true);
                                }
                            }
                        }

                        // The colour check runs after the count may have been reset to 0, so the
                        // background flashes between dark and light while polling.
                        if (iCheckLockStateCount % 2 == 0) {
                            constraintLayoutSatNameDetected.setBackgroundColor(getResources().getColor(R.color.holo_orange_dark));
                        } else {
                            constraintLayoutSatNameDetected.setBackgroundColor(getResources().getColor(R.color.holo_orange_light));
                        }
                        iCheckLockStateCount++;
                        break;
                }
            }
        };

        CheckLockState();
    }

    /**
     * The loop ends when onDestroy interrupts the thread.
     */
    private void CheckLockState() {
        // Posts the current lock-check state to the handler once per second
        timer = new Thread() {
            public void run() {
                while (true)
                    try {
                        // A message is obtained on every tick but is posted only in states 0 and
                        // 1; in state -1 the thread just sleeps.
                        Message msg = hdCheckLockState.obtainMessage();

                        if (0 == iCheckLockState) {
                            msg.what = 0;
                            hdCheckLockState.sendMessage(msg);
                        } else if (1 == iCheckLockState) {
                            msg.what = 1;
                            hdCheckLockState.sendMessage(msg);
                        }

                        // An interrupt that arrives while the thread is not sleeping sets its
                        // flag, so this sleep then throws at once and the loop still exits.
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
            }
        };
        timer.start();
    }

    /**
     * Builds a tuning command and posts it to the client thread. SatID selects by satellite,
     * otherwise TpID selects by transponder. iType 2 sends SendString as is under flag "2", and
     * any other value builds the command from the database under flag "0".
     */
    private void SendSatTpDataToWifi(String SatID, String TpID, int iType, String SendString) {
        // Without a connection this only warns the user and sends nothing.
        if (ClientThread.APP_CONN == false) {
            Log.e("CSM_DEBUG", "" + new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": disconnect");
            Toast.makeText(Detected.this, R.string.disconnect, Toast.LENGTH_LONG).show();
        } else {
            // The dialog is cosmetic: a helper thread dismisses it after about 300 ms, whatever
            // happens to the send.
            final ProgressDialog pd = ProgressDialog.show(Detected.this, null, getText(R.string.sending));
            new Thread() {
                public void run() {
                    try {
                        sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    pd.dismiss();
                }
            }.start();

            String sql = null;

            if (2 == iType) {
                sql = comm.ToWifiAddFlag("2", SendString);
            } else {
                if (SatID != null) {
                    sql = "and b.sat_id = " + SatID;
                } else {
                    sql = "and b.tp_id = " + TpID;
                }

                // Only the first row, ordered by tp_id, is used, so a satellite-wide match sends
                // its lowest transponder.
                Cursor cFavo = sdb.rawQuery("select a.sat_id, a.lnb1, a.lnb2, a.diseqc11, a.diseqc12_pos, a.diseqc_version, a.diseqc10, a.lnb_power, a.switch_22K, a.switch_12V, a.longitude_direct, a.reserved, a.longitude, a.sat_name, a.unicable_para, b.tp_id, b.frequency, b.symbol_rate, b.polar from sat as a, tp as b where a.sat_id = b.sat_id " + sql + " order by b.tp_id ", null);
                if (cFavo.getCount() == 0) {
                    Log.e("CSM_DEBUG", "" + new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": cant_empty");
                    Toast.makeText(Detected.this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
                    sql = null;
                } else {
                    cFavo.moveToFirst();
                    // The 22K value sent is derived from the satellite's 22K setting together with
                    // the transponder frequency.
                    int ap22K = comm.get22Kfrom22K(cFavo.getInt(cFavo.getColumnIndex("a.switch_22K")), cFavo.getInt(cFavo.getColumnIndex("b.frequency")));
                    // A comma-separated record: two fixed leading fields, then satellite LNB and
                    // DiSEqC settings with fixed fields between them, power, the derived 22K
                    // value, longitude direction, and the transponder frequency, symbol rate and
                    // polarity.
                    String SucFavoSat = "1,0," + cFavo.getString(cFavo.getColumnIndex("a.lnb1")) + "," + "0" + "," + cFavo.getString(cFavo.getColumnIndex("a.diseqc11")) + "," + "0" + "," + "2" + "," + cFavo.getString(cFavo.getColumnIndex("a.diseqc10")) + "," + cFavo.getString(cFavo.getColumnIndex("a.lnb_power")) + "," + String.valueOf(ap22K) + "," + cFavo.getString(cFavo.getColumnIndex("a.longitude_direct")) + "," + cFavo.getString(cFavo.getColumnIndex("b.frequency")) + "," + cFavo.getString(cFavo.getColumnIndex("b.symbol_rate")) + "," + cFavo.getString(cFavo.getColumnIndex("b.polar"));
                    sql = comm.ToWifiAddFlag("0", SucFavoSat);
                }
                cFavo.close();
            }

            try {
                Message msg = new Message();
                // 0x0345 is the message code that the client thread's revHandler takes as data to
                // send. If no row matched, sql is null, and nothing is sent.
                msg.what = 0x0345;
                msg.obj = sql.toString();

                // Hands the command to the shared client thread's handler, which does the network
                // write.
                MainActivity.clientThread.revHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the timer thread and drops the messages it has already posted.
        iCheckLockState = -1;
        timer.interrupt();
        hdCheckLockState.removeCallbacksAndMessages(null);
        // Releases the transponder cursor, which may still be open from the last scan.
        if (cDetectedTp != null)
            cDetectedTp.close();
        super.onDestroy();
    }
}
