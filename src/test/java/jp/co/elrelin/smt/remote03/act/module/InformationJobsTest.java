package jp.co.elrelin.smt.remote03.act.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.BleUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import jp.co.elrelin.smt.remote03.guide.GuideIDActivity;
import jp.co.elrelin.smt.remote03.guide.HandIdSetActivity;
import jp.co.elrelin.smt.remote03.guide.IDSendActivity;
import jp.co.elrelin.smt.remote03.guide.LightLoginBeginActivity;
import jp.co.elrelin.smt.remote03.jobs.JobStart;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;

/** The information screen and what the drawer reaches from the home screen (J25 to J28). */
@RunWith(RobolectricTestRunner.class)
public class InformationJobsTest {
    private JobStart start;
    private MainController home;

    @Before
    public void setUp() throws Exception {
        start = new JobStart();
        StubLight light = start.mesh.addLight("F0:AC:D7:00:00:01", 0x0B, 20307, 3, 5);
        start.registerLights(false);
        home = start.home(light);
    }

    @After
    public void tearDown() throws Exception {
        start.close();
    }

    @Test
    public void pingSettingsOfTheInformationScreenAreWhatTheAppReadsBack() {
        InforUpdateAct infor = openInfor();
        assertTrue(((ToggleButton) infor.findViewById(R.id.tb_info_ping_fe)).isChecked());
        infor.findViewById(R.id.tb_info_ping_70).performClick();
        infor.findViewById(R.id.tb_info_ping_fe).performClick();
        infor.findViewById(R.id.btn_infor_reture).performClick();
        assertTrue(infor.isFinishing());
        assertTrue(Constant.isNeedPingData);
        assertFalse(Constant.isNeedPingState);

        InforUpdateAct again = Robolectric.buildActivity(InforUpdateAct.class).setup().get();
        assertTrue(((ToggleButton) again.findViewById(R.id.tb_info_ping_70)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.tb_info_ping_fe)).isChecked());
    }

    @Test
    public void theOlderGuideSetsANewHomeIdAndClearsTheRegistrations() throws Exception {
        InforUpdateAct infor = openInfor();
        infor.findViewById(R.id.ll_info_update).performClick();
        assertTrue(InforUpdateAct.infor_flag);
        GuideIDActivity guide = next(infor, GuideIDActivity.class);
        guide.findViewById(R.id.btn_guide_id_custom_set).performClick();
        HandIdSetActivity hand = next(guide, HandIdSetActivity.class);
        ((EditText) hand.findViewById(R.id.et_set_id)).setText("43215678");
        hand.findViewById(R.id.bt_ensure).performClick();
        LightLoginBeginActivity begin = next(hand, LightLoginBeginActivity.class);
        begin.findViewById(R.id.bt_light_next).performClick();
        // the group table is rebuilt in the background, then the screen closes
        for (int i = 0; i < 100 && !begin.isFinishing(); i++) {
            Thread.sleep(50);
            start.idle(0);
        }

        assertEquals("4321", FileSpUtils.getInstance(begin).getStrRecordFromSP("HOMEID", ""));
        assertEquals("5678", FileSpUtils.getInstance(begin).getStrRecordFromSP("PASSWORD", ""));
        assertArrayEquals(BleUtil.int2byte(4321), MeshService.homeid);
        assertTrue(FileSpUtils.getInstance(begin).getGroupInfo("6").isEmpty());
        assertTrue(begin.isFinishing());
    }

    @Test
    public void theHomeIdBeaconRunsForItsTimeAndStops() throws Exception {
        InforUpdateAct infor = openInfor();
        infor.findViewById(R.id.ll_info_update).performClick();
        GuideIDActivity guide = next(infor, GuideIDActivity.class);
        guide.findViewById(R.id.btn_guide_id_send).performClick();
        IDSendActivity send = next(guide, IDSendActivity.class);
        send.findViewById(R.id.btn_id_send).performClick();

        // the advertiser MeshCommon took from the adapter
        Field field = MeshCommon.class.getDeclaredField("mBTAdvertiser");
        field.setAccessible(true);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf((BluetoothLeAdvertiser) field.get(MeshCommon.getInstance()));
        byte[] beacon = advertiser.getLastAdvertisingData().getManufacturerSpecificData().valueAt(0);
        assertArrayEquals(new byte[]{(byte) 0xF0, (byte) 0xFA, (byte) 0xD2, 0x04, 0, 0, '5', '6', '7', '8', 1},
                Arrays.copyOfRange(beacon, 3, 14));
        assertFalse(send.findViewById(R.id.btn_id_send).isEnabled());
        start.idle(49000);
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        start.idle(1000);
        assertEquals(0, advertiser.getAdvertisementRequestCount());
        assertTrue(send.findViewById(R.id.btn_id_send).isEnabled());
    }

    @Test
    public void mailToSupportCarriesTheLightsList() {
        home.findViewById(R.id.ll_menu_mail).performClick();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.txt_dialog_mesh_change_yes).performClick();

        Intent mail = start.nextStarted(home);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("11::255:"));
    }

    private InforUpdateAct openInfor() {
        home.findViewById(R.id.ll_menu_infor).performClick();
        return next(home, InforUpdateAct.class);
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = start.nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
