/*
 * Upgrades a connected unit's firmware either by streaming a local file from shared storage or by
 * sending an "upgrade from server" request that carries a typed address. onCreate builds the
 * expected file path from Common.device_app_version and Common.device_app_code and wires both
 * buttons. Each path sets Common.device_app_ota_state to "-2", hands work to
 * MainActivity.clientThread.revHandler, then starts CheckOTAState. That poll thread pings
 * hdCheckOTAState once a second, and the handler reports the shared state until it reads "0" or
 * "2" and clears bCheckOTAStateRunning. All progress text goes through AppendInfo into a scrolling
 * log view.
 */
package com.melsaro.ssf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;

public class OTA extends Activity {
    private Intent intent;
    private Common comm;

    private ConstraintLayout ConstraintLayoutBackIcon;
    private TextView tvPageTitle;
    private ImageView ivWifiConn;
    private ImageView ivMenu;
    private ProgressBar pbBattery;
    private LinearLayout llBattery;
    private Button btnOtaForPhone;
    private Button btnOtaForServer;
    private TextView tvOTAUpgradeInfo;
    private EditText edtOTAServerIP;

    private ConstraintLayout constraintLayoutOTA;

    /**
     * Starts as the external storage root; onCreate appends the file name once, so from then on it
     * holds the full upgrade file path, or stays the bare root when the version is "0.00" or the
     * code is unknown.
     */
    String OTAPath = Environment.getExternalStorageDirectory().getPath();

    /**
     * Shared between the UI thread, which sets and clears it, and the CheckOTAState thread, which
     * loops while it is true.
     */
    private Boolean bCheckOTAStateRunning = false;

    /**
     * Upper bound in bytes for a phone-side upgrade file: 1024 * 400 = 409600, so a 409600-byte
     * file is accepted and a 409601-byte one is rejected.
     */
    private final int OTAFileSize = 1024 * 400;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);

        intent = getIntent();
        comm = new Common(OTA.this);

        ConstraintLayoutBackIcon = (ConstraintLayout) findViewById(R.id.ConstraintLayoutBackIcon);
        tvPageTitle = (TextView) findViewById(R.id.tvPageTitle);
        ivWifiConn = (ImageView) findViewById(R.id.ivWifiConn);
        ivMenu = (ImageView) findViewById(R.id.ivMenuIcon);
        // battery
        pbBattery = (ProgressBar) findViewById(R.id.pbBattery);
        llBattery = (LinearLayout) findViewById(R.id.llBattery);

        tvPageTitle.setText(R.string.ota_device);
        ivWifiConn.setVisibility(View.GONE);
        pbBattery.setVisibility(View.GONE);
        llBattery.setVisibility(View.GONE);
        ConstraintLayoutBackIcon.setVisibility(View.VISIBLE);

        // The back icon ends the screen with RESULT_CANCELED and hands back the intent that
        // started it.
        ConstraintLayoutBackIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });

        btnOtaForPhone = (Button)findViewById(R.id.btnOtaForPhone);
        btnOtaForServer = (Button)findViewById(R.id.btnOtaForServer);
        tvOTAUpgradeInfo = (TextView)findViewById(R.id.tvOTAUpgradeInfo);
        // Scrolling movement plus bottom gravity keep the newest appended lines in view as the log
        // grows.
        tvOTAUpgradeInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvOTAUpgradeInfo.setGravity(Gravity.BOTTOM);
        edtOTAServerIP = (EditText)findViewById(R.id.edtOTAServerIP);

        constraintLayoutOTA = (ConstraintLayout) findViewById(R.id.constraintLayoutOTA);
/*
Common.device_app_ota_state
-2: upgrading
 0: upgrade failed
 2: upgrade finish
 */
        hdCheckOTAState = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what == 1 is handled, which is what CheckOTAState sends; each tick reads
                // the shared state string afresh, so "-2" appends another upgrading line every
                // second until the state changes.
                if (msg.what == 1) {
                    if(Common.device_app_ota_state.equals("-2")) {
                        AppendInfo(getString(R.string.upgrading));
                        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() +
                                ": upgrading");
                    } else if(Common.device_app_ota_state.equals("0")) {
                        AppendInfo(getString(R.string.upgrade_failed));
                        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() +
                                ": upgrade_failed");
                        // Clearing the flag ends the poll thread after its current sleep; any
                        // state other than "-2", "0" or "2" appends nothing and keeps polling.
                        bCheckOTAStateRunning = false;
                    } else if(Common.device_app_ota_state.equals("2")) {
                        AppendInfo(getString(R.string.upgrade_finish));
                        AppendInfo("new version: " + Common.device_app_version);
                        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() +
                                ": upgrade_finish");
                        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() +
                                ": new version: " + Common.device_app_version);
                        bCheckOTAStateRunning = false; // leave while loop
                    }
                }
            }
        };

        // "0.00" is treated as a version that could not be read: the OTA area and both buttons are
        // disabled and no listeners are attached.
        if(Common.device_app_version.equals("0.00")) {
            AppendInfo(getString(R.string.connt_get_device_app_version));
            constraintLayoutOTA.setEnabled(false);
            btnOtaForPhone.setEnabled(false);
            btnOtaForServer.setEnabled(false);
        } else {
            // split takes a regex, so the dot is written as "[.]"; a bare "." would match every
            // character. appVer[1] is read, so the version needs a dot. Example: version "1.05"
            // with code "1" gives "<storage root>/app1.csm1.c05.cmc".
            String[] appVer = Common.device_app_version.split("[.]"); //檔案上傳路徑
            // Only codes "1" and "2" give a path; any other code logs and returns before either
            // click listener is set, so the buttons stay enabled but do nothing.
            if(Common.device_app_code.equals("1")) {
                OTAPath += "/app1.csm" + appVer[0] + ".c" + appVer[1] + ".cmc";
            } else if(Common.device_app_code.equals("2")) {
                OTAPath += "/app2.csm" + appVer[0] + ".c" + appVer[1] + ".cmc";
            } else {
                AppendInfo(getString(R.string.connt_get_device_app_code));
                return;
            }

            AppendInfo("Upgrade from \"" + OTAPath + "\"");
            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() +
            ": Upgrade from \"" + OTAPath + "\"");

            btnOtaForPhone.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get read external storage permission
                    if (ClientThread.APP_CONN == false) {
                        AppendInfo(getString(R.string.disconnect));
                        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() +
                                ": disconnect");
                        return;
                    } else if(comm.checkPermissionAllGranted(OTA.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE})) {
                        // The connection is checked first, then read permission; with permission
                        // the user must still confirm before doUpgrade_from_phone runs.
                        new AlertDialog.Builder(OTA.this).setTitle(R.string.app_name).setIcon(R.mipmap.ic_launcher)
                                .setMessage(R.string.are_you_sure_to_upgrade_the_ssf_firmware).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppendInfo(getString(R.string.read_storage_permission_ok));
                                Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() +
                                        ": read_storage_permission_ok");
                                doUpgrade_from_phone();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
                    } else {
                        Toast.makeText(OTA.this, "Permission not ok", Toast.LENGTH_SHORT).show();
                        AppendInfo(getString(R.string.need_permission));
                        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() +
                                ": Need read/write external storage permission");
                        // Nothing is uploaded from this branch; if the request is granted,
                        // onRequestPermissionsResult starts the upload itself, without the confirm
                        // dialog.
                        ActivityCompat.requestPermissions(OTA.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, Common.PERMISSION_REQUEST_CODE); // request permission
                    }
                }
            });

            btnOtaForServer.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClientThread.APP_CONN == false) {
                        AppendInfo(getString(R.string.disconnect));
                        return;
                    }
                    // The address is used as typed, with no check, and placed in a comma-separated
                    // request; an empty field still sends it.
                    String serverIP = edtOTAServerIP.getText().toString();
                    AppendInfo("Upgrade from server: "+ serverIP);
                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() +
                            ": Upgrade from server: "+ serverIP);
                    try {
                        // disable buttons
                        btnOtaForPhone.setEnabled(false);
                        // This screen re-enables the buttons only on the phone-upload failure
                        // paths, so after a server request they stay disabled.
                        btnOtaForServer.setEnabled(false);
                        // update Common.device_app_ota_state
                        Common.device_app_ota_state = "-2"; // upgrading
                        AppendInfo(getString(R.string.upgrade_from_server_start));
                        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() +
                                ": upgrade_from_server_start");

                        String ServerUrlMes = "upgrade from server," + serverIP + ",test data";
                        Message message = new Message();
                        message.what = 837;
                        message.obj = ServerUrlMes.toString();
                        MainActivity.clientThread.revHandler.sendMessage(message);

                        // The flag is set before CheckOTAState starts its thread; otherwise the
                        // while loop would see false and exit at once.
                        bCheckOTAStateRunning = true; // loop for CheckOTAState()
                        CheckOTAState();
                    } catch (Exception e) {
                        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() +
                                ": upgrade from server error");
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Runs on the UI thread: checks the file, rejects ones over OTAFileSize, queues an
     * "Ota-Length" line and then the file bytes on the client thread's handler, and starts polling
     * without waiting for the bytes to be sent.
     */
    private void doUpgrade_from_phone() {
        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + OTAPath);
        File upgradeFile = new File(OTAPath);
        if (upgradeFile.exists()) {
            FileInputStream fileInputStream;
            try {
                // disable buttons
                btnOtaForPhone.setEnabled(false);
                btnOtaForServer.setEnabled(false);

                // The stream is opened here but closed either on the too-big path or by the posted
                // runnable's try-with-resources, which owns it once posted.
                fileInputStream = new FileInputStream(upgradeFile);
                // update Common.device_app_ota_state
                Common.device_app_ota_state = "-2"; // upgrading
                AppendInfo(getString(R.string.upgrade_from_phone_start));
                Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() +
                        ": upgrade_from_phone_start");

                // available() serves as the file length for both the size check and the length
                // header.
                int OTAFileLen = fileInputStream.available();
                if(OTAFileLen > OTAFileSize) {
                    fileInputStream.close();
                    btnOtaForPhone.setEnabled(true);
                    btnOtaForServer.setEnabled(true);
                    AppendInfo(getString(R.string.ota_file_too_big));
                    Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() +
                            ": OTAFileSize too big");
                    return;
                }

                // available() is called again before any read, so it gives the same count as
                // OTAFileLen.
                String OtaLengthMes = String.format("Ota-Length: %s", fileInputStream.available());
                Message message = new Message();
                message.what = 837;
                message.obj = OtaLengthMes;
                MainActivity.clientThread.revHandler.sendMessage(message);

                // the file goes out on the client thread, after the length line
                MainActivity.clientThread.revHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Writes straight to ClientThread.os in chunks of up to 1460 bytes until
                        // read returns -1; the last chunk uses its real length, so a 3000-byte
                        // file goes out as 1460, 1460 and 80 bytes.
                        try (fileInputStream) {
                            byte[] buffer = new byte[1460];
                            int bufferLen = 0;
                            while ((bufferLen = fileInputStream.read(buffer, 0, 1460)) != -1) {
                                ClientThread.os.write(buffer, 0, bufferLen);
                            }
                        } catch (Exception e) {
                            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() +
                                    ": ClientThread.os.write error");
                            e.printStackTrace();
                            Common.device_app_ota_state = "0"; // CheckOTAState shows upgrade_failed
                        }
                    }
                });
                // Polling starts at once, so the handler may report upgrading while bytes are
                // still being written.
                bCheckOTAStateRunning = true; // loop for CheckOTAState()
                CheckOTAState();
            } catch (Exception e) {
                Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() +
                        ": new FileInputStream error");
                e.printStackTrace();
                // An exception before polling starts lands here, re-enables both buttons for a
                // retry and reports failure directly rather than through the handler.
                btnOtaForPhone.setEnabled(true);
                btnOtaForServer.setEnabled(true);
                AppendInfo(getString(R.string.upgrade_failed));
            }
        } else {
            // A missing file only logs and reports; the buttons stay enabled.
            Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() +
                    ": OTA file not exists");
            AppendInfo(getString(R.string.ota_file_not_exists));
        }
    }

    /**
     * Called when the read permission is refused: offers a button that opens the system details
     * page for this app's package so the permission can be granted by hand.
     */
    private void openAppDetails() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.need_permission);
        builder.setPositiveButton(R.string.to_manual, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//跳轉到相應應用的詳細設置界面.
                // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page off the back stack
                // and out of the recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Only Common.PERMISSION_REQUEST_CODE is handled, and every result must be granted; an empty
     * result array leaves allGranted true and starts the upload.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == Common.PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                AppendInfo(getString(R.string.read_storage_permission_ok));
                doUpgrade_from_phone();
            } else {
                // permission denied, let the user grant it in the app settings
                openAppDetails();
            }
        }
    }

    /**
     * Each entry ends with "\r\n" so entries stay one per line in the log view.
     */
    private void AppendInfo(String str) {
        tvOTAUpgradeInfo.append(str + "\r\n");
    }

    /**
     * Created in onCreate on the UI thread, so handleMessage runs there even though CheckOTAState
     * sends from a background thread.
     */
    public Handler hdCheckOTAState;
    /**
     * Each call starts a separate thread that polls until bCheckOTAStateRunning becomes false.
     */
    private void CheckOTAState() {
        new Thread() {
            @Override
            public void run() {
                // Sends what == 1 and then sleeps one second, so the first report comes right
                // away; an interrupt only cuts that sleep short and the loop goes on while the
                // flag holds.
                while (bCheckOTAStateRunning) {
                    try {
                        Message message = hdCheckOTAState.obtainMessage();
                        message.what = 1;
                        hdCheckOTAState.sendMessage(message);
                        sleep(1 * 1000);
                    } catch (InterruptedException exc) {
                        exc.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        // Stops the poll thread so it no longer sends to this activity's handler; the thread ends
        // after its current one-second sleep.
        bCheckOTAStateRunning = false; // leave while loop
        super.onDestroy();
    }
}
