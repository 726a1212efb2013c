/*
 * Shows the satellite and transponder list held in a local SQLite database, sends the chosen
 * satellite and transponder settings to a measuring device through ClientThread, and shows the
 * signal readings the device returns. Incoming frames reach hdWifi, which dispatches on a numeric
 * type code to update the spectrum chart, status fields in Common, buffered sync records or the
 * signal readouts. Sync records are kept in ContentValues arrays and replace the sat and tp tables
 * only when the stop frame's counts match the buffered counts. A timer posts connection and
 * foreground state once a second to hdCheckState, which tells the device about foreground changes,
 * resets the readouts on disconnect and shows or blanks the ad web views. In onCreate,
 * CreateDatabase must run before setTpDataList and SendSatTpDataToWifi, because both read sdb.
 */
package com.melsaro.ssf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screens it opens for results are started through getParent(), so it expects to run inside a
 * parent activity; handleActivityResult is a public method, not an onActivityResult override.
 */
public class MainActivity extends AppCompatActivity {

	// Data ---------------------------------------------
	private TextView tvStrV, tvQuaV;
	private ImageView ivSatIcon;
	private TextView tvTPFreqPolSymb;
	private TextView tvSatName;
	private TextView tvSatNameTo;
	private TextView tvLongDire;
	private TextView tvHintMain, tvHintMainPlus;
	private ProgressBar pbStr, pbQua;
	/**
	 * Declared as TextView but assigned Buttons in onCreate; Button extends TextView, so setText
	 * works the same way on them.
	 */
	private TextView btnCNV, btnBERV, btnFECV, btnMERV, btnPowerV;
	private WebView wvAD;

	private ListView lv_tp_list;
	/**
	 * Rows behind the transponder list, rebuilt by setTpDataList; each map holds tp_row_id, tp_id,
	 * sat_id, frequency, the polar label and symbol_rate.
	 */
	private List<Map<String, Object>> SatTpDataList;
	private MyDatabaseHelper dbHelper;
	/**
	 * Opened by CreateDatabase, then used for reads, the sync deletes and inserts, and the row
	 * delete; closed in onDestroy.
	 */
	private SQLiteDatabase sdb;
	private SimpleAdapter saSatTp;
	/**
	 * When true, sendUserInfoToServer's thread returns before doing anything.
	 */
	private boolean bSendUserInfo = false;
	private DownloadManager downloadManager;
	/**
	 * Id from the most recent DownloadFile enqueue; each call overwrites it.
	 */
	private long mTaskId;
	private Common comm;

	private Spectrum spectrum;
	/**
	 * Number of sat and tp sync records buffered since the last stop frame, and also the next slot
	 * to fill in cvSat and cvTp; both return to zero after each stop frame.
	 */
	private int iSatTotalReceive, iTpTotalReceive;
	/**
	 * Allocated once at the SYNC_SAT_NUM_MAX and SYNC_TP_NUM_MAX sizes; after a sync the entries
	 * are cleared, not reallocated.
	 */
	private ContentValues[] cvSat;
	private ContentValues[] cvTp;

	/**
	 * Plays while the buzzer is enabled and quality is above zero; the completion listener
	 * restarts it, so the tone repeats until stop is called.
	 */
	private MediaPlayer BuzzerPlayer;
	private File BuzzerFile;

	/**
	 * Static so other classes can reach the running client; replaced with a new instance each time
	 * onCreate runs.
	 */
	public static ClientThread clientThread;
	private Handler hdWifi, hdCheckState;
	private Timer timerCheckState;

	/**
	 * AD_Show_From_Customer comes from the "Customer" config; PopupOpenWifi keeps the connect
	 * prompt to one showing per activity instance.
	 */
	private boolean AD_Show_From_Customer = true, PopupOpenWifi = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		tvSatName = (TextView) findViewById(R.id.tv_sat_name);
		tvSatNameTo = (TextView) findViewById(R.id.tvSatNameTo);
		ivSatIcon = (ImageView) findViewById(R.id.iv_sat_icon);
		lv_tp_list = (ListView) findViewById(R.id.lv_tp_list);
		tvTPFreqPolSymb = (TextView) findViewById(R.id.tvTPFreqPolSymb);
		tvLongDire = (TextView) findViewById(R.id.tvLongDire);
		tvStrV = (TextView) findViewById(R.id.tvStrV);
		tvQuaV = (TextView) findViewById(R.id.tvQuaV);
		btnCNV = (Button) findViewById(R.id.btnCNV);
		btnBERV = (Button) findViewById(R.id.btnBERV);
		btnFECV = (Button) findViewById(R.id.btnFECV);
		btnMERV = (Button) findViewById(R.id.btnMERV);
		btnPowerV = (Button) findViewById(R.id.btnPowerV);
		pbStr = (ProgressBar) findViewById(R.id.pbStr);
		pbQua = (ProgressBar) findViewById(R.id.pbQua);
		tvHintMain = (TextView) findViewById(R.id.tvHintMain);
		tvHintMainPlus = (TextView) findViewById(R.id.tvHintMainPlus);

		// Hidden at start; hdCheckState shows it once it sees the disconnected state.
		tvHintMain.setVisibility(TextView.GONE);

		wvAD = (WebView) findViewById(R.id.wvAD);
		wvAD.getSettings().setJavaScriptEnabled(true);
		wvAD.getSettings().setDomStorageEnabled(true);
		// The ad view starts blank and hdCheckState loads the local ad page into it while
		// disconnected.
		wvAD.loadUrl("about:blank");

		// The database and comm must exist before setTpDataList, which queries sdb using comm's
		// current-transponder lookups.
		CreateDatabase();
		comm = new Common(MainActivity.this);
		spectrum = new Spectrum();
		setTpDataList();
		// Starts a background thread and returns at once; the UI setup below does not wait for it.
		sendUserInfoToServer();

		cvSat = new ContentValues[Common.SYNC_SAT_NUM_MAX];
		cvTp = new ContentValues[Common.SYNC_TP_NUM_MAX];
		for (int i = 0; i < Common.SYNC_SAT_NUM_MAX; i ++) cvSat[i] = new ContentValues();
		for (int i = 0; i < Common.SYNC_TP_NUM_MAX; i ++) cvTp[i] = new ContentValues();

		// "1" turns ads off; "0" or any other value turns them on.
		if (comm.getConfig("Customer").equals("0")) {
			AD_Show_From_Customer = true;
		} else if (comm.getConfig("Customer").equals("1")) {
			AD_Show_From_Customer = false;
		} else {
			AD_Show_From_Customer = true;
		}

		// handle messages from the device ------------------------------------------------------------
		hdWifi = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// While comm.bReceive is false, every message, including socket restart requests,
				// is dropped.
				if (!comm.bReceive) return;

				// Defaults for the C/N and BER labels, kept when the reported value is not
				// positive.
				String s1 = " -- ";
				String s4 = "NONE";

				if (msg.what == Common.MSG_WIFI_RECEIVE) {
					try {
						String sRev = msg.obj.toString();
						// Only a payload with exactly one "~" is handled; the part after it is
						// split on commas and field 0 is the type code, e.g. "x~2,80" gives type 2
						// with battery state "80".
						String sRev1[] = sRev.split("\\~");

						if (2 == sRev1.length) {
							String sRev2[] = sRev1[sRev1.length - 1].split(",");

							// Type 1 carries one spectrum point: index in field 1, level in field
							// 2.
							if (1 == Integer.parseInt(sRev2[0])) {
								float fVal = Float.parseFloat(sRev2[2]);
								int iIndex = Integer.parseInt(sRev2[1]);
								spectrum.showSpecChart(iIndex, fVal);

							} else if (2 == Integer.parseInt(sRev2[0])) {
								comm.device_battery_state = sRev2[1];
							} else if (3 == Integer.parseInt(sRev2[0])) {
								// Type 3 fills the device fields in Common; the customer id must
								// parse as an int or the frame is dropped after the first three
								// fields are stored.
								comm.device_app_code = sRev2[1];
								comm.device_app_version = sRev2[2];
								comm.device_mode = sRev2[3];
								comm.customer_id = Integer.parseInt(sRev2[4]);
							} else if (4 == Integer.parseInt(sRev2[0])) {
								comm.device_app_ota_state = sRev2[1];
							} else if (5 == Integer.parseInt(sRev2[0])) {
								comm.device_tp65233_state = sRev2[1];
							} else if (Common.WIFI_SYNC_P_TO_D_STOP == Integer.parseInt(sRev2[0])) {
								// Stores the counts from the frame in comm without touching the
								// database.
								comm.SatTotalReceive = Integer.parseInt(sRev2[1]);
								comm.TpTotalReceive = Integer.parseInt(sRev2[2]);
							} else if (Common.WIFI_SYNC_D_TO_P_SAT == Integer.parseInt(sRev2[0])) {
								Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + sRev2[1] + "---" + sRev2[2] + "---" + sRev2[3] + "---" + sRev2[4] + "---" + sRev2[5] + "---" + sRev2[6] + "---" + sRev2[7] + "---" + sRev2[8] + "---" + sRev2[9] + "---");
								// Each satellite record goes into the next free cvSat slot; field
								// 1 is only logged, not stored.
								cvSat[iSatTotalReceive].put("sat_id", sRev2[2]);
								cvSat[iSatTotalReceive].put("sat_name", sRev2[3]);
								cvSat[iSatTotalReceive].put("lnb1", sRev2[4]);
								cvSat[iSatTotalReceive].put("switch_22K", sRev2[5]);
								cvSat[iSatTotalReceive].put("diseqc10", sRev2[6]);
								cvSat[iSatTotalReceive].put("diseqc11", sRev2[7]);
								// The longitude field is in tenths of a degree: "192" becomes
								// "19.2" via 192/10 and 192%10.
								cvSat[iSatTotalReceive].put("longitude", String.format("%d.%d", Integer.valueOf(sRev2[8]) / 10, Integer.valueOf(sRev2[8]) % 10));
								cvSat[iSatTotalReceive].put("longitude_direct", sRev2[9]);
								// lnb_power is set to 1 for every synced satellite rather than
								// taken from the frame.
								cvSat[iSatTotalReceive].put("lnb_power", 1);

								iSatTotalReceive ++;
								Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + iSatTotalReceive);
							} else if (Common.WIFI_SYNC_D_TO_P_TP == Integer.parseInt(sRev2[0])) {
								Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + sRev2[1] + "---" + sRev2[2] + "---" + sRev2[3] + "---" + sRev2[4] + "---" + sRev2[5] + "---");
								cvTp[iTpTotalReceive].put("sat_id", sRev2[2]);
								// tp_id is the 1-based order of arrival, not a field of the frame,
								// so the first transponder received gets id 1.
								cvTp[iTpTotalReceive].put("tp_id", iTpTotalReceive + 1);
								cvTp[iTpTotalReceive].put("frequency", sRev2[3]);
								cvTp[iTpTotalReceive].put("symbol_rate", sRev2[4]);
								cvTp[iTpTotalReceive].put("polar", sRev2[5]);

								iTpTotalReceive ++;
							} else if (Common.WIFI_SYNC_D_TO_P_STOP == Integer.parseInt(sRev2[0])) {
								Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": 收到同步结束信号");
								Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + iSatTotalReceive);
								Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + iTpTotalReceive);
								// Tables are replaced only when both buffered counts equal the
								// counts in the stop frame; otherwise a toast is shown and the
								// buffered records are discarded.
								if (iSatTotalReceive == Integer.parseInt(sRev2[1]) && iTpTotalReceive == Integer.parseInt(sRev2[2])) {
									// clear database ------------------------------------------------------------
									sdb.execSQL("delete from tp");
									sdb.execSQL("delete from sat");
									// save new to database ------------------------------------------------------------
									for (int i = 0; i < iSatTotalReceive; i ++) sdb.insert("sat", null, cvSat[i]);
									for (int i = 0; i < iTpTotalReceive; i ++) sdb.insert("tp", null, cvTp[i]);
									// select the first tp --------------------------------------------------
									comm.saveConfig("CurrentTpID", "1");
									comm.SatTotalReceive = Integer.parseInt(sRev2[1]);
									comm.TpTotalReceive = Integer.parseInt(sRev2[2]);
								} else {
									Toast.makeText(MainActivity.this, R.string.the_amount_sent_is_not_consistent_with_the_quantity_received, Toast.LENGTH_SHORT).show();
								}
								// reset
								iSatTotalReceive = 0;
								iTpTotalReceive = 0;
								Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + iSatTotalReceive);
								for (int i = 0; i < Common.SYNC_SAT_NUM_MAX; i ++) cvSat[i].clear();
								for (int i = 0; i < Common.SYNC_TP_NUM_MAX; i ++) cvTp[i].clear();
							} else {
								// Any other type code with at least four fields is a measurement
								// frame: strength, quality and lock flag, then C/N, BER,
								// modulation, FEC, pilot and power in fields 4 to 9.
								if (4 <= sRev2.length) {
									// Two-digit percentage, e.g. 7 becomes "07 %".
									if (tvStrV != null)		tvStrV.setText(String.format("%02d %%", Integer.parseInt(sRev2[1])));
									if (tvQuaV != null)		tvQuaV.setText(String.format("%02d %%", Integer.parseInt(sRev2[2])));
									comm.StrV = Integer.parseInt(sRev2[1]);
									if (pbStr != null)		pbStr.setProgress(Integer.parseInt(sRev2[1]));

									comm.QuaV = Integer.parseInt(sRev2[2]);
									if (pbQua != null)		pbQua.setProgress(Integer.parseInt(sRev2[2]));

									comm.bIsLock = sRev2[3].equals("1");
									// With the buzzer off, playback stops; with it on, it starts
									// only when quality is above zero and nothing is playing, and
									// stops at zero quality.
									if (!comm.bBuzzer) BuzzerPlayer.stop();
									else {
										if (comm.QuaV > 0) {
											if (!BuzzerPlayer.isPlaying())
												BuzzerPlay();
										}
										else BuzzerPlayer.stop();
									}

									// If the frame has fewer than ten fields, the index error from
									// here on is caught below, so strength, quality and lock are
									// already updated but the remaining readouts keep their old
									// text.
									int iC = Integer.parseInt(sRev2[4]);				// C/N in hundredths of a dB
									float fBer = Float.parseFloat(sRev2[5]);			// Ber
									String sMod = sRev2[6];
									String sFec = sRev2[7];
									String sPilot= sRev2[8];
									// Modulation, FEC and pilot codes are turned into one display
									// string by comm.getFECfromNum.
									String sFECf = comm.getFECfromNum(Integer.parseInt(sMod), Integer.parseInt(sFec), Integer.parseInt(sPilot));
									int iPower = Integer.parseInt(sRev2[9]);			// dbuv

									// set data
									if (iC > 0) s1 = String.format("%.1f db", (float)(iC / 100.));
									if (btnCNV != null)		btnCNV.setText(s1);

									// Scientific form with two decimals, e.g. 0.000123 becomes
									// "1.23E-04"; zero or less keeps "NONE".
									if (fBer > 0) s4 = String.format("%1.2E", fBer);
									if (btnBERV != null)	btnBERV.setText(s4);

									if (btnFECV != null)	btnFECV.setText(sFECf);

									// The MER label shows the same C/N value, formatted without
									// the positive check, so 0 shows as "0.0 db".
									s1 = String.format("%.1f db", (float)(iC / 100.));
									if (btnMERV != null)	btnMERV.setText(s1);

									// Power in dBuv, padded to two digits: 5 becomes "05 dBuv".
									s1 = String.format("%02d dBuv", iPower);
									if (btnPowerV != null)	btnPowerV.setText(s1);
								}
							}
						}
					} catch (Exception e) {
						// Any parse or index error drops the rest of the frame; fields set before
						// the failure stay set.
						e.printStackTrace();
					}
				} else if (msg.what == Common.MSG_WIFI_CONT_CREATE_SOCKET) {
					// Starts another thread on the same ClientThread instance to rebuild the
					// socket.
					new Thread(clientThread).start();
				}
			}
		};
		// Client Thread
		clientThread = new ClientThread(hdWifi);
		// The client thread needs hdWifi to exist first, because it posts received frames to it.
		new Thread(clientThread).start();

		// connection and foreground state, ad visibility --------------------------------------
		hdCheckState = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// Acts only on the change from background to foreground: sends foreground flag
				// "1", pauses one second, then resends the spectrum settings on page 2 or the
				// current transponder on any other page.
				if (msg.what == Common.MSG_APP_FOREGROUND) {
					if (!comm.bForeground) {
						SendSatTpDataToWifi(null, null, 2, "1");
						comm.bForeground = true;
						comm.DelayMs(1000);
						if (2 == Common.iPageIndex) {
							SendSatTpDataToWifi(null, null, 1, null);
						} else {
							SendSatTpDataToWifi(null, comm.getConfig("CurrentTpID"), 0, null);
						}
					}
				} else if (msg.what == Common.MSG_APP_BACKGROUND) {
					// On the change to background it sends flag "0" and silences the buzzer.
					if (comm.bForeground) {
						SendSatTpDataToWifi(null, null, 2, "0");
						comm.bForeground = false;
						BuzzerPlayer.stop();
					}
				} else if (msg.what == Common.MSG_WIFI_DISCONN) {
					// Runs on every timer tick while disconnected, zeroing the readings in comm
					// and on screen; the prompt dialog is shown once thanks to PopupOpenWifi.
					comm.bForeground = false;
					comm.StrV = 0;
					comm.QuaV = 0;
					comm.bIsLock = false;
					tvStrV.setText("00 %");
					pbStr.setProgress(0);
					tvQuaV.setText("00 %");
					pbQua.setProgress(0);
					btnPowerV.setText("00 dBuv");
					btnBERV.setText("0.00E-00");
					btnMERV.setText("00.0 db");
					btnFECV.setText("-/-");
					btnCNV.setText("00.0 db");
					comm.device_app_version = "0.00";
					BuzzerPlayer.stop();

					if (!PopupOpenWifi) {
						PopupOpenWifi = true;
						new AlertDialog.Builder(MainActivity.this)
								.setMessage(R.string.please_connect_the_ssf)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
													   @Override
													   public void onClick(DialogInterface dialog, int which) {
														   // OK forwards to the hint's click handler, which
														   // clicks Main.ivWifiConn.
														   tvHintMain.performClick();
													   }
												   }
								)
								.setNegativeButton(R.string.cancel, null)
								.show();
					}
				}

				// Runs after every message type; connected hides the ad views and the hint,
				// disconnected shows the ad only on the view for the current page (0 main, 2
				// spectrum, 3 info) and blanks the others.
				if (ClientThread.APP_CONN) {
					if (AD_Show_From_Customer) {
						// Only the main ad's visibility is checked, so the spectrum and info ads
						// are hidden only when the main ad is visible.
						if (wvAD.getVisibility() == WebView.VISIBLE){
							wvAD.setVisibility(WebView.GONE);
							wvAD.loadUrl("about:blank");
							Spectrum.wvADSpec.setVisibility(WebView.GONE);
							Spectrum.wvADSpec.loadUrl("about:blank");
							Info.wvADInfo.setVisibility(WebView.GONE);
							Info.wvADInfo.loadUrl("about:blank");
						}
					}
					if (tvHintMain.getVisibility() == TextView.VISIBLE) {
						tvHintMain.setVisibility(TextView.GONE);
						Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": Background!");
					}
				} else {
					if (AD_Show_From_Customer) {
						if (0 == Common.iPageIndex) {			// Parameter - AD
							// Reloading only when hidden or blank keeps a page that already shows
							// the ad from reloading it every second.
							if (WebView.GONE == wvAD.getVisibility() || wvAD.getUrl().equals("about:blank")) {
								wvAD.setVisibility(WebView.VISIBLE);
								wvAD.loadUrl("file://" + Common.AD_PATH + "adslider.html");
							}
						} else {
							if (!wvAD.getUrl().equals("about:blank")) {
								wvAD.loadUrl("about:blank");
							}
						}
						if (2 == Common.iPageIndex) {			// Spectrum - AD
							if (WebView.GONE == Spectrum.wvADSpec.getVisibility() || Spectrum.wvADSpec.getUrl().equals("about:blank")) {
								Spectrum.wvADSpec.setVisibility(WebView.VISIBLE);
								Spectrum.wvADSpec.loadUrl("file://" + Common.AD_PATH + "adslider.html");
							}
						} else {
							if (!Spectrum.wvADSpec.getUrl().equals("about:blank")) {
								Spectrum.wvADSpec.loadUrl("about:blank");
							}
						}
						if (3 == Common.iPageIndex) {			// Info - AD
							if (WebView.GONE == Info.wvADInfo.getVisibility() || Info.wvADInfo.getUrl().equals("about:blank")) {
								Info.wvADInfo.setVisibility(WebView.VISIBLE);
								Info.wvADInfo.loadUrl("file://" + Common.AD_PATH + "adslider.html");
							}
						} else {
							if (!Info.wvADInfo.getUrl().equals("about:blank")) {
								Info.wvADInfo.loadUrl("about:blank");
							}
						}
					}
					if (TextView.GONE == tvHintMain.getVisibility()) tvHintMain.setVisibility(TextView.VISIBLE);
				}
			}
		};
		// First run after 500 ms, then every 1000 ms on the timer thread; the work is posted to
		// hdCheckState so the view changes happen on the main thread.
		timerCheckState = new Timer();
		timerCheckState.schedule(new TimerTask() {
			@Override
			public void run() {
				if (ClientThread.APP_CONN) {
					if(comm.isForeground(getApplicationContext())) {
						Message message = new Message();
							message.what = Common.MSG_APP_FOREGROUND;
						hdCheckState.sendMessage(message);
					} else {
						Message message = new Message();
							message.what = Common.MSG_APP_BACKGROUND;
						hdCheckState.sendMessage(message);
					}
				} else {
					Message message = new Message();
					message.what = Common.MSG_WIFI_DISCONN;
					hdCheckState.sendMessage(message);
				}
			}
		}, 500, 1000);

		// set on click listener --------------------------------------
		tvSatName.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, SatList.class);
				// getParent() is null unless this activity is hosted in a parent, so the click
				// needs that parent to be present.
				getParent().startActivityForResult(intent, Common.SHOW_SAT_LIST_ACTIVITY);
			}
		});

		ivSatIcon.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon and the arrow label reuse the satellite name's click handler.
				tvSatName.performClick();
			}
		});

		tvSatNameTo.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				tvSatName.performClick();
			}
		});

		tvHintMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwards to the connection control held statically by Main.
				Main.ivWifiConn.performClick();
			}
		});

		tvHintMainPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("helpType", "0");
				intent.setClass(MainActivity.this, Help.class);
				startActivityForResult(intent, Common.SHOW_HELP_ACTIVITY);
			}
		});

		lv_tp_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Shows frequency, polarity and symbol rate, saves the tp_id as current and sends
				// it; when disconnected the send is skipped with a toast, but the config is still
				// saved.
				Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
				String sfps = map.get("frequency").toString() + " " + map.get("polar").toString() + " " + map.get("symbol_rate").toString();
				tvTPFreqPolSymb.setText(sfps);
				// save into current
				comm.saveConfig("CurrentTpID", map.get("tp_id").toString());
				// send the selected tp to the device
				SendSatTpDataToWifi(null, comm.getConfig("CurrentTpID"),0, null);
			}
		});

		lv_tp_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long id) {

				final Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
				// Neighbour row to select before a delete: the next row, or the previous one when
				// the last row is pressed; with 5 rows and position 4, iPos is 3.
				final int iPos = (position == (parent.getCount() - 1)) ? position - 1 : position + 1;
				final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				final String[] sItem = {getString(R.string.add), getString(R.string.delete), getString(R.string.modify)};
				alert.setIcon(R.mipmap.ic_launcher);
				alert.setTitle(R.string.app_name);
				alert.setItems(sItem,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								switch (which) {
									case 0:
										Intent intentTpAdd = new Intent();
										Bundle bundleRefreshMain = new Bundle();
										// Add passes the satellite of the current transponder, not
										// necessarily of the pressed row.
										intentTpAdd.putExtra("sat_id", comm.getSatIdFromCurrentTp());
										intentTpAdd.setClass(MainActivity.this, TpAMD.class);
										bundleRefreshMain.putString("str1", "TpListAdd");
										intentTpAdd.putExtras(bundleRefreshMain);
										getParent().startActivityForResult(intentTpAdd, Common.SHOW_TP_AMD_ACTIVITY);
										break;
									case 1:
										// Counts the transponders that share the pressed row's
										// satellite; when only one is left, deleting it is
										// refused, so iPos never drops to -1.
										Cursor c = sdb.rawQuery("select count() as count from (select * from tp where sat_id = (select sat_id from tp where tp_id = ?))", new String[]{map.get("tp_id").toString()});
										c.moveToFirst();
										if (1 == c.getInt(c.getColumnIndex("count"))) Toast.makeText(MainActivity.this, R.string.please_keep_a_tp, Toast.LENGTH_SHORT).show();
										else {
											new AlertDialog.Builder(MainActivity.this)
													.setTitle(R.string.app_name)
													.setIcon(R.mipmap.ic_launcher)
													.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
																		   @Override
																		   public void onClick(DialogInterface dialog, int which) {
																			   // Clicking the neighbour first saves it as current
																			   // and sends it, so the current transponder never
																			   // refers to the row removed next; setTpDataList then
																			   // rebuilds the list.
																			   lv_tp_list.performItemClick(view, iPos, id);
																			   // delete from single tp
																			   String sSql = "delete from tp where tp_id=?";
																			   sdb.execSQL(sSql, new Object[]{map.get("tp_id").toString()});
																			   setTpDataList();
																		   }
																	   }
													)
													.setNegativeButton(R.string.cancel, null)
													.show();
										}
										c.close();
										break;
									case 2:
										Intent intentTpMod = new Intent();
										Bundle bundleTpMod = new Bundle();
										// Modify passes the pressed row's tp_id to the edit
										// screen.
										intentTpMod.putExtra("tp_id", map.get("tp_id").toString());
										intentTpMod.setClass(MainActivity.this, TpAMD.class);
										bundleTpMod.putString("str1", "TpListMod");
										intentTpMod.putExtras(bundleTpMod);
										getParent().startActivityForResult(intentTpMod, Common.SHOW_TP_AMD_ACTIVITY);
										break;
								}
							}
						}
				);
				alert.show();
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		// For Buzzer
		comm.bBuzzer = comm.getConfig("CurrentBuzzer").equals("1");
		BuzzerFile = new File("/data/data/com.melsaro.ssf/databases/dd.mp3");
		// The player is created only when the mp3 file exists in the app's databases folder.
		if (BuzzerFile.exists()) BuzzerPlayer = MediaPlayer.create(MainActivity.this, Uri.parse(BuzzerFile.getAbsolutePath()));
		else System.out.printf("No buzzer file");
		BuzzerPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Restarting from the completion callback is what makes the tone repeat.
				BuzzerPlay();
			}
		});

		// Sends the current transponder at startup; if the client has not connected yet, a
		// disconnect toast is shown instead.
		SendSatTpDataToWifi(null, comm.getConfig("CurrentTpID"), 0, null);
	}

	/**
	 * Copies or creates the database via the helper, then opens it; on IOException the trace is
	 * printed and sdb stays null.
	 */
	public void CreateDatabase() {
		dbHelper = new MyDatabaseHelper(this);
		try {
			dbHelper.createDataBase();
			sdb = dbHelper.getReadableDatabase();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the satellite of the current transponder to fill the name and longitude labels, then
	 * loads that satellite's transponders by frequency into the list and shows the current one's
	 * parameters.
	 */
	public void setTpDataList() {
		String sCurrentTpID = comm.getConfig("CurrentTpID");

		String sql = "select sat_name, longitude, longitude_direct from sat where sat_id=?";
		Cursor c = sdb.rawQuery(sql, new String[] {comm.getSatIdFromCurrentTp()});

		// With no matching satellite, a toast is shown and the labels and adapter keep their
		// earlier contents.
		if (0 == c.getCount()) {
			Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + "0 == c.getCount");
			Toast.makeText(MainActivity.this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
			c.close();
		} else {
			c.moveToFirst();
			String sSatName = c.getString(c.getColumnIndex("sat_name"));
			tvSatName.setText(sSatName);
			// longitude_direct "0" means East, any other value West: 19.2 with "0" shows "19.2 E".
			int iFlag = c.getString(c.getColumnIndex("longitude_direct")).equals("0") ? 0: 1;
			String sDir = (iFlag == 0) ? "E" : "W";
			String sL = String.valueOf(c.getFloat(c.getColumnIndex("longitude"))) + " " + sDir;
			tvLongDire.setText(sL);

			SatTpDataList = new ArrayList<Map<String, Object>>();
			sql = "select * from tp where sat_id=? order by frequency";
			c.close();
			c = sdb.rawQuery(sql, new String[] {comm.getSatIdFromCurrentTp()});
			if (0 == c.getCount()) {
				Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + "0 == c.getCount");
				Toast.makeText(MainActivity.this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
			} else {
				Map<String, Object> map;
				c.moveToFirst();
					while (!c.isAfterLast()) {
					map = new HashMap<String, Object>();
					// Display number is the 1-based row in frequency order, unrelated to tp_id.
					map.put("tp_row_id", String.valueOf(c.getPosition() + 1));
					map.put("tp_id", c.getString(c.getColumnIndex("tp_id")));
					map.put("sat_id", c.getString(c.getColumnIndex("sat_id")));
					map.put("frequency", c.getString(c.getColumnIndex("frequency")));
					// polar is stored as an index into comm.AlertDialogItemsPolArray, and the list
					// shows the label at that index.
					map.put("polar", comm.AlertDialogItemsPolArray[c.getInt(c.getColumnIndex("polar"))]);
					map.put("symbol_rate", c.getString(c.getColumnIndex("symbol_rate")));
					SatTpDataList.add(map);

					if (c.getString(c.getColumnIndex("tp_id")).equals(sCurrentTpID)) {
						String sfps = map.get("frequency").toString() + " " + map.get("polar").toString() + " " + map.get("symbol_rate").toString();
						tvTPFreqPolSymb.setText(sfps);
					}

					c.moveToNext();
				}
				// Keys and view ids pair up by position; the polar label goes into
				// tv_sat_list_item_lnb_freq.
				String[] from = new String[] {"tp_row_id", "frequency", "polar", "symbol_rate"};
				saSatTp = new mySa(MainActivity.this,
						SatTpDataList,
						R.layout.item_tp_list,
						from,
						new int[] {	R.id.tv_tp_list_item_row_id,
								R.id.tv_tp_list_item_freq,
								R.id.tv_sat_list_item_lnb_freq,
								R.id.tv_tp_list_item_sym_rate }
				);
				lv_tp_list.setAdapter(saSatTp);
				// Scrolls to the row of the current transponder as found by comm.
				lv_tp_list.setSelection(comm.getTpPosFromCurrentTp());
			}
			c.close();
		}
	}

	/**
	 * iFlag 1 sends the saved spectrum settings, 2 sends sFlag as the foreground flag, and any
	 * other value sends satellite and transponder parameters from the database, picked by sTpId
	 * when sSatId is null and by sSatId otherwise.
	 */
	public void SendSatTpDataToWifi(String sSatId, String sTpId, final int iFlag, String sFlag) {
		if (!ClientThread.APP_CONN) {
			Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": disconnect");
			Toast.makeText(MainActivity.this, R.string.disconnect, Toast.LENGTH_LONG).show();
			return;
		}

		// The dialog is closed by a separate thread about 300 ms later, whatever happens to the
		// send.
		final ProgressDialog pd = ProgressDialog.show(MainActivity.this, null, this.getText(R.string.sending));
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				pd.dismiss();
			}
		}.start();

		String sSatTp ;

		if (1 == iFlag) {
			// spectrum settings
			String sP = "" + comm.getConfig("CurrentSpecSID") + "," + comm.getConfig("CurrentSpecDID") + "," + comm.getConfig("CurrentSpec22KID") + "," + comm.getConfig("CurrentSpecPID");
			sSatTp = comm.ToWifiAddFlag("1", sP);
		} else if (2 == iFlag) {
			// foreground state
			sSatTp = comm.ToWifiAddFlag("2", sFlag);
		} else {
			// sat/tp parameters from the database
			if (null == sSatId) sSatTp = "and b.tp_id = " + sTpId; else sSatTp = "and b.sat_id = " + sSatId;

			Cursor c = sdb.rawQuery("select a.sat_id, a.lnb1, a.lnb2, a.diseqc11, a.diseqc12_pos, a.diseqc_version, a.diseqc10, a.lnb_power, a.switch_22K, a.switch_12V, a.longitude_direct, a.reserved, a.longitude, a.sat_name, a.unicable_para, b.tp_id, b.frequency, b.symbol_rate, b.polar from sat as a, tp as b where a.sat_id = b.sat_id " + sSatTp + " order by b.tp_id ", null);

			if (0 == c.getCount()) {
				Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + "0 == c.getCount");
				Toast.makeText(MainActivity.this, R.string.cant_empty, Toast.LENGTH_SHORT).show();
				c.close();
				return;
			} else {
				c.moveToFirst();

				// The 22K value is worked out by comm from the satellite's 22K switch and the
				// transponder frequency.
				int i22K22K = comm.get22Kfrom22K(c.getInt(c.getColumnIndex("a.switch_22K")), c.getInt(c.getColumnIndex("b.frequency")));

				// Fields in order: 1, 0, lnb1, 0, diseqc11, 0, 2, diseqc10, lnb_power, 22K,
				// longitude_direct, frequency, symbol_rate, polar; the numeric literals are sent
				// unchanged.
				sSatTp =
						"1,0,"		+ c.getString(c.getColumnIndex("a.lnb1")) + ",0,"
						+ c.getString(c.getColumnIndex("a.diseqc11")) + ",0,2,"
						+ c.getString(c.getColumnIndex("a.diseqc10")) + ","
						+ c.getString(c.getColumnIndex("a.lnb_power")) + "," + String.valueOf(i22K22K) + "," + c.getString(c.getColumnIndex("a.longitude_direct")) + ","
						+ c.getString(c.getColumnIndex("b.frequency")) + ","
						+ c.getString(c.getColumnIndex("b.symbol_rate")) + "," + c.getString(c.getColumnIndex("b.polar"));
				// Prefixed with type flag "0" by comm.ToWifiAddFlag, like flags "1" and "2" above.
				sSatTp = comm.ToWifiAddFlag("0", sSatTp);
			}
			c.close();
		}

		System.out.println(sSatTp);

		try {
			Message msg = new Message();
			// The frame goes to ClientThread.revHandler with what set to 837; if posting throws,
			// the error is only printed.
			msg.what = 837;
			msg.obj = sSatTp;
			ClientThread.revHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A stopped MediaPlayer cannot be started again without being prepared, so each play resets
	 * the player, sets the file again and prepares it before start.
	 */
	private void BuzzerPlay() {
		try{
			BuzzerPlayer.reset();
			BuzzerPlayer.setDataSource(BuzzerFile.getAbsolutePath());
			BuzzerPlayer.prepare();
			BuzzerPlayer.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A result from the satellite list reloads the list and sends the current transponder;
	 * transponder add/modify and find results only reload the list.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (Common.SHOW_SAT_LIST_ACTIVITY == requestCode && resultCode == RESULT_OK) {
			setTpDataList();
			SendSatTpDataToWifi(null, comm.getConfig("CurrentTpID"), 0, null);
		}

		if (Common.SHOW_TP_AMD_ACTIVITY == requestCode && resultCode == RESULT_OK) {
			setTpDataList();
		}

		if (Common.SHOW_FIND_ACTIVITY == requestCode && resultCode == RESULT_OK) {
			setTpDataList();
		}
	}

	/**
	 * Inflates item_tp_list when there is no view to reuse, then lets SimpleAdapter bind the
	 * mapped fields.
	 */
	public class mySa extends SimpleAdapter {
		public mySa(Context context, List<? extends Map<String, ?>> data,
					int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LinearLayout.inflate(MainActivity.this.getBaseContext(), R.layout.item_tp_list, null);
			}
			return super.getView(position, convertView, parent);
		}
	}

	/**
	 * On a background thread, posts client details as form fields s1 and s3 to s8, logs the reply,
	 * then downloads the ad files when comm reports a newer ad version than the saved one.
	 */
	private void sendUserInfoToServer() {
		new Thread() {
			@Override
			public void run() {
				if (bSendUserInfo)	return;

				// The policy applies to this worker thread only and logs disk and network access
				// without stopping it.
				StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
				StrictMode.setThreadPolicy(threadPolicy);

				try {
					URL u = new URL("http://www.vendor.example/db/client_info.php");
					String sClientMac = comm.getMAC(getApplicationContext());
					String sGPSLong = comm.getConfig("GPSLong");
					String sGPSLongDirect = comm.getConfig("GPSLongDirect");
					String sGPSLati = comm.getConfig("GPSLati");
					String sGPSLatiDirect = comm.getConfig("GPSLatiDirect");
					String sClientModel = comm.getPhoneType(getApplicationContext());
					String sClientAppVersion = comm.getAPPVersion(MainActivity.this);
					String sPost = "s1=" + sClientMac + "&s3=" + sGPSLong + "&s4=" + sGPSLongDirect + "&s5=" + sGPSLati + "&s6=" + sGPSLatiDirect + "&s7=" + sClientModel + "&s8=" + sClientAppVersion;
					HttpURLConnection conn = (HttpURLConnection) u.openConnection();
					conn.setConnectTimeout(5000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					OutputStream out = conn.getOutputStream();
					out.write(sPost.getBytes());
					out.flush();
					out.close();

					BufferedReader bf = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String sLine;
					while ((sLine = bf.readLine()) != null) sb.append(sLine);
					bf.close();
					conn.disconnect();
					String sInfo = sb.toString();
					Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": UF: " + sInfo);

					int iAdVersion = comm.getAdVersion();
					// AdVersion is saved once the five downloads are enqueued, not when they
					// finish.
					if (iAdVersion > Integer.valueOf(comm.getConfig("AdVersion"))) {
						Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + comm.getAdVersion());
						DownloadFile("http://www.vendor.example/adv/adslider.html", "ad/adslider.html");
						DownloadFile("http://www.vendor.example/adv/1.png", "ad/1.png");
						DownloadFile("http://www.vendor.example/adv/2.png", "ad/2.png");
						DownloadFile("http://www.vendor.example/adv/3.png", "ad/3.png");
						DownloadFile("http://www.vendor.example/adv/4.png", "ad/4.png");
						comm.saveConfig("AdVersion", String.valueOf(iAdVersion));
					}

					sleep(5000);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber());
				}
			}
		}.start();
	}

	/**
	 * Registered for download-complete broadcasts in DownloadFile; its body does nothing.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Returns without downloading when either storage permission is missing; otherwise enqueues
	 * the file into the public Downloads folder under sFileName, e.g. "ad/1.png".
	 */
	public void DownloadFile(String sUrl, String sFileName) {
		if (!comm.checkPermissionAllGranted(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
			Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": " + "read/write Permission not ok");
			return;
		}
		Uri url = Uri.parse(sUrl);
		DownloadManager.Request request = new DownloadManager.Request(url);
		// set whether roaming is allow, default is allow
		request.setAllowedOverRoaming(false);
		String mimeString = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url.toString()));
		// The MIME type is looked up from the URL's file extension, so ".png" maps to an image
		// type.
		request.setMimeType(mimeString);
		// set whether download is show state
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		// show the download in the system Downloads app
		request.setVisibleInDownloadsUi(true);
		// set download file store path and name
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sFileName);

		downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
		mTaskId = downloadManager.enqueue(request);

		// Registers the receiver again on each call.
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public void onBackPressed() {
		// Asks for confirmation; OK ends the whole process with System.exit(0) instead of
		// finishing the activity.
		new AlertDialog.Builder(MainActivity.this)
				.setTitle(R.string.app_name)
				.setIcon(R.mipmap.ic_launcher)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									System.exit(0);
								}
							}
				)
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	@Override
	public void onDestroy() {
		// The timer is cancelled first so no more state messages arrive, then the database and
		// helper are closed.
		if (timerCheckState != null) timerCheckState.cancel();
		if (sdb != null) sdb.close();
		if (dbHelper != null) dbHelper.close();
		super.onDestroy();
	}
}
