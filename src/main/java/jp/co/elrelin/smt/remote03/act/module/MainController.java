/*
 * Runs the main light-control screen. It joins the Bluetooth mesh, builds the static list of
 * LightItem cards from the devices MeshService reports and the stored per-device records (address,
 * group, product id, version), and hands that list to a linear or map controller fragment. Devices
 * are folded into 256 DeviceGroup slots indexed by group id, and ble_dev_change runs the whole
 * rebuild in a fixed order; it is triggered by the debounced runnable_group, by onResume and by
 * the onEventMainThread handlers. Connection attempts go through connectMesh, which shows a
 * progress dialog and arms runnable_30s to retry once and then give up. Scene, memory, night and
 * all-on/off actions go out through ControllerAct helpers, side-light memories live in
 * SharedPreferences keyed by item name, and the item list is saved on pause and before the process
 * exits.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseData;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.ralrirex.connectedmesh.lib.MeshResponseInterface;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import jp.co.elrelin.smt.meshlog.MeshLog;
import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.fragment.ControllerFragment;
import jp.co.elrelin.smt.remote03.act.fragment.LinearControllerFragment2;
import jp.co.elrelin.smt.remote03.act.fragment.MapControllerFragment2;
import jp.co.elrelin.smt.remote03.act.sensor.JobSquenceSchedule;
import jp.co.elrelin.smt.remote03.act.sensor.SensorAdvertiser;
import jp.co.elrelin.smt.remote03.act.sensor.SensorProfile;
import jp.co.elrelin.smt.remote03.act.sensor.SensorScanner;
import jp.co.elrelin.smt.remote03.act.sensor.Settings;
import jp.co.elrelin.smt.remote03.act.set.LightLoginChooseAct;
import jp.co.elrelin.smt.remote03.act.set.LightLoginStartAct;
import jp.co.elrelin.smt.remote03.act.view.MapControllerView;
import jp.co.elrelin.smt.remote03.entity.GroupBitBean;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.event.BluetoothEnableEvent;
import jp.co.elrelin.smt.remote03.event.BluetoothEvent;
import jp.co.elrelin.smt.remote03.event.ConnectEvent;
import jp.co.elrelin.smt.remote03.event.DisconnectEvent;
import jp.co.elrelin.smt.remote03.event.GroupSelectEvent;
import jp.co.elrelin.smt.remote03.event.MeshInfoUpdateEvent;
import jp.co.elrelin.smt.remote03.event.ReconnectEvent;
import jp.co.elrelin.smt.remote03.event.TigerScanResultEvent;
import jp.co.elrelin.smt.remote03.event.TimerNoneRepeatEvent;
import jp.co.elrelin.smt.remote03.event.UpadteDeviceListEvent;
import jp.co.elrelin.smt.remote03.func.TaskManager;
import jp.co.elrelin.smt.remote03.guide.BleUtil;
import jp.co.elrelin.smt.remote03.guide.DeviceGroup;
import jp.co.elrelin.smt.remote03.guide.LightSetActivity;
import jp.co.elrelin.smt.remote03.guide.SensorBean;
import jp.co.elrelin.smt.remote03.ota.ExitOtaViewEvent;
import jp.co.elrelin.smt.remote03.ota.OtaBean;
import jp.co.elrelin.smt.remote03.ota.OtaMainActivity;
import jp.co.elrelin.smt.remote03.ota.OtaUtil;
import jp.co.elrelin.smt.remote03.sqlite.LightTask;
import jp.co.elrelin.smt.remote03.sqlite.StorageHelper;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.UserInfo;
import jp.co.elrelin.smt.remote03.utils.UtilDeviceFW;
import jp.co.elrelin.smt.remote03.utils.Utils;
import jp.co.elrelin.smt.remote10.R;
import jp.tpadsz.ihome.deprview.OnDrawerCloseListener;
import jp.tpadsz.ihome.deprview.OnDrawerOpenListener;
import jp.tpadsz.ihome.deprview.SlidingDrawer;
import jp.tpadsz.ihome.dialog.CustomDialog;
import jp.tpadsz.ihome.singleradio.CustomCheckBox;

import me.jessyan.autosize.utils.ScreenUtils;

/**
 * Activity that owns the controller fragment, the sliding menu, the scene buttons and the
 * all-on/off switches. It acts as the fragment's FuncCallback, as the mesh response listener and
 * as the drawer listener. The static field mainController points at the most recently created
 * instance, so static helpers such as px2dip and callers of getInstance reach whichever screen ran
 * onCreate last.
 */
public class MainController extends ControllerAct implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener, ControllerFragment.FuncCallback, MeshResponseInterface, OnDrawerOpenListener, OnDrawerCloseListener {
    /**
     * Assigned in onCreate before init runs, so code reached during init can already find this
     * instance through getInstance. It is never cleared here, so after onDestroy it still refers
     * to the destroyed activity.
     */
    public static MainController mainController;
    private static final String TAG = "MainController";
    /**
     * Kept in step with the drawer by onDrawerOpened and onDrawerClosed. While true, scene and
     * all-on/off clicks return early, and the back key closes the drawer instead of calling
     * exitApp.
     */
    public static boolean is_drawer_open;
    static Intent meshIntent;
    /**
     * changeSceneLayout shows exactly one of these two layouts: the second when there are three or
     * more items, the first otherwise.
     */
    public LinearLayout all_switch_layout, all_switch_layout2;
    ControllerFragment ctlFragment;
    private SlidingDrawer slid_menu;
    private ImageView img_menu_close;
    private ImageButton imgbtn_menu_close;
    private LinearLayout ll_menu_search, ll_menu_timer, ll_menu_display, ll_menu_light, ll_menu_group, ll_menu_infor, ll_menu_sensor, ll_menu_mail;
    private View line_sensor, line_infor;
    private ImageButton btn_scene_1, btn_scene_2, btn_scene_3, btn_scene_4, btn_scene_5, btn_display_scene;
    private ImageView img_navigate, img_map_all_off, img_map_all_on, img_map_all_off2, img_map_all_on2;
    public CheckBox btn_change_all_color, btn_operation_sensor;
    private ProgressBar progressBar;
    public CustomCheckBox ccb_all_on_1;
    private CustomCheckBox ccb_all_on_609;
    private LinearLayout all_switch_layout_609;
    private LinearLayout layout_scene;
    private LinearLayout layout_preview_func;
    private Context context;
    public LinearLayout liner_layout_scene;
    private View scene_view;

    /**
     * Replaces the whole slot array. refresh_group_select and ble_dev_add_remove_group index it
     * both by position and by stored group id masked with 0xff, so a replacement needs a non-null
     * DeviceGroup at every index up to 255 that a stored group id can reach. The default array is
     * filled with 256 entries in init.
     */
    public void setGroups(DeviceGroup[] groups) {
        Groups = groups;
    }

    /**
     * Sensors known to the app. init fills it from the application's list, or from stored sensor
     * info when that list is null. Its size decides whether the sensor button is shown, and
     * getSensorDataQueue turns each entry into two advertising jobs.
     */
    private List<SensorBean> sensor_list = new ArrayList<SensorBean>();

    /**
     * Returns the live static list itself. Any caller that adds, removes or reorders entries
     * changes what the fragment shows on its next onRefresh.
     */
    public static List<LightItem> get_mitems() {
        return mItems;
    }

    public static byte homeid[] = new byte[4];
    public static byte password[] = new byte[4];

    private ProgressDialog mProgressDialog;
    private boolean all_state = false;

    /**
     * Expected length of a textual Bluetooth address: six two-character hex octets plus five
     * separators, 6 * 2 + 5 = 17.
     */
    private static final int BTADDR_NORMAL_LEN = 17;

    // Converts "AA:BB:CC:DD:EE:FF" into 6 bytes, last octet first.
    public static void getBtAddr(String mac_addr, byte[] group_op_addr) {
        int i;
        // Any other length leaves the caller's buffer untouched. getSensorDataQueue passes a fresh
        // new byte[6], so in that case the advertised address stays all zero bytes.
        if (BTADDR_NORMAL_LEN == mac_addr.length()) {
            byte[] value = mac_addr.getBytes();
            // Each character is turned into its 4-bit value in place. The lowercase test must come
            // first because 'a' > 'A' > '0' in ASCII. The ':' separators (0x3A) fall into the '0'
            // branch and become 10, but they are never read, because only positions 0-1, 3-4, 6-7,
            // 9-10, 12-13 and 15-16 are combined below.
            for (i = 0; i < value.length; i++) {
                if (value[i] >= 'a') //asii a-f等于a-f的 ascii减去87
                {
                    value[i] = (byte) (value[i] - 'a' + 10);//字节相减转化
                } else if (value[i] >= 'A') {
                    value[i] = (byte) (value[i] - 'A' + 10);
                } else if (value[i] >= '0') {
                    value[i] = (byte) (value[i] - '0');
                }
            }
            // Each octet is high nibble << 4 OR low nibble. For an address starting "A1:",
            // value[0] is 10 and value[1] is 1, giving (10 << 4) | 1 = 0xA1 in group_op_addr[5].
            group_op_addr[5] = (byte) ((value[0] << 4) | value[1]);
            group_op_addr[4] = (byte) ((value[3] << 4) | value[4]);
            group_op_addr[3] = (byte) ((value[6] << 4) | value[7]);
            group_op_addr[2] = (byte) ((value[9] << 4) | value[10]);
            group_op_addr[1] = (byte) ((value[12] << 4) | value[13]);
            group_op_addr[0] = (byte) ((value[15] << 4) | value[16]);
        }

    }

    /**
     * A single static list shared by every instance and handed by reference to the fragment in
     * onRefresh. It survives activity recreation, so stale items are removed only by the ble_dev_*
     * passes, onNeedMerge and onNeedSingle.
     */
    private static List<LightItem> mItems = new ArrayList<LightItem>();

    /**
     * Stored per-device records read from the "userinfo" preference. It is reloaded by
     * refresh_group_select and updateDeviceGroup, and read by the static handleMeshData,
     * handleMeshData2, syncDevice and ble_dev_update_select_info.
     */
    public static List<UserInfo> usr = new ArrayList<UserInfo>();

    /**
     * Scratch list for ble_dev_remove_nogroup. It is created in init and cleared at the start of
     * each pass, so it is null until init has run.
     */
    private List<LightItem> mItems_to_remove = null;
    private List<LightItem> mItems_temp = new ArrayList<LightItem>();
    /**
     * Set true in onCreate (through init), onRestart and onResume, and set false in onPause,
     * onBackPressed and onDestroy. updateDeviceGroup drops mesh responses while it is false.
     */
    public static boolean is_active = false;
    public ProgressDialog mCustomProgressDialog;
    private DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Incremented once per device list each time refrechBWM runs, and never reset in this class.
     * showProgressBar uses it to time the auto-dismiss: 3 lists give 3 * 5 * 1000 = 15000 ms.
     */
    private int DeviceCount = 0;

    public static boolean LC615_send_flag = false;
    private int checkOtaCount = 0;

    public static boolean IS_REFRESH_DATA = false;

    private volatile StorageHelper helper;
    private Dao<LightTask, Integer> lightTaskDao;

    /**
     * Loaded from the LightTask table in init, clearRecord, exitApp and the TimerNoneRepeatEvent
     * handler. Each load replaces the previous list.
     */
    private List<LightTask> mLightTasks;
    private TaskManager mTaskManager;

    /**
     * Map of device lists read by refrechBWM, which does nothing while it is null.
     */
    private HashMap<String, List<LightItem.LightDevice>> mDevices;

    /**
     * Set by commit_ctl after it clears group_last_active_st. For one pass
     * ble_dev_add_remove_group then keeps those cleared flags instead of copying is_active into
     * them, so active groups are treated as newly active and get items for the new fragment. The
     * flag is reset at the end of that pass.
     */
    private boolean view_change_flag = false;

    /**
     * Group names from the "groupinfo" preference. Only the first size - 1 names are applied to
     * slots, so the last entry never names a group.
     */
    private List<String> sList;
    public static boolean sensor_flag = false;

    /**
     * Loaded from the "tiger_mode" preference in onCreate. It decides whether init reconnects when
     * already connected, whether exitMesh sends API_exit_mesh, and whether a Tiger scan failure
     * shows the scan-fail dialog.
     */
    public static boolean Tiger_mode = false;

    /**
     * Side-light brightness ratio and percent, set by restore_side_memory from a stored spot
     * progress. Progress 14 gives rate_save 70 and rgb_rate 0.7; progress 0 is mapped to 0.01 and
     * 1 rather than zero.
     */
    public static float rgb_rate = 1;
    public static int rate_save = 70;

    List<DeviceBean> meshDevices = new ArrayList<DeviceBean>();
    // for group setting
    DeviceGroup[] Groups = new DeviceGroup[256];
    public static boolean isContains609 = false;

    /**
     * Each slot's is_active value from the previous ble_dev_add_remove_group pass. Comparing it
     * with the freshly computed is_active decides whether a group item is created, updated or
     * removed.
     */
    boolean[] group_last_active_st = new boolean[256];
    /**
     * Number of slots that received a name, capped at 256. ble_dev_add_remove_group only walks
     * slots below this count.
     */
    private int group_num = 0;

    /**
     * Indexed by scene - 1 in showSceneSaveConfirm: scenes 1-5 use the first five images, 6-9 the
     * next four, and 10 the memory image. A scene of 0 or above 10 is out of range.
     */
    private static final int[] SAVE_SCENE_RES = {
            R.drawable.ic_dialog_save_scene_1,
            R.drawable.ic_dialog_save_scene_2,
            R.drawable.ic_dialog_save_scene_3,
            R.drawable.ic_dialog_save_scene_4,
            R.drawable.ic_dialog_save_scene_5,
            R.drawable.ic_dialog_save_scene_609_1,
            R.drawable.ic_dialog_save_scene_609_2,
            R.drawable.ic_dialog_save_scene_609_3,
            R.drawable.ic_dialog_save_scene_609_4,
            R.drawable.ic_dialog_save_memory};

    /**
     * Last RGB values read by restore_side_memory and written out by save_side_memory, shared
     * across all items.
     */
    public static int rgb_r, rgb_g, rgb_b;
    /**
     * Set just before code unchecks ccb_all_on_1 itself. onCheckedChanged then swallows the
     * resulting callback once and resets the flag, so the programmatic uncheck does not broadcast
     * an all-off command.
     */
    public static boolean recv_from_other = false;
    private ProgressDialog progressDialog, progressDialog_sync;
    private boolean startup_flag = false;
    public static boolean sensor_configure_flag = false;
    public static boolean ota_flag = false;
    /**
     * When false, enable_scene leaves btn_change_all_color alone for that one call and then sets
     * this back to true.
     */
    public static boolean isNeedUpdateChangeBtn = true;
    /**
     * Checked in onResume, which closes the drawer once if it is open and then clears the flag.
     */
    public static boolean isNeedCloseMenu = false;

    public boolean isFirst = false;
    /**
     * Sets mProgressDialog to null after dismissing it. showProgressBar therefore always builds a
     * fresh dialog, and a second posting of this runnable does nothing.
     */
    private final Runnable dismiss_dialog_runn = new Runnable() {
        @Override
        public void run() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    };

    /**
     * Created on the thread that constructs the activity, which on Android is the main thread.
     * Every runnable posted here therefore runs on the UI thread and may touch views.
     */
    private Handler mHandler = new Handler();
    private boolean joinFlag = false;
    /**
     * Time from connectMesh until runnable_30s checks the outcome. onCreate sets 15 s, 20 s or 25
     * s and onRestart sets 10 s, 15 s or 20 s, rising with the isNeedPingState and isNeedPingData
     * flags.
     */
    private int runnable_delay_time = 20000;

    /**
     * Debounced full refresh. Every poster first removes the pending copy, so only the most
     * recently scheduled run fires: an update at 500 ms followed by one at 3000 ms yields a single
     * run at 3000 ms.
     */
    private Runnable runnable_group = new Runnable() {

        @Override
        public void run() {
            try {
                // Dismiss is only attempted while the activity is not finishing. Any exception,
                // including a progressDialog not yet created, is logged and the refresh below
                // still runs.
                if (!isFinishing()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "Error -- " + e.toString());
            }
            // Group names must be reloaded before ble_dev_change, because new group items copy
            // their names from the Groups slots.
            refresh_group_select();
            ble_dev_change();
            // The OTA screen opens at most once per activity instance, via checkOtaCount, only
            // when connected with at least one sensor known, and not once its "do not show again"
            // ("ota") is ticked.
            if (MeshService.connection_st && LightApp.getInstance().getSensorBeanList().size() > 0 && checkOtaCount == 0
                    && !FileSpUtils.getInstance(MainController.this).getbolRecordFromSP("ota", false)) {
                // checkOtaCount is raised only when OtaUtil reports an update. If there is none,
                // the check repeats on every later refresh.
                if (OtaUtil.checkOta(MainController.this)) {
                    checkOtaCount++;
                    Intent intent = new Intent(MainController.this, OtaMainActivity.class);
                    startActivity(intent);
                }
            }

            // Only in the mode that pings state but not data: the connecting dialog is dismissed
            // now through delay_runnable, replacing any pending delayed dismissal.
            if (!Constant.isLogging && Constant.isNeedPingState && !Constant.isNeedPingData) {
                mHandler.removeCallbacks(delay_runnable);
                mHandler.post(delay_runnable);
            }
        }
    };

    /**
     * Same reload and rebuild as runnable_group, without the OTA check or the delayed dialog
     * dismissal.
     */
    Runnable runnable_get_side_status = new Runnable() {

        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            refresh_group_select();
            ble_dev_change();

        }
    };

    /**
     * Posted 500 ms after disable_button so the master switch cannot be toggled again while the
     * previous broadcast is going out.
     */
    Runnable runnable_switch = new Runnable() {

        @Override
        public void run() {
            enable_button();
        }
    };

    /**
     * Retry counter for runnable_30s. It is reset by runnable_30s itself after giving up, by
     * MeshInfoUpdateEvent and by the sensor-login path of onRestart.
     */
    private int reConnect = 0;
    // Retries the mesh connection once, then gives up and hides the progress dialogs.
    Runnable runnable_30s = new Runnable() {

        @Override

        public void run() {
            // When the info-update screen set infor_flag, the timeout only closes the dialogs and
            // clears the flag; no reconnect is attempted.
            if (InforUpdateAct.infor_flag) {
                try {
                    hideProgress();
                    if (!isFinishing()) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "Error -- " + e.toString());
                }
                InforUpdateAct.infor_flag = false;
                return;
            }

            // Trace: the first timeout sees 0, raises it to 1 and calls connectMesh, which re-arms
            // this runnable. The second timeout sees 1, closes the dialogs and resets the count to
            // 0. That gives two join attempts per cycle.
            if (reConnect > 0) {
                try {
                    hideProgress();
                    if (!isFinishing()) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "Error -- " + e.toString());
                }
                reConnect = 0;
            } else {
                reConnect++;
                connectMesh();
            }
        }
    };

    /**
     * Preferences file "first_pref", assigned in onCreate. It is static so the static
     * ble_dev_update_select_info can persist "isPing_fe"; that method checks for null because it
     * may run before any onCreate.
     */
    private static SharedPreferences sp;

    private Runnable join_runnable = new Runnable() {

        @Override
        public void run() {
            connectMesh();
        }
    };

    /**
     * Adds another 500 ms before join_runnable. init posts this with no delay right after
     * unHoldMesh, which gives the presenter's rebind time before connectMesh. ConnectEvent,
     * MeshInfoUpdateEvent, connectMesh and onStop cancel it.
     */
    Runnable hold_runnable = new Runnable() {

        @Override
        public void run() {
            mHandler.postDelayed(join_runnable, 500);
        }
    };

    private boolean isShowRemind = true;

    /**
     * Set by holdMesh and cleared by unHoldMesh, so only a held mesh is rebound.
     */
    private boolean holdmesh = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main_controller);
        // Other activities are closed before this one registers itself as mainController.
        LightApp.finishAllActivity(false);
        LogUtil.d(TAG, "onCreate ");
        mainController = this;

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // sp must be ready before init, which reads "isFirst", and before any static caller of
        // ble_dev_update_select_info.
        sp = getSharedPreferences("first_pref", Context.MODE_PRIVATE);
        boolean idflag;
        // A pending "idchange" mark is consumed by writing false back.
        if (sp.getBoolean("idchange", false)) {
            idflag = false;
            sp.edit().putBoolean("idchange", idflag).commit();
        }
        // The BLE presenter is created lazily and given this activity. A failure is only logged,
        // and onCreate continues.
        try {
            if (LightApp.getInstance().getMeshBlePresenter() == null) {
                LightApp.getInstance().initBlePresenter();
            }
            LightApp.getInstance().getMeshBlePresenter().setMainController(this);
        } catch (Exception e) {
            LogUtil.e(TAG, "Error -- " + e.toString());
        }

        Constant.isDestroy = FileSpUtils.getInstance(getApplicationContext()).getbolRecordFromSP("isDestroy", false);
        try {
            OtaBean.getInstance(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        Tiger_mode = FileSpUtils.getInstance(getApplicationContext()).getbolRecordFromSP("tiger_mode", false);
        LogUtil.d(TAG, "Tiger_mode -- " + Tiger_mode);

        // set the mesh info when the stored home id or password differ
        if (!Settings.HOMEID.equals(FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("HOMEID", "1111")) ||
                !Settings.PASSWORD.equals(Settings.PASSWORD = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("PASSWORD", "9999"))) {
            // The values are re-read so that Settings and MeshService.homeid/pwd agree with
            // storage. parseInt throws NumberFormatException if the stored "HOMEID" is not a
            // decimal integer, and that exception leaves onCreate.
            Settings.HOMEID = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("HOMEID", "1111");
            Settings.PASSWORD = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("PASSWORD", "9999");
            MeshService.homeid = BleUtil.int2byte(Integer.parseInt(Settings.HOMEID));
            // getBytes uses the platform default charset, which gives one byte per character for
            // ASCII passwords.
            MeshService.pwd = Settings.PASSWORD.getBytes();
            MeshService.getInstance().API_set_mesh_info(MeshService.homeid, MeshService.pwd, (byte) 0x92);
        }

        // Timeout table: no state ping gives 15000 ms, state ping without data ping gives 20000
        // ms, and both give 25000 ms.
        if (!Constant.isNeedPingState) {
            runnable_delay_time = 15000;
        } else {
            if (!Constant.isNeedPingData) {
                runnable_delay_time = 20000;
            } else {
                runnable_delay_time = 25000;
            }

        }

        // Runs last, after sp, Tiger_mode, Settings and runnable_delay_time are set, since
        // connectMesh inside init reads them.
        init();
    }

    /**
     * Wires the views, rebuilds task schedules, loads sensors, builds the scene-save dialog and
     * fragment, fills the 256 group slots, then starts or resumes the mesh connection. The order
     * matters: init_control must run first because refresh_group_select touches
     * btn_operation_sensor, and Groups must be filled before refresh_group_select names them.
     */
    private void init() {

        // Runs before sensor_list is filled, so its own sensor-button check sees an empty list.
        // refresh_group_select below sets the final visibility from the app's sensor list.
        init_control();
        progressBar = new ProgressBar(this);

        // The dialog cannot be cancelled normally, but onKeyListener dismisses it when the back
        // key goes down.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Connecting...");
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(onKeyListener);

        mTaskManager = TaskManager.getInstance(getApplicationContext());
        helper = new StorageHelper(this);
        try {
            lightTaskDao = helper.getDao(LightTask.class);
            mLightTasks = lightTaskDao.queryForAll();

            // Every stored task is cancelled first and then re-run below, so each one is scheduled
            // exactly once regardless of what was pending before.
            for (LightTask task : mLightTasks) {
                mTaskManager.cancel(task.getTaskId());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        for (LightTask task : mLightTasks) {
            mTaskManager.run(task);
        }

        isFirst = sp.getBoolean("isFirst", true);

        LogUtil.e(TAG, "onCreate: Phone " + Utils.getSystemVersion() + " " + Utils.getSystemModel());

        // The in-memory list from the application is preferred; stored sensor info is only a
        // fallback when that list is null.
        if (LightApp.getInstance() != null && LightApp.getInstance().getSensorBeanList() != null) {
            sensor_list.addAll(LightApp.getInstance().getSensorBeanList());
        } else {
            sensor_list.addAll(FileSpUtils.getInstance(getApplicationContext())
                    .getSensorInfo());
        }

        // The dialog's views are bound in onCreateCustomDialog; showSceneSaveConfirm depends on
        // them.
        buildDialog(R.layout.dialog_save_scene);
        // get_display selects the linear (0) or map fragment; commit_ctl also resets the group
        // active flags.
        commit_ctl(get_display());
        mSensorAdvertiser = new SensorAdvertiser(this);

        progressDialog_sync = new ProgressDialog(this);
        progressDialog_sync.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Slot i gets group id i, so Groups[id] is valid for every id from 0 to 255 and starts
        // inactive.
        for (int i = 0; i < 256; i++) {
            Groups[i] = new DeviceGroup();
            Groups[i].setGroupId(i);
            group_last_active_st[i] = false;
        }

        refresh_group_select();

        mItems_to_remove = new ArrayList<LightItem>();
        is_active = true;

        mScannner = new SensorScanner(this, mScannerListener);

        LogUtil.d(TAG, "Constant.isDestroy -- " + Constant.isDestroy);
        // Three start paths. If the app-level sensor flag was set, the presenter is rebound and a
        // join follows after 500 ms via hold_runnable. If not connected, connectMesh joins now. If
        // already connected in Tiger mode, connectMesh exits and re-joins.
        if (LightApp.sensor_flag) {
            LightApp.sensor_flag = false;
            unHoldMesh();
            mHandler.postDelayed(hold_runnable, 0);
        } else {
            if (!MeshService.connection_st) {
                connectMesh();
            }
            else {
                if (Tiger_mode) {
                    connectMesh();
                }
            }
        }
    }

    /**
     * Only dismisses; the dialog object is kept, so showProgressDialog can show it again.
     */
    public void hideProgress() {
        if (mCustomProgressDialog != null) {
            mCustomProgressDialog.dismiss();
        }
    }

    /**
     * Does nothing until showLoadingProgress has created the dialog. The width is set after show,
     * because the window exists only then. A 1080 px wide screen gives 1080 * 9 / 10 = 972 px.
     */
    public void showProgressDialog() {
        if (mCustomProgressDialog == null) {
            return;
        }
        mCustomProgressDialog.setCancelable(false);
        mCustomProgressDialog.show();
        Window window = mCustomProgressDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int deviceWidth = ScreenUtils.getScreenSize(this)[0];
        lp.width = deviceWidth * 9 / 10;
        window.setAttributes(lp);
    }

    /**
     * A new dialog replaces the previous reference on every call, and the message is set before it
     * is shown.
     */
    public void showLoadingProgress(Context context, String txt) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.view_progress_dialog, null);
        mCustomProgressDialog = new ProgressDialog(context);
        mCustomProgressDialog.setMessage(txt);

        showProgressDialog();
    }

    /**
     * Builds the request schedule. For every sensor it queues an on/off status request, and after
     * all of those, a link on/off request for every sensor. Each job advertises on the UI thread
     * and stores STATICSEQ in the bean so onSensorANS can match the reply by pByte[7]. The queue
     * holds at most 20 jobs; at two jobs per sensor that is 10 sensors, and add throws
     * IllegalStateException on an eleventh.
     */
    public ArrayBlockingQueue<JobSquenceSchedule.SeqJob> getSensorDataQueue(List<SensorBean> sensor_list) {
        ArrayBlockingQueue<JobSquenceSchedule.SeqJob> result = new ArrayBlockingQueue<JobSquenceSchedule.SeqJob>(
                20);

        // This local shadows the static homeid field and is captured by every job below. parseInt
        // requires Settings.HOMEID to be a decimal integer.
        byte[] homeid = BleUtil.int2byte(Integer.parseInt(Settings.HOMEID));
        LogUtil.e(TAG, "homeid -- " + homeid);

        for (final SensorBean bean : sensor_list) {
            final byte[] finalMac = new byte[6];
            // The MAC must be in 17-character "XX:XX:XX:XX:XX:XX" form; any other length leaves
            // finalMac all zero.
            getBtAddr(bean.getMac(), finalMac);

            result.add(new JobSquenceSchedule.SeqJob() {

                @Override
                public boolean needScan() {
                    return true;
                }

                @Override
                public void doJob() {
                    MeshLog.d(TAG, "[Sensor] doJob getSM_PSENSOR_ONOFF_REQ.");
                    MainController.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            AdvertiseData data = SensorProfile
                                    .getSM_PSENSOR_ONOFF_REQ(homeid, finalMac);
                            bean.setRequest(SensorProfile.STATICSEQ);
                            mSensorAdvertiser.startAdvertising(data);
                        }
                    });
                }
            });
        }
        for (final SensorBean bean : sensor_list) {
            final byte[] finalMac = new byte[6];
            getBtAddr(bean.getMac(), finalMac);

            result.add(new JobSquenceSchedule.SeqJob() {

                @Override
                public boolean needScan() {
                    return true;
                }

                @Override
                public void doJob() {
                    LogUtil.d(TAG, "[Sensor] doJob getSM_PSENSOR_LINK_ONOFF_REQ.");
                    MainController.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            AdvertiseData data = SensorProfile
                                    .getSM_PSENSOR_LINK_ONOFF_REQ(homeid, finalMac);
                            bean.setRequest(SensorProfile.STATICSEQ);
                            mSensorAdvertiser.startAdvertising(data);
                        }
                    });
                }
            });
        }
        return result;
    }

    /**
     * Reloads stored state into memory: sensor-button visibility, user records, the selected and
     * unselected MAC lists, and group names into Groups[0..group_num).
     */
    public void refresh_group_select() {

        if (LightApp.getInstance().getSensorBeanList().size() == 0) {
            btn_operation_sensor.setVisibility(View.GONE);
        } else {
            btn_operation_sensor.setVisibility(View.VISIBLE);
        }
        // usr is replaced here, before ble_dev_change reads it for grouping.
        usr = FileSpUtils.getInstance(this).getUserinfo("userinfo");

        // Preference keys "6" and "5" hold the selected and unselected MAC lists;
        // ble_dev_update_select_info partitions the live devices with them.
        MeshService.selected_mac_list = FileSpUtils.getInstance(this).getGroupInfo("6");
        MeshService.unselected_mac_list = FileSpUtils.getInstance(this).getGroupInfo("5");


        sList = FileSpUtils.getInstance(this).getGroupSpInfo("groupinfo");

        // initGroup writes the defaults to storage and also sets sList in memory, so the size
        // calculation below works on first run.
        if (sList == null) {
            initGroup();
        }

        // Trace: the seven default names give 7 - 1 = 6 groups, so the last name is not applied to
        // any slot. Very long lists are capped at 256, matching the array size.
        group_num = sList.size() - 1 <= 256 ? sList.size() - 1 : 256;

        LogUtil.d(TAG, "selected size: " + MeshService.selected_mac_list.size()
                + "unselected: " + MeshService.unselected_mac_list.size());
        LogUtil.d(TAG, "group size: " + group_num);

        for (int i = 0; i < group_num; i++) {
            Groups[i].setGroupName(sList.get(i));
        }
    }

    /**
     * Seeds sList with the six group names plus the "new group" entry. Each name is written to
     * storage only if it is not already stored there, so repeated calls add no duplicates.
     */
    private void initGroup() {
        sList = new ArrayList<String>();
        sList.add(getResources().getString(R.string.group1));
        sList.add(getResources().getString(R.string.group2));
        sList.add(getResources().getString(R.string.group3));
        sList.add(getResources().getString(R.string.group4));
        sList.add(getResources().getString(R.string.group5));
        sList.add(getResources().getString(R.string.group6));
        sList.add(getResources().getString(R.string.group_new));

        for (int i = 0; i < sList.size(); i++) {
            if (!FileSpUtils.getInstance(this).compareGroupName("groupinfo",
                    sList.get(i))) {
                FileSpUtils.getInstance(this).insertGroupSpInfo("groupinfo",
                        sList.get(i));
            }
        }
    }

    /**
     * The display mode may have changed while another screen was on top, so the fragment is
     * rebuilt.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        commit_ctl(get_display());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        is_active = true;
        LogUtil.e(TAG, "onRestart");

        // Timeout table on restart: 10000 ms, 15000 ms or 20000 ms for the same flag combinations
        // as onCreate.
        if (!Constant.isNeedPingState) {
            runnable_delay_time = 10000;
        } else {
            if (!Constant.isNeedPingData) {
                runnable_delay_time = 15000;
            } else {
                runnable_delay_time = 20000;
            }

        }

        // Consumes the sync flag and skips all reconnect logic for this one restart.
        if (Constant.SYNC_FLAG) {
            Constant.SYNC_FLAG = false;
            return;
        }
        // Returning from sensor login: the connecting dialog is shown and runnable_30s is posted
        // at once with reConnect 0, so its first run calls connectMesh and arms the normal
        // timeout.
        if (LightApp.sensor_login_over) {
            try {
                if (!isFinishing()) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                        Window window = progressDialog.getWindow();
                        WindowManager.LayoutParams lp = window.getAttributes();
                        int deviceWidth = ScreenUtils.getScreenSize(this)[0];
                        lp.width = deviceWidth * 9 / 10;
                        window.setAttributes(lp);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "Error -- " + e.toString());
            }
            LightApp.sensor_login_over = false;
            reConnect = 0;
            mHandler.postDelayed(runnable_30s, 0);
            return;
        }

        // While a sensor request is in progress, reconnecting is skipped. This clears the
        // app-level flag; this class's sensor_flag is cleared by the final job in
        // getSensorStateInfo.
        if (sensor_flag) {
            LightApp.sensor_flag = false;
            return;
        }
        if (!MeshService.connection_st) {
            connectMesh();
        }
        // With no selected devices there is nothing to join, so the menu is opened for setup.
        if (MeshService.selected_mac_list.size() == 0) {
            slid_menu.animateOpen();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        is_active = true;
        LogUtil.e(TAG, "onResume");

        // Without a service instance nothing can be refreshed, and is_active stays true.
        if (MeshService.getInstance() == null) {
            return;
        }

        try {
            // Registers this activity as the mesh response listener, so MeshResponse feeds
            // updateDeviceGroup. Failures are only logged.
            LightApp.getInstance().getMeshBlePresenter().setMeshResponseInterface(this);
        } catch (Exception e) {
            LogUtil.e(TAG, " Exception -- " + e.toString());
        }
        Constant.isLogging = false;

        if (isNeedCloseMenu) {
            if (is_drawer_open) slid_menu.animateClose();
            isNeedCloseMenu = false;
        }

        // Reloads stored state and rebuilds the cards each time the screen comes back.
        refresh_group_select();
        ble_dev_change();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.e(TAG, "onPause");

        // Cleared first, so mesh responses arriving from now on are ignored by updateDeviceGroup.
        is_active = false;

        LogUtil.e(TAG, "connection_st : " + MeshService.connection_st);
        String strObj = "";
        Gson gson = new Gson();
        // The cards, group names and light list are saved with commit, which writes synchronously.
        // ble_dev_update later reads "item" back to restore each card's index by name.
        strObj = gson.toJson(mItems);
        sp.edit().putString("item", strObj).commit();

        strObj = gson.toJson(LightApp.getInstance().getGroupNameList());
        sp.edit().putString("group", strObj).commit();

        strObj = gson.toJson(LightApp.getInstance().getLightArrayList());
        sp.edit().putString("light", strObj).commit();
    }

    @Override
    protected void onDestroy() {
        // Pending runnables are removed so none fires against the destroyed activity, and the
        // app-level device and sensor lists are cleared before the presenter is unbound.
        super.onDestroy();
        LogUtil.e(TAG, "OnDestroy ");
        mHandler.removeCallbacks(runnable_30s);
        mHandler.removeCallbacks(runnable_group);
        mHandler.removeCallbacks(join_runnable);
        mHandler.removeCallbacks(hold_runnable);
        mHandler.removeCallbacks(delay_runnable);
        MeshService.device_num = 0;
        is_active = false;
        LightApp.sensor_flag = false;
        LightApp.getInstance().getLightUpdateList().clear();
        LightApp.getInstance().getSensorBeanList().clear();
        sensor_flag = false;
        try {
            LightApp.getInstance().unbind();
        } catch (Exception e) {
            LogUtil.e(TAG, "Error -- " + e.toString());
        }
    }

    /**
     * holdmesh is set first, so unHoldMesh knows a rebind is due even if exitMesh or unbind throws
     * afterwards.
     */
    public void holdMesh() {
        try {
            holdmesh = true;
            LogUtil.e(TAG, "holdMesh");
            exitMesh();
            LightApp.getInstance().getMeshBlePresenter().unbind();
        } catch (Exception e) {
            LogUtil.e(TAG, "Error -- " + e.toString());
        }

    }

    /**
     * A no-op unless holdMesh ran earlier; the flag is cleared before bind is attempted.
     */
    public void unHoldMesh() {
        try {
            if (!holdmesh) {
                return;
            }
            LogUtil.e(TAG, "unHoldMesh");
            holdmesh = false;
            LightApp.getInstance().getMeshBlePresenter().bind();
        } catch (Exception e) {
            LogUtil.e(TAG, "Error -- " + e.toString());
        }
    }

    /**
     * The exit command is sent only in Tiger mode while connected, but the connection flag is
     * cleared in every case.
     */
    public void exitMesh() {
        if (Tiger_mode) {
            if (MeshService.connection_st) {
                MeshService.getInstance().API_exit_mesh();
            }
        }
        MeshService.connection_st = false;
    }

    @Override
    public void onBackPressed() {
        // Marked inactive before the default back handling finishes the activity.
        is_active = false;

        LogUtil.d(TAG, "onBackPressed");

        super.onBackPressed();
    }

    /**
     * Binds the scene-save dialog's views. The four fields stay null until the dialog built by
     * buildDialog has been created.
     */
    @Override
    protected void onCreateCustomDialog(CustomDialog dialog) {
        super.onCreateCustomDialog(dialog);
        img_save_scene_id = dialog.findViewById(R.id.img_save_scene_id);
        img_save_txt_id = dialog.findViewById(R.id.ic_dialog_save_txt);
        img_save_scene_img_id = dialog.findViewById(R.id.ic_dialog_save_scene_img);
        img_save_memory_txt_id = dialog.findViewById(R.id.ic_dialog_save_memory_txt);
    }

    /**
     * Rebuilds the per-channel cards for product id 15 devices. Every card whose name contains
     * "LC615" is dropped first; then each product 15 device that no other card already references
     * by MAC gets four single-device cards named LC615_<index>_<k>, for k = 1 to 4, inserted at
     * the front of mItems. Trace: two such devices give LC615_1_1..4 and then LC615_2_1..4, and
     * since each batch goes to index 0, the second device's cards end up before the first's.
     */
    private void ble_dev_add_nogroup(List<DeviceBean> meshDevices) {
        int lc615_group_index = 1;
        boolean isIn = false;
        boolean isNameChange = false;

        // The iterator's remove is used so the list can shrink while it is being walked.
        Iterator<LightItem> it = mItems.iterator();
        while (it.hasNext()) {
            LightItem item609 = it.next();
            if (item609.getName().contains("LC615")) {
                it.remove();
            }
        }

        for (int i = 0; i < meshDevices.size(); i++) {
            if (meshDevices.get(i).productId == 15) {
                Iterator<LightItem> it_for = mItems.iterator();
                isNameChange = false;
                // A device already referenced by a remaining card, for example one merged under
                // another name, gets no new cards, but it still uses up an index number.
                while (it_for.hasNext()) {
                    LightItem item_for = it_for.next();
                    for (LightItem.LightDevice device : item_for.getDevices()) {
                        if (device.getMac().equals(meshDevices.get(i).getBtAddrStr())) {
                            isNameChange = true;
                            lc615_group_index++;
                            break;
                        }
                    }
                }

                if (!isNameChange) {
                    // one item per LC615 channel
                    List<LightItem> items_to_add = new ArrayList<LightItem>();
                    isIn = false;
                    for (int k = 1; k < 5; k++) {
                        LightItem.LightDevice device = new LightItem.LightDevice();
                        device.setName("LC615" + '_' + lc615_group_index + '_' + k);
                        device.setMac(meshDevices.get(i).getBtAddrStr());
                        device.product_code = meshDevices.get(i).productId;
                        device.status = 48;
                        device.setvAddr(meshDevices.get(i).getvAddr());
                        device.group_id = 0xff;
                        device.is609 = true;
                        device.no_color = false;
                        // The k-th channel takes the k-th entry of the matching device's mode
                        // list, so that list needs at least four entries.
                        for (DeviceBean get_device : LightApp.getInstance().getLc615List()) {
                            LogUtil.e(TAG, " MAIN -- LC615_A " + get_device.getLc615_mode_A() + " Lc615_B " + get_device.getLc615_mode_B() + " Lc615_C " + get_device.getLc615_mode_C() + " Lc615_D " + get_device.getLc615_mode_D());
                            if (get_device.getBtAddrStr().equals(meshDevices.get(i).getBtAddrStr())) {
                                device.setLC_615_mode(get_device.getList_LC615_mode().get(k - 1));
                            }
                        }

                        LightItem item = new LightItem();
                        item.product_type = meshDevices.get(i).product_type;
                        item.setName("LC615" + '_' + lc615_group_index + '_' + k);
                        item.setCount(1);
                        ArrayList<LightItem.LightDevice> list_device = new ArrayList<LightItem.LightDevice>();
                        list_device.add(device);
                        item.setDevices(list_device);
                        for (int j = 0; j < mItems.size(); j++) {
                            LightItem src = mItems.get(j);
                            if (src.getDevices().get(0).getName().equals(item.getDevices().get(0).getName())) {
                                isIn = true;
                                break;
                            }
                        }
                        if (!isIn) {
                            items_to_add.add(item);
                        }
                    }
                    lc615_group_index++;
                    mItems.addAll(0, items_to_add);
                }
            }
        }

        // Every LC615-named device, including ones restored from saved state, is forced to product
        // code 0x0f.
        for (LightItem item : mItems) {
            for (LightItem.LightDevice device : item.getDevices()) {
                if (device.getName().contains("LC615")) {
                    device.product_code = 0x0f;
                }
                LogUtil.d(TAG, "item " + item.getName() + "  device : product -- " + device.product_code + "  device : group -- " + device.group_id);
            }

        }

    }

    /**
     * Prunes devices with product code 15, 74 or an interface code. Such a device stays only if
     * its MAC appears in meshDevices with groupId 0xff. If its MAC is found with any other group
     * id, or is not found at all, it is removed. Cards left with no devices are collected and
     * removed after the walk, so mItems is not changed while its iterator is in use.
     */
    private void ble_dev_remove_nogroup(List<DeviceBean> meshDevices) {
        boolean is_in = false;
        mItems_to_remove.clear();
        Iterator<LightItem> it = mItems.iterator();
        while (it.hasNext()) {
            LightItem item = it.next();
            // A copy of the device list is walked, so removing a device from the original does not
            // break the loop.
            for (LightItem.LightDevice device : new ArrayList<>(item.getDevices())) {
                if (device.product_code == 15 || device.product_code == 74 || UtilDeviceFW.isInterface(device.product_code)) {
                    is_in = false;
                    // Trace: a matching MAC with groupId 0xff sets is_in true and keeps scanning;
                    // a matching MAC with any other group id forces false and stops. So a device
                    // assigned to a group drops out of the no-group cards.
                    for (int j = 0; j < meshDevices.size(); j++) {
                        if ((device.getMac().equals(meshDevices.get(j).getBtAddrStr()) && meshDevices.get(j).groupId != 0xff)) {
                            is_in = false;
                            break;
                        } else if (device.getMac().equals(meshDevices.get(j).getBtAddrStr())) {
                            is_in = true;
                        }
                    }
                    if (!is_in) {
                        item.getDevices().remove(device);
                    }
                    if (item.getDevices().size() == 0) {
                        mItems_to_remove.add(item);
                    }
                }
            }

        }
        for (int j = 0; j < mItems_to_remove.size(); j++) {
            mItems.remove(mItems_to_remove.get(j));
        }
    }

    /**
     * Recomputes every group slot from the stored records and live devices, then syncs mItems. A
     * slot that becomes active gets a new card, a slot that stays active has its card's flags
     * refreshed, and a slot that becomes inactive has its cards removed. Capability flags are
     * merged across all devices of a group, so one device can change the look of the whole group.
     */
    private void ble_dev_add_remove_group(List<DeviceBean> meshDevices) {
        for (int i = 0; i < group_num; i++) {
            // The previous state is recorded before is_active is cleared. Right after commit_ctl
            // this is skipped, so the cleared flags make the active groups count as new.
            if (!view_change_flag)
                group_last_active_st[i] = Groups[i].is_active;
            // Inactive slots go back to defaults. Active slots are only marked inactive here, to
            // be re-derived in the next two loops.
            if (!Groups[i].is_active) {
                Groups[i].product_type = 5;
                Groups[i].no_color = true;
                Groups[i].LC614_LC615_only_flag = true;
                Groups[i].side_flag = 0;
                Groups[i].rgb_flag = 0;
            } else {
                Groups[i].is_active = false;
            }
        }
        view_change_flag = false;

        // A slot is active when any selected stored device that is not product 15, not 74 and not
        // an interface belongs to it. Its connected flag is reset here and set again only for
        // devices found live.
        for (int i = 0; i < usr.size(); i++) {
            if ((Integer.parseInt(usr.get(i).getProductid()) & 0xff) != 15 && (Integer.parseInt(usr.get(i).getProductid()) & 0xff) != 74 && !UtilDeviceFW.isInterface(Integer.parseInt(usr.get(i).getProductid()) & 0xff)) {
                if (MeshService.selected_mac_list.contains(usr.get(i).getMacid())) {
                    Groups[Integer.parseInt(usr.get(i).getGroup()) & 0xff].is_active = true;
                    Groups[Integer.parseInt(usr.get(i).getGroup()) & 0xff].is_connected = false;
                }
            }
        }
        // For each live device, the matching stored record supplies the group. Records for product
        // 15, 74 or interface devices end the search for that device.
        for (int i = 0; i < meshDevices.size(); i++) {
            for (int j = 0; j < usr.size(); j++) {
                if (usr.get(j).getMacid().equals(meshDevices.get(i).getBtAddrStr())) {
                    if ((Integer.parseInt(usr.get(j).getProductid()) == 15 || Integer.parseInt(usr.get(j).getProductid()) == 74 || UtilDeviceFW.isInterface(Integer.parseInt(usr.get(j).getProductid())))) {
                        break;
                    } else {
                        Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].is_connected = true;
                        Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].product_id = (byte) meshDevices.get(i).productId;
                        // if the same group contains a product without group bit support, the whole group loses it
                        if (!UtilDeviceFW.IsSupportedGrpBit((int) meshDevices.get(i).productId, meshDevices.get(i).ver))
                            Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].groupBit = false;
                        if (UtilDeviceFW.IsCONTROLLABLE_AREA_LIGHT((Integer.parseInt(usr.get(j).getProductid())))) {
                            Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].beam_flag = 1;
                        }
                        // no_color stays true only while every device in the group is product 1,
                        // 2, 3 or 26. One device of any other product clears it.
                        if (meshDevices.get(i).productId != 1 && meshDevices.get(i).productId != 2 && meshDevices.get(i).productId != 3 && meshDevices.get(i).productId != 26) {
                            Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].no_color = false;
                        }
                        // LC614_LC615_only_flag survives only while every device in the group is
                        // product 14 or 15.
                        if (meshDevices.get(i).productId != 14 && meshDevices.get(i).productId != 15)
                        {
                            Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].LC614_LC615_only_flag = false;
                        }
                        // side_flag works as a two-bit set: 1 or 2 from the first side device,
                        // then 3 once both kinds are present. A group holding a 1 and a 2 ends at
                        // 3, in either order.
                        if (meshDevices.get(i).side_flag == 1 || meshDevices.get(i).side_flag == 2) {
                            if (Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].side_flag == 0) {
                                Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].side_flag = meshDevices.get(i).side_flag;
                            } else if (Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].side_flag == 1 && meshDevices.get(i).side_flag == 2) {
                                Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].side_flag = 3;
                            } else if (Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].side_flag == 2 && meshDevices.get(i).side_flag == 1) {
                                Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].side_flag = 3;
                            }
                        }

                        // rgb_flag uses the same scheme: the listed product ids contribute 1,
                        // side-RGB ceiling lights contribute 2, and both together give 3.
                        if (meshDevices.get(i).productId == 0x11 || meshDevices.get(i).productId == 0x27
                                || meshDevices.get(i).productId == 0x28 || meshDevices.get(i).productId == 0x3F || meshDevices.get(i).productId == 0x49) {
                            if (Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].rgb_flag == 0) {
                                Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].rgb_flag = 1;
                            } else if (Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].rgb_flag == 2) {
                                Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].rgb_flag = 3;
                            }
                        }

                        if (UtilDeviceFW.isCeilingSideRGB((byte) meshDevices.get(i).productId)) {
                            if (Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].rgb_flag == 0) {
                                Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].rgb_flag = 2;
                            } else if (Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].rgb_flag == 1) {
                                Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].rgb_flag = 3;
                            }
                        }
                        // product_type takes the last matching device's value.
                        Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].product_type = meshDevices.get(i).product_type;
                        // night_mix: product types 1, 3 and 4 contribute 1, types 2 and 5
                        // contribute 2, and a mix gives 3.
                        if (meshDevices.get(i).product_type == 1 || meshDevices.get(i).product_type == 3 || meshDevices.get(i).product_type == 4) {
                            if (Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].night_mix == 0) {
                                Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].night_mix = 1;
                            } else if (Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].night_mix == 2) {
                                Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].night_mix = 3;
                            }
                        } else if (meshDevices.get(i).product_type == 2 || meshDevices.get(i).product_type == 5) {
                            if (Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].night_mix == 0) {
                                Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].night_mix = 2;
                            } else if (Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].night_mix == 1) {
                                Groups[Integer.parseInt(usr.get(j).getGroup()) & 0xff].night_mix = 3;
                            }
                        }
                        // The live device takes its stored group id, which later group commands
                        // and restore_side_memory match on.
                        meshDevices.get(i).groupId = Integer.parseInt(usr.get(j).getGroup()) & 0xff;
                    }

                }
            }
        }

        for (int i = 0; i < group_num; i++) {
            // A newly active group gets a card whose MAC is "ff:ff:ff:ff:ff:0" followed by the
            // slot number: group 3 gives "ff:ff:ff:ff:ff:03" and group 12 gives
            // "ff:ff:ff:ff:ff:012". No card is added if one with that MAC already exists.
            if (Groups[i].is_active && !group_last_active_st[i]) {
                LightItem item = new LightItem();
                ArrayList<LightItem.LightDevice> list_device = new ArrayList<LightItem.LightDevice>();
                LightItem.LightDevice device = new LightItem.LightDevice();

                device.setName(Groups[i].getGroupName());
                device.setMac("ff:ff:ff:ff:ff:0" + i);
                device.status = 48;
                device.group_id = i;
                device.beam_flag = Groups[i].beam_flag;
                device.night_flag = Groups[i].night_flag;
                device.groupBit = Groups[i].groupBit;
                device.product_code = Groups[i].product_id;
                device.no_color = Groups[i].no_color;
                device.LC614_LC615_only_flag = Groups[i].LC614_LC615_only_flag;
                device.side_flag = Groups[i].side_flag;
                device.rgb_flag = Groups[i].rgb_flag;

                item.product_type = Groups[i].product_type;
                item.night_mix = false;
                item.setCount(1);
                list_device.add(device);
                item.setName(Groups[i].getGroupName());

                item.setDevices(list_device);
                boolean is_inside = false;
                for (int j = 0; j < mItems.size(); j++) {
                    LightItem src = mItems.get(j);

                    if (src.getDevices().get(0).getMac().equals("ff:ff:ff:ff:ff:0" + i)) {
                        is_inside = true;
                        break;
                    }
                }
                if (!is_inside) {
                    mItems.add(item);
                }
            } else if (Groups[i].is_active) {
                // Refreshes the first device of every non-LC615 card in this group. Its status
                // becomes 48 when a member is live and 16 otherwise.
                for (LightItem item : mItems) {
                    if (item.getDevices().get(0).getName().contains("LC615")) {
                        continue;
                    }
                    if (item.getDevices().get(0).group_id == i) {
                        item.getDevices().get(0).status = Groups[i].is_connected ? 48 : 16;
                        item.getDevices().get(0).product_code = Groups[i].product_id;
                        item.getDevices().get(0).no_color = Groups[i].no_color;
                        item.getDevices().get(0).LC614_LC615_only_flag = Groups[i].LC614_LC615_only_flag;
                        item.getDevices().get(0).side_flag = Groups[i].side_flag;
                        item.getDevices().get(0).rgb_flag = Groups[i].rgb_flag;
                        item.getDevices().get(0).beam_flag = Groups[i].beam_flag;
                        item.getDevices().get(0).night_flag = Groups[i].night_flag;
                        item.getDevices().get(0).groupBit = Groups[i].groupBit;
                        item.product_type = Groups[i].product_type;
                    }
                }
            }
            else if (!Groups[i].is_active && group_last_active_st[i]) {
                // The index is stepped back after each removal so the element shifted into
                // position j is examined too.
                for (int j = 0; j < mItems.size(); j++) {
                    if (mItems.get(j).getDevices().get(0).group_id == i) {
                        mItems.remove(mItems.get(j));
                        j--;
                    }
                }
            }
        }

    }

    /**
     * Static so other screens can call it. It refreshes MeshService's device list from stored
     * records according to the ping flags, splits the live devices into selected and unselected
     * lists without duplicate addresses, adds placeholder beans for stored product 15 devices, and
     * turns state pinging on when a selected device needs it.
     */
    public static void ble_dev_update_select_info() {

        if (MeshService.getInstance() == null) {
            return;
        }
        MeshService.selected_list.clear();
        MeshService.unselected_list.clear();

        List<DeviceBean> ble_dev_list = null;

        // With no pinging, the live list is rebuilt from the stored records alone. With state
        // pinging but no data pinging, the stored records are merged into the live list instead.
        if (!Constant.isLogging && !Constant.isNeedPingState && !Constant.isNeedPingData) {
            MainController.handleMeshData();
        }

        if (!Constant.isLogging && Constant.isNeedPingState && !Constant.isNeedPingData) {

            MainController.handleMeshData2();
        }

        ble_dev_list = new ArrayList<DeviceBean>();
        ble_dev_list.addAll(MeshService.getInstance().API_get_list());
        for (int i = 0; i < ble_dev_list.size(); i++) {
            DeviceBean src = ble_dev_list.get(i);
            // A device counts as selected only if its MAC is in the selected list and not in the
            // unselected list; everything else goes to unselected.
            if (!MeshService.unselected_mac_list.contains(src.getBtAddrStr())
                    && MeshService.selected_mac_list.contains(src.getBtAddrStr())) {
                boolean is_in = false;
                for (int j = 0; j < MeshService.selected_list.size(); j++) {
                    DeviceBean dst = MeshService.selected_list.get(j);
                    if (dst.getBtAddrStr().equals(src.getBtAddrStr())) {
                        is_in = true;
                        break;
                    }
                }
                if (!is_in) {
                    MeshService.selected_list.add(src);
                }
            } else {
                boolean is_in = false;
                for (int j = 0; j < MeshService.unselected_list.size(); j++) {
                    DeviceBean dst = MeshService.unselected_list.get(j);
                    if (dst.getBtAddrStr().equals(src.getBtAddrStr())) {
                        is_in = true;
                        break;
                    }
                }
                if (!is_in) {
                    MeshService.unselected_list.add(src);
                }
            }

        }
        for (DeviceBean bean : MeshService.selected_list) {
            if (bean.productId == 0x2b) {
                bean.product_type = 1;
            }

        }
        // Each selected MAC stored as product 15 gets a bean with group 0xff, so
        // ble_dev_add_nogroup can build its channel cards even when the device is not in the live
        // list.
        if (usr != null) {
            for (String macid : MeshService.selected_mac_list) {
                for (UserInfo user : usr) {
                    if (user.getMacid().equalsIgnoreCase(macid)) {
                        if (Integer.parseInt(user.getProductid()) == 15) {
                            DeviceBean new_bean = new DeviceBean();
                            new_bean.productId = 15;
                            new_bean.groupId = 0xff;
                            new_bean.setBtAddrStr(macid);
                            MeshService.selected_list.add(new_bean);
                            break;
                        }
                    }
                }
            }
        }
        // If any selected device is one of these products, state pinging is switched on; the
        // "isPing_fe" preference keeps it on across restarts.
        for (DeviceBean bean : MeshService.selected_list) {
            if (bean.productId == 0x0d || bean.productId == 0x0e || bean.productId == 0x0f || bean.productId == -114 || bean.productId == 0x4a || UtilDeviceFW.isCeilingLight((byte) bean.productId)
                    || UtilDeviceFW.isCeilingSideSpot((byte) bean.productId) || UtilDeviceFW.isCeilingSideRGB((byte) bean.productId)) {
                Constant.isNeedPingState = true;
                //set Constant value for reboot
                if (sp != null) {
                    sp.edit().putBoolean("isPing_fe", true).commit();
                }
            }
        }
    }

    /**
     * Renames devices to their group's name, but only interface devices whose code is not 15 or
     * 74; every other device is skipped. Such a device's group_id must be a valid Groups index.
     */
    private void ble_dev_update_group_name() {
        if (mItems != null) {
            for (LightItem item : mItems) {
                for (int i = 0; i < item.getDevices().size(); i++) {
                    if (item.getDevices().get(i).product_code == 15 || item.getDevices().get(i).product_code == 74 || !UtilDeviceFW.isInterface(item.getDevices().get(i).product_code)) {
                        continue;
                    }
                    item.getDevices().get(i).setName(Groups[item.getDevices().get(i).group_id].getGroupName());
                }
            }
        }
    }

    /**
     * The order is fixed: select info first, then no-group cards, then group cards, then pruning,
     * then names, so pruning sees group ids written by the group pass. Finally each card whose
     * name matches a saved card takes that card's index, which keeps the user's order.
     */
    public void ble_dev_update() {

        ble_dev_update_select_info();

        // This is the same list object as MeshService.selected_list, not a copy, so the next
        // ble_dev_update_select_info clears it in place.
        meshDevices = MeshService.selected_list;

        // first: add lights without group, such as LC615
        ble_dev_add_nogroup(meshDevices);

        // second: add group and remove group light
        ble_dev_add_remove_group(meshDevices);

        ble_dev_remove_nogroup(meshDevices);

        ble_dev_update_group_name();

        if (!sp.getString("item", "0").equals("0")) {
            // restore the saved item order
            Gson gson = new Gson();
            // "0" means nothing is saved; clearRecord writes that value. Cards whose names are not
            // in the saved JSON keep their current index.
            List<LightItem> dst = gson.fromJson(sp.getString("item", "0"), new TypeToken<List<LightItem>>() {
            }.getType());

            if (dst != null) {
                for (LightItem src : dst) {
                    for (LightItem dst_item : mItems) {
                        if (src.getName().equals(dst_item.getName())) {
                            dst_item.setIndex(src.getIndex());
                        }
                    }
                }
            }
        }


    }

    /**
     * Full refresh: rebuild the cards, update the buttons, then push the new lists to the
     * fragment. initUi receives true when the list is null or empty.
     */
    private void ble_dev_change() {
        if (MeshService.getInstance() != null) {
            printf("ble_dev_change - %d %d", meshDevices.size(), MeshService.getInstance().API_get_list().size());
        }
        ble_dev_update();

        boolean hasItems = true;

        if (mItems == null || mItems.size() == 0) {
            hasItems = true;
        } else {
            hasItems = false;
        }
        initUi(hasItems);

        MapControllerView.SYNC_DATA_FLAG = true;
        LightApp.USE_PWM = true;
        refrechBWM();
        ctlFragment.onRefresh(mItems, meshDevices);
    }

    /**
     * Counts each device list into DeviceCount. Any device whose code is not UNKNOW, LC604, LC607
     * or LC608 sets USE_PWM to true.
     */
    private void refrechBWM() {
        if (mDevices != null) {
            Iterator<List<LightItem.LightDevice>> it_for = mDevices.values()
                    .iterator();
            while (it_for.hasNext()) {
                final List<LightItem.LightDevice> list = it_for.next();
                DeviceCount++;
                for (final LightItem.LightDevice device : list) {
                    switch (device.getCode()) {
                        case UNKNOW:
                        case LC604:
                        case LC607:
                        case LC608:
                            break;// ignore

                        default:
                            LightApp.USE_PWM = true;
                            break;

                    }
                }
            }
        }
    }

    private void disable_button() {
        ccb_all_on_1.setEnabled(false);
    }

    private void enable_button() {
        ccb_all_on_1.setEnabled(true);
    }

    /**
     * Handles the three check widgets: the master switch, the 609 switch and the change-color
     * button.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.check_preview_switch_1:
                // A programmatic uncheck is swallowed once here, so it does not send an all-off.
                if(recv_from_other){
                    recv_from_other = false;
                    break;
                }
                // The master switch broadcasts to all cards, then is locked for 500 ms by
                // disable_button and runnable_switch.
                all_state = isChecked;
                ct_switch_all(mItems, isChecked);
                disable_button();
                mHandler.postDelayed(runnable_switch, 500);
                break;
            case R.id.check_preview_switch_609:
                ct_switch_609_all(mItems, isChecked);
                break;
            case R.id.btn_operation_change_color:
                // Before toggling colors, a checked master switch is unchecked with
                // recv_from_other set, so no all-off is sent.
                if (ccb_all_on_1.isChecked()) {
                    recv_from_other = true;
                    ccb_all_on_1.setChecked(false);
                }
                disable_button();
                mHandler.postDelayed(runnable_switch, 500);
                ct_change_color_all(isChecked);
                break;
            default:
                break;
        }
    }

    /**
     * Handles a mesh group reply. With needScan, it only schedules a refresh in 1 s. Otherwise the
     * first live device with the matching virtual address takes the new group. If the stored
     * record already has that group, only a 3 s refresh is scheduled; otherwise the stored record
     * is replaced, or created, and a 1 s refresh follows.
     */
    public void updateDeviceGroup(byte vaddr[], int data, boolean needScan) {
        if (!is_active) {
            return;
        }
        if (needScan) {
            mHandler.removeCallbacks(runnable_group);
            mHandler.postDelayed(runnable_group, 1000);
            return;
        }

        if (MeshService.getInstance() == null) {
            return;
        }
        for (DeviceBean temp : MeshService.getInstance().API_get_list()) {
            if (BleUtil.compareVAddr(temp.getvAddr(), vaddr)) {
                temp.groupId = data;
                temp.reply_group = true;
                // Fresh records are read so that the comparison and the rewrite below work on
                // current storage.
                usr = FileSpUtils.getInstance(this).getUserinfo("userinfo");

                boolean isSuc = false;
                for (int j = 0; j < usr.size(); j++) {
                    if (usr.get(j).getMacid().equals(temp.getBtAddrStr())) {
                        isSuc = true;
                        // group unchanged: only refresh later
                        if (usr.get(j).getGroup().equals(String.valueOf(data))) {
                            mHandler.removeCallbacks(runnable_group);
                            mHandler.postDelayed(runnable_group, 3000);
                            return;
                        }
                        // The rewrite keeps the stored product id and takes the version from the
                        // live device.
                        String productid = usr.get(j).getProductid();
                        FileSpUtils.getInstance(this).delete("userinfo", temp.getBtAddrStr());
                        FileSpUtils.getInstance(this).insertUserInfo(
                                "userinfo", temp.getBtAddrStr(), data + "",
                                productid, temp.ver);
                        break;
                    }
                }
                // For an address with no stored record, a new one is created with the live product
                // id.
                if (!isSuc) {
                    FileSpUtils.getInstance(this).insertUserInfo(
                            "userinfo", temp.getBtAddrStr(), data + "",
                            temp.productId + "", temp.ver);
                }

                mHandler.removeCallbacks(runnable_group);
                mHandler.postDelayed(runnable_group, 1000);
                break;
            }
        }
    }

    /**
     * Turns every card on, then flips each card's color to 100 minus its first device's color; in
     * mode 3 only 609 cards are affected. Trace: color 30 becomes 70 and the progress bar 70 / 5 =
     * 14. The first device's brightness is sent along unchanged.
     */
    public void ct_change_color_all(boolean state) {
        for (LightItem item : mItems) {
            item.setLight_liner_onoff(true);
        }
        if (mItems != null) {
            for (final LightItem item : mItems) {
                if (LightApp.mode == 3 && !item.getDevices().get(0).is609) continue;
                int check = 100 - item.getDevices().get(0).getColor();
                item.setColor(check);
                item.setColor_progress(check / 5);
                MapControllerFragment2.change_color_all(item, check, item.getDevices().get(0).getBright());
            }
        }

        ctlFragment.onRefresh(mItems, meshDevices);
    }

    /**
     * Any key cancels the pending retry timer. Back closes an open drawer; otherwise it calls
     * exitApp, which ends the process.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mHandler.removeCallbacks(runnable_30s);

        if (keyCode == KeyEvent.KEYCODE_BACK && is_drawer_open) {
            slid_menu.animateClose();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitApp(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDrawerOpened() {
        is_drawer_open = true;
    }

    @Override
    public void onDrawerClosed() {
        is_drawer_open = false;
    }

    /**
     * Dispatches clicks from the views registered in init_control.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_menu_close:
                // The menu cannot be closed while no device is selected; a reminder dialog is
                // shown instead.
                if (MeshService.selected_mac_list.size() == 0) {
                    showRemindDialog();
                } else {
                    slid_menu.animateClose();
                }
                break;
            case R.id.ll_menu_search:
            case R.id.ll_menu_timer:
            case R.id.ll_menu_display:
            case R.id.ll_menu_light:
            case R.id.ll_menu_sensor:
            case R.id.ll_menu_infor:
                // Each menu row carries its target Activity class in its tag (set in
                // init_control), and the screen is started with extra "type" = 1.
                Intent intent = new Intent();
                intent.putExtra("type", 1);
                intent.setClass(this, (Class<?>) v.getTag());
                startActivity(intent);
                break;
            case R.id.ll_menu_group:

                showMeshDialog();

                break;
            case R.id.ll_menu_mail:
                showEmailDialog();
                break;
            case R.id.slid_preview_handle_close:
                slid_menu.animateClose();
                break;
            case R.id.btn_linear_control_scene1:
            case R.id.btn_linear_control_scene2:
            case R.id.btn_linear_control_scene3:
            case R.id.btn_linear_control_scene4:
            case R.id.btn_linear_control_scene5:

                // While the drawer is open, scene buttons are ignored.
                if (is_drawer_open) {
                    return;
                }
                // Each card's side memory is restored from the key "scene<n>" before restoreScenes
                // applies scene n, where n is the button's tag.
                for (LightItem item : mItems) {
                    restore_side_memory(item, "scene" + v.getTag().toString());
                }
                restoreScenes(Integer.parseInt(v.getTag().toString()));
                ctlFragment.onRefresh(mItems, meshDevices);

                // A checked master switch is unchecked silently and then locked for 500 ms, as
                // after a manual toggle.
                if (ccb_all_on_1.isChecked()) {
                    recv_from_other = true;
                    ccb_all_on_1.setChecked(false);
                    disable_button();
                    mHandler.postDelayed(runnable_switch, 500);
                }


                break;
            case R.id.img_for_navigate:
                slid_menu.animateOpen();
                break;

            case R.id.btn_operation_sensor:
                startActivity(new Intent(MainController.this, SensorAct.class));
                break;
            case R.id.img_map_all_on:
            case R.id.img_map_all_on2:
                if (is_drawer_open)
                    return;
                if (mItems.size() == 0 || MeshService.getInstance() == null)
                    return;

                // In mode 3 only the 609 devices are switched. Otherwise the broadcast value 55 is
                // sent (50 for off below), the 609 devices are switched, and every card is marked
                // on. The ceiling side parts follow in all_side_onoff.
                if (LightApp.mode == 3) {
                    ct_switch_609_all(mItems, true);
                } else {
                    ControllerAct.setlight(broadcastAddr, 55, 55, 0);
                    ct_switch_609_all(mItems, true);
                    for (LightItem item : mItems) {
                        item.setLight_liner_onoff(true);
                    }
                }

                all_side_onoff(true);
                break;
            case R.id.img_map_all_off:
            case R.id.img_map_all_off2:
                if (is_drawer_open)
                    return;
                if (mItems.size() == 0)
                    return;
                if (LightApp.mode == 3) {
                    ct_switch_609_all(mItems, false);
                } else {
                    ControllerAct.setlight(broadcastAddr, 50, 50, 0);
                    ct_switch_609_all(mItems, false);
                    for (LightItem item : mItems) {
                        item.setLight_liner_onoff(false);
                    }
                }

                all_side_onoff(false);

                break;

            default:
                break;
        }
    }

    // switches the side RGB / spot parts of ceiling lights
    private void all_side_onoff(boolean state) {
        // Spot devices are addressed one by one when state pinging is on. Otherwise a group
        // command is sent, once per spot device in that group.
        for (DeviceBean bean : MeshService.getInstance().API_get_list()) {
            if (UtilDeviceFW.isCeilingSideRGB((byte) bean.productId)) {
                ControllerAct.setlight_side_rgb_on_off(bean.getvAddr(), state);
                continue;
            }
            if (UtilDeviceFW.isCeilingSideSpot((byte) bean.productId)) {
                if (Constant.isNeedPingState) {
                    ControllerAct.setlight_spot_on_off(bean.getvAddr(), state);
                    continue;
                }
                ControllerAct.sendgroup_spot_on_off(bean.groupId, state);
            }
        }
    }

    public void composeEmail(String[] addresses, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            // The exception is caught and logged when no app can handle the mailto intent.
            startActivity(intent);
        } catch (Exception e) {
            LogUtil.e(TAG, "Error -- " + e.toString());
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            LogUtil.e(TAG, "onActivityResult -- RESULT_OK");
        }
    }

    /**
     * Schedules WelcomeAct to open after delayMillis via AlarmManager (RTC, wall clock), then
     * finishes this activity.
     */
    void restart(Context context, int delayMillis) {
        Intent intent = new Intent(context, WelcomeAct.class);
        PendingIntent restartIntent = PendingIntent.getActivity(context, 0,
                intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis,
                restartIntent);
        finish();
    }

    public boolean onLongClick(View v) {
        // In mode 3, a long press on scene 5 is consumed without saving; any other scene button
        // saves its scene. The tag must be an integer, which holds for the five scene buttons
        // registered for long clicks.
        if (LightApp.mode == 3 && Integer.parseInt(v.getTag().toString()) == 5) {
            return true;
        }
        showSceneSaveConfirm(Integer.parseInt(v.getTag().toString()));
        return true;
    }

    @Override
    protected void onFirstRequestConnect() {
        super.onFirstRequestConnect();
        // Paired with onEndRequestConnect, which dismisses the same dialog early.
        showProgressBar();
    }

    @Override
    protected void onEndRequestConnect() {
        super.onEndRequestConnect();
        endProgressBar();
    }

    @Override
    protected void onDeviceStatusChanged() {
        super.onDeviceStatusChanged();
        // The fragment may not exist yet when status changes arrive early, so it is checked before
        // refreshing.
        if (ctlFragment != null)
            ctlFragment.onRefresh(mItems, meshDevices);
        refreshChangeColor();
        refrechAllScene();
        refrech609Scene();
    }

    void commit_ctl(int display) {
        // pick the controller fragment by display mode
        printf("commit_ctl - %d", display);

        // Only the first 30 slots are reset; slots 30 and above keep their previous state.
        view_change_flag = true;
        for (int i = 0; i < 30; i++) {
            group_last_active_st[i] = false;
        }

        android.app.Fragment exitFragment = getFragmentManager().findFragmentById(R.id.container_controller);
        // 0 selects the linear fragment; any other value selects the map fragment. The transaction
        // is committed asynchronously, so the new fragment attaches later.
        if (display == 0) {
            ctlFragment = new LinearControllerFragment2();
        } else {
            ctlFragment = new MapControllerFragment2();

        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container_controller, ctlFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    /**
     * Finds the views, tags each menu row with its target class and each scene button with its
     * number, and registers this activity as listener. In English mode the sensor and mail rows
     * and their separators are hidden.
     */
    void init_control() {
        slid_menu = findViewById(R.id.slid_preview_menu);
        img_menu_close = findViewById(R.id.img_menu_close);
        ll_menu_search = findViewById(R.id.ll_menu_search);
        ll_menu_timer = findViewById(R.id.ll_menu_timer);
        ll_menu_display = findViewById(R.id.ll_menu_display);
        ll_menu_light = findViewById(R.id.ll_menu_light);
        ll_menu_sensor = findViewById(R.id.ll_menu_sensor);
        ll_menu_group = findViewById(R.id.ll_menu_group);
        ll_menu_infor = findViewById(R.id.ll_menu_infor);
        ll_menu_mail = findViewById(R.id.ll_menu_mail);

        line_sensor = findViewById(R.id.line_sensor);
        line_infor = findViewById(R.id.line_infor);

        imgbtn_menu_close = findViewById(R.id.slid_preview_handle_close);
        btn_scene_1 = findViewById(R.id.btn_linear_control_scene1);
        btn_scene_2 = findViewById(R.id.btn_linear_control_scene2);
        btn_scene_3 = findViewById(R.id.btn_linear_control_scene3);
        btn_scene_4 = findViewById(R.id.btn_linear_control_scene4);
        btn_scene_5 = findViewById(R.id.btn_linear_control_scene5);

        btn_display_scene = findViewById(R.id.display_scene_image);

        ccb_all_on_1 = findViewById(R.id.check_preview_switch_1);
        ccb_all_on_609 = findViewById(R.id.check_preview_switch_609);
        all_switch_layout = findViewById(R.id.switch_layout);
        all_switch_layout2 = findViewById(R.id.switch_layout2);
        liner_layout_scene = findViewById(R.id.liner_layout_scene);
        scene_view = findViewById(R.id.scene_view);

        all_switch_layout_609 = findViewById(R.id.switch_layout_609);
        all_switch_layout_609.setVisibility(View.GONE);
        img_navigate = findViewById(R.id.img_for_navigate);
        img_map_all_on = findViewById(R.id.img_map_all_on);
        img_map_all_off = findViewById(R.id.img_map_all_off);
        img_map_all_on2 = findViewById(R.id.img_map_all_on2);
        img_map_all_off2 = findViewById(R.id.img_map_all_off2);
        btn_change_all_color = findViewById(R.id.btn_operation_change_color);

        btn_operation_sensor = findViewById(R.id.btn_operation_sensor);
        if (sensor_list.size() == 0) {
            btn_operation_sensor.setVisibility(View.GONE);
        }

        layout_scene = findViewById(R.id.layout_scene);
        layout_preview_func = findViewById(R.id.layout_preview_func);

        ll_menu_search.setTag(LightLoginStartAct.class);
        ll_menu_timer.setTag(TimerSettingAct.class);
        ll_menu_display.setTag(ThemeDisplayAct.class);
        ll_menu_light.setTag(LightSetActivity.class);
        ll_menu_sensor.setTag(SensorEditAct.class);
        ll_menu_infor.setTag(InforUpdateAct.class);

        btn_scene_1.setTag(1);
        btn_scene_2.setTag(2);
        btn_scene_3.setTag(3);
        btn_scene_4.setTag(4);
        btn_scene_5.setTag(5);

        setOnClickListener(img_navigate, imgbtn_menu_close, btn_scene_1, btn_scene_2, btn_scene_3, btn_scene_4,
                btn_scene_5, btn_operation_sensor, img_map_all_on, img_map_all_off, img_map_all_on2, img_map_all_off2,
                img_menu_close, ll_menu_search, ll_menu_timer, ll_menu_display, ll_menu_light, ll_menu_sensor, ll_menu_group, ll_menu_infor,
                ll_menu_mail);

        setOnLongClickListener(btn_scene_1, btn_scene_2, btn_scene_3, btn_scene_4, btn_scene_5);

        slid_menu.setOnDrawerCloseListener(this);
        slid_menu.setOnDrawerOpenListener(this);
        ccb_all_on_1.setOnCheckedChangeListener(this);
        ccb_all_on_609.setOnCheckedChangeListener(this);
        btn_change_all_color.setOnCheckedChangeListener(this);

        if (!LightApp.isEnglishMode) {
            ll_menu_sensor.setVisibility(View.VISIBLE);
            ll_menu_mail.setVisibility(View.VISIBLE);
            line_sensor.setVisibility(View.VISIBLE);
            line_infor.setVisibility(View.VISIBLE);
        } else {
            ll_menu_sensor.setVisibility(View.GONE);
            ll_menu_mail.setVisibility(View.GONE);
            line_sensor.setVisibility(View.GONE);
            line_infor.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the top and bottom margins of the function bar to 10 px, keeps the left and right
     * margins, and requests a layout pass.
     */
    void setPreviewFunc(int right) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layout_preview_func.getLayoutParams();
        int magin_right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, right, getResources().getDisplayMetrics());
        params.setMargins(params.leftMargin, 10, params.rightMargin, 10);
        layout_preview_func.setLayoutParams(params);
        layout_preview_func.requestLayout();
    }

    void setOnClickListener(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    void setOnLongClickListener(View... views) {
        for (View v : views) {
            v.setOnLongClickListener(this);
        }
    }

    /**
     * Shows a blocking "Connecting..." dialog and arms dismiss_dialog_runn. Trace: DeviceCount 4
     * gives a 20000 ms auto-dismiss, and DeviceCount 0 dismisses almost at once.
     */
    void showProgressBar() {
        mProgressDialog = ProgressDialog.show(this, "Connecting...",
                "Please wait...", true, false);
        Window window = mProgressDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int deviceWidth = ScreenUtils.getScreenSize(this)[0];
        lp.width = deviceWidth * 9 / 10;
        window.setAttributes(lp);
        post(dismiss_dialog_runn, DeviceCount * 5 * 1000);
    }

    void endProgressBar() {
        // The timed dismissal is cancelled and replaced by an immediate one.
        removeCallback(dismiss_dialog_runn);
        post(dismiss_dialog_runn, 0);

    }

    void showSceneSaveConfirm(final int scene, String memory) {
        // Sets the memory label (the card name) before the scene-10 dialog is shown.
        img_save_memory_txt_id.setText(memory);
        showSceneSaveConfirm(scene);
    }

    private ImageView img_save_scene_id;
    private TextView img_save_txt_id, img_save_memory_txt_id;
    private ImageView img_save_scene_img_id;

    /**
     * Shows the save confirmation. Scenes 1-5 use the normal scene art, 6-9 the 609 art, and 10
     * the memory text. Scene 10 only closes after 1 s, because its callers have already saved;
     * other scenes are saved here and the dialog closes after 2.5 s.
     */
    void showSceneSaveConfirm(final int scene) {

        img_save_scene_id.setImageResource(SAVE_SCENE_RES[scene - 1]);
        if (scene <= 5) {
            img_save_txt_id.setText(getString(R.string.txt_scene));
            img_save_scene_img_id.setVisibility(View.VISIBLE);
            img_save_scene_img_id.setImageResource(R.drawable.ic_dialog_save_scene_img);
            img_save_memory_txt_id.setVisibility(View.GONE);
        } else if (scene <= 9) {
            img_save_txt_id.setText(getString(R.string.txt_scene));
            img_save_scene_img_id.setVisibility(View.VISIBLE);
            img_save_scene_img_id.setImageResource(R.drawable.ic_display_scene_609_img);
            img_save_memory_txt_id.setVisibility(View.GONE);
        } else {
            img_save_txt_id.setText(getString(R.string.txt_brightness));
            img_save_scene_img_id.setVisibility(View.GONE);
            img_save_memory_txt_id.setVisibility(View.VISIBLE);
        }

        show();
        if (scene == 10) {
            post(new Runnable() {

                @Override
                public void run() {
                    dismiss();
                }
            }, 1000);

            return;
        }
        // save scene
        saveScenes(scene);

        post(new Runnable() {

            @Override
            public void run() {
                dismiss();
            }
        }, 2500);
    }

    /**
     * Hides the navigate icon and refreshes the change-color button.
     */
    void initUi(boolean isEmpty) {
        img_navigate.setVisibility(View.INVISIBLE);
        refreshChangeColor();
    }

    // shows the change-color and sensor buttons once any item has a connected device
    private void refreshChangeColor() {
        // Only the first card with a device in status 48 is considered. Nothing is hidden here, so
        // buttons shown earlier stay visible.
        if (mItems != null) {
            for (LightItem item : mItems) {
                boolean hasConnected = false;
                for (LightItem.LightDevice device : item.getDevices()) {
                    if (device.status == 48) {
                        hasConnected = true;
                        break;
                    }
                }
                if (!hasConnected) {
                    continue;
                }
                if (LightApp.mode == 2) {
                    btn_change_all_color.setVisibility(View.VISIBLE);
                    if (sensor_list.size() != 0) {
                        btn_operation_sensor.setVisibility(View.VISIBLE);
                        btn_operation_sensor.setEnabled(true);
                        btn_operation_sensor.setAlpha(1.0f);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Cards can merge only if both contain 609 devices or neither does; a mismatch shows a plain
     * OK dialog. After a merge the source card is removed, every card is re-indexed 0..n-1, and
     * the group name list is rebuilt in the same order.
     */
    @Override
    public void onNeedMerge(LightItem sourceItem, LightItem targetItem) {
        boolean isSourceContains609 = sourceItem.isContains609();
        boolean isTargetContains609 = targetItem.isContains609();
        if ((isSourceContains609 && !isTargetContains609) || (!isSourceContains609 && isTargetContains609)) {
            View contentView = getLayoutInflater().inflate(R.layout.dialog_ok, null);
            ImageButton btn_ok = (ImageButton) contentView.findViewById(R.id.btn_buttons_confirm);

            final CustomDialog ctDialog = new CustomDialog(this, contentView, jp.tpadsz.ihome.R.style.CustromTransparentDialog);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ctDialog.cancel();
                }
            });

            ctDialog.show();
            Window window = ctDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            int deviceWidth = ScreenUtils.getScreenSize(this)[0];
            lp.width = deviceWidth * 9 / 10;
            window.setAttributes(lp);
        } else {
            merge_items(sourceItem, targetItem);
            mItems.remove(sourceItem);

            LightApp.getInstance().getGroupNameList().clear();
            for (int i = 0; i < mItems.size(); i++) {
                mItems.get(i).setIndex(i);
                LightApp.getInstance().getGroupNameList().add(mItems.get(i).getName());
            }

            ctlFragment.onRefresh(mItems, meshDevices);
        }
    }

    /**
     * Splits a card into one card per device. A device is skipped if a single-device card with the
     * same MAC, lightIndex and name already exists. The original card is then removed and all
     * cards are re-indexed.
     */
    @Override
    public void onNeedSingle(LightItem target) {

        boolean isIn = false;
        for (int i = 0; i < target.getDevices().size(); i++) {
            LogUtil.d("", target.getDevices().get(i).getName() + " " + target.getDevices().get(i).getMac());
        }
        for (LightItem.LightDevice device : target.getDevices()) {
            isIn = false;
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).getDevices().size() == 1 && mItems.get(i).getDevices().get(0).getMac().equals(device.getMac())
                        && mItems.get(i).getDevices().get(0).lightIndex == device.lightIndex && mItems.get(i).getDevices().get(0).getName().equals(device.getName())) {
                    isIn = true;
                    break;
                }
            }
            if (isIn) {
                continue;
            }
            LightItem item = new LightItem();
            item.setName(device.getName());
            item.setCount(1);
            item.setPush(false);
            ArrayList<LightItem.LightDevice> list_device = new ArrayList<LightItem.LightDevice>();
            list_device.add(device);
            item.product_type = UtilDeviceFW.getProductType((byte) device.product_code);

            item.setDevices(list_device);
            mItems.add(item);
        }

        mItems.remove(target);
        int index = 0;
        LightApp.getInstance().getGroupNameList().clear();
        for (LightItem item : mItems) {
            item.setIndex(index);
            LightApp.getInstance().getGroupNameList().add(item.getName());
            index++;
        }

        ctlFragment.onRefresh(mItems, meshDevices);
    }

    /**
     * Same split as onNeedSingle, but without refreshing the fragment, so the caller must refresh
     * it.
     */
    public void onNeedSingle2(LightItem target) {
        boolean isIn = false;
        for (int i = 0; i < target.getDevices().size(); i++) {
            LogUtil.d("", target.getDevices().get(i).getName() + " " + target.getDevices().get(i).getMac());
        }
        for (LightItem.LightDevice device : target.getDevices()) {
            isIn = false;
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).getDevices().size() == 1 && mItems.get(i).getDevices().get(0).getMac().equals(device.getMac())
                        && mItems.get(i).getDevices().get(0).lightIndex == device.lightIndex && mItems.get(i).getDevices().get(0).getName().equals(device.getName())) {
                    isIn = true;
                    break;
                }
            }
            if (isIn) {
                continue;
            }
            LightItem item = new LightItem();
            item.setName(device.getName());
            item.setCount(1);
            ArrayList<LightItem.LightDevice> list_device = new ArrayList<LightItem.LightDevice>();
            list_device.add(device);
            item.setPush(false);
            item.product_type = UtilDeviceFW.getProductType((byte) device.product_code);
            item.setDevices(list_device);
            mItems.add(item);
        }
        mItems.remove(target);
        int index = 0;
        LightApp.getInstance().getGroupNameList().clear();
        for (LightItem item : mItems) {
            item.setIndex(index);
            LightApp.getInstance().getGroupNameList().add(item.getName());
            index++;
        }
    }

    /**
     * Cycles the card's night level 0 → 1 → 2 → 0 and sends the level it had before the step.
     * Devices in the card's groups are sorted into ceiling types and common lights. A mix gets
     * per-group commands for the ceiling parts and per-device commands for the common lights.
     */
    @Override
    public void onNightCallback(LightItem item, boolean state) {

        boolean isCommonLight = false;
        boolean isCeilingLight = false;
        for (LightItem.LightDevice device : item.getDevices()) {
            if (isCommonLight && isCeilingLight) {
                break;
            }
            for (DeviceBean bean : MeshService.getInstance().API_get_list()) {
                if (bean.groupId == device.group_id) {
                    if (UtilDeviceFW.isCeilingLight((byte) bean.productId) || UtilDeviceFW.isCeilingSideRGB((byte) bean.productId) || UtilDeviceFW.isCeilingSideSpot((byte) bean.productId)) {
                        isCeilingLight = true;
                    } else {
                        isCommonLight = true;
                    }
                }
            }

        }

        // The value captured here is the one sent: a card at level 2 sends 2 and moves to 0.
        int status = item.night_status;
        if (item.night_status == 2) {
            item.night_status = 0;
        } else {
            item.night_status++;
        }
        LogUtil.e(TAG, "Night Action -- isCommonLight : " + isCommonLight + " ; isCeilingLight : " + isCeilingLight);
        if (isCommonLight && isCeilingLight) {
            for (LightItem.LightDevice device : item.getDevices()) {
                sendgroup_night(device.group_id, status, 197);
                for (DeviceBean bean : MeshService.getInstance().API_get_list()) {
                    if (bean.groupId == device.group_id) {
                        if (!UtilDeviceFW.isCeilingSideRGB((byte) bean.productId) && !UtilDeviceFW.isCeilingSideSpot((byte) bean.productId) && !UtilDeviceFW.isCeilingLight((byte) bean.productId)) {
                            // Common lights take the level offset by 17, so level 1 sends 18.
                            setlight(bean.getvAddr(), 0, status + 17, 0);
                        }
                    }
                }
            }
        } else {
            // Groups that support group bits are sorted and packed into one GroupBitBean; the
            // others get individual group commands.
            List<Integer> needBitList = new ArrayList<Integer>();
            List<Integer> nonGroupBitList = new ArrayList<Integer>();
            for (LightItem.LightDevice device : item.getDevices()) {
                if (device.groupBit) {
                    needBitList.add(device.group_id);
                } else {
                    nonGroupBitList.add(device.group_id);
                }
            }

            Collections.sort(needBitList);

            GroupBitBean groupBitBean = new GroupBitBean();

            for (int i = 0; i < needBitList.size(); i++) {
                groupBitBean.addNeedBitList(needBitList.get(i));
            }
            groupBitBean.preBit();

            if (isCeilingLight) {
                send_groupBit_night(groupBitBean, status, 197);
                for (int group_id : nonGroupBitList) {
                    sendgroup_night(group_id, status, 197);
                }
            }
            if (isCommonLight) {
                // The offset is applied after the ceiling commands, so ceiling devices get the raw
                // level and common lights get level + 17.
                status += 17;
                send_groupBit_night(groupBitBean, status, 193);
                for (int group_id : nonGroupBitList) {
                    sendgroup_night(group_id, status, 193);
                }
            }
        }

    }

    /**
     * flag 0 restores the card's memory and sends it; flag 1 saves it and shows the memory
     * confirmation. Any other flag does nothing.
     */
    @Override
    public void onMemoryCallback(final LightItem item, int flag) {
        if (item == null) return;
        switch (flag) {
            case 0:
                for (LightItem.LightDevice device : item.getDevices()) {
                    restore_memory(device, 0);
                    // Each device is sent color / 5 and (100 - brightness) / 5. Color 40 and
                    // brightness 80 give 8 and 4.
                    MapControllerFragment2.set_light(item, device.getColor() / 5, (100 - device.getBright()) / 5, false);
                }
                item.setColor_progress(item.getDevices().get(0).getColor() / 5);
                item.setBright_progress(item.getDevices().get(0).getBright() / 5);
                restore_side_memory(item, "memory");
                send_side_data(item, item.getSpot_progress() * 5);
                ctlFragment.onRefresh(mItems, meshDevices);
                break;
            case 1:
                for (LightItem.LightDevice device : item.getDevices()) {
                    save_memory(device, 0);
                }
                save_side_memory(item, "memory");
                showSceneSaveConfirm(10, item.getName());
                break;
            default:
                break;
        }
    }

    /**
     * Linear-view variant. When saving it first raises each device's brightness by 5; when
     * restoring it subtracts one progress step. Trace: brightness 75 is saved as 80, then restored
     * as progress 80 / 5 - 1 = 15, which equals 75 / 5.
     */
    public void onMemorySave_liner(final LightItem item, int flag) {

        switch (flag) {
            case 0:
                for (LightItem.LightDevice device : item.getDevices()) {
                    restore_memory(device, 0);
                    MapControllerFragment2.set_light(item, item.getDevices().get(0).getColor() / 5, (100 - item.getDevices().get(0).getBright()) / 5, false);
                }
                item.setColor_progress(item.getDevices().get(0).getColor() / 5);
                item.setBright_progress(item.getDevices().get(0).getBright() / 5 - 1);
                restore_side_memory(item, "memory");
                send_side_data(item, item.getSpot_progress() * 5);
                ctlFragment.onRefresh(mItems, meshDevices);
                break;
            case 1:
                for (LightItem.LightDevice device : item.getDevices()) {
                    device.setBright(device.getBright() + 5);
                    save_memory(device, 0);
                }
                save_side_memory(item, "memory");
                showSceneSaveConfirm(10, item.getName());
                break;
            default:
                break;
        }

    }

    // Stored as "r:g:b:spotProgress" under item name + key.
    public void save_side_memory(LightItem item, String txt) {
        // The area mode is stored under "area" + name + key. Since the keys include the card name,
        // renaming a card loses its saved side memory.
        String str_save = String
                .format("%d:%d:%d:%d", rgb_r, rgb_g, rgb_b, item.getSpot_progress());

        LogUtil.d(TAG, "save_side_memory -- str " + str_save);
        sp.edit().putString(item.getName() + txt, str_save).commit();

        LogUtil.d(TAG, "Save Area Mode : " + item.getArea_mode());
        sp.edit().putInt("area" + item.getName() + txt, item.getArea_mode()).commit();
    }

    /**
     * Reads a side memory written by save_side_memory and pushes the RGB into every live device
     * whose group matches the card's first device. Without a stored entry only the area mode is
     * applied.
     */
    public void restore_side_memory(LightItem item, String txt) {
        String result = sp.getString(item.getName() + txt, "");

        if (!"".equals(result)) {
            String values[] = result.split(":");
            rgb_r = Integer.parseInt(values[0]);
            rgb_g = Integer.parseInt(values[1]);
            rgb_b = Integer.parseInt(values[2]);
            int progress = Integer.parseInt(values[3]);
            // Progress 0 is mapped to 1 percent. Otherwise the percent is progress * 5: progress
            // 14 gives 70 and a rate of 0.7.
            if (progress == 0) {
                rgb_rate = (float) 0.01;
                rate_save = 1;
            } else {
                int temp = progress * 5 ;
                rgb_rate = (float) temp / 100;
                rate_save = temp;
            }

            for (int k = 0; k < MeshService.getInstance().API_get_list().size(); k++) {
                if (MeshService.getInstance().API_get_list().get(k).groupId == item.getDevices().get(0).group_id) {
                    MeshService.getInstance().API_get_list().get(k).rgb[0] = rgb_r;
                    MeshService.getInstance().API_get_list().get(k).rgb[1] = rgb_g;
                    MeshService.getInstance().API_get_list().get(k).rgb[2] = rgb_b;
                }
            }
            item.setSpot_progress(progress);
            LogUtil.d(TAG, "restore_side_memory -- " + "rgb_r : " + rgb_r + "rgb_g : " + rgb_g + "rgb_b : " + rgb_b + " progress :" + item.getSpot_progress());
        }

        int mode = sp.getInt("area" + item.getName() + txt, 0);
        LogUtil.d(TAG, "Area Mode : " + mode);
        // Area mode 1 sends beam command 66 and any other non-zero mode sends 67; 0 sends nothing.
        if (mode != 0) {
            send_CMD_Beam(item, mode == 1 ? 66 : 67);
        }
    }

    @Override
    public void onSwitchCallback(LightItem item, boolean state) {
        ct_switch(item, state);
    }

    /**
     * Broadcasts 55 for on or 50 for off, then handles the ceiling side parts as all_side_onoff
     * does, except that side-RGB devices use the memory variant.
     */
    public void onSwitchBtn(boolean state) {
        if (MeshService.getInstance() == null) {
            return;
        }

        if (state) {
            setlight(broadcastAddr, 55, 55, 0);
        } else {
            setlight(broadcastAddr, 50, 50, 0);
        }
        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
            if (UtilDeviceFW.isCeilingSideSpot((byte) MeshService.getInstance().API_get_list().get(i).productId)) {
                if (Constant.isNeedPingState) {
                    setlight_spot_on_off(MeshService.getInstance().API_get_list().get(i).getvAddr(), state);
                } else {
                    sendgroup_spot_on_off(MeshService.getInstance().API_get_list().get(i).groupId, state);
                }
            } else if (UtilDeviceFW.isCeilingSideRGB((byte) MeshService.getInstance().API_get_list().get(i).productId)) {
                setlight_side_rgb_on_off_memory(MeshService.getInstance().API_get_list().get(i), state);
            }
        }
    }

    /**
     * Compact layout: hides the 609 switch row, disables the color button, and dims and disables
     * the sensor button when sensors exist.
     */
    public void onWindowAreaLow() {
        LogUtil.d(TAG, "onWindowAreaLow");
        all_switch_layout_609.setVisibility(View.GONE);
        btn_change_all_color.setEnabled(false);
        if (sensor_list.size() != 0) {
            btn_operation_sensor.setEnabled(false);
            btn_operation_sensor.setAlpha(0.5f);
        }


        changePreviewFunc(true);
    }

    /**
     * Value passed to setPreviewFunc. Compact: 1 for density above 1, unless density is above 2 in
     * map display, which leaves it unchanged; 25 for density 1 or below. Full: on dense map
     * screens the bar is shown and 10 is passed; otherwise 65.
     */
    private void changePreviewFunc(boolean isLow) {
        if (isLow) {
            if (metrics.density > 1) {
                if (!(metrics.density > 2 && get_display() != 0)) {
                    setPreviewFunc(1);
                }

            } else {
                setPreviewFunc(25);
            }
        } else {
            if (metrics.density > 2 && get_display() != 0) {
                layout_preview_func.setVisibility(View.VISIBLE);
                setPreviewFunc(10);

            } else {
                setPreviewFunc(65);
            }
        }
    }

    /**
     * Full layout: picks the normal or 609 scene images by mode. In both branches it ends with the
     * preview bar and all_switch_layout visible.
     */
    public void onWindowAreaHigh() {
        if (LightApp.mode != 3) {
            all_switch_layout.setVisibility(View.VISIBLE);
            all_switch_layout_609.setVisibility(View.GONE);
            btn_scene_1.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_scene_1));
            btn_scene_2.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_scene_2));
            btn_scene_3.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_scene_3));
            btn_scene_4.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_scene_4));
            btn_scene_5.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_scene_5));
            btn_display_scene.setImageDrawable(getResources().getDrawable(R.drawable.ic_display_scene_img));
        } else {
            all_switch_layout_609.setVisibility(View.VISIBLE);
            all_switch_layout.setVisibility(View.GONE);
            all_switch_layout2.setVisibility(View.GONE);
            btn_scene_1.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_scene_609_1));
            btn_scene_2.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_scene_609_2));
            btn_scene_3.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_scene_609_3));
            btn_scene_4.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_scene_609_4));
            btn_scene_5.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_scene_609_full));
            btn_display_scene.setImageDrawable(getResources().getDrawable(R.drawable.ic_display_scene_609_img));
        }

        layout_preview_func.setVisibility(View.VISIBLE);
        all_switch_layout.setVisibility(View.VISIBLE);
        changePreviewFunc(false);
    }

    private void refrechAllScene() {
        if (mItems != null) {
            outer:
            for (LightItem item : mItems) {
                for (LightItem.LightDevice device : item.getDevices()) {
                    if (device.status == 0x30) {
                        break outer;
                    }
                }
            }
        }
        // Scene buttons, the scene image and the master switch are shown and enabled only in map
        // mode 2.
        boolean map = LightApp.mode == 2;

        btn_scene_1.setVisibility(map ? View.VISIBLE : View.GONE);
        btn_scene_2.setVisibility(map ? View.VISIBLE : View.GONE);
        btn_scene_3.setVisibility(map ? View.VISIBLE : View.GONE);
        btn_scene_4.setVisibility(map ? View.VISIBLE : View.GONE);
        btn_scene_5.setVisibility(map ? View.VISIBLE : View.GONE);
        btn_display_scene.setVisibility(map ? View.VISIBLE : View.GONE);

        all_switch_layout.setVisibility(map ? View.VISIBLE : View.GONE);

        ccb_all_on_1.setEnabled(map ? true : false);
    }

    private void refrech609Scene() {
        if (mItems != null) {
            outer:
            for (LightItem item : mItems) {
                for (LightItem.LightDevice device : item.getDevices()) {
                    if (device.is609 && device.status == 0x30) {
                        break outer;
                    }
                }
            }
        }

        boolean is609 = LightApp.mode == 3;
    }

    /**
     * Sets map mode 2 or list mode 1, then refreshes scene buttons, the color button and the
     * fragment. The "all" button is disabled while map mode is on.
     */
    public void setAllMode(boolean map, TextView text, ImageButton btnAll,
                           ImageButton btnList) {
        if (map) {
            LightApp.mode = 2;
        } else {
            LightApp.mode = 1;
        }
        refrechAllScene();

        layout_scene.setVisibility(View.VISIBLE);
        if (map) {
            text.setTextColor(Color.WHITE);
            text.setText(R.string.map_all);
        } else {
            text.setText("");
        }
        refreshChangeColor();
        ctlFragment.onRefresh(mItems, meshDevices);
        btnAll.setEnabled(map ? false : true);
        btnList.setEnabled(true);
    }

    /**
     * Sets 609 mode 3 or list mode 1. The list button is disabled while 609 mode is on.
     */
    public void set609Mode(boolean mode, TextView text, ImageButton btnAll,
                           ImageButton btnList) {
        if (mode) {
            LightApp.mode = 3;
        } else {
            LightApp.mode = 1;
        }

        if (mode) {
            text.setTextColor(Color.parseColor("#FF98BF13"));
            text.setText(R.string.map_609_all);
        } else {
            text.setText("");
        }
        refreshChangeColor();
        ctlFragment.onRefresh(mItems, meshDevices);

        btnAll.setEnabled(true);

        btnList.setEnabled(mode ? false : true);
    }

    public static MainController getInstance() {
        return mainController;
    }

    public DeviceGroup[] getGroups() {
        return Groups;
    }

    /**
     * This is MeshService.selected_list itself after any ble_dev_update.
     */
    public List<DeviceBean> getDevices() {
        return meshDevices;
    }

    public void onEventMainThread(ExitOtaViewEvent event) {
        LogUtil.d(TAG, "onEventMainThread: ExitOtaViewEvent");
    }

    /**
     * The null check covers calls made before init_control. Three or more cards switch to the
     * compact switch row and hide the 609 row and the scene view.
     */
    public void changeSceneLayout() {
        if (all_switch_layout_609 == null) {
            return;
        }
        if ((mItems.size() >= 3)) {
            all_switch_layout.setVisibility(View.GONE);
            all_switch_layout2.setVisibility(View.VISIBLE);
            all_switch_layout_609.setVisibility(View.GONE);
            scene_view.setVisibility(View.GONE);
        } else {
            all_switch_layout.setVisibility(View.VISIBLE);
            all_switch_layout2.setVisibility(View.GONE);
            all_switch_layout_609.setVisibility(View.VISIBLE);
            scene_view.setVisibility(View.VISIBLE);
        }

    }

    public void setSceneLayout() {
        if (all_switch_layout_609 == null) {
            return;
        }
        all_switch_layout_609.setVisibility(View.VISIBLE);
        scene_view.setVisibility(View.VISIBLE);
        all_switch_layout.setVisibility(View.VISIBLE);
        all_switch_layout2.setVisibility(View.GONE);
        changeSceneAlpha(false);
    }

    /**
     * At maximum, the scene row is half transparent and its controls are disabled; otherwise it is
     * fully opaque and enabled.
     */
    public void changeSceneAlpha(boolean is_change_meet_max) {
        if (is_change_meet_max) {
            liner_layout_scene.setAlpha(0.5f);
        } else {
            liner_layout_scene.setAlpha((float) 1);
        }
        enable_scene(is_change_meet_max);
    }

    public void enable_scene(boolean state) {
        btn_scene_1.setEnabled(state ? false : true);
        btn_scene_2.setEnabled(state ? false : true);
        btn_scene_3.setEnabled(state ? false : true);
        btn_scene_4.setEnabled(state ? false : true);
        btn_scene_5.setEnabled(state ? false : true);
        img_map_all_on.setEnabled(state ? false : true);
        img_map_all_on2.setEnabled(state ? false : true);
        img_map_all_off.setEnabled(state ? false : true);
        img_map_all_off2.setEnabled(state ? false : true);
        if (isNeedUpdateChangeBtn) {
            btn_change_all_color.setEnabled(state ? false : true);
        } else {
            isNeedUpdateChangeBtn = true;
        }
    }

    /**
     * Needs a live instance for the display density. 300 px at density 3.0 gives 300 / 3 + 0.5 =
     * 100.5, truncated to 100.
     */
    public static int px2dip(int pxValue) {
        final float scale = MainController.getInstance().getResources()
                .getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public void showProgressbar() {
        progressDialog_sync.setMessage("Connecting...");
        progressDialog_sync.show();
        Window window = progressDialog_sync.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int deviceWidth = ScreenUtils.getScreenSize(this)[0];
        lp.width = deviceWidth * 9 / 10;
        window.setAttributes(lp);
    }

    public void disProgressbar() {
        progressDialog_sync.dismiss();
    }

    public void onEventMainThread(ReconnectEvent event) {
        // Reconnects only while this screen is in the foreground and no connection is recorded.
        if (!Utils.isForeground(this)) {
            return;
        }
        LogUtil.e(TAG, "onEventMainThread: ReconnectEvent");
        if (!MeshService.connection_st) {
            connectMesh();
        }
    }

    public void onEventMainThread(DisconnectEvent event) {
        if (!Utils.isForeground(this)) {
            return;
        }
        // After Constant.isStop is set, disconnects do not trigger reconnecting.
        if (Constant.isStop) {
            return;
        }
        LogUtil.e(TAG, "onEventMainThread: DisconnectEvent");
        if (!MeshService.connection_st) {
            connectMesh();
        }
    }

    @Override
    public void onEventMainThread(UpadteDeviceListEvent event) {
        LogUtil.d(TAG, "onEventMainThread: UpadteDeviceListEvent");
        if (!Utils.isForeground(this)) {
            return;
        }
        // When logging or state pinging is on, the connecting dialog is shown and the refresh
        // waits for the list to settle.
        if (Constant.isLogging || Constant.isNeedPingState) {

            try {
                if (!isFinishing()) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                        Window window = progressDialog.getWindow();
                        WindowManager.LayoutParams lp = window.getAttributes();
                        int deviceWidth = ScreenUtils.getScreenSize(this)[0];
                        lp.width = deviceWidth * 9 / 10;
                        window.setAttributes(lp);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "Error -- " + e.toString());
            }
            // wait longer when poll data is expected
            int delay_time = Constant.isNeedPingData ? 6000 : 3000;
            mHandler.removeCallbacks(runnable_group);
            mHandler.postDelayed(runnable_group, delay_time);
        }
    }

    public void onEventMainThread(ConnectEvent event) {

        LogUtil.d(TAG, "onEventMainThread: ConnectEvent");
        if (!Utils.isForeground(this)) {
            return;
        }
        // Connection is confirmed: the dialog is closed and the retry and hold timers are dropped.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        mHandler.removeCallbacks(runnable_30s);
        mHandler.removeCallbacks(hold_runnable);
        // The refresh is scheduled here only when neither logging nor state pinging is on;
        // otherwise the UpadteDeviceListEvent handler schedules it.
        if (!Constant.isLogging && !Constant.isNeedPingState)
        {
            mHandler.removeCallbacks(runnable_group);
            mHandler.postDelayed(runnable_group, 500);
        }
    }

    public void onEventMainThread(MeshInfoUpdateEvent event) {
        if (!Utils.isForeground(this)) {
            return;
        }
        LogUtil.d(TAG, "onEventMainThread: MeshInfoUpdateEvent");
        // Mesh info arrived, so the retry cycle is reset and the dialog is closed after 10 s by
        // delay_runnable.
        reConnect = 0;
        mHandler.removeCallbacks(runnable_30s);
        mHandler.removeCallbacks(hold_runnable);
        mHandler.removeCallbacks(delay_runnable);
        mHandler.postDelayed(delay_runnable, 10000);
    }

    @Override
    public void MeshResponse(byte[] btaddr, int group_id, boolean p) {
        // Mesh replies always take the direct path that updates the device's group; the flag p is
        // not used.
        updateDeviceGroup(btaddr, group_id, false);
    }


    @Override
    public void meshConnected() {
    }

    public void setAllBtnState(boolean b) {
        // setChecked fires onCheckedChanged, which broadcasts unless recv_from_other is set
        // beforehand.
        ccb_all_on_1.setChecked(b);
    }

    public void refreshView() {
        // Runs the refresh on the UI thread, so it can be called from background callbacks.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ctlFragment.onRefresh(mItems, meshDevices);
            }
        });
    }

    // orientation changes are ignored
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
    }

    /**
     * Joins the mesh for the selected devices. With none selected, the menu opens instead.
     */
    public void connectMesh() {
        LogUtil.d(TAG, " homeid -- " + Settings.HOMEID + "   pwd -- ****");

        // The selection is re-read from storage so that a change made on another screen is
        // honored.
        MeshService.selected_mac_list = FileSpUtils.getInstance(this).getGroupInfo("6");
        if (MeshService.selected_mac_list.size() != 0) {
            try {
                // Exit comes before join so an existing session is dropped first. Service failures
                // are logged, and the timeout below is still armed.
                MeshService.getInstance().API_exit_mesh();
                MeshService.getInstance().API_join_mesh();
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    Window window = progressDialog.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    int deviceWidth = ScreenUtils.getScreenSize(this)[0];
                    lp.width = deviceWidth * 9 / 10;
                    window.setAttributes(lp);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "Error -- " + e.toString());
            }
            // Pending timers are replaced by one runnable_30s after runnable_delay_time, which
            // drives the single retry.
            mHandler.removeCallbacks(runnable_30s);
            mHandler.removeCallbacks(hold_runnable);
            mHandler.removeCallbacks(delay_runnable);
            mHandler.postDelayed(runnable_30s, runnable_delay_time);
        } else {
            slid_menu.animateOpen();
        }
    }

    /**
     * Replaces sensor_list with one fixed entry and runs its two request jobs. The extra job given
     * to the scheduler hides the loading dialog.
     */
    public void getSensorState() {

        sensor_list.clear();
        SensorBean bean = new SensorBean();
        bean.setName("aa");
        bean.setMac("F0:AC:D7:66:A8:A2");
        sensor_list.add(bean);


        ArrayBlockingQueue<JobSquenceSchedule.SeqJob> queue = getSensorDataQueue(sensor_list);

        final JobSquenceSchedule mScheduler = new JobSquenceSchedule(this,
                mSensorAdvertiser, mScannner, queue, new JobSquenceSchedule.SeqJob() {

            @Override
            public void doJob() {
                MainController.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        hideProgress();
                    }
                });
            }

            @Override
            public boolean needScan() {
                return false;
            }
        });
        mScheduler.start();
    }

    /**
     * Shows and enables the sensor button, sets sensor_flag so onRestart skips reconnecting, and
     * runs the request jobs for the current sensor_list. The extra job hides the loading dialog,
     * clears the flag and reconnects if the connection has been lost.
     */
    public void getSensorStateInfo() {

        btn_operation_sensor.setVisibility(View.VISIBLE);
        btn_operation_sensor.setEnabled(true);
        btn_operation_sensor.setAlpha(1.0f);
        sensor_flag = true;

        showLoadingProgress(this, "Request Sensor...");


        ArrayBlockingQueue<JobSquenceSchedule.SeqJob> queue = getSensorDataQueue(sensor_list);

        final JobSquenceSchedule mScheduler = new JobSquenceSchedule(this,
                mSensorAdvertiser, mScannner, queue, new JobSquenceSchedule.SeqJob() {

            @Override
            public void doJob() {
                MainController.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        hideProgress();
                        sensor_flag = false;
                        if (!MeshService.connection_st) {
                            connectMesh();
                        }
                    }
                });
            }

            @Override
            public boolean needScan() {
                return false;
            }
        });
        mScheduler.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop");
        // Timers that would reconnect are cancelled while the screen is not visible.
        mHandler.removeCallbacks(runnable_30s);
        mHandler.removeCallbacks(hold_runnable);

        // record the group info
        String strObj = "";
        Gson gson = new Gson();
        strObj = gson.toJson(LightApp.getInstance().getGroupInfoList());
        FileSpUtils.getInstance(getApplicationContext()).commitSp("groupInfo", strObj);
    }

    /**
     * Deletes the stored sensors, resets "item", "group" and "light" to the "0" marker that
     * ble_dev_update treats as empty, clears group info, and cancels and deletes every stored
     * timer task.
     */
    public void clearRecord() {
        for (SensorBean bean : LightApp.getInstance().getSensorBeanList()) {
            FileSpUtils.getInstance(this).deleteSensorInfo(bean.getMac());
        }
        LightApp.getInstance().getSensorBeanList().clear();

        sp.edit().putString("item", "0").commit();
        sp.edit().putString("group", "0").commit();
        sp.edit().putString("light", "0").commit();
        FileSpUtils.getInstance(getApplicationContext()).commitSp("groupInfo", "");

        mTaskManager = TaskManager.getInstance(getApplicationContext());
        helper = new StorageHelper(this);

        try {
            lightTaskDao = helper.getDao(LightTask.class);
            // If the query fails, mLightTasks keeps its previous list and the loop below works on
            // that.
            mLightTasks = lightTaskDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        for (LightTask task : mLightTasks) {
            mTaskManager.cancel(task.getTaskId());
            try {
                lightTaskDao.delete(task);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the stored task whose id matches the event as not used and writes it back.
     */
    public void onEventMainThread(TimerNoneRepeatEvent event) {

        LogUtil.d(TAG, "onEventMainThread: TimerNoneRepeatEvent");

        try {
            mLightTasks = lightTaskDao.queryForAll();

            for (LightTask task : mLightTasks) {
                if (task.getTaskId() == event.getTaskId()) {
                    task.setUsed(false);
                    lightTaskDao.update(task);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void onEventMainThread(BluetoothEnableEvent event) {
        LogUtil.d(TAG, "onEventMainThread: BluetoothEnableEvent");
        // BluetoothEnableEvent shows the Bluetooth dialog with false; BluetoothEvent below shows
        // it with true.
        showBleEnableFailedDialog(this, false);
    }

    public void onEventMainThread(BluetoothEvent event) {
        LogUtil.d(TAG, "onEventMainThread: BluetoothEvent");
        showBleEnableFailedDialog(this, true);
    }

    public void onEventMainThread(GroupSelectEvent event) {
        LogUtil.d(TAG, "onEventMainThread: GroupSelectEvent");
        ctlFragment.setAllMode();
    }

    public void onEventMainThread(TigerScanResultEvent event) {
        LogUtil.d(TAG, "onEventMainThread: TigerScanResultEvent");
        // Only status 0 in Tiger mode with DONGLE_MODE 0 is handled: timers are stopped, the
        // dialog is closed, and the failure dialog is shown if the screen is in the foreground.
        if (event.getStatus() == 0) {
            if (MeshService.DONGLE_MODE == 0 && Tiger_mode) {
                mHandler.removeCallbacks(runnable_30s);
                mHandler.removeCallbacks(hold_runnable);
                mHandler.removeCallbacks(delay_runnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (Utils.isForeground(this)) {
                    showDialog();
                }

            }
        }

    }

    private void showDialog() {
        final View v = LayoutInflater.from(this).inflate(R.layout.dialog_scan_fail, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        TextView txt_ok = (TextView) v.findViewById(R.id.txt_scan_fail_btn);
        txt_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int deviceWidth = ScreenUtils.getScreenSize(this)[0];
        lp.width = deviceWidth * 9 / 10;
        window.setAttributes(lp);
    }

    public void showMenu() {
        Intent intent = new Intent(MainController.this, MenuAct.class);
        startActivity(intent);
    }

    private void showMeshDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_mesh, null);
        TextView txt_dialog_mesh_id = (TextView) v.findViewById(R.id.txt_mesh_id);
        TextView txt_dialog_mesh_cancel = (TextView) v.findViewById(R.id.txt_dialog_mesh_cancel);
        TextView txt_dialog_mesh_change = (TextView) v.findViewById(R.id.txt_dialog_mesh_change);
        builder.setView(v);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int deviceWidth = ScreenUtils.getScreenSize(this)[0];
        lp.width = deviceWidth * 9 / 10;
        window.setAttributes(lp);

        // Values are re-read from storage before display. With the defaults the label reads
        // "ID:11119999".
        Settings.HOMEID = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("HOMEID", "1111");
        Settings.PASSWORD = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("PASSWORD", "9999");

        txt_dialog_mesh_id.setText("ID:" + Settings.HOMEID + Settings.PASSWORD);

        txt_dialog_mesh_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        txt_dialog_mesh_change.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showMeshChangeDialog();
            }
        });
    }

    private void showMeshChangeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_mesh_change, null);
        TextView txt_dialog_mesh_change_no = (TextView) v.findViewById(R.id.txt_dialog_mesh_change_no);
        TextView txt_dialog_mesh_change_yes = (TextView) v.findViewById(R.id.txt_dialog_mesh_change_yes);
        builder.setView(v);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int deviceWidth = ScreenUtils.getScreenSize(this)[0];
        lp.width = deviceWidth * 9 / 10;
        window.setAttributes(lp);

        txt_dialog_mesh_change_no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        txt_dialog_mesh_change_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Confirming closes the menu and flags an ID change before the login chooser
                // opens.
                slid_menu.animateClose();
                dialog.dismiss();

                Constant.isID_Change = true;
                Intent intent = new Intent(MainController.this, LightLoginChooseAct.class);
                startActivity(intent);
            }
        });

    }

    private void showRemindDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_remind, null);
        TextView txt_dialog_mesh_change_yes = (TextView) v.findViewById(R.id.txt_ok);
        TextView txt_remind_content = (TextView) v.findViewById(R.id.txt_dialog_remind_content);

        txt_remind_content.setText(getResources().getString(R.string.dialog_menu_remind_content));
        builder.setView(v);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int deviceWidth = ScreenUtils.getScreenSize(this)[0];
        lp.width = deviceWidth * 9 / 10;
        window.setAttributes(lp);

        txt_dialog_mesh_change_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Overwrites each live device's product, group, address, type and side flag from its stored
     * record. The version is copied unless the stored version is empty. group_info is reset for
     * every group id other than 255 unless the device has group_new set; the group id must index
     * that array.
     */
    public static void syncDevice() {
        for (DeviceBean device : MeshService.getInstance().API_get_list()) {
            for (UserInfo user : MainController.usr) {
                if (device.getBtAddrStr().equals(user.getMacid())) {
                    device.productId = (short) Integer.parseInt(user.getProductid());
                    device.groupId = Integer.parseInt(user.getGroup());
                    device.btAddrStr = user.getMacid();
                    if (user.getVer() == null || !"".equals(user.getVer())) {
                        device.ver = user.getVer();
                    }
                    device.product_type = UtilDeviceFW.getProductType((byte) device.productId);

                    // A product that tests as both spot and side RGB ends with side_flag 2,
                    // because the RGB check runs second.
                    if (UtilDeviceFW.isCeilingSideSpot((byte) device.productId)) {
                        device.side_flag = 1;
                    }
                    if (UtilDeviceFW.isCeilingSideRGB((byte) device.productId)) {
                        device.side_flag = 2;
                    }
                    if (device.groupId != 255 && !device.group_new) {
                        MeshService.group_info[device.groupId] = 0;
                    }
                }
            }
        }
    }

    // rebuilds the mesh device list from the stored user info
    private static void handleMeshData() {
        // Devices with no stored record disappear from the live list, and every stored record
        // becomes a bean.
        MeshService.getInstance().API_get_list().clear();
        for (UserInfo user : usr) {
            DeviceBean new_bean = new DeviceBean();
            new_bean.productId = (short) Integer.parseInt(user.getProductid());
            new_bean.groupId = Integer.parseInt(user.getGroup());
            new_bean.btAddrStr = user.getMacid();
            if (user.getVer() == null || !"".equals(user.getVer())) {
                new_bean.ver = user.getVer();
            }
            new_bean.product_type = UtilDeviceFW.getProductType((byte) new_bean.productId);

            if (UtilDeviceFW.isCeilingSideSpot((byte) new_bean.productId)) {
                new_bean.side_flag = 1;
            }
            if (UtilDeviceFW.isCeilingSideRGB((byte) new_bean.productId)) {
                new_bean.side_flag = 2;
            }
            if (new_bean.groupId != 255 && !new_bean.group_new) {
                MeshService.group_info[new_bean.groupId] = 0;
            }
            MeshService.getInstance().API_get_list().add(new_bean);

        }
    }

    // merges the stored user info into the current mesh device list
    private static void handleMeshData2() {
        // Works on a copy of the live list. Matching devices are updated in place and unknown
        // stored records are appended. If the live list's size changes during the walk, the method
        // returns without writing anything back.
        int mesh_size1 = MeshService.getInstance().API_get_list().size();
        List<DeviceBean> temp = new ArrayList<DeviceBean>(MeshService.getInstance().API_get_list());
        for (UserInfo user : usr) {
            if (mesh_size1 != MeshService.getInstance().API_get_list().size()) {
                return;
            }
            boolean add = false;
            for (DeviceBean device : temp) {
                if (user.getMacid().equals(device.getBtAddrStr())) {
                    add = true;
                    device.productId = (byte) Integer.parseInt(user.getProductid());
                    device.product_type = UtilDeviceFW.getProductType((byte) device.productId);
                    // The direction is reversed here: the device's version is copied into the
                    // stored record.
                    if (user.getVer() == null || !"".equals(user.getVer())) {
                        user.setVer(device.ver);
                    }
                    if (UtilDeviceFW.isCeilingSideSpot((byte) device.productId)) {
                        device.side_flag = 1;
                    }
                    if (UtilDeviceFW.isCeilingSideRGB((byte) device.productId)) {
                        device.side_flag = 2;
                    }
                    device.groupId = Integer.parseInt(user.getGroup());
                }
            }
            if (!add) {
                DeviceBean new_bean = new DeviceBean();
                new_bean.productId = (short) Integer.parseInt(user.getProductid());
                new_bean.groupId = Integer.parseInt(user.getGroup());
                new_bean.btAddrStr = user.getMacid();
                if (user.getVer() == null || !"".equals(user.getVer())) {
                    new_bean.ver = user.getVer();
                }
                new_bean.product_type = UtilDeviceFW.getProductType((byte) new_bean.productId);

                if (UtilDeviceFW.isCeilingSideSpot((byte) new_bean.productId)) {
                    new_bean.side_flag = 1;
                }
                if (UtilDeviceFW.isCeilingSideRGB((byte) new_bean.productId)) {
                    new_bean.side_flag = 2;
                }
                if (new_bean.groupId != 255 && !new_bean.group_new)
                    MeshService.group_info[new_bean.groupId] = 0;
                temp.add(new_bean);
            }
        }
        // The live list is replaced in a single step, after the whole copy has been built.
        MeshService.getInstance().API_get_list().clear();
        MeshService.getInstance().API_get_list().addAll(temp);
    }

    /**
     * Shows the consent text with a privacy link that opens through LinkMovementMethod. Agreeing
     * opens a mail draft whose body ends with the manufacturer, model, OS release:SDK, app version
     * name and code, package name, one "product:version:group:type/" entry per stored device, and
     * a fixed entry per sensor.
     */
    private void showEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_mesh_change, null);
        TextView txt_dialog_mesh_change_title = (TextView) v.findViewById(R.id.txt_mesh_change_title);
        TextView txt_dialog_mesh_change = (TextView) v.findViewById(R.id.txt_mesh_change);
        TextView txt_dialog_mesh_change_no = (TextView) v.findViewById(R.id.txt_dialog_mesh_change_no);
        TextView txt_dialog_mesh_change_yes = (TextView) v.findViewById(R.id.txt_dialog_mesh_change_yes);
        builder.setView(v);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int deviceWidth = ScreenUtils.getScreenSize(this)[0];
        lp.width = deviceWidth * 9 / 10;
        window.setAttributes(lp);

        txt_dialog_mesh_change_title.setText(getResources().getString(R.string.dialog_email_content1));
        String strDesc = getResources().getString(R.string.dialog_email_content2) + "<br/>";
        strDesc += "\u300C";
        strDesc += "<font color=\"#00BFFF\"><a href=\"https://www.lighting-vendor.example/privacy/index.html\">";
        strDesc += getResources().getString(R.string.dialog_email_content3);
        strDesc += "</a></font>\u300D";
        strDesc += getResources().getString(R.string.dialog_email_content4) + "<br/>";
        strDesc += getResources().getString(R.string.dialog_email_content5) + "<br/>";
        strDesc += getResources().getString(R.string.dialog_email_content6);

        txt_dialog_mesh_change.setText(Html.fromHtml(strDesc));

        txt_dialog_mesh_change_no.setText(getResources().getString(R.string.guide_cancel));
        txt_dialog_mesh_change_yes.setText(getResources().getString(R.string.agree));

        txt_dialog_mesh_change.setMovementMethod(LinkMovementMethod.getInstance());

        txt_dialog_mesh_change_no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        txt_dialog_mesh_change_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();

                StringBuilder builder = new StringBuilder();
                builder.append(getResources().getString(R.string.email_content1) + "\n");
                builder.append(getResources().getString(R.string.email_content2));
                builder.append("\n\n");
                builder.append(getResources().getString(R.string.email_content3));
                builder.append("\n\n");
                builder.append(getResources().getString(R.string.email_content4));
                builder.append("\n\n");
                builder.append(getResources().getString(R.string.email_content5));
                builder.append("\n\n\n\n\n\n");
                builder.append(getResources().getString(R.string.email_content6));
                builder.append("\n");
                builder.append(getResources().getString(R.string.email_content7));
                builder.append("\n");
                builder.append(getResources().getString(R.string.email_content8));
                builder.append("\n");
                builder.append(getResources().getString(R.string.email_content9));
                builder.append("\n\n\n");
                builder.append(getResources().getString(R.string.email_content10));
                builder.append("\n------------------------------------------------------------------------------- \n");
                builder.append(android.os.Build.MANUFACTURER);    // 手机制造商
                builder.append("\n");
                builder.append(android.os.Build.MODEL);            // 手机型号
                builder.append("\n");
                builder.append(android.os.Build.VERSION.RELEASE);    // 手机系统版本
                builder.append(":");
                builder.append(android.os.Build.VERSION.SDK_INT);
                builder.append("\n");
                builder.append(Utils.getVerName(getApplicationContext()));
                builder.append("\n");
                builder.append(Utils.getVersionCode(getApplicationContext()));
                builder.append("\n");
                builder.append(getPackageName());
                builder.append("\n");

                for (UserInfo userinfo : usr) {
                    builder.append(userinfo.getProductid());
                    builder.append(":");
                    builder.append(userinfo.getVer());
                    builder.append(":");
                    builder.append(userinfo.getGroup());
                    builder.append(":");
                    builder.append(UtilDeviceFW.getProductType((byte)Integer.parseInt(userinfo.getProductid())));
                    builder.append("/");
                }

                for (SensorBean sensor : LightApp.getInstance().getSensorBeanList()) {
                    builder.append("30");
                    builder.append(": ");
                    builder.append(": ");
                    builder.append(": ");
                    builder.append("/");
                }
                builder.append("\n------------------------------------------------------------------------------- \n");
                composeEmail(new String[]{"support_apk@lighting-vendor.example"}, getResources().getString(R.string.email_content11), builder.toString());
            }
        });

    }

    public void exitApp(boolean IDChange) {
        // Bookkeeping is done before System.exit. commit writes synchronously, so the last writes
        // are stored before the process ends.
        FileSpUtils.getInstance(getApplicationContext()).commitSp("isDestroy", true);
        // Bookkeeping before the process exits: the mesh is left, scheduled tasks are cancelled,
        // and push flags are cleared so the saved cards reload without them.
        MeshService.getInstance().API_exit_mesh();
        try {
            mLightTasks = lightTaskDao.queryForAll();
            for (LightTask task : mLightTasks) {
                mTaskManager.cancel(task.getTaskId());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        for (LightItem item : mItems) {
            item.setPush(false);
        }
        String strObj = "";
        Gson gson2 = new Gson();
        strObj = gson2.toJson(mItems);
        sp.edit().putString("item", strObj).commit();

        strObj = gson2.toJson(LightApp.getInstance().getGroupNameList());
        sp.edit().putString("group", strObj).commit();

        strObj = gson2.toJson(LightApp.getInstance().getLightArrayList());
        sp.edit().putString("light", strObj).commit();
        System.exit(0);
    }

    private static IntentFilter btStateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // Indicates the local Bluetooth adapter state has changed.
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Filter for the receiver below, which only logs each adapter state.
        return intentFilter;
    }

    private final BroadcastReceiver btStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.e("==jk==", "btStateReceiver");
            String action = intent.getAction();
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.e(TAG, "BT STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.e(TAG, "BT STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.e(TAG, "BT STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.e(TAG, "BT STATE_TURNING_OFF");
                        break;
                }
            }
        }
    };


    /**
     * Returning false lets the dialog's default key handling run after this dismissal.
     */
    private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            LogUtil.d(TAG, "onKeyListener: " + keyCode + " event:" + event.getAction());
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            return false;
        }
    };

    private SensorScanner mScannner;

    private SensorAdvertiser mSensorAdvertiser;

    private SensorScanner.Listener mScannerListener = new SensorScanner.Listener() {

        @Override
        public void onSensorANS(byte[] pByte) {

            // pByte[7] is the request sequence, pByte[8] the answer type
            byte type = pByte[8];
            // The reply is matched to a sensor by the sequence stored in setRequest.
            switch (type) {
                case -118:
                    for (SensorBean bean : LightApp.getInstance().getSensorBeanList()) {
                        if (bean.getRequest() == (pByte[7] & 0xff)) {
                            bean.setpSensor_onoff(pByte[9]);
                            bean.setpSensor_alert_onoff(pByte[12]);
                            // The time is big-endian across bytes 10 and 11: bytes 0x01 and 0x2C
                            // give 44 + 1 * 256 = 300.
                            bean.setpSensor_time((pByte[11] & 0xff) + (pByte[10] & 0xff) * 256);

                        }
                    }
                    break;
                case -116:
                    for (SensorBean bean : LightApp.getInstance().getSensorBeanList()) {
                        if (bean.getRequest() == (pByte[7] & 0xff)) {
                            // A non-zero byte 9 marks both light and sensor as on; zero leaves the
                            // bean unchanged.
                            if (pByte[9] != 0) {
                                bean.setpLight_onoff(1);
                                bean.setpSensor_onoff(1);
                            }
                        }
                    }
                    break;
            }
        }

        @Override
        public void onDeviceFound(BluetoothDevice device) {

        }
    };

    private int ask_sensor_count = 0;

    /**
     * Closes the connecting dialog. MeshInfoUpdateEvent posts it with a 10 s delay and
     * runnable_group posts it at once in state-ping mode.
     */
    private Runnable delay_runnable = new Runnable() {

        @Override
        public void run() {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };
}
