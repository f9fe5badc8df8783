/*
 * A SQLiteOpenHelper singleton over SqliteRelaxInfo.DATABASE_NAME at SqliteRelaxInfo.DB_VERSION.
 * Android runs onCreate the first time the file is opened, and onUpgrade when DB_VERSION is above
 * the file's stored version. onUpgrade drops the listed tables and calls onCreate, so creation and
 * upgrade share one set of table definitions.
 */
package jp.co.elrelin.smt.remote03.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind DBAdapter, in its own file (ble_light.db belongs to OrmLite's
 * StorageHelper). It creates the fixed tables that DBAdapter reads and writes; the group&lt;code&gt;
 * tables are made on demand by DBAdapter.createTable. The INSERTs are positional, so the column
 * order here is the order of their values.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Only these fixed tables are dropped on upgrade. The group<code> tables are not listed, so
     * they keep their rows across a version change.
     */
    private static final String[] TABLES = {"userinfo", "groupinfo", "sceneinfo", "sensorinfo"};

    private static DatabaseHelper mInstance;

    private DatabaseHelper(Context context) {
        super(context, SqliteRelaxInfo.DATABASE_NAME, null, SqliteRelaxInfo.DB_VERSION);
    }

    /**
     * synchronized, so concurrent first calls still build a single helper. Only the application
     * context is passed on, so the singleton holds no activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade call this method again after its drops, and makes a
        // repeated call harmless.
        db.execSQL("CREATE TABLE IF NOT EXISTS userinfo(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "macid varchar(30), goups varchar(10), loginfo varchar(10), ver varchar(10))");
        db.execSQL("CREATE TABLE IF NOT EXISTS groupinfo(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name varchar(60))");
        db.execSQL("CREATE TABLE IF NOT EXISTS sceneinfo(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "macid varchar(60), scene1 varchar(30), scene2 varchar(30), scene3 varchar(30), "
                + "scene4 varchar(30), scene5 varchar(30))");
        db.execSQL("CREATE TABLE IF NOT EXISTS sensorinfo(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name varchar(60), mac varchar(30), linkState INTEGER, light_alert INTEGER, "
                + "light_time INTEGER, light_waitX INTEGER, light_waitY INTEGER, light_runX INTEGER, "
                + "light_runY INTEGER, light_type INTEGER, sensor_onoff INTEGER, light_onoff INTEGER, "
                + "sensor_alert INTEGER, sensor_time INTEGER, linkGroupID varchar(30))");
    }

    /**
     * Like StorageHelper, a version change drops the fixed tables and creates them again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // This runs after every drop, so each fixed table comes back empty.
        onCreate(db);
    }
}
