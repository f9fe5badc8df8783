/*
 * Application subclass that holds the app-wide state: a static handle to itself and its context,
 * mode and language flags, and in-memory lists of sensors, lights and groups shared by the
 * screens. onCreate sets up crash handling and activity tracking, reloads saved sensors and groups
 * from preferences, adds default groups when none were saved, and starts the repeating timer. Each
 * activity is pushed onto a static list when it is created and removed when it is destroyed, so
 * the last element is the topmost tracked activity. The mesh BLE presenter field stays null until
 * initBlePresenter runs.
 */
package jp.co.elrelin.smt.remote03;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrirex.connectedmesh.lib.MeshBlePresenter;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.elrelin.smt.meshlog.CrashHandler;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.guide.GroupInfo;
import jp.co.elrelin.smt.remote03.guide.LightBean;
import jp.co.elrelin.smt.remote03.guide.SensorBean;
import jp.co.elrelin.smt.remote03.serv.LightTimerService;
import jp.co.elrelin.smt.remote03.serv.TimerTaskManager;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.Utils;
import jp.co.elrelin.smt.remote10.R;

public  class LightApp extends Application{

    private String TAG = "LightApplication";
    public static boolean isSensorLogging;

    /**
     * Values for the static mode field; MODE_ALL is the starting value.
     */
    public static final int MODE_SINGLE = 1;//单点
    public static final int MODE_ALL = 2;//全体
    public static final int MODE_609 = 3;

    public static  int mode = MODE_ALL;
    public static boolean sensor_login_over;
    public static boolean is_receive_ConnectionState = true;
    /**
     * Set in onCreate to the random colon-separated string built by getMac.
     */
    public static String btMac;
    public static boolean sensor_flag = false;
    /**
     * Set to true in onCreate on API level 24 (N) or later; otherwise it stays false.
     */
    public static boolean isBleOk = false;
    /**
     * Recomputed by checkLanguage from the current locale.
     */
    public static boolean isEnglishMode = false;
    public static boolean USE_PWM=false;

    int type;

    private List<SensorBean> sensorBeanList = new ArrayList<>();
    private List<DeviceBean> lightUpdateList = new ArrayList<>();
    private List<LightBean> loginTmpList = new ArrayList<>();


    private List<String> groupNameList = new ArrayList<>();
    private List<String> lightArrayList = new ArrayList<>();
    public List<DeviceBean> lc615List = new ArrayList<>();
    private List<LightItem> mItems = new ArrayList<>();
    private List<LightBean> lightBeanArrayList = new ArrayList<>();
    private List<GroupInfo> groupInfoList = new ArrayList<>();

    public static final String DB_NAME="ble_light.db";
    public static final int DB_VERSION=1;

    protected static Context context;



    /**
     * Returns null until onCreate has assigned lightApp.
     */
    public static LightApp getInstance(){
        return lightApp;
    }

    public static LightApp lightApp;

    public List<SensorBean> getSensorBeanList() {
        return sensorBeanList;
    }
    public List<DeviceBean> getLightUpdateList() {
        return lightUpdateList;
    }

    public List<LightBean> getLoginTmpList() {
        return loginTmpList;
    }

    public List<String> getGroupNameList() {
        return groupNameList;
    }

    public List<String> getLightArrayList() {
        return lightArrayList;
    }

    public List<DeviceBean> getLc615List() {
        return lc615List;
    }

    public List<LightItem> getmItems() {
        return mItems;
    }

    public List<LightBean> getLightBeanArrayList() {
        return lightBeanArrayList;
    }

    public List<GroupInfo> getGroupInfoList() {
        return groupInfoList;
    }

    public void setGroupInfoList(List<GroupInfo> groupInfoList) {
        this.groupInfoList = groupInfoList;
    }

    public MeshBlePresenter getMeshBlePresenter() {
        return meshBlePresenter;
    }

    /**
     * Null until initBlePresenter is called; the lifecycle callback checks for null before using
     * it.
     */
    private MeshBlePresenter meshBlePresenter;




    @Override
    public void onCreate() {
        super.onCreate();

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(4);
        registerActivityListener();
        // The static context must be set before initAlarmRingTimerModuleUpdate and the group
        // loading below, because both read it.
        context = getApplicationContext();
        FileSpUtils.getInstance(getApplicationContext());
        btMac = getMac();
        lightApp = this;

        // Restores the sensors saved through FileSpUtils into the in-memory list.
        sensorBeanList.addAll( FileSpUtils.getInstance(getApplicationContext()).getSensorInfo());
        getSharedPreferences("LaunchedPreference", Context.MODE_PRIVATE).edit();

        LogUtil.e(TAG,"OnCreate: "+Utils.getSystemModel());


        initAlarmRingTimerModuleUpdate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isBleOk =true;
        }

        Utils.initColorMap();
        checkLanguage();

        //加载存放的GroupInfo
        try {
            Gson gson=new Gson();
            String groupLs = FileSpUtils.getInstance(context).getStrRecordFromSP("groupInfo", "");
            List<GroupInfo> list = gson.fromJson(groupLs, new TypeToken<List<GroupInfo>>() {
            }.getType());
            // A null or empty parsed list leaves groupInfoList untouched. A parse exception is
            // only logged and also leaves it untouched, so in either case initGroup then adds the
            // default groups.
            if (list!=null&&list.size()!=0){
                groupInfoList.addAll(list);
            }
        }catch (Exception e){
            LogUtil.e(TAG, e.toString());
        }

        // Runs after the stored groups are loaded, so default groups are added only when none are
        // stored.
        initGroup();
        disableAPIDialog();

    }

    private void initGroup() {
        // With no stored groups, six defaults with ids 0..5 are added.
        if (groupInfoList.isEmpty()){
            for (int i = 0; i <= 5 ; i++) {
                GroupInfo groupInfo = new GroupInfo();
                String group_name = getResources().getString(R.string.group);
                // For example, i = 2 gives group id 2 and a name made of the group string, a space
                // and 3.
                groupInfo.setGroup_name(group_name+" "+(i+1));
                groupInfo.setGroup_id(i);
                groupInfoList.add(groupInfo);
            }
        }
    }

    //检查语言环境 是否是日文
    public void checkLanguage() {
        Locale locale = this.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Only a Japanese locale clears isEnglishMode; any other language, for example "fr", sets
        // it to true.
        if (language.equalsIgnoreCase("ja")) {
            isEnglishMode = false;
        } else {
            isEnglishMode = true;
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LogUtil.d(TAG, "onTerminate");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        LogUtil.e(TAG, "onTrimMemory");
    }

        private TimerTaskManager lightTimerRepeatManger;

    /**
     * Builds the timer manager for LightTimerService and starts its repeating update. It reads the
     * static context, so it must run after onCreate has set that context.
     */
    public void initAlarmRingTimerModuleUpdate() {
        lightTimerRepeatManger = new TimerTaskManager(context, LightTimerService.class);
        lightTimerRepeatManger.runTimerRepeatUpdate(0,0);
    }


    /**
     * Removes by equals; a bean that is not in the list leaves the list unchanged.
     */
    public void deleteUpdateLightList(DeviceBean deviceBean) {
        lightUpdateList.remove(deviceBean);
    }

    public int getRandomNum() {
        // Math.random() is in [0,1), so a falls in [1,10) and, after being multiplied by ten, in
        // [10,100). The cast truncates this to a two-digit value from 10 to 99; for example, 0.5
        // gives 5.5, then 55.
        double a = Math.random() * 9 + 1;
        a *= 10;                //生成两位随机数
        return  (int) a;
    }

    public String getMac() {
        // Appends six two-digit numbers, each followed by a colon; the substring then drops the
        // final colon, giving for example 23:57:10:99:41:68.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 6; i++)
            buffer.append(getRandomNum() + ":");
        return buffer.substring(0, buffer.length() - 1);
    }

    private void disableAPIDialog() {
    }


    /**
     * Holds activities in creation order; synchronizedList guards single add, remove and get calls
     * made from different threads.
     */
    private static List<Activity> mActivitys = Collections.synchronizedList(new LinkedList<Activity>());

    public void pushActivity(Activity activity) {
        mActivitys.add(activity);
    }


    /**
     * Called from onActivityDestroyed only when the activity is still tracked.
     */
    public void popActivity(Activity activity) {
        mActivitys.remove(activity);
        LogUtil.e("LightApp", "activityList:size:" + mActivitys.size());
    }

    /**
     * The last element is the most recently created tracked activity; returns null when no
     * activities are tracked.
     */
    public static Activity currentActivity() {
        if( mActivitys == null || mActivitys.isEmpty() )
            return null;
        Activity activity = mActivitys.get( mActivitys.size() - 1 );
        return activity;
    }

    public static void finishCurrentActivity() {
        if( mActivitys == null || mActivitys.isEmpty() )
            return;
        Activity activity =  mActivitys.get( mActivitys.size() - 1 );
        finishActivity( activity );
    }

    /**
     * Removes the activity before finishing it, so when it is later destroyed the lifecycle
     * callback no longer finds it and does not call popActivity a second time.
     */
    public static void finishActivity( Activity activity ) {

        if( mActivitys == null || mActivitys.isEmpty() || activity == null )
            return;
        mActivitys.remove( activity );
        activity.finish();
    }

    public static void finishActivity( Class<?> cls ) {
        if( mActivitys == null || mActivitys.isEmpty() )
            return;
        // iterate over a copy, finishActivity removes from mActivitys
        for (Activity activity : new ArrayList<>(mActivitys)) {
            // Matches the exact class only, so instances of subclasses of cls are not finished.
            if( activity.getClass().equals(cls) ) {
                finishActivity( activity );
            }
        }
    }

    /**
     * Returns the earliest-created tracked instance of exactly cls, or null if there is none.
     */
    public static Activity findActivity( Class<?> cls ) {
        if( mActivitys != null ) {
            for (Activity activity : mActivitys) {
                if( activity.getClass().equals(cls) ) {
                    return activity;
                }
            }
        }
        return null;
    }


    /**
     * With isForce false, every tracked activity except MainController instances is finished. In
     * both cases the list is then cleared, so a MainController left running is no longer tracked.
     */
    public static void finishAllActivity(boolean isForce) {
        if (mActivitys == null)
            return;


        Activity activity = null;
        // finish() is called directly rather than through finishActivity, which would remove
        // entries and shift the indices of this loop; the list is cleared once afterwards.
        for (int i = 0; i < mActivitys.size(); i++) {
            activity = mActivitys.get(i);
            if (isForce) {
                activity.finish();
            } else {
                if (!(activity instanceof MainController)) {
                    activity.finish();
                }
            }
        }
        mActivitys.clear();
    }

    /**
     * Tracks every activity from creation to destruction, and calls removeDelay on the presenter
     * whenever any activity starts, if the presenter has been set.
     */
    private void registerActivityListener() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                pushActivity(activity);

            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (meshBlePresenter != null) {
                    meshBlePresenter.removeDelay();

                }

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (mActivitys == null && mActivitys.isEmpty()) {
                    return;
                }
                // Skips activities already removed by finishActivity or cleared by
                // finishAllActivity.
                if (mActivitys.contains(activity)) {
                    popActivity(activity);
                }

            }
        });
    }


    /**
     * Stores the shared presenter instance; until this runs, getMeshBlePresenter returns null.
     */
    public void initBlePresenter() {
        meshBlePresenter = MeshBlePresenter.getInstance(context);
    }


    /**
     * Both unbind and bind fetch the presenter from MeshBlePresenter.getInstance on each call
     * rather than using the field, so they do not depend on initBlePresenter having run.
     */
    public void unbind() {
        MeshBlePresenter presenter = MeshBlePresenter.getInstance(context);

        presenter.unbind();
    }

    public void bind() {
        MeshBlePresenter presenter = MeshBlePresenter.getInstance(context);
        presenter.bind();

    }

    public static boolean onUpgrade = false;


    /**
     * Appends the group and then re-sorts the list ascending by group id. A duplicate id is kept
     * and, because Collections.sort is stable, it stays after the existing group with that id. For
     * example, adding id 3 to ids 0,1,2,5 yields 0,1,2,3,5.
     */
    public void addGroup(GroupInfo groupInfo){
        groupInfoList.add(groupInfo);
        Collections.sort(groupInfoList, new Comparator<GroupInfo>() {
            @Override
            public int compare(GroupInfo o1, GroupInfo o2) {
                if (o1.getGroup_id() >o2.getGroup_id()){
                    return 1;
                }else if (o1.getGroup_id() == o2.getGroup_id()){
                    return 0;
                }else {
                    return -1;
                }
            }
        });
    }

    public int getGroupSize(){
        return groupInfoList.size();
    }

    /**
     * Removes only the first group with the given id and does nothing if none matches. The break
     * is needed because removing from the list inside the for-each loop would make the next
     * iteration throw ConcurrentModificationException.
     */
    public void deleteGroupInfo(int groupId){
        for (GroupInfo groupInfo : groupInfoList) {
            if (groupInfo.getGroup_id() == groupId){
                groupInfoList.remove(groupInfo);
                break;
            }
        }
    }

}
