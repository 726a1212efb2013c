/*
 * Shared helper for an app that stores satellite and transponder settings in an SQLite database
 * with config, sat and tp tables. An instance opens the database and loads resource string arrays
 * in its constructor. Its config methods read and write name/value rows, and the CurrentTpID entry
 * decides which sat and tp rows the other instance methods read or update. Tuning checks and
 * conversions are handed to native methods from a library loaded when the class initialises.
 * Static helpers cover Wi-Fi and network state, small HTTP reads, file and asset copying,
 * permission and GPS checks, and flags shared across the process.
 */
package com.melsaro.ssf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.List;

public class Common extends Activity {
	
public static final int WIFI_SYNC_P_TO_D_SAT = 6;
public static final int WIFI_SYNC_P_TO_D_TP = 7;
public static final int WIFI_SYNC_D_TO_P_SAT = 8;
public static final int WIFI_SYNC_D_TO_P_TP = 9;
/**
 * The MSG_WIFI values overlap the WIFI_SYNC start/stop values (10 to 13), so a single switch must
 * not mix the two sets.
 */
public static final int MSG_WIFI_RECEIVE = 10;
public static final int MSG_WIFI_CONN = 11;
public static final int MSG_WIFI_DISCONN = 12;
public static final int WIFI_SYNC_P_TO_D_START = 10;
public static final int WIFI_SYNC_P_TO_D_STOP = 11;
public static final int WIFI_SYNC_D_TO_P_START = 12;
public static final int WIFI_SYNC_D_TO_P_STOP = 13;
public static final int MSG_WIFI_CONT_CREATE_SOCKET = 13;
public static final int MSG_WIFI_KEEP = 14;
public static final int MSG_WIFI_SELECT = 15;
public static final int MSG_WIFI_SELECT_AGAIN = 16;

public static final int MSG_APP_FOREGROUND = 20;
public static final int MSG_APP_BACKGROUND = 21;
public static final int MSG_SHOW_STR_QUA_FIND = 22;
public static final int MSG_APP_GENERAL = 100;

private final Context myContext;
private MyDatabaseHelper dbHelper;
private SQLiteDatabase sdb;

public String[] OnOffArray = null;
public String[] _22kArray;
public String[] AlertDialogItemsDirection = null;
public String[] AlertDialogItemsLnbPower = null;
public String[] AlertDialogItemsPolArray = null;
public String[] AlertDialogItemsLnbFrequency = null;
public String[] AlertDialogItemsDiseqc_10 = null;
public String[] AlertDialogItemsDiseqc_11 = null;
public String[] SpecSample = null;
public String[] Country = null;

/**
 * Request codes are kept distinct so each result callback can tell which request it answers.
 */
public static final int PERMISSION_REQUEST_CODE = 40;

public static final int PERMISSION_REQUEST_CODE_WiFi = 41;

public static final int MANUAL_REQUEST_CODE_GPS = 50;

public static final int SHOW_SAT_LIST_ACTIVITY = 0;
public static final int SHOW_SAT_AMD_ACTIVITY = 1;
public static final int SHOW_TP_AMD_ACTIVITY = 2;
public static final int SHOW_INFO_ACTIVITY = 3;
public static final int SHOW_OTA_ACTIVITY = 4;
public static final int SHOW_FIND_ACTIVITY = 5;
public static final int SHOW_HELP_ACTIVITY = 6;
public static final int SHOW_DETECTED_ACTIVITY = 7;

/**
 * Process-wide statics: every instance and thread sees and changes the same values.
 */
public static int StrV = 0, QuaV = 0;

public static final int SYNC_TP_NUM_MAX = 255;
public static final int SYNC_SAT_NUM_MAX = 64;
public static final int SYNC_DEVICE = 0;

public static final int DEVICE_CSM2C = 0;	//0 -- CSM2C
public static final int DEVICE_CSM2A = 1;	//1 -- CSM2A
public static final int DEVICE_CSM2 = 2;	//2 -- CSM2

public static final boolean DEBUG = false;	//true -- debug

static {
	// Runs once when the class initialises, before any native method below can be called; if the
	// library fails to load, class initialisation fails.
	System.loadLibrary("native-lib");
}	

public static String device_app_code = "";
public static String device_app_version = "0.00";
public static String device_mode = "";
public static int customer_id = 0;
public static String device_app_ota_state = "-1";
public static String device_tp65233_state = "0";
public static String device_battery_state = "0";	//dian chi dian liang

public static boolean bForeground = true;
public static int iPageIndex = 0;
public static boolean bReceive = true;
public static String CurrentTPID = "0";
public static boolean bBuzzer = true;
public static boolean bIsLock = false;
public static int SatTotalReceive = 0;
public static int TpTotalReceive = 0;

/**
 * Absolute path inside the app's own private data directory.
 */
public static String AD_PATH = "/data/data/com.melsaro.ssf/ad/";

/**
 * Opens the database once per instance and keeps it in sdb for every query method; onDestroy
 * closes it again. The arrays loaded here back getIndex lookups and the range check in getLnbFre.
 */
public Common(Context context){	
		this.myContext = context;
		dbHelper = new MyDatabaseHelper(myContext);
		sdb = dbHelper.getReadableDatabase();
		OnOffArray = myContext.getResources().getStringArray(R.array.on_off_array);
		_22kArray = myContext.getResources().getStringArray(R.array._22K_array);
		AlertDialogItemsDirection = myContext.getResources().getStringArray(R.array.direction_array);
		AlertDialogItemsLnbPower = myContext.getResources().getStringArray(R.array.lnb_power_array);
		AlertDialogItemsPolArray = myContext.getResources().getStringArray(R.array.polar_array);
		AlertDialogItemsLnbFrequency = myContext.getResources().getStringArray(R.array.lnb_frequency_array);
		AlertDialogItemsDiseqc_10 = myContext.getResources().getStringArray(R.array.diseqc10_array);
		AlertDialogItemsDiseqc_11 = myContext.getResources().getStringArray(R.array.diseqc11_array);
		SpecSample = myContext.getResources().getStringArray(R.array.SpecSample);				
		Country = myContext.getResources().getStringArray(R.array.Country);
	
}
	
/**
 * Matches the TextView's trimmed text against every entry without stopping early, so the last
 * match wins; with no match it returns 0, the same as a match on the first entry.
 */
public int getIndex(String[] array, TextView tv){

	int Index = 0;
	for (int i = 0; i < array.length; i++) {
		String value = array[i];
		if (tv.getText().toString().trim().equals(value)) {
			Index = i;
		}
	}
	return Index;
}

/**
 * The table and field names are pasted into the SQL text, so callers must pass real identifiers.
 * MAX over an empty table yields SQL NULL, which getInt reads as 0.
 */
public int getMaxIDFromTable(String tableName, String fieldName){
	String sql = "select Max(" + fieldName + ") from " + tableName;
	Cursor c = sdb.rawQuery(sql, null);
    c.moveToFirst();
    int iMax = c.getInt(0);
    c.close();
    return iMax;
}
	
/**
 * Finds the lowest free id, assuming ids start at 1. It walks the sorted ids while each is one
 * more than the last and returns the first gap. Ids 1,2,3,5 give 4; ids 1,2,3 give 4; ids 2,3 give
 * 1; a lone 1 gives 2.
 */
public int getEmptyIDFromTable(String tableName, String fieldName){
	String sql = "select " + fieldName + " from " + tableName + " order by " + fieldName;
	Cursor c = sdb.rawQuery(sql, null);
    c.moveToFirst();
    int iId = c.getInt(0);
	int ret = 0;
	if(iId == 1){
		ret = 2;
		for(int i = 1; i < c.getCount(); i++){
			c.moveToPosition(i);
			int iId2 = c.getInt(0);
			if(iId2 == iId + 1){
				iId = iId2;
				ret = iId + 1;
			}
			else{
				ret = iId + 1;
				break;
			}
		}
	}
	else{
		ret = 1;
	}
	c.close();
	
	return ret;
}

/**
 * The native call returns a comma-separated pair for an LNB choice. iHighOrLow 0 picks the first
 * value and any other value picks the second. A position outside the resource array gives 0
 * without calling native code.
 */
public int getLnbFre(int iPos, int iHighOrLow)
{
	int ret = 0;
	if(iPos >= 0 && iPos <= AlertDialogItemsLnbFrequency.length - 1)
	{
		String sLnbFre = intGetLnbFreJNI(iPos);
		String [] posFres;
		posFres = sLnbFre.split(",");

		String vsFre = "";
		if(iHighOrLow == 0)
		{
			vsFre = posFres[0];
		}
		else
		{
			vsFre = posFres[1];
		}
		ret = Integer.parseInt(vsFre);
	}
	return ret;
}

/**
 * Works as an upsert: when no row exists, it first inserts one holding only the name, and the
 * update then fills in the value. Saving CurrentTpID also refreshes the static CurrentTPID cache.
 */
public void saveConfig(String para, String value){
	ContentValues cv = new ContentValues();
	String sql = "select * from config where name=? ";
    Cursor c = sdb.rawQuery(sql, new String[]{para});
    if (0 == c.getCount())
    {
        cv.put("name", para);
        sdb.insert("config", null, cv);
        // The file name and line come from a new Throwable's stack top and are logged at error
        // level.
        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": add " + para + " to config");
    }
    c.close();
    cv.clear();
    cv.put("value", value);
    sdb.update("config", cv, "name=?", new String[]{para});
	if(para.equals("CurrentTpID")){
		CurrentTPID = value;
	}
}			
	
/**
 * A name seen for the first time gets an empty row inserted and returns "-1"; later calls return
 * that row's value, which is null until saveConfig sets it.
 */
public String getConfig(String para){
	String ret = "";
	String sql = "select value from config where name=? ";
    Cursor c = sdb.rawQuery(sql, new String[]{para});
    if(0 == c.getCount()){
    	c.close();
    	ContentValues cv = new ContentValues();
    	cv.put("name", para);
        sdb.insert("config", null, cv);
        Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": add " + para + " to config");
        ret = "-1";
    }
    else
    {
    	c.moveToFirst();
    	ret = c.getString(c.getColumnIndex("value"));
    	c.close();
    	// A stored current tp id that no longer joins to a tp row and its sat row is replaced by
    	// the lowest tp_id in the tp table. The replacement is only returned, not saved.
    	if(para.equals("CurrentTpID")){
    		ret += "";
    		String sql1 = "select a.sat_id, a.lnb1, a.lnb2, a.diseqc11, a.diseqc12_pos, a.diseqc_version, a.diseqc10, a.lnb_power, a.switch_22K, a.switch_12V, a.longitude_direct, a.reserved, a.longitude, a.sat_name, a.unicable_para, b.tp_id, b.frequency, b.symbol_rate, b.polar from sat as a, tp as b where a.sat_id = b.sat_id and b.tp_id = ? order by b.tp_id ";	
    		Cursor c1 = sdb.rawQuery(sql1, new String[]{ret});
    		if (0 == c1.getCount()){
    			c1.close();
    			String sql2 = "select tp_id from tp order by tp_id";
    			Cursor c2 = sdb.rawQuery(sql2, null);
    			c2.moveToFirst();
    			ret = c2.getString(c2.getColumnIndex("tp_id"));
    			c2.close();
    			Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": 0 == c.getCount");
    		}
    		else{
    			c1.close();
    		}
    	}
    }
	return ret;
}
	
/**
 * para is used as a column name. The update targets the sat row that owns the current transponder.
 */
public void saveSatPara(String para, String value){
	ContentValues cv = new ContentValues();
    cv.put(para, value);
    sdb.update("sat", cv, "sat_id=?", new String[]{getSatIdFromCurrentTp()});
}
	
/**
 * Updates the column named by para on the current transponder's tp row.
 */
public void saveTpPara(String para, String value){
	ContentValues cv = new ContentValues();
    cv.put(para, value);
    sdb.update("tp", cv, "tp_id=?", new String[]{getConfig("CurrentTpID")});
}
	
/**
 * Only "frequency" and "symbol_rate" are checked; any other name returns false. The frequency
 * check reads both band limits through the sat row's lnb1 position, and a missing sat row also
 * gives false.
 */
public boolean checkTpPara(String para, String value, int polar){
	boolean ret = false;
	if(para.equals("frequency")){
		String sql = "select * from sat where sat_id=?";
		Cursor c = sdb.rawQuery(sql, new String[]{getSatIdFromCurrentTp()});
		if (0 == c.getCount()){
			Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + new Throwable().getStackTrace()[0].getLineNumber() + ": 0 == c.getCount");
		}
		else{
			c.moveToFirst();
			ret = boolCheckFreqJNI(getLnbFre(c.getInt(c.getColumnIndex("lnb1")), 0), getLnbFre(c.getInt(c.getColumnIndex("lnb1")), 1), Integer.parseInt(value), polar);				
		}
	}
	else if(para.equals("symbol_rate")){
		ret = boolCheckSymbolJNI(Integer.parseInt(value));
	}
		
	return ret;
}
	
/**
 * Returns the zero-based row index of the current satellite among all sats ordered by sat_id, or
 * -1 when it is not found.
 */
public int getSatPosFromCurrentTp(){
	int ret = -1;
	String satId = getSatIdFromCurrentTp();
	String sql = "select * from sat order by sat_id";
	Cursor c = sdb.rawQuery(sql, null);
	if (0 != c.getCount()){
	    c.moveToFirst();
	    while (!c.isAfterLast()) {
	    	String _satId = c.getString(c.getColumnIndex("sat_id"));
	    	if(_satId.equals(satId)){
	    		ret = c.getPosition();
	    		break;
	    	}   	    
	        c.moveToNext();
	    }
	}
	c.close();
	
	return ret;
}
	
/**
 * Returns the zero-based index of the current transponder within its satellite's transponders
 * ordered by frequency, or -1; list positions depend on this same ordering.
 */
public int getTpPosFromCurrentTp(){
	int ret = -1;
	String tpId = getConfig("CurrentTpID");
	String sql = "select * from tp where sat_id =? order by frequency";
	Cursor c = sdb.rawQuery(sql, new String[]{getSatIdFromCurrentTp()});
	if (0 != c.getCount()){
		c.moveToFirst();
		while (!c.isAfterLast()) {
			String _tpId = c.getString(c.getColumnIndex("tp_id"));
			if(_tpId.equals(tpId)){
				ret = c.getPosition();
				break;
			}   	    
			c.moveToNext();
		}
	}
	c.close();

	return ret;
}
	
/**
 * When the current tp id has no tp row, it falls back to the first sat row SQLite returns.
 */
public String getSatIdFromCurrentTp(){
	String sql = "select * from tp where tp_id=?";
	Cursor c = sdb.rawQuery(sql, new String[]{getConfig("CurrentTpID")});
	if (0 == c.getCount()){
		c.close();
		sql = "select sat_id from sat limit 1";
		c = sdb.rawQuery(sql, null);
		c.moveToFirst();
		String satId = c.getString(c.getColumnIndex("sat_id"));
		c.close();
		return satId;
	}
	else{
		c.moveToFirst();
		String satId = c.getString(c.getColumnIndex("sat_id"));
		c.close();
		return satId;
	}
}
	
/**
 * These wrappers forward their arguments to the native methods unchanged and return the native
 * result.
 */
public String getFECfromNum(int mod, int fec, int pilot){
	return stringGetFECfromNumJNI(mod, fec, pilot);
}

public int get22Kfrom22K(int switch22K, int frequency){
	return intGet22Kfrom22KJNI(switch22K, frequency);
}
		
public double DegToRad(double deg)
{
	return doubleDegToRadJNI(deg);
}
	
public double RadToDeg(double rad)
{
	return doubleRadToDegJNI(rad);
}
	
public String ToWifiAddFlag(String flag, String payload)
{
	return stringToWifiAddFlagJNI(flag, payload); 
}

public static boolean isWiFiActive(Context inContext) {
	WifiManager wifiManager = (WifiManager) inContext.getSystemService(Context.WIFI_SERVICE);
	WifiInfo info = wifiManager.getConnectionInfo();
	int ip = info == null ? 0 : info.getIpAddress();		
	if(!wifiManager.isWifiEnabled() || (ip & 0xFF) != 192 || ((ip >> 8) & 0xFF) != 168 || ((ip >> 16) & 0xFF) != 4){
		return false;
	}
	else{
		return true;
	}

}

/**
 * Any nonzero address on enabled Wi-Fi counts as connected, whatever the subnet.
 */
public static boolean isWiFiConn(Context context){
	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	WifiInfo info = wifiManager.getConnectionInfo();
	int ip = info == null ? 0 : info.getIpAddress();		
	if(!wifiManager.isWifiEnabled() || ip == 0){
		return false;
	}
	else{
		return true;
	}		
}

/**
 * Same 192.168.4.x test as isWiFiActive, but it does not check whether Wi-Fi is enabled.
 */
public static boolean isIPAddress(Context context){
	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	int ip = wifiManager.getConnectionInfo().getIpAddress();		
	if((ip & 0xFF) != 192 || ((ip >> 8) & 0xFF) != 168 || ((ip >> 16) & 0xFF) != 4){
		return false;
	}
	else{
		return true;
	}
}

public static String getInternetIPAddress() {
	// This policy only logs disk and network use on the calling thread; it does not stop the
	// request.
	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
	StrictMode.setThreadPolicy(policy); 
	StringBuilder responseBuilder = new StringBuilder();
			try {
				URL url = new URL("");
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, ""));
					
					String line;
					while ((line = reader.readLine()) != null) {
						responseBuilder.append(line);
					}
					
					inputStream.close();
					
					int startIndex = responseBuilder.indexOf("[") + 1;
					int endIndex = responseBuilder.indexOf("]");
					
					return responseBuilder.substring(startIndex, endIndex);
				}
			} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
}
	
/**
 * Tries eth0 before wlan0 and returns "" when neither exists. Each byte is written as two
 * upper-case hex digits plus a colon, then the trailing colon is dropped, so bytes 0x0A,0x1B give
 * "0A:1B".
 */
public static String getMAC(Context context) {
	StringBuffer sb = new StringBuffer();
	try {
		NetworkInterface iF = NetworkInterface.getByName("eth0");
		if (iF == null) {
		iF = NetworkInterface.getByName("wlan0");
		}
		if (iF == null)
		return "";
		byte[] addr = iF.getHardwareAddress();
		for (byte b : addr) {
		sb.append(String.format("%02X:", b));
		}
		if (sb.length()>0) sb.deleteCharAt(sb.length()-1);
	} catch (SocketException e) {
		e.printStackTrace();
		return "";
	}
			
	return sb.toString();
}
	
public static String getPhoneType(Context context){
	return android.os.Build.MODEL;
}

/**
 * Looks up the process by package name. Only IMPORTANCE_BACKGROUND counts as not foreground, and a
 * process missing from the list also gives false.
 */
public static boolean isForeground(Context context)
{
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> process =  am.getRunningAppProcesses();
    for(ActivityManager.RunningAppProcessInfo appProcess : process)
    {
        if(appProcess.processName.equals(context.getPackageName()))
        {
            if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }
    return false;
}

/**
 * Blocks the calling thread; an interrupt ends the wait early and is only logged.
 */
public static void DelayMs(int ms) {
      
	try {
		Thread.sleep(ms);
    } catch (InterruptedException e) {
    	e.printStackTrace();
    }
}

public static boolean checkPermissionAllGranted(Context context, String[] permissions) {
           
	for (String permission : permissions) {
		if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
		return false;
		}
	}
				
	return true;
}

/**
 * XORs every char with the same constant, so calling it twice returns the input and one method
 * both encodes and decodes. 'A' (0x41) becomes 0x75 'u', and 'u' becomes 'A' again. null in gives
 * null out.
 */
public static String encrypt_transfer_data(String src)
{
	if(src == null)
	{
		return null;
	}
	char [] src_char_array = src.toCharArray();
	int len = src_char_array.length;
	for(int i = 0; i < len; i++)
	{
		src_char_array[i] ^= 0x34;
	}
	
	return String.copyValueOf(src_char_array);
}

/**
 * Reads only the first line as an integer. A non-OK status, an I/O error, a non-numeric line or an
 * empty body (a null line makes valueOf throw NumberFormatException) all give -1.
 */
public static int getAdVersion()
{
	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();	
	StrictMode.setThreadPolicy(policy); 
			StringBuilder responseBuilder = new StringBuilder();
					try {
						URL url = new URL("http://www.vendor.example/adv/version.txt");
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream inputStream = connection.getInputStream();
							BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
							
							String line = reader.readLine();
							
							inputStream.close();
							int vid = Integer.valueOf(line);
							return vid;
						}
					} catch (IOException | NumberFormatException e) {
					e.printStackTrace();
				}
				return -1;
}

/**
 * Returns "" if the package lookup fails.
 */
public static String getAPPVersion(Context context){
	String ver = "";
	try {
		PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		ver =  pi.versionName;
	} 
	catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
	}
	return ver;
}

/***
 * 检测String是否是整数
 */
public static boolean isInteger(String str) {
	try {
		Integer.parseInt(str);
		return true;
	} catch (NumberFormatException e) {
		return false;
	}
}

/***
 * 检测String是否是浮点数
 */
public static boolean isDouble(String str) {
	// A string that parses as a double still needs a '.' to count, so "5" and "1e5" give false and
	// "5.0" gives true.
	try {
		Double.parseDouble(str);
		return str.contains(".");
	} catch (NumberFormatException e) {
		return false;
	}
}

/***
 * 检测String是否是数字
 */
public boolean isNumeric(String str) {
	return isInteger(str) || isDouble(str);
}

/***
 * 若不是数字，把第一个非数字字符（及所有相同字符）替换为小数点
 */
public String fixGPSValue(String str) {
	if (isNumeric(str)) {
		return str;
	}

	for (int i = 0; i < str.length(); i = i + 1) {
		String tmp = str.substring(i, i + 1);

		if (false == isInteger(tmp)) {
			return str.replace(tmp, ".");
		}
	}

	return "";
}

/**
 * A zero-length file is reported as missing.
 */
public static boolean checkFileExists(String path)
{
	File file = new File(path);
	if(file.exists() && file.length() != 0)
	{
		return true;
	}
	else
	{
		return false;
	}
}

/**
 * newPath must end with a separator, because names are appended to it directly. The count adds one
 * per subfolder without counting what is inside it, plus one per file copied without error; a
 * missing source gives -1.
 */
public static int copyFolder(String oldPath, String newPath) {
	
	//返回复制的文件及子文件夹个数
	int res = 0;

	File oldfile = new File(oldPath);
	if(!oldfile.exists()){
		return -1;
	}
  
	File[] files = oldfile.listFiles();
	File newfile = new File(newPath);
	if(!newfile.exists()){
		newfile.mkdirs();
	}
	
	for (int i = 0; i < files.length; i++) 
	{		
		if (files[i].isDirectory()) //如果是子文件夹
		{
			copyFolder(files[i].getPath()+"/", newPath + files[i].getName()+"/");	
			res++;
		}
		else
		{
			if (copyFile(files[i].getPath(), newPath + files[i].getName()) == 0)
				res++;
		}
	}		
	return res;
}

/**
 * The try-with-resources block closes both streams. Any exception, including a missing source,
 * gives -1; 0 means success.
 */
public static int copyFile(String oldPath, String newPath) {

	int byteread = 0; // 读取的字节数
	
	try (InputStream inStream = new FileInputStream(oldPath); // 读入原文件
		OutputStream fs = new FileOutputStream(newPath)) {
		byte[] buffer = new byte[1024];

		while ((byteread = inStream.read(buffer)) > 0) 
		{
			fs.write(buffer, 0, byteread);
		}
	} 
	catch (Exception e) 
	{
		return -1;
	}
	
	return 0;
}

/**
 * A path with a non-empty asset listing is treated as a directory and copied recursively; an empty
 * listing is opened as a file. Errors are printed and not returned to the caller.
 */
public static void copyAssetsFiles(Context context, String oldPath, String newPath){// 复制的文件名，存放的路径

    try{  	
        String fileNames[] = context.getAssets().list(oldPath);//获取assets目录下的所有文件及目录名
        if (fileNames.length > 0) {//如果是目录
            File file = new File(newPath);
            if(!file.exists()){
            	file.mkdirs();
            }
            
            for (String fileName : fileNames) 
            {
            	copyAssetsFiles(context, oldPath + "/" + fileName, new File(newPath, fileName).getPath());
            }
        } 
        else 
        {//如果是文件
            InputStream is = context.getAssets().open(oldPath);
            FileOutputStream fos = new FileOutputStream(new File(newPath));
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = is.read(buffer)) != -1) 
            {//循环从输入流读取 buffer字节
                fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
            }
            
            fos.flush();//刷新缓冲区
            is.close();
            fos.close();
        }
    } 
    catch (Exception e) 
    { 
    	e.printStackTrace(); 
    }
}

/**
 * Deletes children first, because File.delete does not remove a directory that still has entries.
 */
public static void deletePath(String filePath){
	
	File file = new File(filePath);
	if(file.isDirectory()) //如果是子文件夹
	{
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) 
		{
			deletePath(files[i].getPath());
		}		
		file.delete();
	}
	else if(file.exists())
	{
		file.delete();
	}
}

/**
 * 检测GPS是否打开
 * 
 * @return true 表示开启
 */
public static boolean checkGPSIsOpen(Context context) {
	// Reports only whether the GPS provider is enabled, not whether a fix is available.
	boolean isOpen;
	LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	return isOpen;
}

/**
 * Closes the database handle and helper opened in the constructor.
 */
@Override
public void onDestroy() {
	super.onDestroy();
	if (sdb != null)
		sdb.close();  
	if (dbHelper != null) 
		dbHelper.close();
}

/**
 * Implemented in the library loaded by the static block; the Java wrappers above call these.
 */
public native boolean boolCheckFreqJNI(int Lnb1, int Lnb2, int freq, int polar);
public native boolean boolCheckSymbolJNI(int symb);
public native double doubleAngleCalcELFlagJNI(double dNum);
public native double doubleDegToRadJNI(double deg);
public native double doubleRadToDegJNI(double rad);
public native int intGet22Kfrom22KJNI(int switch22K, int frequency);
public native String intGetLnbFreJNI(int iPos);	
public native String stringGetFECfromNumJNI(int mod, int fec, int pilot);
public native String stringToWifiAddFlagJNI(String flag, String payload);

}
