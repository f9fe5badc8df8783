/*
 * Sets up one app under Robolectric with the phone services arranged so the app's start-up checks
 * pass, plus a StubMesh keyed by the home ID and password. A test constructs the harness, which
 * first resets the app's statics. It then seeds stored data with setUp and registeredLight, and
 * launches WelcomeAct through start or home, following it to the next activity. After that, idle,
 * run and pump advance the main looper's clock and the mesh's frame delivery. pump loops until the
 * mesh moves no more frames, so assertions see the settled result.
 */
package jp.co.elrelin.smt.remote03;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralrirex.connectedmesh.lib.MeshBlePresenter;
import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.central.PlBleService;
import com.ralrirex.connectedmesh.lib.util.BleUtil;
import com.ralrirex.connectedmesh.lib.util.Util;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import jp.co.elrelin.smt.remote03.act.module.WelcomeAct;
import jp.co.elrelin.smt.remote03.act.sensor.Settings;
import jp.co.elrelin.smt.remote03.act.module.InforUpdateAct;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.func.TaskManager;
import jp.co.elrelin.smt.remote03.guide.LightLoginChooseActivity;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.DBAdapter;
import jp.co.elrelin.smt.remote03.utils.DatabaseHelper;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.stubs.device.StubLight;
import jp.co.elrelin.smt.stubs.device.StubMesh;

/**
 * Runs the app from its start under Robolectric, as Android would on a phone: the permissions
 * granted, exact alarms allowed, battery optimisation off, location and Bluetooth on, MeshService
 * created when it is bound, and a mesh of stand-in lights (stubs/) for the app to join.
 */
public class AppHarness {
    /**
     * The same values go into the app's stored preferences (setUp) and into the mesh's key, so the
     * app and the mesh agree on them.
     */
    public static final String HOMEID = "1234";
    public static final String PASSWORD = "5678";

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * final and built once per harness, so every light registered through this harness joins the
     * same mesh.
     */
    public final StubMesh mesh;
    /**
     * Created once in the constructor, so every bind of MeshService during a test returns the
     * binder of this one service instance.
     */
    public ServiceController<MeshService> meshService;

    public AppHarness() {
        // Runs before anything else is built, so no singleton from an earlier test is picked up by
        // the mesh or the services below.
        newProcess();
        // HOMEID "1234" is parsed to the int 1234 and turned into bytes by BleUtil.int2byte;
        // together with PASSWORD's bytes, it keys the mesh.
        mesh = new StubMesh(BleUtil.int2byte(Integer.parseInt(HOMEID)), PASSWORD.getBytes());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The adapter is switched on through its shadow, so the app finds Bluetooth enabled
        // without any user prompt.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // bindService creates the service, as Android does with BIND_AUTO_CREATE
        meshService = Robolectric.buildService(MeshService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MeshService.class),
                new ComponentName(app, MeshService.class), meshService.get().onBind(null));
    }

    /**
     * What a new process of the app starts with: the app's store singletons and the home screen's
     * item list otherwise keep an earlier test's application and data (Robolectric keeps statics).
     */
    public static void newProcess() {
        // Each store singleton goes back to null, so the next getInstance builds it again on this
        // test's application.
        ReflectionHelpers.setStaticField(FileSpUtils.class, "mFileSpUtils", null);
        ReflectionHelpers.setStaticField(DBAdapter.class, "mDBAdapter", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(TaskManager.class, "mInstance", null);
        // The cached helper and its use count are reset together, so the next open starts from a
        // count of zero.
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        ReflectionHelpers.setStaticField(MeshBlePresenter.class, "meshBlePresenter", null);
        // screens of earlier tests are never destroyed and would still hear the app's events
        de.greenrobot.event.EventBus bus = de.greenrobot.event.EventBus.getDefault();
        // The subscriber map's keys are copied into a list first, because unregister removes
        // entries from that same map while the loop would still be iterating it.
        Map<Object, ?> subscribers = ReflectionHelpers.getField(bus, "typesBySubscriber");
        for (Object subscriber : new ArrayList<>(subscribers.keySet())) {
            bus.unregister(subscriber);
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PlBleService.class, "mLeScanner", null);
        // The item list is static, so without this clear the rows of an earlier test would show on
        // this test's home screen.
        MainController.get_mitems().clear();
        // the side light's colour and level that the screens share
        MainController.rgb_rate = 1;
        MainController.rate_save = 70;
        MainController.rgb_r = MainController.rgb_g = MainController.rgb_b = 0;
        Constant.isStop = Constant.isSync_flag = Constant.isLogging = Constant.isID_Change = false;
        Constant.isDestroy = Constant.isSync_Rgb = Constant.SYNC_FLAG = false;
        Constant.isNeedPingData = Constant.isNeedPingState = false;
        // Unlike the other flags, this one is reset to true.
        Constant.isBleSwitchOnOff = true;
        MainController.is_drawer_open = false;
        MainController.isNeedCloseMenu = false;
        // These are reset to "0000", which differs from the stored HOMEID and PASSWORD that setUp
        // writes.
        Settings.HOMEID = "0000";
        Settings.PASSWORD = "0000";
        MeshService.DONGLE_MODE = 0;
        MeshService.connection_st = false;
        MeshService.selected_list.clear();
        MeshService.unselected_list.clear();
        MeshService.selected_mac_list.clear();
        MeshService.unselected_mac_list.clear();
        MeshService.join_mode = Util.PL_JOIN_MODE_PERIPHERAL;
        MeshService.join_state = MeshCommon.PL_JOIN_STATE_IDLE;
        MainController.Tiger_mode = false;
        InforUpdateAct.infor_flag = false;
        LightLoginChooseActivity.isFirstLog = false;
    }

    /** The state that a finished first setup leaves: the home ID and password stored. */
    public AppHarness setUp() {
        // Returns this, so a test can write new AppHarness().setUp() in one expression.
        FileSpUtils fsp = FileSpUtils.getInstance(app);
        fsp.commitSp("HOMEID", HOMEID);
        fsp.commitSp("PASSWORD", PASSWORD);
        // apply writes to disk later, but it updates the in-memory preferences at once, so the app
        // sees isFirst false when it starts in this process.
        app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).apply();
        return this;
    }

    /**
     * A light of the mesh, registered with the app as a finished registration leaves it: its MAC
     * as the mesh reports it (lower case).
     */
    public StubLight registeredLight(String mac, int productId, int group) {
        // Uses version "136.1.2": firmware id 136, major 1, minor 2.
        return registeredLight(mac, productId, "136.1.2", group);
    }

    /**
     * As above, with the light's firmware version "id.major.minor" (a ping makes a light of
     * firmware id 136 product 0x88; 20307 from 3.4 on keeps the new group frames).
     */
    public StubLight registeredLight(String mac, int productId, String version, int group) {
        // The version is split at the dots and each part is parsed as an int. A version with fewer
        // than three parts throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
        // NumberFormatException.
        String[] v = version.split("\\.");
        // The mesh gets the MAC as given, while the app's store gets it lower-cased. The app
        // therefore always sees the lower-case form, e.g. "f0:ac:d7:00:00:01".
        StubLight light = mesh.addLight(mac, productId, Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]));
        light.group = group;
        FileSpUtils fsp = FileSpUtils.getInstance(app);
        // The light is written under key "6" of the group table, and with its group, product id
        // and version into userinfo.
        fsp.insertGroup("6", mac.toLowerCase());
        fsp.insertUserInfo("userinfo", mac.toLowerCase(), String.valueOf(group), String.valueOf(productId), version);
        return light;
    }

    /** start(), then the light links to the app and the home screen settles. */
    /** The home screen in the display style given (ble-light-sp key-display: 0 list, 1 map). */
    public MainController home(int display, StubLight proxy) throws InterruptedException {
        // commit writes synchronously, so the display style is stored before home(proxy) starts
        // the app.
        app.getSharedPreferences("ble-light-sp", Context.MODE_PRIVATE).edit().putInt("key-display", display).commit();
        return home(proxy);
    }

    public MainController home(StubLight proxy) throws InterruptedException {
        // The cast assumes that the activity WelcomeAct goes on to is MainController; any other
        // activity throws ClassCastException here.
        MainController home = (MainController) start();
        // The connection waits up to 10000 for the proxy light to link. A false return fails the
        // test at this point rather than at a later assertion.
        if (!mesh.connect(proxy, 10000)) {
            throw new AssertionError("the light did not link to the app");
        }
        // pump carries the linking traffic to its end. A further second of the clock then runs any
        // main-thread work that was posted with a delay.
        pump();
        idle(1000);
        return home;
    }

    /** Starts WelcomeAct as the launcher does and returns the activity that it goes on to. */
    public Activity start() {
        // setup() moves the activity through create, start, resume and visible. The 600 ms idle
        // then runs its delayed work, such as asking for the next activity.
        Activity welcome = Robolectric.buildActivity(WelcomeAct.class).setup().get();
        idle(600);
        return follow(welcome);
    }

    /** Starts the activity that from asked for last, as Android would; from itself if none. */
    public Activity follow(Activity from) {
        // The started-activity intent is taken off the shadow's record, so a second follow does
        // not start the same activity again.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return from;
        }
        // The intent is resolved through the package manager, so an activity missing from the
        // manifest fails here, as it would on a phone.
        if (from.getPackageManager().resolveActivity(next, 0) == null) {
            throw new IllegalStateException("no activity declared for " + next);
        }
        try {
            // The class is loaded from the intent's component name and built with that intent, so
            // the new activity's getIntent carries the extras it was started with.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts that the screen shows, in layout order, one a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        // Starts from the decor view, so dialogs and other windows are not included.
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children, so text inside an
        // invisible container never appears in the output.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextView subclasses, so their labels appear too. Empty texts add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** A finger's long press on the list at fromY, moved to toY and let go there. */
    public void drag(View list, float fromY, float toY) {
        touch(list, MotionEvent.ACTION_DOWN, fromY);
        // The hold is 50 ms longer than the long-press timeout, so the list sees a long press
        // before the first move.
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        // The finger passes through the midpoint, e.g. from 100 to 300 by way of 200, before it
        // rests at toY.
        touch(list, MotionEvent.ACTION_MOVE, (fromY + toY) / 2);
        touch(list, MotionEvent.ACTION_MOVE, toY);
        touch(list, MotionEvent.ACTION_UP, toY);
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x is fixed at 10 px, near the left edge. Down time and event time are the same current
        // uptime.
        MotionEvent e = MotionEvent.obtain(now, now, action, 10, y, 0);
        view.dispatchTouchEvent(e);
        // The event is handed back to MotionEvent's pool once it has been dispatched.
        e.recycle();
    }

    /** Runs the app's main thread for ms of its clock. */
    public void idle(long ms) {
        // idleFor moves the paused looper's clock forward and runs every task that falls due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the app's clock for ms in steps of 250 ms, the mesh carrying frames between them. */
    public void run(long ms) throws InterruptedException {
        // The clock moves in 250 ms steps and the loop rounds up: 1000 gives four rounds, and 1
        // still gives one full 250 ms round.
        for (long t = 0; t < ms; t += 250) {
            idle(250);
            // Called after each step, so frames the app sent during that step reach the lights
            // before the clock moves on.
            mesh.pump(5);
        }
    }

    /** Runs the main thread and the mesh until no frame is left on the air. */
    public void pump() throws InterruptedException {
        // The looper runs first, so frames the app queued reach the mesh. The loop ends on the
        // first mesh.pump(300) that returns 0.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (mesh.pump(300) > 0);
        // A last idle handles whatever the final round of mesh traffic posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
