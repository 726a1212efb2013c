/*
 * Shows the connected device's status and app settings on one screen: app and database version,
 * buzzer on/off, connection state, battery charge state, cable state and the device's app version.
 * onCreate binds the views and click handlers, then starts a worker thread that posts
 * MSG_APP_GENERAL to hdCheckBatteryLNBState once a second. The handler runs on the main thread and
 * copies Common's static device fields into the views. The loop ends when onDestroy clears
 * bCheckStateRunning. downloadSatDB and checkDownloadStatus pair a DownloadManager request with a
 * completion receiver that reports that request's status.
 */
package com.melsaro.ssf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class Info extends Activity {

    private View view3;
    private View view4;
    private Common comm;
    /**
     * Static, so the WebView is reachable through the class rather than an instance; onCreate
     * enables JavaScript and DOM storage and loads about:blank.
     */
    public static WebView wvADInfo;
    public Handler hdCheckBatteryLNBState;
    /**
     * Loop flag for the refresh thread; volatile so the write made by onDestroy on the main thread
     * is seen by the worker without locking.
     */
    private volatile boolean bCheckStateRunning = true;
    /**
     * Runs for every download-complete broadcast once downloadSatDB registers it;
     * checkDownloadStatus filters by mTaskId, so only this activity's request is reported.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDownloadStatus();
        }
    };
    private DownloadManager downloadManager;
    /**
     * Id returned by DownloadManager.enqueue for the most recent downloadSatDB call;
     * checkDownloadStatus queries by it.
     */
    private long mTaskId;
    private TextView tvInfoDeviceAppVersion, tvAppVer, tvCustomization, tvConnectAppInfo, tvBatteryV, tvLNBV, tvDBV, tvBuzzerV_Info;
    private ConstraintLayout cstlSWVersion, cstlBattery, cstlLNB, cstlDB, cstlAppVersion, constraintLayoutUserManual_1, cstlBuzzer, constraintLayoutDetected;
    private CheckBox cbBuzzerV_Info;

    @SuppressLint({"SetTextI18n", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        comm = new Common(this);

        tvInfoDeviceAppVersion = findViewById(R.id.tvInfoDeviceAppVersion);
        cstlSWVersion = findViewById(R.id.cstlSWVersion);
        cstlBattery = findViewById(R.id.cstlBattery);
        cstlLNB = findViewById(R.id.cstlLNB);
        cstlDB = findViewById(R.id.cstlDB);
        cstlAppVersion = findViewById(R.id.cstlAppVersion);
        tvAppVer = findViewById(R.id.tvAppVer);
        tvCustomization = findViewById(R.id.tvCustomization);
        constraintLayoutUserManual_1 = findViewById(R.id.constraintLayoutUserManual_1);
        cstlBuzzer = findViewById(R.id.cstlBuzzer);
        constraintLayoutDetected = findViewById(R.id.constraintLayoutDetected);
        tvConnectAppInfo = findViewById(R.id.tvConnectAppInfo);
        tvBatteryV = findViewById(R.id.tvBatteryV);
        tvLNBV = findViewById(R.id.tvLNBV);
        tvDBV = findViewById(R.id.tvDBV);
        tvBuzzerV_Info = findViewById(R.id.tvBuzzerV_Info);
        cbBuzzerV_Info = findViewById(R.id.cbBuzzerV_Info);
        view3 = findViewById(R.id.view3);
        view4 = findViewById(R.id.view4);

        tvAppVer.setText(Common.getAPPVersion(Info.this));
        wvADInfo = findViewById(R.id.wvADInfo);
        wvADInfo.getSettings().setJavaScriptEnabled(true);
        wvADInfo.getSettings().setDomStorageEnabled(true);
        wvADInfo.loadUrl("about:blank");
        // The database row shows the stored "database" config value as it is.
        tvDBV.setText(comm.getConfig("database"));

        // The database row only shows a notice; it starts no update.
        cstlDB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(Info.this, "The next version is supported.", Toast.LENGTH_SHORT).show();
            }
        });

        cstlAppVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the web page in whichever app handles ACTION_VIEW for an https URI.
                Uri uri = Uri.parse("https://www.satfinder-vendor.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        cstlSWVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(Info.this, OTA.class);
                // Request codes from Common tell the results of OTA, Help and Detected apart.
                startActivityForResult(intent, Common.SHOW_OTA_ACTIVITY);
            }
        });

        constraintLayoutUserManual_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("helpType", "0");
                intent.setClass(Info.this, Help.class);
                startActivityForResult(intent, Common.SHOW_HELP_ACTIVITY);
            }
        });

        constraintLayoutDetected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(Info.this, Detected.class);
                startActivityForResult(intent, Common.SHOW_DETECTED_ACTIVITY);
            }
        });

        tvCustomization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://www.satfinder-vendor.example/download/customization.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // Initial buzzer state comes from comm.bBuzzer; OnOffArray index 1 is the label for on and
        // index 0 for off, matching the checkbox state.
        if (comm.bBuzzer) {
            tvBuzzerV_Info.setText(comm.OnOffArray[1]);
            cbBuzzerV_Info.setChecked(true);
        } else {
            tvBuzzerV_Info.setText(comm.OnOffArray[0]);
            cbBuzzerV_Info.setChecked(false);
        }
        cstlBuzzer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles from the stored "CurrentBuzzer" value rather than from bBuzzer; any
                // value other than "1" counts as off and switches to on. The config, label,
                // checkbox and comm.bBuzzer are updated together so they stay in step.
                if (comm.getConfig("CurrentBuzzer").equals("1")) {
                    comm.saveConfig("CurrentBuzzer", "0");
                    tvBuzzerV_Info.setText(comm.OnOffArray[0]);
                    cbBuzzerV_Info.setChecked(false);
                    comm.bBuzzer = false;
                } else {
                    comm.saveConfig("CurrentBuzzer", "1");
                    tvBuzzerV_Info.setText(comm.OnOffArray[1]);
                    cbBuzzerV_Info.setChecked(true);
                    comm.bBuzzer = true;
                }
            }
        });
        cbBuzzerV_Info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CheckBox flips its own state before this runs; forwarding to cstlBuzzer
                // makes the toggle handler set the checked state explicitly from the stored value,
                // so both views share one toggle path.
                cstlBuzzer.performClick();
            }
        });

        // Created on the main thread with the no-argument constructor, so it is bound to the main
        // looper and handleMessage may touch views; it must be assigned before the worker thread
        // starts, since that thread reads it.
        hdCheckBatteryLNBState = new Handler() {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                // Refreshes only while Common.iPageIndex is 3; other messages, and messages on
                // other pages, are ignored even though the thread keeps posting.
                if (Common.MSG_APP_GENERAL == msg.what && Common.iPageIndex == 3) {
                    if (ClientThread.APP_CONN) tvConnectAppInfo.setText(R.string.connect);
                    else tvConnectAppInfo.setText(R.string.disconnect);

                    // SSF-1 shows the battery and LNB rows with separators view3 and view4; SSF-2C
                    // and SSF-2A hide them; any other mode leaves visibility unchanged. Each
                    // branch checks the battery row first, so visibility is set only on a change
                    // and the four views stay in the same state.
                    if (Common.device_mode.equals("SSF-1")) {
                        if (View.GONE == cstlBattery.getVisibility()) {
                            cstlBattery.setVisibility(View.VISIBLE);
                            cstlLNB.setVisibility(View.VISIBLE);
                            view3.setVisibility(View.VISIBLE);
                            view4.setVisibility(View.VISIBLE);
                        }
                    } else if(Common.device_mode.equals("SSF-2C")) {
                        if (View.VISIBLE == cstlBattery.getVisibility()) {
                            cstlBattery.setVisibility(View.GONE);
                            cstlLNB.setVisibility(View.GONE);
                            view3.setVisibility(View.GONE);
                            view4.setVisibility(View.GONE);
                        }
                    } else if(Common.device_mode.equals("SSF-2A")) {
                        if (View.VISIBLE == cstlBattery.getVisibility()) {
                            cstlBattery.setVisibility(View.GONE);
                            cstlLNB.setVisibility(View.GONE);
                            view3.setVisibility(View.GONE);
                            view4.setVisibility(View.GONE);
                        }
                    }
                    // Charge states 0 to 3 map to their strings and any other integer falls back
                    // to not charging; parseInt needs device_battery_state to hold a decimal
                    // integer string, or it throws NumberFormatException.
                    switch (Integer.parseInt(Common.device_battery_state)) {
                        case 0:
                            tvBatteryV.setText(getString(R.string.not_charging));
                            break;
                        case 1:
                            tvBatteryV.setText(getString(R.string.pre_charge));
                            break;
                        case 2:
                            tvBatteryV.setText(getString(R.string.fast_charging));
                            break;
                        case 3:
                            tvBatteryV.setText(getString(R.string.charge_termination_done));
                            break;
                        default:
                            tvBatteryV.setText(getString(R.string.not_charging));
                            break;
                    }
                    // Cable state "1" is good, "0" is a fault, and any other text means the state
                    // could not be read.
                    if (Common.device_tp65233_state.equals("1")) {
                        tvLNBV.setText(getString(R.string.cable_good));
                    } else {
                        if (Common.device_tp65233_state.equals("0"))
                            tvLNBV.setText(getString(R.string.cable_fault));
                        else tvLNBV.setText(getString(R.string.connt_get_device_cable_state));
                    }

                    // "0.00" marks a device version that is not known and shows a message instead
                    // of the number.
                    if (Common.device_app_version.equals("0.00"))
                        tvInfoDeviceAppVersion.setText(R.string.connt_get_device_app_version);
                    else tvInfoDeviceAppVersion.setText(Common.device_app_version);
                }
            }
        };
        // Refresh the device state once per second
        new Thread() {
            @SuppressWarnings("ResultOfMethodCallIgnored")
            @Override
            public void run() {
                // Posts one message, then sleeps 1000 ms; an interrupt is printed and the loop
                // goes on, so only clearing bCheckStateRunning stops it, after at most one more
                // message.
                while (bCheckStateRunning) {
                    try {
                        // obtainMessage takes a pooled Message already targeted at this handler.
                        Message msg = hdCheckBatteryLNBState.obtainMessage();
                        msg.what = Common.MSG_APP_GENERAL;
                        hdCheckBatteryLNBState.sendMessage(msg);
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Enqueues a system download of url into the public download directory as fileName, stores its
     * id in mTaskId, then registers receiver so checkDownloadStatus runs when a download
     * completes. Roaming is not allowed and the download's notification is visible while it runs.
     */
    private void downloadSatDB(String url, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedOverRoaming(false);
        // The MIME type is looked up from the URL's file extension; MimeTypeMap returns null for
        // an unknown extension.
        String mimeString = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        request.setMimeType(mimeString);
        if (Build.VERSION.SDK_INT > 11) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalPublicDir("/download/", fileName);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        mTaskId = downloadManager.enqueue(request);
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void checkDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mTaskId);
        Cursor c = downloadManager.query(query);
        // An empty cursor, such as for an id DownloadManager no longer knows, reports nothing.
        if (c.moveToFirst()) {
            // Each status shows a toast and logs the status name with its calling file under
            // CSM_DEBUG; success asks the user to reset the app.
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    Toast.makeText(Info.this, R.string.download_paused, Toast.LENGTH_SHORT).show();
                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": STATUS_PAUSED");
                    break;
                case DownloadManager.STATUS_PENDING:
                    Toast.makeText(Info.this, R.string.download_delayed, Toast.LENGTH_SHORT).show();
                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": STATUS_PENDING");
                    break;
                case DownloadManager.STATUS_RUNNING:
                    Toast.makeText(Info.this, R.string.downloading, Toast.LENGTH_SHORT).show();
                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": STATUS_RUNNING");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": STATUS_SUCCESSFUL");
                    Toast.makeText(Info.this, R.string.download_finished_please_reset_app, Toast.LENGTH_LONG).show();
                    break;
                case DownloadManager.STATUS_FAILED:
                    Toast.makeText(Info.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": STATUS_FAILED");
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation. OK ends the whole process with System.exit(0), not just this
        // activity; Cancel has a null listener and just closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setIcon(R.mipmap.ic_launcher).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public void onDestroy() {
        bCheckStateRunning = false; // leave while loop
        super.onDestroy();
    }

}
