/*
 * Installs the app's prebuilt SQLite database and side files into a fixed private databases
 * directory. createDataBase makes two checks. First, if a non-empty database already exists, it is
 * replaced by a downloaded ".down" copy when one is present; otherwise the database is copied from
 * assets. Second, the buzzer sound and the ad folder are taken from assets on first install, or
 * from the public download folder later. Each database copy rewrites the first 15 bytes to the
 * SQLite header text, and the helper's schema callbacks are empty, so the tables come from the
 * copied file.
 */
package com.melsaro.ssf;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyDatabaseHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    private static String ASSETS_NAME = "ssf.csmdb";
    final String CREATE_TABLE_SQL = "create table dict(_id integer primary key autoincrement, word, detail)";
    private SQLiteDatabase myDataBase = null;
    private final Context myContext;
    public static String DB_PATH = "/data/data/com.melsaro.ssf/databases/";
    /**
     * Resolved once, when the class loads, from external storage; the downloaded database is
     * looked for here as DB_NAME plus ".down".
     */
    public static String DB_DOWN_PATH = Environment.getExternalStorageDirectory().getPath() + "/download/";
    public static String DB_NAME = "ssf.csmdb";

    public MyDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        myContext = context;
    }

    public MyDatabaseHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public MyDatabaseHelper(Context context, String name) {
        this(context, name, DB_VERSION);
    }

    /**
     * Passes the full path DB_PATH + DB_NAME as the name, so the helper opens the file the copies
     * write; the version defaults to DB_VERSION, 1, with no cursor factory.
     */
    public MyDatabaseHelper(Context context) {
        this(context, DB_PATH + DB_NAME);
    }

    /**
     * Call before opening the database. Failures while copying from assets become an Error, while
     * an IOException from the download branches is not caught and reaches the caller.
     */
    public void createDataBase() throws IOException {
        if (checkDataBase()) {
//db exists
            copyDataBase(1);
        } else {
            try {
                final File file = new File(DB_PATH);
                // if it doesn't exist, create the directory
                if (!file.exists()) {
                    // mkdirs also creates missing parents; FileOutputStream cannot create a file
                    // in a directory that does not exist.
                    file.mkdirs();
                }
                copyDataBase(0);
//db not exists, copy it from assets.
            } catch (IOException e) {
                throw new Error("Create DB error!");
            }
        }
        if (checkBuzzerFile()) {
            copyNeedFiles(1);
        } else {
            try {
                File file = new File(DB_PATH);
                // if it doesn't exist, create
                if (!file.exists()) {
                    file.mkdirs();
                }
                copyNeedFiles(0);
            } catch (IOException e) {
                throw new Error("Create DB error!");
            }
        }
    }

    private boolean checkDataBase() {
        File dbFile = new File(DB_PATH + DB_NAME);
        // A zero-length file counts as missing, so it is copied again from assets.
        return (dbFile.exists()) && (dbFile.length() != 0);
    }

    private boolean checkBuzzerFile() {
        File file1 = new File(DB_PATH + "dd.mp3");
        // Only dd.mp3 is checked, yet its presence also decides whether the ad folder comes from
        // assets or from downloads.
        return (file1.exists()) && (file1.length() != 0);
    }

    private void copyDataBase(int iSource) throws IOException {
        if (iSource == 0) {
//from assets.
            InputStream myInput = myContext.getAssets().open(ASSETS_NAME);
            // Path of the database file
            String outFileName = DB_PATH + DB_NAME;
            OutputStream myOutput = new FileOutputStream(outFileName);
// transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            boolean bFirstBlock = true;
            // Reads until read returns -1. In the first block, bytes 0 to 14 are overwritten with
            // "SQLite format 3" whatever the asset holds there, and byte 15 onward is kept. If the
            // first read returns fewer than 15 bytes, only that many are written.
            while ((length = myInput.read(buffer)) > 0) {
                // Write the SQLite header into the first block
                if (bFirstBlock) {
                    buffer[0] = 'S';
                    buffer[1] = 'Q';
                    buffer[2] = 'L';
                    buffer[3] = 'i';
                    buffer[4] = 't';
                    buffer[5] = 'e';
                    buffer[6] = ' ';
                    buffer[7] = 'f';
                    buffer[8] = 'o';
                    buffer[9] = 'r';
                    buffer[10] = 'm';
                    buffer[11] = 'a';
                    buffer[12] = 't';
                    buffer[13] = ' ';
                    buffer[14] = '3';
                    bFirstBlock = false;
                }
                myOutput.write(buffer, 0, length);
            }
// Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } else if (1 == iSource) {
//from /download/xxx.csmdb.down
            if ((new File(DB_DOWN_PATH + DB_NAME + ".down")).exists() && ((new File(DB_DOWN_PATH + DB_NAME + ".down")).length() > 0) && (new File(DB_PATH + DB_NAME)).exists() && ((new File(DB_PATH + DB_NAME)).length() > 0)) {
                if ((new File(DB_PATH + DB_NAME)).exists() && ((new File(DB_PATH + DB_NAME)).length() > 0)) {
                    (new File(DB_PATH + DB_NAME)).delete();
                }
                InputStream myInput = new FileInputStream(DB_DOWN_PATH + DB_NAME + ".down");
                // Path of the database file
                String outFileName = DB_PATH + DB_NAME;
                OutputStream myOutput = new FileOutputStream(outFileName);
                // transfer bytes from the inputfile to the outputfile
                byte[] buffer = new byte[1024];
                int length;
                boolean bFirstBlock = true;
                while ((length = myInput.read(buffer)) > 0) {
                    // Write the SQLite header into the first block
                    if (bFirstBlock) {
                        buffer[0] = 'S';
                        buffer[1] = 'Q';
                        buffer[2] = 'L';
                        buffer[3] = 'i';
                        buffer[4] = 't';
                        buffer[5] = 'e';
                        buffer[6] = ' ';
                        buffer[7] = 'f';
                        buffer[8] = 'o';
                        buffer[9] = 'r';
                        buffer[10] = 'm';
                        buffer[11] = 'a';
                        buffer[12] = 't';
                        buffer[13] = ' ';
                        buffer[14] = '3';
                        bFirstBlock = false;
                    }
                    myOutput.write(buffer, 0, length);
                }
                (new File(DB_DOWN_PATH + DB_NAME + ".down")).delete();
                // Close the streams
                myOutput.flush();
                myOutput.close();
                myInput.close();
            }
        }
    }

    private void copyNeedFiles(int iSource) throws IOException {
        if (0 == iSource) {
// Open the buzzer sound asset as the input stream
            InputStream myInput = myContext.getAssets().open("dd.mp3");
            // Path of the buzzer sound file
            String outFileName = DB_PATH + "dd.mp3";
            OutputStream myOutput = new FileOutputStream(outFileName);
// transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // The sound file is copied byte for byte, with no header rewrite.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
// Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        }
        // Checked for both sources, but only the download branch uses it.
        boolean bGranted = Common.checkPermissionAllGranted(myContext, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        });
        if (0 == iSource) {
            // First install copies the "ad" asset folder to Common.AD_PATH. Later runs move a
            // downloaded ad folder into it only when storage permission is granted and the folder
            // exists, deleting the downloaded copy afterwards.
            Common.copyAssetsFiles(myContext, "ad", Common.AD_PATH);
        } else {
            final String AD_DOWN_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/ad/";
            if (bGranted && Common.checkFileExists(AD_DOWN_PATH)) {
                Common.copyFolder(AD_DOWN_PATH, Common.AD_PATH);
                Common.deletePath(AD_DOWN_PATH);
            }
        }
    }

    @Override
    public synchronized void close() {
        if (myDataBase != null) myDataBase.close();
        super.close();
    }

    /**
     * Empty, so no tables are created or migrated here; the schema comes with the copied database
     * file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
