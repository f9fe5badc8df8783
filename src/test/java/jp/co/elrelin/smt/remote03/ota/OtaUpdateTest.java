/*
 * Runs the firmware update from the home screen's version check through the update list, the
 * light's discover mode, the GATT upload and the light's restart. It continues until the app
 * reconnects and reads the new version from the mesh. dueForUpdate prepares a registered light
 * with older firmware, turns pings on and registers a sensor, which the home screen's check needs
 * before it opens the update screen. The second test checks that ticking the do-not-show box
 * before Later stops that screen opening on a fresh start.
 */
package jp.co.elrelin.smt.remote03.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.elrelin.smt.remote03.AppHarness;
import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.guide.SensorBean;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;
import jp.co.elrelin.smt.stubs.device.StubOtaLight;

/** Firmware update (J24, N8): from the home screen's version check to the light's new version. */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {
    @Test
    public void aLightDueForUpdateTakesTheFirmwareAndComesBackWithItsNewVersion() throws Exception {
        AppHarness start = new AppHarness().setUp();
        StubLight light = dueForUpdate(start);
        // The stub OTA light wraps the stub light and the mesh, and attach wires it to Bluetooth
        // before home starts anything.
        StubOtaLight ota = new StubOtaLight(light, start.mesh);
        OtaGattLink.attach(light, ota);
        MainController home = start.home(light);
        // Eight seconds let the version check run and start the update screen, which follow then
        // picks up.
        start.run(8000);

        OtaMainActivity main = (OtaMainActivity) start.follow(home);
        main.findViewById(R.id.tv_ota_update_fast).performClick();
        OtaUpdateActivity update = (OtaUpdateActivity) start.follow(main);
        ListView list = update.findViewById(R.id.lv_ota_light);
        // Exactly one light is due.
        assertEquals(1, list.getAdapter().getCount());

        // per light: Update, confirm; the light goes into discover mode and is scanned for
        list.getAdapter().getView(0, null, list).findViewById(R.id.tb_item_ota_light_update).performClick();
        // idle(0) runs pending work so the confirmation dialog exists.
        start.idle(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ota_begin_next).performClick();
        start.run(1000);
        // Confirming puts the light into discover mode; only then does advertise add its scan
        // result.
        assertTrue(light.discoverable);
        OtaGattLink.advertise(light, ota);
        start.run(10000);
        // The scan dialog is found among all shown dialogs by its next button, rather than taken
        // as the latest.
        Dialog scanned = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.tv_dialog_ota_ing_next) != null).findFirst().get();
        assertTrue(scanned.findViewById(R.id.tv_dialog_ota_ing_next).isEnabled());
        scanned.findViewById(R.id.tv_dialog_ota_ing_next).performClick();

        // upload, the light's restart, and the result
        start.run(5000);
        assertTrue(ota.isRestarted());
        // The restart drops the connection, so the mesh flag reads false.
        assertFalse(MeshService.connection_st);
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        // The result dialog's message is the string st_otaUpdateAct3.
        assertEquals(update.getString(R.string.st_otaUpdateAct3), shadowOf(result).getMessage().toString());
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        start.run(4000);

        // the app joins the mesh again and reads the light's new version
        assertTrue(start.mesh.connect(light, 10000));
        start.run(3000);
        DeviceBean bean = MeshService.getInstance().API_get_list().get(0);
        assertEquals(4, bean.versionMajor);
        assertEquals(9, bean.versionMinor);
        // The update list is empty once the light is no longer due.
        assertEquals(0, list.getAdapter().getCount());
    }

    /* a light with older firmware, registered; the lights' versions come from their pings (state
       ping on), and the check runs once a sensor is registered */
    private static StubLight dueForUpdate(AppHarness start) {
        StubLight light = start.registeredLight("F0:AC:D7:00:00:01", 0x0B, "20307.3.5", 0);
        // isPing_fe turns pings on, and the lights' versions come from those pings.
        start.app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isPing_fe", true).commit();
        SensorBean sensor = new SensorBean();
        sensor.setMac("F0:AC:D7:10:00:01");
        FileSpUtils.getInstance(start.app).insertSensor(sensor);
        // The sensor goes both into the store and into the app's in-memory list, so the check sees
        // it without a reload.
        LightApp.getInstance().getSensorBeanList().add(sensor);
        return light;
    }

    @Test
    public void doNotShowAgainKeepsTheHomeScreenFromOpeningTheUpdateByItself() throws Exception {
        AppHarness start = new AppHarness().setUp();
        StubLight light = dueForUpdate(start);
        MainController home = start.home(light);
        start.run(8000);
        OtaMainActivity main = (OtaMainActivity) start.follow(home);
        // The box is ticked before Later is pressed; the screen then finishes.
        main.findViewById(R.id.cb_ota).performClick();
        main.findViewById(R.id.tv_ota_update_later).performClick();
        assertTrue(main.isFinishing());

        // the app started again, the light still due
        AppHarness again = new AppHarness();
        home = again.home(again.mesh.addLight("F0:AC:D7:00:00:01", 0x0B, 20307, 3, 5));
        again.run(8000);
        // Every screen the home started in those 8 s is drained, and none may be the update
        // screen.
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            assertNotEquals(OtaMainActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
