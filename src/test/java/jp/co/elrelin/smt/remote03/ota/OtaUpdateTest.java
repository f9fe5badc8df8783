package jp.co.elrelin.smt.remote03.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.jobs.JobStart;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;
import jp.co.elrelin.smt.stubs.device.StubOtaLight;

/** Firmware update (J24, N8): from the home screen's version check to the light's new version. */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {
    private JobStart start;

    @Test
    public void aLightDueForUpdateTakesTheFirmwareAndComesBackWithItsNewVersion() throws Exception {
        start = new JobStart();
        StubLight light = start.mesh.addLight("F0:AC:D7:00:00:01", 0x0B, 20307, 3, 5);
        start.registerLights(true);
        StubOtaLight ota = new StubOtaLight(light, start.mesh);
        OtaGattLink.attach(light, ota);
        MainController home = start.home(light);

        Intent next = start.nextStarted(home);
        assertEquals(OtaMainActivity.class.getName(), next.getComponent().getClassName());
        OtaMainActivity main = Robolectric.buildActivity(OtaMainActivity.class, next).setup().get();
        main.findViewById(R.id.tv_ota_update_fast).performClick();
        OtaUpdateActivity update = Robolectric.buildActivity(OtaUpdateActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = update.findViewById(R.id.lv_ota_light);
        assertEquals(1, list.getAdapter().getCount());

        // per light: Update, confirm; the light goes into discover mode and is scanned for
        list.getAdapter().getView(0, null, list).findViewById(R.id.tb_item_ota_light_update).performClick();
        start.idle(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ota_begin_next).performClick();
        start.run(1);
        assertTrue(light.discoverable);
        OtaGattLink.advertise(light, ota);
        start.run(10);
        Dialog scanned = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.tv_dialog_ota_ing_next) != null).findFirst().get();
        assertTrue(scanned.findViewById(R.id.tv_dialog_ota_ing_next).isEnabled());
        scanned.findViewById(R.id.tv_dialog_ota_ing_next).performClick();

        // upload, the light's restart, and the result
        start.run(5);
        assertTrue(ota.isRestarted());
        assertFalse(MeshService.connection_st);
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(update.getString(R.string.st_otaUpdateAct3), shadowOf(result).getMessage().toString());
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        start.run(4);

        // the app joins the mesh again and reads the light's new version
        start.link(light);
        start.run(3);
        DeviceBean bean = MeshService.getInstance().API_get_list().get(0);
        assertEquals(4, bean.versionMajor);
        assertEquals(9, bean.versionMinor);
        assertEquals(0, list.getAdapter().getCount());
    }

    @After
    public void tearDown() throws Exception {
        start.close();
    }
}
