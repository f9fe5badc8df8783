/*
 * Wraps one SQLite database behind a shared DBAdapter for sensor settings, user entries, group
 * names and per-device scenes. Each public data method except queryTheCursor first calls open() to
 * put a writable handle in the shared db field. It then runs raw SQL or a ContentValues update or
 * delete, so callers need not open anything themselves. Reads go through queryTheCursor, which
 * selects every row of a table, and copy columns by name into beans or string lists. Updates and
 * deletes, apart from deleteAll, match rows by a mac, macid or name string rather than by row id,
 * so they affect every row holding that value.
 */
package jp.co.elrelin.smt.remote03.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.elrelin.smt.meshlog.MeshLog;
import jp.co.elrelin.smt.remote03.guide.EditBean;
import jp.co.elrelin.smt.remote03.guide.SceneInfo;
import jp.co.elrelin.smt.remote03.guide.SensorBean;

public class DBAdapter {
    /**
     * Handle set by open() or openRead() and reused by the statement that follows. close() closes
     * the helper but leaves this reference in place, and the data methods other than
     * queryTheCursor reassign it through open() before use.
     */
    SQLiteDatabase db;

    /**
     * Obtained once in the constructor from DatabaseHelper.getInstance; every handle this class
     * uses comes from it.
     */
    DatabaseHelper DBHelper;

    private static final String TAG = "DBAdapter";
    /**
     * Created on the first getInstance call and returned unchanged afterwards, so the Context
     * passed on later calls is ignored.
     */
    private static DBAdapter mDBAdapter;

    /**
     * Public, so code can also build its own adapter beside the shared one; both take their helper
     * from DatabaseHelper.getInstance.
     */
    public DBAdapter(Context context) {
        DBHelper = DatabaseHelper.getInstance(context);
    }

    public static DBAdapter getInstance(Context mContext){
        if(mDBAdapter==null){
            mDBAdapter = new DBAdapter(mContext);
        }
        return mDBAdapter;
    }

    /**
     * 打开数据库(只读)
     *
     */
    public void openRead(){
        // A failure is only printed. db keeps its previous value, so the statements that follow
        // run against whatever handle was there before, or null.
        try{
            db = DBHelper.getReadableDatabase();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called at the start of nearly every data method, so each call fetches the writable handle
     * again; as in openRead, an exception leaves db unchanged.
     */
    public void open() {
        try {
            db = DBHelper.getWritableDatabase();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void close(){
        try{
            // Closes through the helper while the db field still refers to the old handle, so a
            // later data method must call open() again, which all of them do except
            // queryTheCursor.
            DBHelper.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * @param name 设备名
     * @param mac MAC地址
     */
    public void insertSensor(String name, String mac) {
        // Only name and mac are written here; the settings columns keep their table defaults until
        // one of the update methods sets them.
        open();
        // The INSERT names its columns, so the other columns take their defaults and SQLite
        // assigns the row id.
        db.execSQL("INSERT INTO sensorinfo(name, mac) VALUES(?,?)",
                new Object[]{name, mac});
    }

    /**
     * Writes a full row, with null letting SQLite pick the row id. Fifteen values plus that null
     * mean sensorinfo must have exactly sixteen columns for this positional insert to succeed.
     */
    public void insertSensor(SensorBean sensorBean) {
        MeshLog.d(TAG, "TRACE_IO:FB insertSensor bean = " + sensorBean.toString());

        open();
        // This is positional, unlike the two-argument insert. The value order must match the
        // sensorinfo column order, not the order of the bean's fields.
        db.execSQL("INSERT INTO sensorinfo VALUES(null, ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{sensorBean.getName(),
                        sensorBean.getMac(),

                        sensorBean.getSensor_link(),

                        sensorBean.getpLight_alert_onoff(),
                        sensorBean.getpLight_time(),
                        sensorBean.getpLight_wait_light_x(),
                        sensorBean.getpLight_wait_light_y(),
                        sensorBean.getpLight_run_light_x(),
                        sensorBean.getpLight_run_light_y(),
                        sensorBean.getpLight_light_type(),

                        sensorBean.getpSensor_onoff(),
                        sensorBean.getpLight_onoff(), sensorBean.getpSensor_alert_onoff(), sensorBean.getpSensor_time(), sensorBean.getLinkGroupID()});
    }

    public List<SensorBean> querySensor() {
        MeshLog.d(TAG, "TRACE_IO:FB querySensor");

        open();
        List<SensorBean> allsensor=new ArrayList<SensorBean>();
        Cursor cursor = queryTheCursor("sensorinfo");
        // An empty table yields a new empty list, never null.
        if(cursor.getCount()==0){
            cursor.close();
            return allsensor;
        }

        // Columns are looked up by name, so this read does not depend on the column order the
        // positional insert relies on. The column names differ from the bean's: light_alert fills
        // pLight_alert_onoff and linkState fills sensor_link.
        while (cursor.moveToNext()) {
            String mac =  cursor.getString(cursor.getColumnIndex("mac"));
            String name =  cursor.getString(cursor.getColumnIndex("name"));
            int light_alert = cursor.getInt(cursor.getColumnIndex("light_alert"));
            int linkState = cursor.getInt(cursor.getColumnIndex("linkState"));
            int light_time = cursor.getInt(cursor.getColumnIndex("light_time"));
            int light_waitX = cursor.getInt(cursor.getColumnIndex("light_waitX"));
            int light_waitY = cursor.getInt(cursor.getColumnIndex("light_waitY"));
            int light_runX = cursor.getInt(cursor.getColumnIndex("light_runX"));
            int light_runY = cursor.getInt(cursor.getColumnIndex("light_runY"));
            int light_type = cursor.getInt(cursor.getColumnIndex("light_type"));
            int sensor_alert = cursor.getInt(cursor.getColumnIndex("sensor_alert"));
            int sensor_time = cursor.getInt(cursor.getColumnIndex("sensor_time"));
            int sensor_onoff = cursor.getInt(cursor.getColumnIndex("sensor_onoff"));
            int light_onoff = cursor.getInt(cursor.getColumnIndex("light_onoff"));
            String linkGroupID =  cursor.getString(cursor.getColumnIndex("linkGroupID"));

            SensorBean bean=new SensorBean();
            bean.setName(name);
            bean.setMac(mac);
            bean.setpLight_alert_onoff(light_alert);
            bean.setSensor_link(linkState);
            bean.setpLight_time(light_time);
            bean.setpLight_wait_light_x(light_waitX);
            bean.setpLight_wait_light_y(light_waitY);
            bean.setpLight_run_light_x(light_runX);
            bean.setpLight_run_light_y(light_runY);
            bean.setpLight_light_type(light_type);
            bean.setpSensor_alert_onoff(sensor_alert);
            bean.setpSensor_time(sensor_time);
            bean.setLinkGroupID(linkGroupID);
            bean.setpSensor_onoff(sensor_onoff);
            bean.setpLight_onoff(light_onoff);

            allsensor.add(bean);
        }

        cursor.close();
        return allsensor;
    }

    public void deleteSensor(String mac) {
        MeshLog.d(TAG, "TRACE_IO:FB deleteSensor mac=" + mac);

        open();
        // Removes every row with this mac; a mac with no row changes nothing.
        db.delete("sensorinfo", "mac = ?", new String[]{mac});
    }

    /**
     * Changes only the name column of the rows matching mac; the SensorBean overload updates link
     * and light settings instead.
     */
    public void upDateSensorInfo(String mac, String newName){
        MeshLog.d(TAG, "TRACE_IO:FB upDateSensorInfo mac=" + mac + " name=" + newName);

        open();
        ContentValues cv = new ContentValues();
        cv.put("name", newName);
        db.update("sensorinfo", cv, "mac = ?", new String[]{mac});
    }

    /**
     * Writes only the sensor alert and time fields; the bean's other fields are ignored, and its
     * mac selects the rows.
     */
    public void upDatepSensor(SensorBean bean){
        MeshLog.d(TAG, "TRACE_IO:FB upDatepSensor bean="+bean.toString());

        open();
        ContentValues cv = new ContentValues();
        cv.put("sensor_alert", bean.getpSensor_alert_onoff());

        cv.put("sensor_time", bean.getpSensor_time());

        db.update("sensorinfo", cv, "mac = ?", new String[]{bean.getMac()});
    }

    /**
     * Only linkGroupID is written, for every row with the bean's mac.
     */
    public void upDateLinkGroup(SensorBean bean){
        MeshLog.d(TAG, "TRACE_IO:FB upDateLinkGroup bean="+bean.toString());

        open();
        ContentValues cv= new ContentValues();
        cv.put("linkGroupID",bean.getLinkGroupID());
        db.update("sensorinfo", cv, "mac = ?", new String[]{bean.getMac()});
    }

    /**
     * Updates linkState and the seven light columns. Name, the sensor fields and linkGroupID stay
     * untouched; those change through their own methods.
     */
    public void upDateSensorInfo(SensorBean bean){
        MeshLog.d(TAG, "TRACE_IO:FB upDateSensorInfo bean=" + bean.toString());

        open();
        ContentValues cv= new ContentValues();
        cv.put("linkState", bean.getSensor_link());

        cv.put("light_alert", bean.getpLight_alert_onoff());
        cv.put("light_time", bean.getpLight_time());
        cv.put("light_waitX", bean.getpLight_wait_light_x());
        cv.put("light_waitY", bean.getpLight_wait_light_y());
        cv.put("light_runX", bean.getpLight_run_light_x());
        cv.put("light_runY", bean.getpLight_run_light_y());
        cv.put("light_type", bean.getpLight_light_type());

        db.update("sensorinfo", cv, "mac = ?", new String[]{bean.getMac()});
    }

    /**
     * Only the two on/off flags are written, matched by the bean's mac.
     */
    public void upDateSensorOnOffInfo(SensorBean bean){
        MeshLog.d(TAG, "TRACE_IO:FB upDateSensorOnOffInfo bean=" + bean.toString());

        open();
        ContentValues cv= new ContentValues();
        cv.put("sensor_onoff", bean.getpSensor_onoff());
        cv.put("light_onoff", bean.getpLight_onoff());

        db.update("sensorinfo", cv, "mac = ?", new String[]{bean.getMac()});
    }

    /**
     * The table name is concatenated into the SQL, so it must name an existing table with exactly
     * two columns, row id and one value. A table from createTable fits, for example
     * insertGroup("group3", mac) after createTable(3).
     */
    public void insertGroup(String tableName,String macid) {
        open();
        db.execSQL("INSERT INTO " + tableName + " VALUES(null, ?)", new Object[]{macid});
    }

    /**
     * Positional insert for a five-column table: row id, then macid, group, logInfo and Ver in
     * that order. queryUserinfo reads the same table back by the names macid, goups, loginfo and
     * ver.
     */
    public void insertUserinfo(String tableName, String macid, String group, String logInfo, String Ver) {
        MeshLog.d(TAG, "TRACE_IO:FB insertUserinfo tableName=" + tableName + " macid=" + macid + " group=" + group + " logInfo=" + logInfo + " ver=" + Ver);

        open();
        db.execSQL("INSERT INTO " + tableName + " VALUES(null, ?,?,?,?)",
                new Object[]{macid, group, logInfo, Ver});
    }

    /**
     * Always targets the userinfo table, whatever name insertUserinfo was given, and changes only
     * ver on rows whose macid matches.
     */
    public void updateUserinfo(UserInfo userInfo){
        MeshLog.d(TAG, "TRACE_IO:FB updateUserinfo userInfo=" + userInfo.toString());
        open();
        ContentValues cv= new ContentValues();
        cv.put("ver", userInfo.getVer());
        db.update("userinfo", cv, "macid = ?", new String[]{userInfo.getMacid()});
    }

    public List<UserInfo> queryUserinfo(String tableName) {
        MeshLog.d(TAG, "TRACE_IO:FB queryUserinfo tableName=" + tableName);

        open();
        List<UserInfo> allUser = new ArrayList<UserInfo>();
        // No empty-table shortcut is needed here: moveToNext fails at once and the empty list is
        // returned.
        Cursor cursor = queryTheCursor(tableName);
        while (cursor.moveToNext()) {
            UserInfo ui = new UserInfo();
            String macid = cursor.getString(cursor.getColumnIndex("macid"));
            String group = cursor.getString(cursor.getColumnIndex("goups"));
            // The loginfo column is stored in the bean as its productid.
            String productid = cursor.getString(cursor.getColumnIndex("loginfo"));
            String Ver = cursor.getString(cursor.getColumnIndex("ver"));

            ui.setGroup(group);
            ui.setProductid(productid);
            ui.setMacid(macid);
            ui.setVer(Ver);
            allUser.add(ui);
        }
        cursor.close();

        return allUser;
    }

    /**
     * Returns only the macid column, so the table must have one. For a createTable group table
     * this lists the device ids added by insertGroup.
     */
    public List<String> query(String tableName) {
        MeshLog.d(TAG, "TRACE_IO:FB query tableName=" + tableName);

        open();
        List<String> allUser = new ArrayList<String>();
        Cursor cursor= queryTheCursor(tableName);

        while (cursor.moveToNext()) {
            String macid = cursor.getString(cursor.getColumnIndex("macid"));
            allUser.add(macid);
        }
        cursor.close();
        return allUser;
    }

    /**
     * Relies on db already set by the caller; it does not call open() itself. The caller owns the
     * returned cursor and must close it, as each method here does on every exit path.
     */
    public Cursor queryTheCursor(String tableName) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
        return cursor;
    }

    /**
     * Matches on macid, so it suits userinfo and createTable group tables but not sensorinfo,
     * whose key column is mac.
     */
    public void delete(String tableName,String macid) {
        MeshLog.d(TAG, "TRACE_IO:FB delete tableName=" + tableName + " macid=" + macid);
        open();
        db.delete(tableName, "macid = ?", new String[]{macid});
    }

    /**
     * Deletes every row of the given table.
     */
    public void deleteAll(String tableName) {
        MeshLog.d(TAG, "TRACE_IO:FB deleteAll tableName=" + tableName);

        open();
        db.delete(tableName, null, null);
    }

    /**
     * Exact, case-sensitive scan of the name column that returns true at the first equal row. For
     * example, names Living and Hall with groupName hall give false, and an empty table gives
     * false at once.
     */
    public boolean compareInfo(String tableName,String groupName){
        MeshLog.d(TAG, "TRACE_IO:FB compareInfo tableName=" + tableName + " groupName=" + groupName);

        open();
        Cursor cursor = queryTheCursor(tableName);
        if(cursor.getCount()==0){
            cursor.close();
            return false;
        }

        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            if (name.equals(groupName)) {
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }

    /**
     * Alias of insertGroup; the name lands in the table's single non-id column.
     */
    public void insertGroupInfo(String tableName, String groupName) {
        insertGroup(tableName, groupName);
    }

    public void deleteGroupSpInfo(String tableName,String groupName) {
        MeshLog.d(TAG, "TRACE_IO:FB deleteGroupSpInfo tableName=" + tableName + " name=" + groupName);
        open();
        // Removes all rows whose name equals groupName, not just the first.
        db.delete(tableName, "name = ?", new String[]{groupName});
    }

    public List<String> queryGroupInfo(String tableName) {
        MeshLog.d(TAG, "TRACE_IO:FB queryGroupInfo tableName=" + tableName);
        open();
        List<String> groupLists = new ArrayList<String>();
        Cursor cursor = queryTheCursor(tableName);
        // An empty table gives an empty list, whereas getGroupData returns null in the same case.
        if (cursor.getCount() == 0) {
            cursor.close();
            return groupLists;
        }

        while (cursor.moveToNext()) {
            String groupName = cursor.getString(cursor.getColumnIndex("name"));
            groupLists.add(groupName);
        }
        cursor.close();
        return groupLists;
    }

    /**
     * Renames every groupinfo row named preGroupName; the table is fixed here, unlike the other
     * group methods, which take a table name.
     */
    public void upDateGroupInfo(String preGroupName,String newGroupName) {
        MeshLog.d(TAG, "TRACE_IO:FB upDateGroupInfo preName=" + preGroupName + " name=" + newGroupName);

        open();
        ContentValues cv = new ContentValues();
        cv.put("name", newGroupName);
        db.update("groupinfo", cv, "name = ?", new String[]{preGroupName});
    }

    /**
     * Builds the table name from the number, so code 7 gives group7. IF NOT EXISTS leaves an
     * existing table and its rows as they are, and the id-plus-macid shape matches insertGroup,
     * query and delete.
     */
    public void createTable(int code) {
        open();
        db.execSQL("CREATE TABLE IF NOT EXISTS group" + code +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "macid varchar(30) )");
    }

    public void insertSceneInfo(String macid,String scene1,String scene2,String scene3,String scene4,String scene5
            ) {
        MeshLog.d(TAG, "TRACE_IO:FB insertSceneInfo macid=" + macid + " scene1=" + scene1 + " scene2=" + scene2
                + " scene3=" + scene3 + " scene4=" + scene4 + " scene5=" + scene5
                );
        open();
        // Row id, macid, then scene1 to scene5 in order, so sceneinfo must have these seven
        // columns. Calling this twice for one macid stores two rows.
        db.execSQL("INSERT INTO sceneinfo VALUES(null, ?,?,?,?,?,?)",
                new Object[]{macid, scene1, scene2, scene3, scene4, scene5});
    }

    /**
     * The position string is appended to "scene", so "3" reads column scene3; only 1 to 5 name
     * existing columns. Returns the value from the first row with that macid, or null if none
     * matches.
     */
    public String getSceneInfo(String macid,String position) {
        MeshLog.d(TAG, "TRACE_IO:FB insertSceneInfo macid=" + macid + " position=" + position);
        open();
        Cursor cursor = queryTheCursor("sceneinfo");
        while (cursor.moveToNext()) {
            String macid1 = cursor.getString(cursor.getColumnIndex("macid"));
            if(macid1.equals(macid)) {
                String result=cursor.getString(cursor.getColumnIndex("scene"+position));
                cursor.close();
                return result;
            }
        }
        cursor.close();
        return null;
    }

    /**
     * Updates column scene+position on all rows of macid. When no row has that macid nothing is
     * written, so insertSceneInfo must have created the row first.
     */
    public void upDataScene(String macid,String position,String newScene){
        MeshLog.d(TAG, "TRACE_IO:FB upDataScene macid=" + macid + " position=" + position + " scene=" + newScene);

        open();
        ContentValues cv = new ContentValues();
        cv.put("scene"+position, newScene);
        db.update("sceneinfo", cv, "macid = ?", new String[]{macid});
    }

    /**
     * One SceneInfo per row in cursor order, or an empty list when the table is empty.
     */
    public List<SceneInfo> getSceneList() {
        MeshLog.d(TAG, "TRACE_IO:FB getSceneList");

        open();
        List<SceneInfo> sceneInfos=new ArrayList<SceneInfo>();
        Cursor cursor= queryTheCursor("sceneinfo");
        while (cursor.moveToNext()) {
            SceneInfo sceneInfo = new SceneInfo();

            String macid = cursor.getString(cursor.getColumnIndex("macid"));
            String scene1 = cursor.getString(cursor.getColumnIndex("scene1"));
            String scene2 = cursor.getString(cursor.getColumnIndex("scene2"));
            String scene3 = cursor.getString(cursor.getColumnIndex("scene3"));
            String scene4 = cursor.getString(cursor.getColumnIndex("scene4"));
            String scene5 = cursor.getString(cursor.getColumnIndex("scene5"));

            sceneInfo.setMacid(macid);
            sceneInfo.setScene1(scene1);
            sceneInfo.setScene2(scene2);
            sceneInfo.setScene3(scene3);
            sceneInfo.setScene4(scene4);
            sceneInfo.setScene5(scene5);
            sceneInfos.add(sceneInfo);
        }
        cursor.close();
        return sceneInfos;
    }

    /**
     * Returns null, not an empty list, when groupinfo has no rows, so callers must check for null;
     * otherwise each EditBean carries just the name.
     */
    public List<EditBean> getGroupData(){
        MeshLog.d(TAG, "TRACE_IO:FB getGroupData");

        open();
        List<EditBean> groups = new ArrayList<EditBean>();
        Cursor cursor = queryTheCursor("groupinfo");
        if(cursor.getCount()==0){
            cursor.close();
            return null;
        }

        while (cursor.moveToNext()) {
            EditBean editBean = new EditBean();
            String name = cursor.getString(cursor.getColumnIndex("name"));
            editBean.setName(name);
            groups.add(editBean);
        }

        cursor.close();
        return groups;
    }
}
