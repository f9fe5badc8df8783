/*
 * Keeps the names and versions of mesh groups per home, stored as Gson JSON in the "pl_group_name"
 * SharedPreferences file under the home id, and fetches newer names from devices one group at a
 * time. Ping replies feed pingRespGroupNameCheck, which queues each group whose stored version is
 * older or unknown. startGroupNameUpdate requests the head of the queue through
 * MeshService.groupNameGet, and each matching onGroupNameChanged reply pops it and schedules the
 * next request. A 5-second timeout, restarted on each matching reply, aborts the run, while
 * finishing or having nothing to fetch reports through MeshService's callback and starts
 * AppIdAttributesManagement.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.ArrayList;
import java.util.List;

import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class GroupNameManagement {
    private static final String TAG = "GroupNameManagement";

    /**
     * Status codes passed to the MeshService callback's onGroupManagementStatusChanged when a
     * fetch run starts, completes or times out.
     */
    public static final int GroupNameManagementStart = 0;
    public static final int GroupNameManagementFinish = 1;
    public static final int GroupNameManagementTimeout = 2;

    private SharedPreferences mPrefer;
    private SharedPreferences.Editor mEditor;
    /**
     * True from the moment startGroupNameUpdate sends its first request until the run ends.
     * onGroupNameChanged uses it to tell queued replies from unsolicited ones.
     */
    boolean isGroupUpdateInProcess = false;
    /**
     * When false, ping replies and name replies are ignored, and startGroupNameUpdate goes
     * straight to AppIdAttributesManagement.
     */
    public boolean group_management_enable = true;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the singleton, and it
     * throws if that thread has none. Both runnables run on that thread.
     */
    Handler mHandler = new Handler();

    public static class GroupNameInfo {
        public int groupId;
        public int version;
        public String name;
    }

    public static class MeshGroupNameInfo {
        public String homeId = "";
        public List<GroupNameInfo> groupList = new ArrayList<>();
    }

    /**
     * Pending fetches in request order; the head is the group being asked for.
     * addGroupNameUpdateList replaces or drops duplicates, so each group appears at most once.
     */
    public List<GroupNameUpdate> groupUpdateList = new ArrayList<GroupNameUpdate>();
    public MeshGroupNameInfo meshGroupNameInfo = new MeshGroupNameInfo();

    public static GroupNameManagement getInstance() {
        return ourInstance;
    }

    private static GroupNameManagement ourInstance = new GroupNameManagement();
    private static Gson gson = new GsonBuilder().serializeNulls().create();

    /**
     * Must run before any method that reads or writes preferences, since mPrefer and mEditor stay
     * null until then.
     */
    public void init(Context c) {
        mPrefer = c.getSharedPreferences("pl_group_name", Context.MODE_PRIVATE);
        mEditor = mPrefer.edit();
        LogUtil.d(TAG, "init");
    }


    /**
     * Gson returns null for the empty string stored for an unknown or cleared home. In that case
     * the current object is kept and reset to the new home id with no groups.
     */
    public void initMeshGroupNameInfo(String homeId) {
        isGroupUpdateInProcess = false;
        String jsonStr = mPrefer.getString(homeId, "");
        MeshGroupNameInfo t = gson.fromJson(jsonStr, MeshGroupNameInfo.class);
        if (t != null) {
            meshGroupNameInfo = t;
        } else {
            meshGroupNameInfo.homeId = homeId;
            meshGroupNameInfo.groupList.clear();
        }
        LogUtil.d(TAG, "initMeshGroupNameInfo:" + homeId + ", groupInfo:" + gson.toJson(meshGroupNameInfo, MeshGroupNameInfo.class));
    }

    /**
     * Reads the stored copy without touching the in-memory state. It returns null for a home with
     * nothing stored or one cleared by clearMeshGroupNameInfo.
     */
    public MeshGroupNameInfo getMeshGroupNameInfo(String homeId) {
        String jsonStr = mPrefer.getString(homeId, "");
        return gson.fromJson(jsonStr, MeshGroupNameInfo.class);
    }

    public void clearMeshGroupNameInfo(String homeId) {
        // Writes an empty string rather than removing the key; the readers above treat that as no
        // data.
        mEditor.putString(homeId, "");
        mEditor.commit();
        // Only the loaded home's in-memory list and fetch run are reset. The list is not saved
        // again because the stored value is already blank.
        if (meshGroupNameInfo.homeId.equals(homeId)) {
            meshGroupNameInfo.groupList.clear();
            stopGroupNameUpdate();
        }
    }

    /**
     * Removes the first entry for groupId, cancels any fetch run even when no entry matched, and
     * saves. A different home id changes nothing except the log.
     */
    public void clearMeshGroupNameInfo(String homeId, int groupId) {
        if (meshGroupNameInfo.homeId.equals(homeId)) {
            for (int i = 0; i < meshGroupNameInfo.groupList.size(); i++) {
                if (meshGroupNameInfo.groupList.get(i).groupId == groupId) {
                    LogUtil.d(TAG, "clearMeshGroupNameInfo remove group" + groupId);
                    meshGroupNameInfo.groupList.remove(i);
                    break;
                }
            }
            stopGroupNameUpdate();
            saveMeshGroupNameInfo();
        } else {
            LogUtil.d(TAG, "clearMeshGroupNameInfo homeid err" + homeId + " / " + meshGroupNameInfo.homeId);
        }
    }

    public void saveMeshGroupNameInfo() {
        // Skipped while homeId is empty, as on a fresh instance before initMeshGroupNameInfo;
        // commit writes synchronously.
        if (meshGroupNameInfo.homeId.length() != 0) {
            mEditor.putString(meshGroupNameInfo.homeId, gson.toJson(meshGroupNameInfo, MeshGroupNameInfo.class));
            mEditor.commit();
            LogUtil.d(TAG, "save:" + gson.toJson(meshGroupNameInfo, MeshGroupNameInfo.class));
        }
    }

    /**
     * Bumps the stored version in memory and returns it, so 3 becomes 4 and 4 is returned; only a
     * later save persists the change. An unknown group returns 0 and is not added.
     */
    public int getNextGroupNameVersion(int groupId) {
        for (int i = 0; i < meshGroupNameInfo.groupList.size(); i++) {
            if (meshGroupNameInfo.groupList.get(i).groupId == groupId) {
                meshGroupNameInfo.groupList.get(i).version++;
                return meshGroupNameInfo.groupList.get(i).version;
            }
        }
        return 0;
    }


    /**
     * Adds a placeholder with version 0 and an empty name for each group that any device unit
     * belongs to and that has no entry yet, saving after each addition. With version 0, any later
     * ping reporting version 1 or more queues a real fetch.
     */
    private void addEmpty() {
        List<DeviceBean> mDevicesList = MeshService.getInstance().API_get_list();

        for (int i = 0; i < mDevicesList.size(); i++) {
            for (int j = 0; j < mDevicesList.get(i).unitNum; j++) {
                for (int k = 0; k < mDevicesList.get(i).unitInfoList.get(j).groupList.size(); k++) {
                    boolean found = false;
                    for (int m = 0; m < meshGroupNameInfo.groupList.size(); m++) {
                        if (meshGroupNameInfo.groupList.get(m).groupId == mDevicesList.get(i).unitInfoList.get(j).groupList.get(k)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        LogUtil.d(TAG, "add noname group " + mDevicesList.get(i).unitInfoList.get(j).groupList.get(k));
                        GroupNameInfo _tmp = new GroupNameInfo();
                        _tmp.groupId = mDevicesList.get(i).unitInfoList.get(j).groupList.get(k);
                        _tmp.version = 0;
                        _tmp.name = "";
                        meshGroupNameInfo.groupList.add(_tmp);
                        saveMeshGroupNameInfo();
                    }
                }
            }
        }
    }

    public void onGroupNameChanged(int groupId, int version, String groupName) {
        if (!group_management_enable) {
            return;
        }
        int notificatiton = 0;
        boolean find = false;
        // During a run, a reply for a group other than the queue head aborts the run: the queue is
        // cleared and no status callback is made. A reply for the head restarts the 5-second
        // timeout, pops it and asks for the next group after 50 ms, or marks the run finished when
        // the queue is empty.
        if (isGroupUpdateInProcess) {
            if (groupId != groupUpdateList.get(0).groupNameInfo.groupId) {
                isGroupUpdateInProcess = false;
                stopGroupNameUpdate();
            } else {
                mHandler.removeCallbacks(runable_timeout);
                mHandler.postDelayed(runable_timeout, 5000);
                groupUpdateList.remove(0);
                if (groupUpdateList.size() > 0) {
                    mHandler.postDelayed(runable_delay_get, 50);
                } else {
                    notificatiton = 1;
                    stopGroupNameUpdate();
                }
            }
        }
        // The name and version are stored whether or not a run is active, so unsolicited replies
        // also update the table.
        for (int i = 0; i < meshGroupNameInfo.groupList.size(); i++) {
            if (meshGroupNameInfo.groupList.get(i).groupId == groupId) {
                find = true;
                meshGroupNameInfo.groupList.get(i).version = version;
                meshGroupNameInfo.groupList.get(i).name = groupName;

                saveMeshGroupNameInfo();
                // Only the reply that empties the queue gets here. Placeholders are added for
                // still-unnamed groups, Finish is reported and the app id attribute step starts.
                if (notificatiton != 0) {
                    addEmpty();
                    if (MeshService.getInstance().mCallback != null)
                        MeshService.getInstance().mCallback.onGroupManagementStatusChanged(GroupNameManagementFinish);
                    AppIdAttributesManagement.getInstance().start();
                }
                break;
            }
        }
        // Unknown groups are appended, with the same finish handling as above.
        if (!find) {
            GroupNameInfo _tmp = new GroupNameInfo();
            _tmp.groupId = groupId;
            _tmp.version = version;
            _tmp.name = groupName;
            meshGroupNameInfo.groupList.add(_tmp);
            saveMeshGroupNameInfo();
            if (notificatiton != 0) {
                addEmpty();
                if (MeshService.getInstance().mCallback != null)
                    MeshService.getInstance().mCallback.onGroupManagementStatusChanged(GroupNameManagementFinish);
                AppIdAttributesManagement.getInstance().start();
            }
        }

    }

    /**
     * One queued fetch. virtualAddr is a hex string converted with Util.hexStringToBytes when the
     * request is sent, and btAddr is only logged.
     */
    public static class GroupNameUpdate {
        GroupNameInfo groupNameInfo = new GroupNameInfo();
        String virtualAddr;
        String btAddr;
    }

    /**
     * Keeps one entry per group, with the highest version seen. With version 2 queued, version 3
     * replaces it at the tail of the queue, while version 2 or 1 is dropped.
     */
    public void addGroupNameUpdateList(int groupId, int version, String virtualAddr, String btAddr) {
        for (int i = 0; i < groupUpdateList.size(); i++) {
            if (groupUpdateList.get(i).groupNameInfo.groupId == groupId) {
                if (groupUpdateList.get(i).groupNameInfo.version < version) {
                    groupUpdateList.remove(i);
                } else {
                    return;
                }
                break;
            }
        }
        GroupNameUpdate _tmp = new GroupNameUpdate();
        _tmp.groupNameInfo.groupId = groupId;
        _tmp.groupNameInfo.version = version;
        _tmp.virtualAddr = virtualAddr;
        _tmp.btAddr = btAddr;
        groupUpdateList.add(_tmp);
    }

    /**
     * Queues a fetch when the ping reports a newer version than the one stored, for example stored
     * 2 and reported 3; an equal or older version is ignored.
     */
    public void pingRespGroupNameCheck(int groupId, int version, String virtualAddr, String btAddr) {
        if (!group_management_enable) {
            return;
        }
        boolean find = false;
        for (int i = 0; i < meshGroupNameInfo.groupList.size(); i++) {
            if (meshGroupNameInfo.groupList.get(i).groupId == groupId) {
                find = true;
                if (meshGroupNameInfo.groupList.get(i).version < version) {
                    addGroupNameUpdateList(groupId, version, virtualAddr, btAddr);
                }
                break;
            }
        }
        if (!find) { // if new group, required initial name
            addGroupNameUpdateList(groupId, version, virtualAddr, btAddr);
        }
    }

    Runnable runable_delay_get = new Runnable() {
        @Override
        public void run() {
            // Re-checks the state because the run may have been stopped during the 50 ms delay.
            // The group id is cast to byte, which keeps its low 8 bits, so 200 is sent as -56.
            if (isGroupUpdateInProcess && groupUpdateList.size() > 0) {
                LogUtil.d(TAG, "runable get name:" + groupUpdateList.get(0).groupNameInfo.groupId);
                MeshService.getInstance().groupNameGet(Util.hexStringToBytes(groupUpdateList.get(0).virtualAddr), (byte) groupUpdateList.get(0).groupNameInfo.groupId);
            }
        }
    };

    Runnable runable_timeout = new Runnable() {
        @Override
        public void run() {
            // Fires 5 seconds after the run starts or after the last matching reply. It clears the
            // queue and reports Timeout, but unlike the finish path it does not start
            // AppIdAttributesManagement.
            stopGroupNameUpdate();
            if (MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onGroupManagementStatusChanged(GroupNameManagementTimeout);
        }
    };

    public void startGroupNameUpdate() {
        if (!group_management_enable) {
            AppIdAttributesManagement.getInstance().start();
            return;
        }
        LogUtil.d(TAG, "startGroupNameUpdate size:" + groupUpdateList.size());
        if (groupUpdateList.size() > 0) {
            // The timeout is armed before the first request, so a device that never replies still
            // ends the run.
            mHandler.postDelayed(runable_timeout, 5000);
            if (MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onGroupManagementStatusChanged(GroupNameManagementStart);
            for (int j = 0; j < groupUpdateList.size(); j++) {
                LogUtil.d(TAG, "group:" + groupUpdateList.get(j).groupNameInfo.groupId + ", ver:" + groupUpdateList.get(j).groupNameInfo.version + "vAddr:" + groupUpdateList.get(j).virtualAddr + ", btAddr:" + groupUpdateList.get(j).btAddr);
            }
            // The flag is set before the request so that onGroupNameChanged treats the reply as
            // part of this run. The first request goes out at once, and later ones follow after
            // the 50 ms delay.
            isGroupUpdateInProcess = true;
            MeshService.getInstance().groupNameGet(Util.hexStringToBytes(groupUpdateList.get(0).virtualAddr), (byte) groupUpdateList.get(0).groupNameInfo.groupId);
        } else {
            // Nothing to fetch: the run finishes at once, after placeholders are added for unnamed
            // groups.
            AppIdAttributesManagement.getInstance().start();
            addEmpty();
            if (MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onGroupManagementStatusChanged(GroupNameManagementFinish);
            stopGroupNameUpdate();
            LogUtil.d(TAG, gson.toJson(meshGroupNameInfo, MeshGroupNameInfo.class));
        }
    }

    /**
     * Cancels both pending runnables, drops the queue and clears the flag, with no callback.
     * Calling it when idle changes nothing.
     */
    public void stopGroupNameUpdate() {
        mHandler.removeCallbacks(runable_delay_get);
        mHandler.removeCallbacks(runable_timeout);
        groupUpdateList.clear();
        isGroupUpdateInProcess = false;
    }

}
