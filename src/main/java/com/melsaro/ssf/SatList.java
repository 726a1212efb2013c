/*
 * Shows the satellites stored in the local SQLite sat table, lets the user pick one, add, delete
 * or modify entries, and sync satellite and transponder data with the device over the Wi-Fi
 * client. setSatDataList builds the list from the database and runs again after a delete, after
 * SatAMD returns RESULT_OK and after a successful sync. Tapping a row moves the in-memory TpID to
 * that satellite's first transponder, and TpID is written to the CurrentTpID config only when OK
 * or the system back key is pressed. Both sync directions post command strings to
 * ClientThread.revHandler and first start CheckSyncState, whose background thread polls
 * Common.SatTotalReceive and reports through hdCheckSyncState, which re-enables the buttons. The
 * database opened in onCreate is shared by every query and delete here and is closed in onDestroy.
 */
package com.melsaro.ssf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SatList extends Activity {

    private ImageView ivWifiConn, ivMenu;
    private TextView tvPageTitle;
    private Button btSaveOK;
    private ConstraintLayout ConstraintLayoutBackIcon, ConstraintLayoutSaveOK;
    private LinearLayout llBattery;
    private ProgressBar pbBattery;
    private ListView lv_sat_list;
    private SimpleAdapter saSat;
    /**
     * Row maps for the list, keyed by the adapter's from-field names plus sat_id; setSatDataList
     * rebuilds this from scratch on every call.
     */
    private List<Map<String, Object>> SatDataList;
    private Common comm;
    private Intent intent;
    private MyDatabaseHelper dbHelper;
    /**
     * Opened once in onCreate and used for every query and both deletes on this screen; closed
     * together with its helper in onDestroy.
     */
    private SQLiteDatabase sdb;
    /**
     * Transponder id of the current selection, loaded from the CurrentTpID config; row clicks
     * change it in memory and only btSaveOK writes it back.
     */
    private String TpID;
    private ConstraintLayout ConstraintLayoutSync;
    private Button btnSyncDToP, btnSyncPToD;
    /**
     * Created at the end of onCreate; the CheckSyncState thread posts its result here so the
     * dialogs and button changes run on the thread that created the handler.
     */
    public Handler hdCheckSyncState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sat_list);

        ConstraintLayoutBackIcon = (ConstraintLayout) findViewById(R.id.ConstraintLayoutBackIcon);
        tvPageTitle = (TextView) findViewById(R.id.tvPageTitle);
        ivWifiConn = (ImageView) findViewById(R.id.ivWifiConn);
        ivMenu = (ImageView) findViewById(R.id.ivMenuIcon);
        btSaveOK = (Button) findViewById(R.id.btSaveOK);
        ConstraintLayoutSaveOK = (ConstraintLayout) findViewById(R.id.ConstraintLayoutSaveOK);
        lv_sat_list = (ListView) findViewById(R.id.lv_sat_list);
        pbBattery = (ProgressBar) findViewById(R.id.pbBattery);
        llBattery = (LinearLayout) findViewById(R.id.llBattery);
        btnSyncDToP = (Button) findViewById(R.id.btnSyncDToP);
        btnSyncPToD = (Button) findViewById(R.id.btnSyncPToD);
        ConstraintLayoutSync = (ConstraintLayout) findViewById(R.id.ConstraintLayoutSync);

        // Common.device_mode "SSF-1" hides the sync panel; any other mode shows it.
        if (Common.device_mode.equals("SSF-1")) {
            ConstraintLayoutSync.setVisibility(View.GONE);
        } else {
            ConstraintLayoutSync.setVisibility(View.VISIBLE);
        }

        intent = this.getIntent();
        comm = new Common(this);
        dbHelper = new MyDatabaseHelper(this);
        sdb = dbHelper.getReadableDatabase();
        tvPageTitle.setText(R.string.satellite_list);
        btSaveOK.setText(R.string.ok);

        ivWifiConn.setVisibility(View.GONE);
        pbBattery.setVisibility(View.GONE);
        llBattery.setVisibility(View.GONE);
        ConstraintLayoutBackIcon.setVisibility(View.VISIBLE);
        btSaveOK.setVisibility(View.VISIBLE);
        ConstraintLayoutSaveOK.setVisibility(View.VISIBLE);

        // Loaded before the list is built, so pressing OK without clicking a row saves the same id
        // back.
        TpID = comm.getConfig("CurrentTpID");
        setSatDataList();

        lv_sat_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's map carries sat_id, which the adapter keeps as data but does
                // not display.
                Map<String, ?> smap = (Map<String, ?>) parent.getItemAtPosition(position);
                // order by tp_id makes the satellite's lowest tp_id its default transponder; e.g.
                // tp_ids 7, 3 and 12 give 3.
                Cursor cursor = sdb.rawQuery("select tp_id from tp where sat_id=? order by tp_id", new String[]{smap.get("sat_id").toString()});
                // A satellite with no transponders leaves TpID unchanged and only shows the toast.
                if (cursor.getCount() == 0) {
                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": cant_empty");
                    Toast.makeText(SatList.this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
                } else {
                    cursor.moveToFirst();
                    TpID = cursor.getString(cursor.getColumnIndex("tp_id"));
                }
                cursor.close();
            }
        });
        // Returning true consumes the long press, so the plain item click listener does not also
        // fire.
        lv_sat_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, final long id) {

                final Map<String, ?> map = (Map<String, ?>) parent.getItemAtPosition(position);
                int listCount = parent.getCount();
                // positionTmp is the neighbouring row, the one below or, for the last row, the one
                // above. If the satellite being deleted holds the current transponder, that
                // neighbour is clicked so TpID moves off the deleted satellite. In a single-row
                // list this gives -1, so the only satellite is kept instead.
                final int positionTmp = (position == listCount - 1) ? position - 1 : position + 1;
                AlertDialog.Builder ad_list = new AlertDialog.Builder(SatList.this);
                ad_list.setIcon(R.mipmap.ic_launcher);
                ad_list.setTitle(R.string.app_name);
                // Item order fixes the indexes used by the switch below: 0 add, 1 delete, 2
                // modify.
                ad_list.setItems(new String[]{getString(R.string.add), getString(R.string.delete), getString(R.string.modify)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent SatListIntent = new Intent();
                        Bundle bundle = new Bundle();
                        switch (which) {
                            case 0:
                                // Add and modify both open SatAMD under SHOW_SAT_AMD_ACTIVITY;
                                // str1 tells it which mode, and onActivityResult reloads the list
                                // on RESULT_OK.
                                SatListIntent.setClass(SatList.this, SatAMD.class);
                                bundle.putString("str1", "SatListAdd");
                                SatListIntent.putExtras(bundle);
                                SatList.this.startActivityForResult(SatListIntent, Common.SHOW_SAT_AMD_ACTIVITY);
                                break;
                            case 1:
                                if (listCount == 1) {
                                    Toast.makeText(SatList.this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                // Computed when Delete is chosen, before the confirmation, by
                                // comparing the row's sat_id with comm.getSatIdFromCurrentTp().
                                boolean isCurrentSat = map.get("sat_id").toString().equals(comm.getSatIdFromCurrentTp());
                                new AlertDialog.Builder(SatList.this)
                                        .setTitle(R.string.app_name)
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                if (isCurrentSat) {
                                                    // performItemClick runs the item click listener for
                                                    // the neighbouring row, so TpID becomes that
                                                    // satellite's first transponder before the rows are
                                                    // removed; if the neighbour has no transponders,
                                                    // TpID is left as it was.
                                                    lv_sat_list.performItemClick(view, positionTmp, id);
                                                }

                                                // Transponders go first, so no tp row is left
                                                // holding the sat_id removed by the next statement.
                                                String sql_tp_del = "delete from tp where sat_id=?";
                                                sdb.execSQL(sql_tp_del, new Object[]{map.get("sat_id").toString()});

                                                String sql_sat_del = "delete from sat where sat_id=?";
                                                sdb.execSQL(sql_sat_del, new Object[]{map.get("sat_id").toString()});

                                                // Reload so the list contents and row numbers
                                                // reflect the deletion.
                                                setSatDataList();
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .show();

                                break;
                            case 2:
                                // Only modify passes sat_id, trimmed, so SatAMD knows which
                                // satellite to load.
                                SatListIntent.putExtra("sat_id", map.get("sat_id").toString().trim());
                                SatListIntent.setClass(SatList.this, SatAMD.class);
                                bundle.putString("str1", "SatListMod");
                                SatListIntent.putExtras(bundle);
                                SatList.this.startActivityForResult(SatListIntent, Common.SHOW_SAT_AMD_ACTIVITY);
                                break;
                        }
                    }
                });
                ad_list.show();
                return true;
            }
        });
        ConstraintLayoutBackIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back icon returns without saving TpID, unlike btSaveOK and the system back
                // key.
                SatList.this.setResult(Activity.RESULT_OK, intent);
                SatList.this.finish();
            }

        });
        btSaveOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Persist the selection before returning; the caller gets RESULT_OK with the
                // intent this screen was launched with.
                comm.saveConfig("CurrentTpID", TpID);

                SatList.this.setResult(Activity.RESULT_OK, intent);
                SatList.this.finish();
            }
        });
        ConstraintLayoutSaveOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btSaveOK.performClick();
            }

        });

        // The enabled state reflects the connection only at creation; each click checks
        // ClientThread.APP_CONN again because the link can drop later.
        btnSyncDToP.setEnabled(ClientThread.APP_CONN);
        btnSyncPToD.setEnabled(ClientThread.APP_CONN);

        btnSyncDToP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ClientThread.APP_CONN == false) {
                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + "disconnect");
                    Toast.makeText(SatList.this, R.string.disconnect, Toast.LENGTH_SHORT).show();
                    return;
                }

                new AlertDialog.Builder(SatList.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(getString(R.string.sync) + ": " + getString(R.string.ssf_to_app) + "\r\n" + "\n" + "(" + getString(R.string.will_be_overlay_satellite_and_tp_data) + ")")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The progress dialog and polling thread start before the request
                                // goes out, and the buttons stay disabled until hdCheckSyncState
                                // re-enables them.
                                CheckSyncState();
                                btnSyncDToP.setEnabled(false);
                                btnSyncPToD.setEnabled(false);

                                String cmdSt = String.format("%d", 1);
                                // Device-to-app request: command 8 with argument "1", wrapped by
                                // comm.ToWifiAddFlag and posted to ClientThread.revHandler with
                                // what 837, the code every outgoing message in this class uses.
                                String msg = comm.ToWifiAddFlag(String.valueOf(8), cmdSt);
                                Message msg1 = new Message();
                                msg1.what = 837;
                                msg1.obj = msg.toString();
                                ClientThread.revHandler.sendMessage(msg1);

                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });

        btnSyncPToD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ClientThread.APP_CONN == false) {
                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + "disconnect");
                    Toast.makeText(SatList.this, R.string.disconnect, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same ordering as setSatDataList: east satellites (longitude_direct 0) by
                // longitude descending, then west ones ascending, so the device receives them in
                // list order.
                final Cursor c = sdb.rawQuery("select * from (select * from sat where longitude_direct = 0 order by longitude DESC) t1 " +
                        "UNION ALL " +
                        "select * from (select * from sat where longitude_direct = 1 order by longitude) t2 ", null);
                // Nothing to send: the cursor is closed here and the confirmation dialog is never
                // shown.
                if (c.getCount() == 0) {
                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + "cant_empty");
                    Toast.makeText(SatList.this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
                    c.close();
                    return;
                }

                new AlertDialog.Builder(SatList.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(getString(R.string.sync) + ": " + getString(R.string.app_to_ssf) + "\r\n" + "\n" + "(" + getString(R.string.will_be_overlay_satellite_and_tp_data) + ")")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CheckSyncState();
                                btnSyncDToP.setEnabled(false);
                                btnSyncPToD.setEnabled(false);

                                // The announced count is the smaller of the row count and
                                // Common.SYNC_SAT_NUM_MAX; e.g. 5 rows under a larger cap give
                                // "5".
                                String cmdSt = String.format("%d", (c.getCount() <= Common.SYNC_SAT_NUM_MAX) ? c.getCount() : Common.SYNC_SAT_NUM_MAX);
                                String msg = comm.ToWifiAddFlag(String.valueOf(Common.WIFI_SYNC_P_TO_D_START), cmdSt);
                                Message msg1 = new Message();
                                msg1.what = 837;
                                msg1.obj = msg.toString();
                                ClientThread.revHandler.sendMessage(msg1);

                                // Pause after the start command before the data lines follow.
                                Common.DelayMs(1000);

                                int satCnt = c.getCount();
                                int pID = 0;

                                // Satellites go out in cursor order with index i; i reaching
                                // SYNC_SAT_NUM_MAX stops the loop, matching the count announced in
                                // the start command.
                                for (int i = 0; i < satCnt; i++) {

                                    if (i == Common.SYNC_SAT_NUM_MAX) {
                                        break;
                                    }
                                    c.moveToPosition(i);

                                    // Satellite line: command, index, sat_id, sat_name, lnb1,
                                    // switch_22K, diseqc10, diseqc11, longitude, longitude_direct,
                                    // comma-separated with each field trimmed. Unlike start and
                                    // stop, data lines are sent without ToWifiAddFlag.
                                    cmdSt = String.valueOf(Common.WIFI_SYNC_P_TO_D_SAT) + "," +
                                            String.valueOf(i) + "," +
                                            c.getString(c.getColumnIndex("sat_id")).trim() + "," +
                                            c.getString(c.getColumnIndex("sat_name")).trim() + "," +
                                            c.getString(c.getColumnIndex("lnb1")).trim() + "," +
                                            c.getString(c.getColumnIndex("switch_22K")).trim() + "," +
                                            c.getString(c.getColumnIndex("diseqc10")).trim() + "," +
                                            c.getString(c.getColumnIndex("diseqc11")).trim() + "," +
                                            String.valueOf(c.getFloat(c.getColumnIndex("longitude"))).trim() + "," +
                                            c.getString(c.getColumnIndex("longitude_direct")).trim();

                                    msg1 = new Message();
                                    msg1.what = 837;
                                    msg1.obj = cmdSt.toString();
                                    ClientThread.revHandler.sendMessage(msg1);

                                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + cmdSt);

                                    // Transponders of the current satellite, in ascending
                                    // frequency.
                                    String sql = "select * from tp " +
                                            " where sat_id=?" +
                                            " order by frequency";
                                    Cursor cursor = sdb.rawQuery(sql, new String[]{c.getString(c.getColumnIndex("sat_id")).trim()});
                                    // A satellite without transponders has already had its own
                                    // line sent; its transponders are skipped and pID stays the
                                    // same.
                                    if (cursor.getCount() == 0) {
                                        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + "cant_empty");
                                        Toast.makeText(SatList.this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
                                        cursor.close();
                                        continue;
                                    }

                                    for (int i2 = 0; i2 < cursor.getCount(); i2++) {
                                        // Transponder indexes run on across satellites: pID counts
                                        // those sent for earlier satellites, so satellite 0 with 3
                                        // transponders uses 0 to 2 and satellite 1 then starts at
                                        // 3.
                                        int tpIndex = i2 + pID;
                                        // Reaching Common.SYNC_TP_NUM_MAX ends the whole sync
                                        // early: the stop command goes out with the same satellite
                                        // count as the start, the buttons are re-enabled here,
                                        // both cursors are closed and later transponders and
                                        // satellites are not sent.
                                        if (tpIndex >= Common.SYNC_TP_NUM_MAX) {

                                            Common.DelayMs(400);//延时等待6-->7

                                            cmdSt = String.format("%d", (c.getCount() <= Common.SYNC_SAT_NUM_MAX) ? c.getCount() : Common.SYNC_SAT_NUM_MAX);
                                            msg = comm.ToWifiAddFlag(String.valueOf(Common.WIFI_SYNC_P_TO_D_STOP), cmdSt);
                                            msg1 = new Message();
                                            msg1.what = 837;
                                            msg1.obj = msg.toString();
                                            ClientThread.revHandler.sendMessage(msg1);
                                            btnSyncDToP.setEnabled(true);
                                            btnSyncPToD.setEnabled(true);
                                            cursor.close();
                                            c.close();
                                            return;
                                        }

                                        cursor.moveToPosition(i2);
                                        // Transponder line: command, running index, sat_id,
                                        // frequency, symbol_rate, polar.
                                        cmdSt = String.valueOf(Common.WIFI_SYNC_P_TO_D_TP) + "," +
                                                String.valueOf(tpIndex) + "," +
                                                cursor.getString(cursor.getColumnIndex("sat_id")).trim() + "," +
                                                cursor.getString(cursor.getColumnIndex("frequency")).trim() + "," +
                                                cursor.getString(cursor.getColumnIndex("symbol_rate")).trim() + "," +
                                                cursor.getString(cursor.getColumnIndex("polar")).trim();
                                        msg1 = new Message();
                                        msg1.what = 837;
                                        msg1.obj = cmdSt.toString();
                                        ClientThread.revHandler.sendMessage(msg1);

                                        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + cmdSt);
                                    }
                                    // Advance the running index base by the number of transponders
                                    // this satellite sent.
                                    pID = pID + cursor.getCount();
                                    cursor.close();
                                }

                                Common.DelayMs(1000);//延时等待7-->8

                                // The count is read before c is closed, because a closed cursor
                                // can't be queried; the stop command repeats the start's capped
                                // count.
                                cmdSt = String.format("%d", (c.getCount() <= Common.SYNC_SAT_NUM_MAX) ? c.getCount() : Common.SYNC_SAT_NUM_MAX);
                                c.close();
                                msg = comm.ToWifiAddFlag(String.valueOf(Common.WIFI_SYNC_P_TO_D_STOP), cmdSt);
                                msg1 = new Message();
                                msg1.what = 837;
                                msg1.obj = msg.toString();
                                ClientThread.revHandler.sendMessage(msg1);

                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });

        // Messages from the CheckSyncState thread arrive here: what 0 means the sync failed, what
        // 1 means it succeeded. Both branches re-enable the sync buttons and clear the receive
        // counters for the next sync. A screen that is already destroyed only clears the counters.
        hdCheckSyncState = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Checked first because a dialog can't be shown on the window of a destroyed
                // activity.
                if (isDestroyed()) {
                    Common.SatTotalReceive = 0;
                    Common.TpTotalReceive = 0;
                    return;
                }
                switch (msg.what) {
                    // Failure, signalled by 9999 in Common.SatTotalReceive: only an error dialog
                    // is shown and the list isn't reloaded.
                    case 0:  //同步出错

                        new AlertDialog.Builder(SatList.this)
                                .setTitle(R.string.app_name)
                                .setIcon(R.mipmap.ic_launcher)
                                .setMessage(getString(R.string.sync_error_pls_try_again))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        btnSyncDToP.setEnabled(true);
                        btnSyncPToD.setEnabled(true);
                        Common.SatTotalReceive = 0;
                        Common.TpTotalReceive = 0;
                        break;
                    // Success: the counts appear in the dialog before being reset, and
                    // setSatDataList reloads the list from the database.
                    case 1:  //同步成功

                        new AlertDialog.Builder(SatList.this)
                                .setTitle(R.string.app_name)
                                .setIcon(R.mipmap.ic_launcher)
                                .setMessage(getString(R.string.sync) + ":" + "\r\n" + "\r\n" + "    " + getString(R.string.satellite) + ":" + "         " + Common.SatTotalReceive
                                        + "\r\n" + "    " + getString(R.string.transponder) + ": " + Common.TpTotalReceive)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();

                        setSatDataList();
                        btnSyncDToP.setEnabled(true);
                        btnSyncPToD.setEnabled(true);
                        Common.SatTotalReceive = 0;
                        Common.TpTotalReceive = 0;
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Rebuilds SatDataList and a new adapter from the sat table and scrolls to the satellite
     * holding the current transponder. With no rows it only shows a toast and leaves the existing
     * adapter in place, so rows shown before stay. Example: 13.0 E, 19.2 E and 5.0 W come out as
     * row 1 19.2 E, row 2 13.0 E, row 3 5.0 W.
     */
    public void setSatDataList() {

        SatDataList = new ArrayList<Map<String, Object>>();
        Cursor cursor = sdb.rawQuery("select * from (select sat_id, sat_name, lnb1, longitude, longitude_direct from sat where longitude_direct = 0 order by longitude DESC) t1 " +
                "UNION ALL " +
                "select * from (select sat_id, sat_name, lnb1, longitude, longitude_direct from sat where longitude_direct = 1 order by longitude) t2 ", null);
        if (cursor.getCount() == 0) {
            Toast.makeText(this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + "cant_empty");
        } else {
            int position = 0;
            // sat_id of the current transponder, used to choose the row scrolled to.
            String curSatId = comm.getSatIdFromCurrentTp();

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Map<String, Object> item = new HashMap<>();

                // Row numbers are 1-based, taken from the cursor position.
                item.put("tv_row_id", String.valueOf(cursor.getPosition() + 1));
                item.put("sat_id", cursor.getString(cursor.getColumnIndex("sat_id")));
                item.put("tv_sat_name", cursor.getString(cursor.getColumnIndex("sat_name")).trim());
                // lnb1 holds an index into comm.AlertDialogItemsLnbFrequency; the label at that
                // index is what the row shows.
                item.put("tv_lnb1", comm.AlertDialogItemsLnbFrequency[cursor.getInt(cursor.getColumnIndex("lnb1"))]);

                Float longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
                // longitude_direct "0" shows as E and any other value as W; e.g. 19.2 stored with
                // 0 gives "19.2 E".
                item.put("tv_longitude_direct", String.valueOf(longitude)
                        + " " + ((cursor.getString(cursor.getColumnIndex("longitude_direct")).equals("0")) ? "E" : "W"));

                SatDataList.add(item);

                // If several rows matched, the last one would win; no match leaves position 0, the
                // top of the list.
                if (cursor.getString(cursor.getColumnIndex("sat_id")).equals(curSatId))
                    position = cursor.getPosition();

                cursor.moveToNext();
            }
            // fields and the id array pair up by index, so tv_row_id fills the row-id view and so
            // on; sat_id has no view and stays data only.
            String[] fields = {"tv_row_id", "tv_sat_name", "tv_lnb1", "tv_longitude_direct"};
            saSat = new mySa(this, SatDataList, R.layout.item_sat_list, fields,
                    new int[]{
                            R.id.tv_sat_list_item_sat_row_id,
                            R.id.tv_sat_list_item_sat_name,
                            R.id.tv_sat_list_item_lnb_freq,
                            R.id.tv_sat_list_item_Long_dire,
                    }
            );

            lv_sat_list.setAdapter(saSat);
            lv_sat_list.setSelection(position);
        }
        cursor.close();
    }


    /**
     * Inflates item_sat_list itself when there is no recycled row, then lets SimpleAdapter bind
     * the mapped fields into that row.
     */
    public class mySa extends SimpleAdapter {
        public mySa(Context context, List<? extends Map<String, ?>> data,
                    int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LinearLayout.inflate(SatList.this.getBaseContext(), R.layout.item_sat_list, null);
            }
            row = super.getView(position, row, parent);
            return row;
        }
    }

    /**
     * Shows a progress dialog and starts a thread that polls Common.SatTotalReceive every 500 ms
     * until something sets it non-zero. A value of 9999 is reported to hdCheckSyncState as what 0
     * and any other value as what 1, with the dialog dismissed either way. While the counter stays
     * 0, the thread keeps polling and the dialog stays up.
     */
    private void CheckSyncState() {
        final ProgressDialog pd = ProgressDialog.show(SatList.this, null, getText(R.string.syncing));  //显示progressDialog
        new Thread() {
            @Override
            public void run() {

                while (Common.SatTotalReceive == 0) {

                    try {
                        Thread.sleep(500);//阻断500ms
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (9999 == Common.SatTotalReceive) {
                    pd.dismiss();// 关闭ProgressDialog
                    Message msgSt = hdCheckSyncState.obtainMessage();
                    msgSt.what = 0;
                    hdCheckSyncState.sendMessage(msgSt);
                } else if (Common.SatTotalReceive != 0) {
                    pd.dismiss();// 关闭ProgressDialog
                    Message msgSt = hdCheckSyncState.obtainMessage();
                    msgSt.what = 1;
                    hdCheckSyncState.sendMessage(msgSt);
                }
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only SatAMD results are handled; RESULT_OK means the sat table may have changed, so the
        // list is rebuilt.
        switch (requestCode) {
            case Common.SHOW_SAT_AMD_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    setSatDataList();
                }
                break;
        }
    }

    /**
     * System back behaves as OK and saves TpID; only the back icon leaves without saving.
     */
    @Override
    public void onBackPressed() {
        btSaveOK.performClick();
    } //监听系统返回键

    @Override
    public void onDestroy() {
        // Close the shared database and its helper; the listeners above use sdb, so none of their
        // queries may run after this.
        super.onDestroy();

        if (sdb != null)
            sdb.close();
        if (dbHelper != null)
            dbHelper.close();
    }

}
