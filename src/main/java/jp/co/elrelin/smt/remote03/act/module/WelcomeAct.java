/*
 * Runs the app's startup sequence. Permissions, the exact-alarm and battery-optimization
 * exemptions, location services and Bluetooth are brought up in turn before the app moves to a
 * login or main screen. checkPermission requests one missing item at a time, and
 * onRequestPermissionsResult or onActivityResult calls it again after each answer, so the chain
 * advances one step per system dialog. Once everything passes, init loads the "first_pref" flags
 * and group names, then checkBle either asks for Bluetooth to be enabled or posts goto_main. A
 * Bluetooth state receiver registered in onCreate also posts goto_main when the adapter turns on;
 * goto_main picks the next activity from isFirst and isIDChange and finishes this one.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.BleUtil;

import java.util.ArrayList;
import java.util.List;

import jp.co.elrelin.smt.meshlog.MeshLog;
import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.BaseActivity;
import jp.co.elrelin.smt.remote03.act.sensor.Settings;
import jp.co.elrelin.smt.remote03.act.set.LightLoginFirstAct;
import jp.co.elrelin.smt.remote03.act.set.LightLoginStartAct;
import jp.co.elrelin.smt.remote03.guide.GroupInfo;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.Utils;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

public class WelcomeAct extends BaseActivity {
    private String TAG = "WelcomeAct";

    private SharedPreferences sp;
    public boolean isShowRemind = false;
    /**
     * Static, so it keeps its value across instances until init reads it again from "first_pref",
     * where a missing key means true.
     */
    public static boolean isFirst = false;
    public boolean isIDChange = false;
    public static int scan_st = 0;
    /**
     * checkBle and the Bluetooth receiver both post goto_main on this handler with a 500 ms delay.
     */
    private Handler mHandler = new Handler();
    private BluetoothLeScanner mBleScanner;
    private static final int PERMISSIONS_REQUEST = 99;

    /**
     * Last step of startup. It gives SELECTINFO a value when it is empty, copies the ping flags
     * into Constant, and starts one next activity before finishing. When idchange is set, it
     * pushes the stored HOMEID and PASSWORD into MeshService and opens LightLoginStartAct with
     * type 1. Otherwise it opens LightLoginFirstAct on a first run, after writing "0000" to both
     * keys, or MainController on later runs.
     */
    private Runnable goto_main = new Runnable() {
        @Override
        public void run() {
            LightApp.getInstance().initBlePresenter();
            if (FileSpUtils.getInstance(WelcomeAct.this).getStrRecordFromSP("SELECTINFO", "").equals(""))
                FileSpUtils.getInstance(WelcomeAct.this).commitSp("SELECTINFO", "false");

            // The Bluetooth receiver can post this runnable before init has run, so sp may still
            // be null here; isFirst and isIDChange then keep their current values instead of the
            // stored ones.
            if (sp == null)
                sp = getSharedPreferences("first_pref", MODE_PRIVATE);
            Constant.isNeedPingState = sp.getBoolean("isPing_fe", false);
            Constant.isNeedPingData = sp.getBoolean("isPing_70", false);
            if (!isIDChange) {
                if (isFirst) {
                    FileSpUtils.getInstance(WelcomeAct.this).commitSp("HOMEID", "0000");
                    FileSpUtils.getInstance(WelcomeAct.this).commitSp("PASSWORD", "0000");
                    Intent intent = new Intent(WelcomeAct.this, LightLoginFirstAct.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(WelcomeAct.this, MainController.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                // These defaults differ from the "0000" written on a first run: an ID change with
                // nothing stored yields "1111" and "9999".
                Settings.HOMEID = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("HOMEID", "1111");
                Settings.PASSWORD = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("PASSWORD", "9999");
                LogUtil.e(TAG, "HomeID -- " + Settings.HOMEID);
                // HOMEID must be a decimal integer string, because Integer.parseInt throws
                // NumberFormatException on anything else.
                MeshService.homeid = BleUtil.int2byte(Integer.parseInt(Settings.HOMEID));
                MeshService.pwd = Settings.PASSWORD.getBytes();
                MeshService.getInstance().API_set_mesh_info(MeshService.homeid, MeshService.pwd, (byte) 0x92);

                Intent intent = new Intent(WelcomeAct.this, LightLoginStartAct.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * Request codes read in onActivityResult, alongside 887 and 0, the other codes that method
     * handles.
     */
    public static final int BATTERY_MODE = 10000;
    public static final int ALARM_MODE = 10001;
    public static final int WRITE_MODE = 10002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_welcome);
        // The receiver is registered before the permission chain starts, so Bluetooth turning on
        // at any later point leads to goto_main; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(broadcastReceiver, filter);
        LogUtil.d(TAG, "onCreate");
        // isPad measures the current display, so Constant.isPAD is set again each time this screen
        // is created.
        Constant.isPAD = isPad();
        checkPermission();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so startup cannot be left midway; this screen ends only through
        // its own finish calls.
        if (keyCode == KeyEvent.KEYCODE_BACK)    //拦截返回键
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Checks one requirement per pass and returns right after requesting it. Each answer calls
     * back into this method, so the order is Bluetooth connect, advertise and scan, then exact
     * alarms (all Android 12+), then coarse and fine location, then the battery exemption.
     * Example: on Android 13 with only location missing, the first pass requests coarse location,
     * the grant re-enters and requests fine location, and the second grant reaches the battery
     * check.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (checkSelfPermission(
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                            PERMISSIONS_REQUEST);
                    LogUtil.d(TAG, "checkPermission BLUETOOTH_CONNECT");
                    return;
                }
                if (checkSelfPermission(
                        Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADVERTISE},
                            PERMISSIONS_REQUEST);
                    LogUtil.d(TAG, "checkPermission BLUETOOTH_ADVERTISE");
                    return;
                }
                if (checkSelfPermission(
                        Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN},
                            PERMISSIONS_REQUEST);
                    LogUtil.d(TAG, "checkPermission BLUETOOTH_SCAN");
                    return;
                }

                // canScheduleExactAlarms exists from API 31, which this branch guarantees. The
                // settings page returns as ALARM_MODE and reruns this method whatever the user
                // chose, so while exact alarms stay disallowed the page opens again on each
                // return.
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (!alarmManager.canScheduleExactAlarms()) {
                    requestAlarm();
                    return;
                }
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSIONS_REQUEST);
                LogUtil.d(TAG, "checkPermission ACCESS_COARSE_LOCATION");
                return;
            }

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST);
                LogUtil.d(TAG, "checkPermission ACCESS_FINE_LOCATION");
                return;
            }
            // When the app is not exempt, init waits until the battery dialog returns as
            // BATTERY_MODE.
            if (!Utils.isSystemWhiteList(this)) {
                requestIgnoreBatteryOptimizations();
            } else {
                init();
            }
            LogUtil.d(TAG, "checkPermission OK");
        } else {
            // Below Android 6 permissions are granted at install time, so init runs at once.
            init();
        }
    }

    /**
     * Called only after the permission chain has passed. It reads the startup flags, refreshes
     * group names and the color map, then needs location services on before checkBle. On Android
     * 6+ with both providers off, a dialog either finishes the activity or opens location
     * settings, whose return as code 887 calls checkBle.
     */
    private void init() {
        MeshLog.init(false, getApplicationContext(), 4);

        sp = getSharedPreferences("first_pref", MODE_PRIVATE);
        isFirst = sp.getBoolean("isFirst", true);
        isShowRemind = sp.getBoolean("isShow", true);
        isIDChange = sp.getBoolean("idchange", false);
        Constant.isDestroy = FileSpUtils.getInstance(getApplicationContext()).getbolRecordFromSP("isDestroy", false);

        // saveGroupInfo rebuilds LightApp's in-memory group list first, because checkGroupInfo's
        // duplicate-name check reads that list.
        if (LightApp.onUpgrade) {
            saveGroupInfo();
        }
        checkGroupInfo();
        MeshService.initColorMap();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            checkBle();
        } else {
            if (isOPen(this)) {
                checkBle();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("LOCATION").setMessage("Please open gps!")
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setPositiveButton("open", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 887);
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                Window window = dialog.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                int[] screenSize = ScreenUtils.getScreenSize(this);
                // The integer math multiplies before dividing: a 1080-pixel-wide screen gives 1080
                // * 9 / 10 = 972 pixels.
                attributes.width = screenSize[0] * 9 / 10;
                window.setAttributes(attributes);
            }
        }
    }

    @Override
    public void meshConnected() {

    }

    /**
     * Brings the stored "groupinfo" list to 257 entries: 256 numbered group names followed by the
     * group_new entry. A list of exactly 257 is left alone, and an empty store is filled from
     * scratch. A partial list has group_new deleted from storage by name and its last entry
     * dropped, is padded up to 256 names, and then gets group_new appended again.
     */
    private void checkGroupInfo() {
        List<String> group_name_list = FileSpUtils.getInstance(this).getGroupSpInfo("groupinfo");
        if (group_name_list.size() == 257) {
            return;
        }
        if (group_name_list.size() != 0) {
            FileSpUtils.getInstance(this).deleteGroupSpInfo("groupinfo", getResources().getString(R.string.group_new));
            // The last entry is taken to be group_new and dropped, so the list holds only group
            // names when the numbering and the i - 1 indexing below use its size.
            group_name_list.remove(group_name_list.size() - 1);
            // Numbering continues from the current size, so with 10 entries left after the removal
            // the loop adds names 11 through 256, reaching 256 entries before "new" is re-added.
            for (int i = group_name_list.size() + 1; i <= 256; i++) {
                String name = getResources().getString(R.string.group) + " " + i;
                // A generated name that equals an existing group's name gets "(1)" appended; if a
                // group is already named "<group> 12", slot 12 becomes "<group> 12(1)". Only that
                // one suffix is tried.
                for (GroupInfo groupInfo : LightApp.getInstance().getGroupInfoList()) {
                    if (name.equals(groupInfo.getGroup_name())) {
                        name = name + "(1)";
                        break;
                    }
                }
                group_name_list.add(name);
                // After the add, the list size equals i, so the new name sits at index i - 1; it
                // is written to storage only when compareGroupName returns false for it.
                if (!FileSpUtils.getInstance(this).compareGroupName("groupinfo", group_name_list.get(i - 1))) {
                    FileSpUtils.getInstance(this).insertGroupSpInfo("groupinfo", group_name_list.get(i - 1));
                    LogUtil.d(TAG, "add group to sp:" + i + "  " + group_name_list.get(i - 1) + " size: " + group_name_list.size());
                }
            }
            group_name_list.add(getResources().getString(R.string.group_new));
            LogUtil.d(TAG, "新規名称作成  size: " + group_name_list.size() + " " + group_name_list.get(group_name_list.size() - 1) + " " + group_name_list.get(group_name_list.size() - 2) + " " + group_name_list.get(group_name_list.size() - 3));
            FileSpUtils.getInstance(this).insertGroupSpInfo("groupinfo", getResources().getString(R.string.group_new));
        } else {
            for (int i = 1; i <= 256; i++) {
                String name = getResources().getString(R.string.group) + " " + i;
                group_name_list.add(name);
                FileSpUtils.getInstance(this).insertGroupSpInfo("groupinfo", name);
            }
            group_name_list.add(getResources().getString(R.string.group_new));
            FileSpUtils.getInstance(this).insertGroupSpInfo("groupinfo", getResources().getString(R.string.group_new));
        }
    }

    /**
     * Rebuilds LightApp's group list from the stored names, giving each name its position as its
     * ID; 257 stored names become 256 groups with IDs 0 to 255, because the trailing entry is
     * dropped. That list is also saved as JSON under "groupInfo". With nothing stored, it creates
     * six default groups with IDs 0 to 5 named 1 to 6 instead; the size check always passes here
     * because the list was just cleared.
     */
    private void saveGroupInfo() {
        LightApp.getInstance().getGroupInfoList().clear();
        List<String> group_name_list = new ArrayList<>();
        List<GroupInfo> list_GroupInfo = new ArrayList<>();
        group_name_list.addAll(FileSpUtils.getInstance(getApplicationContext()).getGroupSpInfo("groupinfo"));

        if (group_name_list.size() < 1) {
            if (LightApp.getInstance().getGroupInfoList().size() < 6) {
                for (int i = 0; i <= 5; i++) {
                    GroupInfo groupInfo = new GroupInfo();
                    groupInfo.setGroup_name(getResources().getString(R.string.group) + " " + (i + 1));
                    groupInfo.setGroup_id(i);
                    LightApp.getInstance().getGroupInfoList().add(groupInfo);
                }
            }
        } else {
            group_name_list.remove(group_name_list.size() - 1);
            for (int i = 0; i < group_name_list.size(); i++) {
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.setGroup_id(i);
                groupInfo.setGroup_name(group_name_list.get(i));
                list_GroupInfo.add(groupInfo);
            }
            LightApp.getInstance().setGroupInfoList(list_GroupInfo);
            Gson gson = new Gson();
            String json = gson.toJson(list_GroupInfo);
            FileSpUtils.getInstance(getApplicationContext()).commitSp("groupInfo", json);
        }
    }

    /**
     * Asks the system to exempt this package from battery optimization. The answer returns as
     * BATTERY_MODE and runs init whatever the user chose. If starting the intent throws, the
     * exception is caught and init runs directly, so startup still continues.
     */
    public void requestIgnoreBatteryOptimizations() {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, BATTERY_MODE);
        } catch (Exception e) {
            e.printStackTrace();
            init();
        }
    }

    /**
     * Opens this package's exact-alarm settings page; the return as ALARM_MODE sends control back
     * to checkPermission.
     */
    public void requestAlarm() {
        Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, ALARM_MODE);
    }

    /**
     * Registered in a field initializer, so the launcher exists before the activity starts, as
     * registerForActivityResult requires. A cancelled request shows the Bluetooth-enable failure
     * dialog. An accepted one needs nothing here, because the ACTION_STATE_CHANGED receiver posts
     * goto_main once the adapter reaches STATE_ON.
     */
    private final ActivityResultLauncher<Intent> openBTRequest =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        Log.d(TAG, "openBT response result code : " + result.getResultCode());
                        if (result.getResultCode() == RESULT_CANCELED) {
                            Log.d(TAG, "request denied");
                            showBleEnableFailedDialog(WelcomeAct.this, true);
                        } else if (result.getResultCode() == RESULT_OK) {

                        }
                    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            // Return from the location settings opened in init; checkBle runs whether or not the
            // user turned location on.
            case 887: {
                checkBle();
                break;
            }
            case BATTERY_MODE: {
                init();
                break;
            }
            // ALARM_MODE has no break, so it falls through to WRITE_MODE and both rerun
            // checkPermission.
            case ALARM_MODE: {
            }
            case WRITE_MODE: {
                checkPermission();
                break;
            }
            // For request code 0, missing all-files access shows the permission toast and finishes
            // the activity after one second. With access granted, control joins the
            // battery-exemption step that checkPermission would take.
            case 0: {
                if (!Environment.isExternalStorageManager()) {
                    Toast.makeText(WelcomeAct.this, "パーミッションが必要です。", Toast.LENGTH_LONG).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    },1000);

                } else {
                    if (!Utils.isSystemWhiteList(this)) {
                        requestIgnoreBatteryOptimizations();
                    } else {
                        init();
                    }
                }
                break;
            }
            default: {

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On API 23 and later the adapter comes from BluetoothManager. If Bluetooth is off, the system
     * enable prompt is launched through openBTRequest; if it is on, goto_main runs after 500 ms.
     */
    private void checkBle() {
        BluetoothAdapter mBluetoothAdapter;
        if (Build.VERSION.SDK_INT >= 23) {
            final BluetoothManager bluetoothManager = getSystemService(BluetoothManager.class);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        } else
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            openBTRequest.launch(enableIntent);
        } else {
            mHandler.postDelayed(goto_main, 500);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermission();

                } else {
                    Toast.makeText(WelcomeAct.this, "パーミッションが必要です。", Toast.LENGTH_LONG).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    },1000);
                }
                return;
            }
        }
    }

    /**
     * Location counts as on when either the GPS or the network provider is enabled; init checks
     * this before checkBle.
     */
    public static final boolean isOPen(final Context context) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gps || network;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Only STATE_ON leads to navigation; other states, such as turning off, are ignored. This
     * covers the user enabling Bluetooth from the openBTRequest prompt as well as from outside the
     * app.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON) {
                    Log.d(TAG, "Bluetooth is already on");
                    mHandler.postDelayed(goto_main, 500);
                }
            }
        }
    };

    /**
     * Treats the device as a tablet when the configuration reports a large or extra-large screen,
     * or when the physical diagonal is at least 7 inches. Example: 1080 x 1920 pixels at 400 dpi
     * gives 2.7 and 4.8 inches, and sqrt(7.29 + 23.04) ≈ 5.5, so the device counts as a phone
     * unless its layout size is large.
     */
    public boolean isPad() {
        double screenSize = 0;
        boolean isTablet = (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        DisplayMetrics dm = new DisplayMetrics();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(dm);
        // xdpi and ydpi are floats, so the pixel count divides without integer truncation and
        // yields inches.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        screenSize = Math.sqrt(x + y);
        Log.e("==jk==", "屏幕尺寸 -- " + screenSize);
        if (isTablet || screenSize >= 7.0) {
            return true;
        } else {
            return false;
        }

    }
}
