/*
 * Opens ble_light.db through ORMLite. On first creation it builds the LightTask table. On any
 * version change it drops that table, deleting all saved tasks, and then recreates it through
 * onCreate. SQLExceptions in both paths are printed and swallowed, so a failed create leaves the
 * database without the table.
 */
package jp.co.elrelin.smt.remote03.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class StorageHelper extends OrmLiteSqliteOpenHelper {

	public final static boolean _DBG_ = true;
	
	/**
	 * Raising this number runs onUpgrade on existing installs, which discards every stored
	 * LightTask row.
	 */
	private final static int DB_VERSION = 1;
	
	private final static String DB_NAME = "ble_light.db";
	
	/**
	 * 追加した場合は、onCreate()にてテーブルの追加を行う。
	 * また、必要に応じて「createTable」、「dropTable」とそれを呼び出すDao系メソッドを追加すること。
	 */
	public static final Class<?> TABLE_LIGHT_TASK = LightTask.class;
	
	
	/*
	 * メソッド群
	 */
	public StorageHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try{
			// テーブル追加時以下に追記
			createTable(connectionSource, TABLE_LIGHT_TASK);
		} catch (SQLException e) {
            e.printStackTrace();
        }
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try{
			// テーブル追加時以下に追記
			dropTable(connectionSource, TABLE_LIGHT_TASK);
			// The table must be dropped before onCreate runs, or createTable would fail because
			// the table already exists.
			onCreate(database, connectionSource);
		} catch (SQLException e) {
            e.printStackTrace();
        }
	}

	/*
	 *  OrmLiteSqliteOpenHelper専用関数
	 */
	protected void createTable(ConnectionSource connectionSource, Class<?> classType) throws SQLException {
		TableUtils.createTable(connectionSource, classType);
		printf("Create table [ %s ] ", classType.getSimpleName());
	}
	
	protected void dropTable(ConnectionSource connectionSource, Class<?> classType) throws SQLException {
		// The true argument makes ORMLite ignore errors, so dropping a table that does not exist
		// does not throw.
		TableUtils.dropTable(connectionSource, classType, true);
		printf("Drop table [ %s ] ", classType.getSimpleName());
	}
	
	/*
	 * PrintLog 
	 */
	protected void printf(String format, Object... params) {
		// Every message goes out at error level, tagged with the runtime class's simple name.
		LogUtil.e(
			this.getClass().getSimpleName(), 
			String.format(format, params));
	}
}
