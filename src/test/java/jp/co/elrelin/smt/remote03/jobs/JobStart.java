package jp.co.elrelin.smt.remote03.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralrirex.connectedmesh.lib.MeshService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.guide.SensorBean;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.DBAdapter;
import jp.co.elrelin.smt.remote03.utils.DatabaseHelper;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.stubs.device.StubLight;
import jp.co.elrelin.smt.stubs.device.StubMesh;

/**
 * The app's state after its start (until the start harness lands): Bluetooth on, permissions
 * granted, MeshService created and bound, home ID 1234 / 5678, and a mesh of stand-in lights.
 */
public class JobStart {
    public static final String HOMEID = "1234";
    public static final String PASSWORD = "5678";
    public final Application app = RuntimeEnvironment.getApplication();
    public final StubMesh mesh = new StubMesh(new byte[]{(byte) 0xD2, 0x04, 0, 0}, PASSWORD.getBytes());

    public JobStart() {
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        MeshService service = Robolectric.buildService(MeshService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MeshService.class),
                new ComponentName(app, MeshService.class), service.onBind(null));
        FileSpUtils.getInstance(app).commitSp("HOMEID", HOMEID);
        FileSpUtils.getInstance(app).commitSp("PASSWORD", PASSWORD);
    }

    /**
     * Ends the run as the app's process would end: the app's stores are singletons that would
     * otherwise keep this test's application (and its data) for the next test.
     */
    public void close() throws ReflectiveOperationException {
        forget(FileSpUtils.class, "mFileSpUtils");
        forget(DBAdapter.class, "mDBAdapter");
        forget(DatabaseHelper.class, "mInstance");
    }

    private static void forget(Class<?> type, String field) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /* the lights of the mesh as registered ("6", userinfo), with a registered sensor if asked */
    public void registerLights(boolean sensor) {
        for (StubLight light : mesh.getLights()) {
            String mac = light.device.getAddress().toLowerCase();
            FileSpUtils.getInstance(app).insertGroup("6", mac);
            FileSpUtils.getInstance(app).insertUserInfo("userinfo", mac, "255", String.valueOf(light.productId), "");
        }
        if (sensor) {
            SensorBean bean = new SensorBean();
            bean.setMac("F0:AC:D7:10:00:01");
            FileSpUtils.getInstance(app).insertSensor(bean);
            LightApp.getInstance().getSensorBeanList().add(bean);
        }
        app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isPing_fe", true).commit();
        Constant.isNeedPingState = true;
    }

    /* the home screen in front, with the light linked to it */
    public MainController home(StubLight proxy) throws InterruptedException {
        MainController home = Robolectric.buildActivity(MainController.class).setup().get();
        front(home);
        idle(0);
        link(proxy);
        run(8);
        return home;
    }

    public void front(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    public void link(StubLight proxy) throws InterruptedException {
        if (!mesh.connect(proxy, 2000)) {
            throw new AssertionError("the light did not link to the app");
        }
    }

    /* runs the app and the mesh for the given seconds of app time */
    public void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            mesh.pump(5);
        }
    }

    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
