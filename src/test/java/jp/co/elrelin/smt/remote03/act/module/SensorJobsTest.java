/*
 * Drives the app's motion-sensor screens end to end under Robolectric against a StubSensor that
 * both advertises and serves GATT. setUp starts a fresh process and wires the sensor's device so
 * that any GATT connection the app opens is routed into the stub. air() advances the main looper
 * in 100 ms steps and passes adverts both ways between the app and the stub. home() brings the app
 * to the home screen over a mesh of StubLights, registered() seeds the state a finished
 * registration leaves, and row() and levels() reach list rows and the light-level screen. Tests
 * assert on the stub's fields, on FileSpUtils storage and on LightApp's in-memory sensor list.
 */
package jp.co.elrelin.smt.remote03.act.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.elrelin.smt.remote03.AppHarness;
import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.guide.BleUtil;
import jp.co.elrelin.smt.remote03.guide.SensorBean;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;
import jp.co.elrelin.smt.stubs.device.StubSensor;

/** The motion sensor jobs with a stand-in sensor (stubs/) on the air and on GATT. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")      // the sensor menu shows in Japanese only
public class SensorJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * air() reads the shadows of this manager's adapter, its advertiser and its scanner, on every
     * step.
     */
    private final BluetoothManager bt = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
    private StubSensor sensor;
    private AppHarness h;

    @Before
    public void setUp() {
        AppHarness.newProcess();
        // LightApp's sensor list lives in a singleton, so it is emptied here, or a sensor listed
        // by an earlier test would show in this one.
        LightApp.getInstance().getSensorBeanList().clear();
        // One StubSensor per test; tests overwrite its homeId, password and flag fields before the
        // app reads them.
        sensor = new StubSensor("F0:AC:D7:12:34:56", "OPM4-1FD-BM", 0x0401);
        shadowOf(sensor.device).setName(sensor.name);
        // the phone's stack links the app's GATT connection to the stand-in, which accepts it
        shadowOf(sensor.device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = shadowOf(gatt);
            // The app's callback is swapped for the one sensor.link returns, which puts the stub
            // between the shadow link and the app.
            link.setGattCallback(sensor.link(link.getGattCallback()));
            link.addDiscoverableService(sensor.service());
            link.allowCharacteristicNotification(sensor.notifyCharacteristic());
            // The connection is reported through a post rather than at once. It arrives on the
            // next looper idle, after connectGatt has returned.
            new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(sensor.device.getAddress()));
        });
    }

    /** Runs the main thread for ms; every 100 ms the stand-in hears the app's advert and shows its own. */
    private void air(long ms) {
        // The loop rounds up to whole 100 ms steps: air(1000) runs 10 steps, and air(150) runs 2
        // steps and so 200 ms.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The stub sees only the app's latest advertising data, once per step, so an advert
            // replaced within one step is never heard.
            sensor.hear(shadowOf(bt.getAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData());
            // Results go only to the callbacks registered at that moment; while the app has no
            // scan running, the stub's adverts are dropped.
            for (ScanCallback callback : shadowOf(bt.getAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                for (ScanResult result : sensor.onAir()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
    }

    private static void click(Activity activity, int id) {
        // Checking enabled and visible first makes a tap on a hidden or disabled control fail the
        // test. performClick alone would still run the listener of a view the user couldn't reach.
        assertTrue(activity.findViewById(id).isEnabled() && activity.findViewById(id).getVisibility() == View.VISIBLE);
        activity.findViewById(id).performClick();
    }

    /** The app from its start to the home screen, linked to a mesh of a light in each group. */
    private MainController home(int... groups) throws InterruptedException {
        h = new AppHarness().setUp();
        List<StubLight> lights = new ArrayList<>();
        for (int g : groups) {
            // The MAC's last segment is 0 followed by g+1, so group 0 gives 01 and group 1 gives
            // 02; groups above 8 would give a three-digit segment.
            lights.add(h.registeredLight("F0:AC:D7:00:00:0" + (g + 1), 4, g));
        }
        Activity home = h.start();
        for (StubLight light : lights) {
            // Each light must join the mesh within 10 s, or the test fails here before the home
            // screen is used.
            assertTrue(h.mesh.connect(light, 10000));
        }
        // The pump and the one-second idle let mesh traffic and the home screen's follow-up work
        // settle before the caller taps anything.
        h.pump();
        h.idle(1000);
        return (MainController) home;
    }

    @Test
    public void registersTheFoundSensorWithTheHomeIdAndListsIt() throws Exception {
        MainController home = home(0);
        // The registration walks the menu, sensor list, start, switch-on hint and search screens
        // in that order; h.follow opens whichever screen the previous tap started.
        click(home, R.id.ll_menu_sensor);
        Activity edit = h.follow(home);
        click(edit, R.id.txt_sensor_login);
        Activity begin = h.follow(edit);
        click(begin, R.id.txt_sensor_login_next);
        Activity sw = h.follow(begin);
        click(sw, R.id.txt_sensor_login_next);
        Activity show = h.follow(sw);
        // One second of air lets the search screen's scan see the stub's advert. The list must
        // then hold exactly one row, which is why row 0 is the stub.
        air(1000);
        ListView found = show.findViewById(R.id.lv_sensor_login);
        shadowOf(found).populateItems();
        assertEquals(1, found.getAdapter().getCount());
        found.getChildAt(0).findViewById(R.id.tv_sensor_login).performClick();
        // Seven seconds cover connecting, writing the home ID and password, and the confirmation
        // toast.
        air(7000);
        assertEquals("The sensor has been set.", ShadowToast.getTextOfLatestToast());
        // The stub must hold int2byte(1234) and the bytes of "5678", the same credentials
        // registered() gives it, so it received the app's own home ID and password.
        assertArrayEquals(BleUtil.int2byte(1234), sensor.homeId);
        assertArrayEquals("5678".getBytes(), sensor.password);
        List<SensorBean> listed = LightApp.getInstance().getSensorBeanList();
        assertEquals(1, listed.size());
        assertEquals(sensor.device.getAddress(), listed.get(0).getMac());
        assertEquals(1, FileSpUtils.getInstance(app).getSensorInfo().size());
        found.getChildAt(0).findViewById(R.id.img_sensor_light_on).performClick();
        air(100);
        assertTrue(sensor.lightOn);
        // These are set on the stub before finishing so the read-back after finish has non-default
        // values to find: the bean must come to hold 1 and 180.
        sensor.sensorFlags = 1;
        sensor.holdTime = 180;
        click(show, R.id.txt_finish);
        // Twelve seconds let the app read the sensor's state back and start MainController.
        air(12000);
        assertEquals(1, listed.get(0).getpSensor_onoff());
        assertEquals(180, listed.get(0).getpSensor_time());
        assertEquals(MainController.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());
    }

    /** The sensor as a registration leaves it: stored, listed, and registered with the stand-in. */
    private SensorBean registered() {
        // This seeds the same state the registration test checks: stored through FileSpUtils,
        // added to the in-memory list, and the stub holding the 1234/5678 credentials the app will
        // send.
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
        // populateItems lays the list out so getChildAt returns row views. Only the first row is
        // read, so callers rely on it being the one sensor.
        shadowOf(rows).populateItems();
        return rows.getChildAt(0).findViewById(id);
    }

    @Test
    public void renamesASensorFromTheEditListAndDeletesIt() throws Exception {
        // registered() runs before home() so the sensor is already in storage and in the list when
        // the app starts.
        registered();
        MainController home = home(0);
        click(home, R.id.ll_menu_light);
        Activity lights = h.follow(home);
        click(lights, R.id.txt_light_title_edit);
        Activity groups = h.follow(lights);
        ListView rows = groups.findViewById(R.id.lv_edit);
        shadowOf(rows).populateItems();
        // The sensor is expected as the last row of the edit list.
        shadowOf(rows).performItemClick(rows.getCount() - 1);
        Activity details = h.follow(groups);
        ((EditText) details.findViewById(R.id.et_edit)).setText("Porch");
        click(details, R.id.ib_edit_save);
        // Saving writes the new name straight to storage, with no idle in between.
        assertEquals("Porch", FileSpUtils.getInstance(app).getSensorInfo().get(0).getName());

        click(home, R.id.ll_menu_sensor);
        Activity sensors = h.follow(home);
        assertEquals("Porch", ((TextView) row(sensors, R.id.lv_sensor_edit, R.id.tv_sensor_edit_name)).getText().toString());
        row(sensors, R.id.lv_sensor_edit, R.id.tv_delete_sensor).performClick();
        // Idling runs the tap's posted work so the confirm dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_sensor_delete_sure).performClick();
        // Confirming must remove the sensor from storage, from LightApp's list and from the
        // screen's adapter alike.
        assertTrue(FileSpUtils.getInstance(app).getSensorInfo().isEmpty());
        assertTrue(LightApp.getInstance().getSensorBeanList().isEmpty());
        assertEquals(0, ((ListView) sensors.findViewById(R.id.lv_sensor_edit)).getAdapter().getCount());
    }

    @Test
    public void switchesASensorOffWithItsLinkAndTestsItsLight() throws Exception {
        registered();
        // Both flags are set on the stub before the app starts. After 11 s of air, the list
        // screen's reading of them is what turns the bean's values to 1.
        sensor.sensorFlags = 1;
        sensor.runFlags = 1;
        MainController home = home(0);
        click(home, R.id.btn_operation_sensor);
        Activity list = h.follow(home);
        air(11000);
        SensorBean bean = LightApp.getInstance().getSensorBeanList().get(0);
        assertEquals(1, bean.getpSensor_onoff());
        assertEquals(1, bean.getpLight_onoff());
        assertEquals("Sensor on", ((TextView) row(list, R.id.lv_module_sensor, R.id.tv_sensor_state)).getText().toString());
        row(list, R.id.lv_module_sensor, R.id.iv_item_sensor_state_switch).performClick();
        // Turning the switch off must write 0 to both flags on the stub over GATT and also store 0
        // in the saved bean.
        air(5000);
        assertEquals(0, sensor.sensorFlags);
        assertEquals(0, sensor.runFlags);
        SensorBean stored = FileSpUtils.getInstance(app).getSensorInfo().get(0);
        assertEquals(0, stored.getpSensor_onoff());
        assertEquals(0, stored.getpLight_onoff());
        View lightOn = row(list, R.id.lv_module_sensor, R.id.iv_item_sensor_light_on);
        // The light-test button stays enabled while the sensor is off, and a tap lights the stub's
        // lamp within 2.5 s.
        assertTrue(lightOn.isEnabled());
        lightOn.performClick();
        air(2500);
        assertTrue(sensor.lightOn);
    }

    @Test
    public void savesTheHoldTimeSetForASensorAndSendsItWhenSwitchedOn() throws Exception {
        registered();
        MainController home = home(0);
        click(home, R.id.btn_operation_sensor);
        Activity list = h.follow(home);
        air(11000);
        View set = row(list, R.id.lv_module_sensor, R.id.iv_item_sensor_state_set);
        assertTrue(set.isEnabled());
        set.performClick();
        Activity settings = h.follow(list);
        // Two taps on the up arrow must leave a hold time of 20 in storage once saved; that stored
        // value is what the next switch-on sends.
        click(settings, R.id.img_psensor_up);
        click(settings, R.id.img_psensor_up);
        click(settings, R.id.tv_psensor_save);
        assertEquals(20, FileSpUtils.getInstance(app).getSensorInfo().get(0).getpSensor_time());
        row(list, R.id.lv_module_sensor, R.id.iv_item_sensor_state_switch).performClick();
        // Switching on writes flag 1 and the stored hold time of 20 to the stub.
        air(3000);
        assertEquals(1, sensor.sensorFlags);
        assertEquals(20, sensor.holdTime);
    }

    /** The registered sensor's light settings, from the home screen's sensor list, with every group ticked. */
    private Activity levels(int... groups) throws InterruptedException {
        registered();
        MainController home = home(groups);
        click(home, R.id.btn_operation_sensor);
        Activity list = h.follow(home);
        air(11000);
        row(list, R.id.lv_module_sensor, R.id.iv_item_sensor_light_set).performClick();
        Activity chooser = h.follow(list);
        ListView rows = chooser.findViewById(R.id.lv_sensor_to_light);
        shadowOf(rows).populateItems();
        // There is one chooser row per linked group. Each row's checkbox is ticked in row order,
        // which needs every row laid out by populateItems.
        assertEquals(groups.length, rows.getAdapter().getCount());
        for (int i = 0; i < groups.length; i++) {
            rows.getChildAt(i).findViewById(R.id.cb_item_sensor_to_light).performClick();
        }
        click(chooser, R.id.tv_sensor_to_light_next);
        return h.follow(chooser);
    }

    @Test
    public void linksASensorToTwoGroupsSavesTheLinkAndSendsIt() throws Exception {
        sensor.sensorFlags = 1;
        Activity levels = levels(0, 1);
        // Each tap on a level is previewed on the mesh: after the pump, the light in group 1 is
        // off.
        click(levels, R.id.img_item_sensor_off);          // wait light: off
        h.pump();
        assertFalse(h.mesh.getLights().get(1).on);
        click(levels, R.id.tv_sensor_light_control_next);
        click(levels, R.id.img_item_sensor_on);           // run light: on
        click(levels, R.id.img_sensor_light_control_up);  // hold 10 s
        h.pump();
        // After the run level is set on, both group lights must be on, so the preview reaches
        // every ticked group.
        assertTrue(h.mesh.getLights().get(0).on && h.mesh.getLights().get(1).on);
        click(levels, R.id.tv_sensor_light_control_next);
        SensorBean saved = FileSpUtils.getInstance(app).getSensorInfo().get(0);
        // The linked groups are stored as one string, each group number between plus signs: groups
        // 0 and 1 give "+0++1+".
        assertEquals("+0++1+", saved.getLinkGroupID());
        assertEquals(55, saved.getpLight_run_light_x());
        assertEquals(10, saved.getpLight_time());
        // Eight seconds of air carry the saved link to the stub; the bean in LightApp's list also
        // comes to show the light link as on.
        air(8000);
        assertEquals(1, sensor.runFlags);
        assertEquals(55, sensor.runX);
        assertEquals(1, sensor.waitFlags);
        assertEquals(50, sensor.waitX);
        assertEquals(10, sensor.linkTime);
        assertEquals(1, LightApp.getInstance().getSensorBeanList().get(0).getpLight_onoff());
    }

    @Test
    public void aWaitLightSwitchedOnIsSavedOn() throws Exception {
        Activity levels = levels(0);
        // With the wait level switched on, storage must hold 55 for both wait-light coordinates.
        click(levels, R.id.img_item_sensor_on);           // wait light: on
        click(levels, R.id.tv_sensor_light_control_next);
        click(levels, R.id.img_item_sensor_off);          // run light: off
        click(levels, R.id.tv_sensor_light_control_next);
        SensorBean saved = FileSpUtils.getInstance(app).getSensorInfo().get(0);
        assertEquals(55, saved.getpLight_wait_light_x());
        assertEquals(55, saved.getpLight_wait_light_y());
    }
}
