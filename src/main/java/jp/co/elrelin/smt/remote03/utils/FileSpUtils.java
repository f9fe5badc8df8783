/*
 * A lazily built singleton holding the SharedPreferences and the DBAdapter; almost every method
 * passes its arguments straight through. Methods that take a code first turn it into group<code>
 * through groupTable, which makes sure the table exists. Methods that take a table name pass it on
 * unchanged and rely on the fixed tables that DatabaseHelper creates. The preference setters use
 * commit, so the value is written before they return.
 */
package jp.co.elrelin.smt.remote03.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import jp.co.elrelin.smt.remote03.guide.EditBean;
import jp.co.elrelin.smt.remote03.guide.SceneInfo;
import jp.co.elrelin.smt.remote03.guide.SensorBean;

/**
 * The app's own store: single values in the SharedPreferences file SpInfo.SP_FILE, lists and rows
 * in DBAdapter's tables. A "code" names the MAC list table group&lt;code&gt; ("5" seen, "6"
 * registered, "4" group flags, "7" pending changes); the other table arguments are full table
 * names ("groupinfo", "userinfo").
 */
public class FileSpUtils {

    /**
     * Set once by getInstance and never cleared.
     */
    private static FileSpUtils mFileSpUtils;

    private final SharedPreferences mSp;
    private final DBAdapter mDBAdapter;

    private FileSpUtils(Context context) {
        // MODE_PRIVATE limits the preference file to this app.
        mSp = context.getSharedPreferences(SpInfo.SP_FILE, Context.MODE_PRIVATE);
        mDBAdapter = DBAdapter.getInstance(context);
    }

    /**
     * The first call, from LightApp, fixes the application context that is kept.
     */
    public static synchronized FileSpUtils getInstance(Context context) {
        // Later calls ignore their context argument.
        if (mFileSpUtils == null) {
            mFileSpUtils = new FileSpUtils(context.getApplicationContext());
        }
        return mFileSpUtils;
    }

    public void commitSp(String key, String value) {
        // Each overload makes its own edit for one key and writes it at once.
        mSp.edit().putString(key, value).commit();
    }

    public void commitSp(String key, boolean value) {
        mSp.edit().putBoolean(key, value).commit();
    }

    /**
     * defValue is returned when the key was never stored. getString throws ClassCastException if
     * the key holds a boolean stored by the other commitSp.
     */
    public String getStrRecordFromSP(String key, String defValue) {
        return mSp.getString(key, defValue);
    }

    public boolean getbolRecordFromSP(String key, boolean defValue) {
        return mSp.getBoolean(key, defValue);
    }

    /**
     * Creates group&lt;code&gt; when it is missing and returns its name.
     */
    private String groupTable(String code) {
        // Example: code "6" creates the table for 6 and returns "group6". A code that is not a
        // number, such as "a", throws NumberFormatException before any table is touched.
        mDBAdapter.createTable(Integer.parseInt(code));
        return "group" + code;
    }

    public void insertGroup(String code, String value) {
        mDBAdapter.insertGroup(groupTable(code), value);
    }

    public List<String> getGroupInfo(String code) {
        return mDBAdapter.query(groupTable(code));
    }

    /**
     * Removes one value from group<code>. The overload without arguments empties groupinfo
     * instead.
     */
    public void deleteGroupInfo(String code, String value) {
        mDBAdapter.delete(groupTable(code), value);
    }

    /**
     * Empties group<code> but leaves the table in place.
     */
    public void deleteAll(String code) {
        mDBAdapter.deleteAll(groupTable(code));
    }

    /**
     * Empties the group name table.
     */
    public void deleteGroupInfo() {
        mDBAdapter.deleteAll("groupinfo");
    }

    public void deleteUsrInfo() {
        mDBAdapter.deleteAll("userinfo");
    }

    /**
     * The table-name methods call no createTable, so the table named must already exist, for
     * example groupinfo.
     */
    public void insertGroupSpInfo(String table, String name) {
        mDBAdapter.insertGroupInfo(table, name);
    }

    public List<String> getGroupSpInfo(String table) {
        return mDBAdapter.queryGroupInfo(table);
    }

    public void deleteGroupSpInfo(String table, String name) {
        mDBAdapter.deleteGroupSpInfo(table, name);
    }

    public boolean compareGroupName(String table, String name) {
        return mDBAdapter.compareInfo(table, name);
    }

    public void updateGroupInfo(String oldName, String newName) {
        mDBAdapter.upDateGroupInfo(oldName, newName);
    }

    /**
     * Null when there are no group names.
     */
    public List<EditBean> getGroupData() {
        return mDBAdapter.getGroupData();
    }

    public void insertUserInfo(String table, String mac, String group, String productId, String ver) {
        mDBAdapter.insertUserinfo(table, mac, group, productId, ver);
    }

    public List<UserInfo> getUserinfo(String table) {
        return mDBAdapter.queryUserinfo(table);
    }

    /**
     * Here the table is a full name such as userinfo, unlike the code taken by
     * deleteGroupInfo(code, value).
     */
    public void delete(String table, String mac) {
        mDBAdapter.delete(table, mac);
    }

    public void insertSceneInfo(String mac, String scene1, String scene2, String scene3, String scene4, String scene5) {
        mDBAdapter.insertSceneInfo(mac, scene1, scene2, scene3, scene4, scene5);
    }

    public String getSceneInfo(String mac, String position) {
        return mDBAdapter.getSceneInfo(mac, position);
    }

    public void upDataScene(String mac, String position, String scene) {
        mDBAdapter.upDataScene(mac, position, scene);
    }

    public List<SceneInfo> getSceneList() {
        return mDBAdapter.getSceneList();
    }

    public void insertSensor(SensorBean bean) {
        mDBAdapter.insertSensor(bean);
    }

    public List<SensorBean> getSensorInfo() {
        return mDBAdapter.querySensor();
    }

    public void deleteSensorInfo(String mac) {
        mDBAdapter.deleteSensor(mac);
    }

    public void updateSensorInfo(String mac, String newName) {
        mDBAdapter.upDateSensorInfo(mac, newName);
    }

    /**
     * Saves the sensor's own settings (alert and hold time).
     */
    public void upDatepSensor(SensorBean bean) {
        mDBAdapter.upDatepSensor(bean);
    }

    /**
     * Saves the sensor's on/off and its light link's on/off.
     */
    public void upDateSensorOnOffInfo(SensorBean bean) {
        mDBAdapter.upDateSensorOnOffInfo(bean);
    }

    /**
     * Saves the sensor's light link: its groups and the wait and run light, hold time and alert.
     */
    public void upDateLinkGroup(SensorBean bean) {
        // The link groups are written first. The light settings then go through the SensorBean
        // overload of upDateSensorInfo, not the (mac, name) one that updateSensorInfo uses.
        mDBAdapter.upDateLinkGroup(bean);
        mDBAdapter.upDateSensorInfo(bean);
    }
}
