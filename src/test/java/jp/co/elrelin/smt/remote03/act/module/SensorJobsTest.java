package jp.co.elrelin.smt.remote03.act.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.guide.BleUtil;
import jp.co.elrelin.smt.remote03.guide.EditActivity;
import jp.co.elrelin.smt.remote03.guide.GroupInfo;
import jp.co.elrelin.smt.remote03.guide.SensorBean;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.DBAdapter;
import jp.co.elrelin.smt.remote03.utils.DatabaseHelper;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubSensor;

/** The motion sensor jobs with a stand-in sensor (stubs/) on the air and on GATT. */
@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothManager bt = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
    private StubSensor sensor;

    /** A new process: the app's store singletons open this run's files. */
    @After
    public void newProcess() {
        ReflectionHelpers.setStaticField(FileSpUtils.class, "mFileSpUtils", null);
        ReflectionHelpers.setStaticField(DBAdapter.class, "mDBAdapter", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
    }

    @Before
    public void setUp() {
        newProcess();
        LightApp.getInstance().getSensorBeanList().clear();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(bt.getAdapter()).setEnabled(true);
        Constant.isBleSwitchOnOff = true;
        FileSpUtils.getInstance(app).commitSp("HOMEID", "1234");
        FileSpUtils.getInstance(app).commitSp("PASSWORD", "5678");
        sensor = new StubSensor("F0:AC:D7:12:34:56", "OPM4-1FD-BM", 0x0401);
        shadowOf(sensor.device).setName(sensor.name);
        // the phone's stack links the app's GATT connection to the stand-in, which accepts it
        shadowOf(sensor.device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = shadowOf(gatt);
            link.setGattCallback(sensor.link(link.getGattCallback()));
            link.addDiscoverableService(sensor.service());
            link.allowCharacteristicNotification(sensor.notifyCharacteristic());
            new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(sensor.device.getAddress()));
        });
    }

    /** Runs the main thread for ms; every 100 ms the stand-in hears the app's advert and shows its own. */
    private void air(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sensor.hear(shadowOf(bt.getAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData());
            for (ScanCallback callback : shadowOf(bt.getAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                for (ScanResult result : sensor.onAir()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
    }

    private Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).isEnabled());
        activity.findViewById(id).performClick();
    }

    @Test
    public void registersTheFoundSensorWithTheHomeIdAndListsIt() {
        Activity edit = Robolectric.buildActivity(SensorEditAct.class).setup().get();
        click(edit, R.id.txt_sensor_login);
        Activity begin = follow(edit);
        click(begin, R.id.txt_sensor_login_next);
        Activity sw = follow(begin);
        click(sw, R.id.txt_sensor_login_next);
        Activity show = follow(sw);
        air(1000);
        ListView found = show.findViewById(R.id.lv_sensor_login);
        shadowOf(found).populateItems();
        assertEquals(1, found.getAdapter().getCount());
        found.getChildAt(0).findViewById(R.id.tv_sensor_login).performClick();
        air(7000);
        assertArrayEquals(BleUtil.int2byte(1234), sensor.homeId);
        assertArrayEquals("5678".getBytes(), sensor.password);
        List<SensorBean> listed = LightApp.getInstance().getSensorBeanList();
        assertEquals(1, listed.size());
        assertEquals(sensor.device.getAddress(), listed.get(0).getMac());
        assertEquals(1, FileSpUtils.getInstance(app).getSensorInfo().size());
        found.getChildAt(0).findViewById(R.id.img_sensor_light_on).performClick();
        air(100);
        assertTrue(sensor.lightOn);
        sensor.sensorFlags = 1;
        sensor.holdTime = 180;
        click(show, R.id.txt_finish);
        air(12000);
        assertEquals(1, listed.get(0).getpSensor_onoff());
        assertEquals(180, listed.get(0).getpSensor_time());
        assertEquals(MainController.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());
    }

    /** The sensor as a registration leaves it: stored, listed, and registered with the stand-in. */
    private SensorBean registered() {
        SensorBean bean = new SensorBean();
        bean.setName(sensor.name);
        bean.setMac(sensor.device.getAddress());
        FileSpUtils.getInstance(app).insertSensor(bean);
        LightApp.getInstance().getSensorBeanList().add(bean);
        sensor.homeId = BleUtil.int2byte(1234);
        sensor.password = "5678".getBytes();
        return bean;
    }

    private static View row(Activity activity, int list, int id) {
        ListView rows = activity.findViewById(list);
        shadowOf(rows).populateItems();
        return rows.getChildAt(0).findViewById(id);
    }

    @Test
    public void renamesASensorFromTheEditListAndDeletesIt() {
        registered();
        for (GroupInfo group : LightApp.getInstance().getGroupInfoList()) {
            FileSpUtils.getInstance(app).insertGroupSpInfo("groupinfo", group.getGroup_name());
        }
        Activity groups = Robolectric.buildActivity(EditActivity.class).setup().get();
        ListView rows = groups.findViewById(R.id.lv_edit);
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(rows.getCount() - 1);
        Activity details = follow(groups);
        ((EditText) details.findViewById(R.id.et_edit)).setText("Porch");
        click(details, R.id.ib_edit_save);
        assertEquals("Porch", FileSpUtils.getInstance(app).getSensorInfo().get(0).getName());

        Activity sensors = Robolectric.buildActivity(SensorEditAct.class).setup().get();
        assertEquals("Porch", ((TextView) row(sensors, R.id.lv_sensor_edit, R.id.tv_sensor_edit_name)).getText().toString());
        row(sensors, R.id.lv_sensor_edit, R.id.tv_delete_sensor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_sensor_delete_sure).performClick();
        assertTrue(FileSpUtils.getInstance(app).getSensorInfo().isEmpty());
        assertTrue(LightApp.getInstance().getSensorBeanList().isEmpty());
        assertEquals(0, ((ListView) sensors.findViewById(R.id.lv_sensor_edit)).getAdapter().getCount());
    }

    @Test
    public void switchesASensorOffWithItsLinkAndTestsItsLight() {
        registered();
        sensor.sensorFlags = 1;
        sensor.runFlags = 1;
        Activity list = Robolectric.buildActivity(SensorAct.class).setup().get();
        air(11000);
        SensorBean bean = LightApp.getInstance().getSensorBeanList().get(0);
        assertEquals(1, bean.getpSensor_onoff());
        assertEquals(1, bean.getpLight_onoff());
        row(list, R.id.lv_module_sensor, R.id.iv_item_sensor_state_switch).performClick();
        air(5000);
        assertEquals(0, sensor.sensorFlags);
        assertEquals(0, sensor.runFlags);
        SensorBean stored = FileSpUtils.getInstance(app).getSensorInfo().get(0);
        assertEquals(0, stored.getpSensor_onoff());
        assertEquals(0, stored.getpLight_onoff());
        View lightOn = row(list, R.id.lv_module_sensor, R.id.iv_item_sensor_light_on);
        assertTrue(lightOn.isEnabled());
        lightOn.performClick();
        air(2500);
        assertTrue(sensor.lightOn);
    }

    @Test
    public void savesTheHoldTimeSetForASensorAndSendsItWhenSwitchedOn() {
        registered();
        Activity list = Robolectric.buildActivity(SensorAct.class).setup().get();
        air(11000);
        View set = row(list, R.id.lv_module_sensor, R.id.iv_item_sensor_state_set);
        assertTrue(set.isEnabled());
        set.performClick();
        Activity settings = follow(list);
        click(settings, R.id.img_psensor_up);
        click(settings, R.id.img_psensor_up);
        click(settings, R.id.tv_psensor_save);
        assertEquals(20, FileSpUtils.getInstance(app).getSensorInfo().get(0).getpSensor_time());
        row(list, R.id.lv_module_sensor, R.id.iv_item_sensor_state_switch).performClick();
        air(3000);
        assertEquals(1, sensor.sensorFlags);
        assertEquals(20, sensor.holdTime);
    }
}
