/*
 * Keeps the function attributes of every unit for each 16-bit appId, persisted as Gson JSON under
 * key "list" in private SharedPreferences. init loads the cache and must run before clear or add,
 * because both write through mEditor. start compares MeshService's device list against the cache
 * and queues unknown appIds; process queries the head of that queue by calling composGet on a
 * device that has it and arms a 3000 ms timeout. Then either add, fed with a device's answer, or
 * the timeout drops the head and moves on, while isFuncSupport answers lookups from the cache.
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

public class AppIdAttributesManagement {
    private static final String TAG = "AppIdAttributesManagement";
    private static AppIdAttributesManagement ourInstance = new AppIdAttributesManagement();
    /**
     * serializeNulls makes null fields appear in the saved JSON instead of being left out.
     */
    private static Gson appidAttributesManagementGson = new GsonBuilder().serializeNulls().create();
    private SharedPreferences mPrefer;
    private SharedPreferences.Editor mEditor;


    AppIdAttributes appIdAttributes = new AppIdAttributes();
    boolean isAppIdAttributesInProcess = false;
    /**
     * Queue of masked appIds that still lack attributes; index 0 is the one currently being
     * queried.
     */
    private List<Integer> unknownAppIdList = new ArrayList<Integer>();
    public static class AppIdAttributes {
        public List<AppIdAttribute> appIdAttributesList = new ArrayList<AppIdAttribute>(); //list of appId attributes
    }
    public static class AppIdAttribute {
        public int appId;
        public List<UnitAttribute> unitList = new ArrayList<UnitAttribute>();
    }
    public static class UnitAttribute {
        public List<Integer> attributesList = new ArrayList <Integer>();
    }

    public static AppIdAttributesManagement getInstance() {
        return ourInstance;
    }

    /**
     * Gson returns null for empty input, so an empty store leads init to create a fresh cache.
     */
    private String getDefaultAppIdAttributes() {
        return  "";
    }

    public void clear() {
        // Only the stored copy is reset; the in-memory cache keeps its entries until the next
        // init.
        mEditor.putString("list", getDefaultAppIdAttributes());
        mEditor.commit();
    }

    public void init(Context _context) {
        mPrefer = _context.getSharedPreferences("plAppidAttributesManagement", Context.MODE_PRIVATE);
        mEditor = mPrefer.edit();

        String v = mPrefer.getString("list", getDefaultAppIdAttributes());
        appIdAttributes = appidAttributesManagementGson.fromJson(v, AppIdAttributes.class);
        if (appIdAttributes == null) {
            appIdAttributes = new AppIdAttributes();
            LogUtil.d(TAG, "null appIdAttributes init " + v);
        } else {
            LogUtil.d(TAG, appIdAttributes.appIdAttributesList.size() + " init " + v);
        }
    }

    /**
     * Built with the looper of the thread that creates the singleton, so the timeout runs on that
     * thread.
     */
    Handler mHandler = new Handler();
    public void start() {
        isAppIdAttributesInProcess = true;
        unknownAppIdList.clear();

        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
            boolean isFound = false;
            for (int j = 0; j < appIdAttributes.appIdAttributesList.size(); j++) {
                // AppIds are compared on their low 16 bits, so 0x00010005 and 0x0005 both count as
                // 0x0005; duplicates among devices are queued once.
                if (appIdAttributes.appIdAttributesList.get(j).appId == (MeshService.getInstance().API_get_list().get(i).appId & 0x0ffff)) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                if (!unknownAppIdList.contains(MeshService.getInstance().API_get_list().get(i).appId & 0x0ffff))
                    unknownAppIdList.add(MeshService.getInstance().API_get_list().get(i).appId & 0x0ffff);
            }
        }
        // With nothing unknown, the pass ends at once without calling onMeshStatusChanged.
        if (unknownAppIdList.size() == 0) {
            finish();
        } else {
            LogUtil.d(TAG, unknownAppIdList.size() + " start ,unknown list " + unknownAppIdList.toString());
            process();
        }
    }

    Runnable runableTimeout = new Runnable() {
        @Override
        public void run() {
            // With no answer within 3000 ms, the head is given up and the next appId is tried;
            // once the queue is empty, status 8 is reported.
            if (unknownAppIdList.size() > 0) {
                unknownAppIdList.remove(0);
                process();
            } else {
                if (MeshService.getInstance().mCallback != null)
                    MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");
                finish();
            }
        }
    };

    private void process() {
        if (unknownAppIdList.size() == 0) {
            finish();
        } else {
            int appid = unknownAppIdList.get(0);
            for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                if (appid == (MeshService.getInstance().API_get_list().get(i).appId & 0x0ffff)) {
                    // Removing any pending callback first keeps only one timeout pending per
                    // query.
                    mHandler.removeCallbacks(runableTimeout);
                    mHandler.postDelayed(runableTimeout, 3000);
                    MeshService.getInstance().composGet(MeshService.getInstance().API_get_list().get(i).vAddr, 0);
                    break;
                }
            }
        }
    }

    private void finish() {
        LogUtil.d(TAG, "finish " +  appidAttributesManagementGson.toJson(appIdAttributes, AppIdAttributes.class));
        mHandler.removeCallbacks(runableTimeout);
    }

    private void save() {
        // An empty cache is never written, so a previously saved list stays in storage.
        if (appIdAttributes.appIdAttributesList.size() == 0) {
        } else {
            mEditor.putString("list", appidAttributesManagementGson.toJson(appIdAttributes, AppIdAttributes.class));
            mEditor.commit();

            LogUtil.d(TAG, "save:" + appidAttributesManagementGson.toJson(appIdAttributes, AppIdAttributes.class));
        }
    }

    public void add(DeviceBean bean) {
        for (int i = 0; i < appIdAttributes.appIdAttributesList.size(); i++) {
            // An appId that is already known returns early and leaves the queue as it is.
            if (appIdAttributes.appIdAttributesList.get(i).appId == (bean.appId & 0x0ffff)) {
                LogUtil.d(TAG, appIdAttributes.appIdAttributesList.get(i).appId + " already in db");
                return;
            }
        }
        AppIdAttribute appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = bean.appId & 0x0ffff;
        // Each unit keeps its functions in order, and a function 4 or 5 also adds 3 once, so
        // functions [4, 5] become [4, 3, 5].
        for (int i = 0; i < bean.unitInfoList.size(); i++) {
            UnitAttribute unitAttribute = new UnitAttribute();
            for (int j = 0; j < bean.unitInfoList.get(i).functionList.size(); j++) {
                unitAttribute.attributesList.add(bean.unitInfoList.get(i).functionList.get(j));
                //a unit with function 4 or 5 is assumed to support function 3 too
                if ((4 == bean.unitInfoList.get(i).functionList.get(j)) || (5 == bean.unitInfoList.get(i).functionList.get(j))) {
                    if (!unitAttribute.attributesList.contains(3)) {
                        unitAttribute.attributesList.add(3);
                    }
                }
            }
            appIdAttribute.unitList.add(unitAttribute);
        }
        appIdAttributes.appIdAttributesList.add(appIdAttribute);
        save();

        // The answer is taken to belong to the head of the queue, which is removed before the next
        // query.
        if (unknownAppIdList.size() > 0) {
            unknownAppIdList.remove(0);
            process();
        } else {
            if (MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");
            finish();
        }
    }

    /**
     * unitIndex is the unit's position in its appId's list; an unknown appId, an out-of-range unit
     * or a missing attribute all return false. A short appId of -1 masks to 65535, which matches a
     * stored 0xFFFF.
     */
    public boolean isFuncSupport(short appId, int unitIndex, int attribute) {
        for (int i = 0; i < appIdAttributes.appIdAttributesList.size(); i++) {
            if (appIdAttributes.appIdAttributesList.get(i).appId == (appId & 0x0ffff)) {
                if (appIdAttributes.appIdAttributesList.get(i).unitList.size() > unitIndex) {
                    for (int j = 0; j < appIdAttributes.appIdAttributesList.get(i).unitList.get(unitIndex).attributesList.size(); j++) {
                        if (attribute == appIdAttributes.appIdAttributesList.get(i).unitList.get(unitIndex).attributesList.get(j)) {
                            return true;
                        }
                    }
                    return false;      //not found, not support, do not request blindly
                } else
                    return false;     //unit not found here, not support, do not request blindly
            }
        }
        return false;     //appid not found here, not support, do not request blindly
    }
}
