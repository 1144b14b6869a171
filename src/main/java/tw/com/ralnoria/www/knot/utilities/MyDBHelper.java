/*
 * Opens and maintains the local SQLite database "SPECTREDB" holding the user, device and record
 * tables named in DBConstants. Callers get one shared helper through getInstance. SQLiteOpenHelper
 * then runs onCreate the first time the database is opened, and onUpgrade when DATABASE_VERSION
 * rises above the version stored in the file.
 */
package tw.com.ralnoria.www.knot.utilities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import static tw.com.ralnoria.www.knot.utilities.DBConstants.DEVICE_TABLE_NAME;
import static tw.com.ralnoria.www.knot.utilities.DBConstants.RECORD_TABLE_NAME;
import static tw.com.ralnoria.www.knot.utilities.DBConstants.USER_TABLE_NAME;

public class MyDBHelper extends SQLiteOpenHelper {
    private static MyDBHelper mInstance;
    public static MyDBHelper getInstance(Context ctx) {

        if (mInstance == null) {
            // Keeps the application context rather than the caller's, so the long-lived helper
            // does not hold on to an Activity.
            mInstance = new MyDBHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    private static final String DATABASE_NAME="SPECTREDB";
    /**
     * Raising this makes onUpgrade run on the next open: with the file at 1 and the code at 2, all
     * three tables are dropped and recreated, losing stored rows.
     */
    private static final int DATABASE_VERSION=1;

    public MyDBHelper(Context context) {
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        // Column names are written literally here and must match DBConstants.
        db.execSQL("CREATE TABLE " + USER_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, userDeviceId TEXT, userName TEXT, gender TEXT, birth TEXT, units TEXT,weight TEXT,height TEXT,habitCount TEXT,habit1Start TEXT,habit1End TEXT,habit2Start TEXT,habit2End TEXT,stride TEXT,stride_default TEXT)");
        db.execSQL("CREATE TABLE " + DEVICE_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, deviceMac TEXT, deviceName TEXT, deviceStartDate DATETIME, deviceCompleteDate DATETIME, deviceUserId TEXT)");
        db.execSQL("CREATE TABLE " + RECORD_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, recordUserId TEXT, recordDeviceId TEXT, recordDate DATETIME, recordIsComplete TEXT, recordRunIsComplete TEXT, recordWaterIsComplete TEXT, recordStep TEXT, recordStepDistance TEXT, recordStepTime TEXT, recordRunDistance TEXT, recordRunTime TEXT, recordRunStep TEXT, recordRunCalories TEXT, recordCalories TEXT, recordSleep TEXT, recordWaterCount TEXT, recordAwakenedSleep TEXT)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion > oldVersion){
            db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + DEVICE_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + RECORD_TABLE_NAME);
            onCreate(db);
        }else{
            onCreate(db);
        }
    }


}
