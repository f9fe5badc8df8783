/*
 * Walks the screens reached from the home screen's drawer (the information screen, both ID guides,
 * the remote-controller and beacon steps, the dongle login and the support mail) through
 * AppHarness and Robolectric. Each test asserts the preferences, MeshService.homeid, Bluetooth
 * shadows and statics its flow leaves behind. setUp registers one light and turns the 0xFE ping
 * preference on before the home screen opens. Each test moves between screens with next(), which
 * takes the activity the previous one started and checks its class. Flows that finish in
 * background work are waited out with bounded loops of real sleeps and looper idling.
 */
package jp.co.elrelin.smt.remote03.act.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.BleUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import jp.co.elrelin.smt.remote03.AppHarness;
import jp.co.elrelin.smt.remote03.MainActivity;
import jp.co.elrelin.smt.remote03.guide.GuideIDActivity;
import jp.co.elrelin.smt.remote03.guide.HandIdSetActivity;
import jp.co.elrelin.smt.remote03.guide.IDSendActivity;
import jp.co.elrelin.smt.remote03.guide.LightGroupChooseActivity_1;
import jp.co.elrelin.smt.remote03.guide.LightHandLoginActivity;
import jp.co.elrelin.smt.remote03.guide.LightLoginBeginActivity;
import jp.co.elrelin.smt.remote03.guide.LightLoginRemindActivity;
import jp.co.elrelin.smt.remote03.guide.RemoteControlActivity;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubDongle;
import jp.co.elrelin.smt.stubs.device.StubLight;
import jp.co.elrelin.smt.stubs.device.StubMesh;
import jp.co.elrelin.smt.stubs.device.StubRemote;

/** The information screen and what the drawer reaches from the home screen (J25 to J28). */
@RunWith(RobolectricTestRunner.class)
public class InformationJobsTest {
    private AppHarness start;
    private MainController home;

    @Before
    public void setUp() throws Exception {
        start = new AppHarness().setUp();
        StubLight light = start.registeredLight("F0:AC:D7:00:00:01", 0x0B, 0);
        // The preference is written before the home screen opens, so the information screen starts
        // with the 0xFE toggle on.
        start.app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isPing_fe", true).commit();
        home = start.home(light);
    }

    @Test
    public void pingSettingsOfTheInformationScreenAreWhatTheAppReadsBack() {
        InforUpdateAct infor = openInfor();
        assertTrue(((ToggleButton) infor.findViewById(R.id.tb_info_ping_fe)).isChecked());
        // Turning 0x70 on and 0xFE off, then returning, sets Constant.isNeedPingData and clears
        // Constant.isNeedPingState; a second visit shows the same toggles read back.
        infor.findViewById(R.id.tb_info_ping_70).performClick();
        infor.findViewById(R.id.tb_info_ping_fe).performClick();
        infor.findViewById(R.id.btn_infor_reture).performClick();
        assertTrue(infor.isFinishing());
        assertTrue(Constant.isNeedPingData);
        assertFalse(Constant.isNeedPingState);

        InforUpdateAct again = openInfor();
        assertTrue(((ToggleButton) again.findViewById(R.id.tb_info_ping_70)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.tb_info_ping_fe)).isChecked());
    }

    @Test
    public void theOlderGuideSetsANewHomeIdAndClearsTheRegistrations() throws Exception {
        InforUpdateAct infor = openInfor();
        infor.findViewById(R.id.ll_info_update).performClick();
        // Opening the update entry sets the static InforUpdateAct.infor_flag before the guide
        // starts.
        assertTrue(InforUpdateAct.infor_flag);
        GuideIDActivity guide = next(infor, GuideIDActivity.class);
        guide.findViewById(R.id.btn_guide_id_custom_set).performClick();
        HandIdSetActivity hand = next(guide, HandIdSetActivity.class);
        ((EditText) hand.findViewById(R.id.et_set_id)).setText("43215678");
        // The eight digits split in two: 43215678 stores HOMEID 4321 and PASSWORD 5678, and
        // MeshService.homeid becomes int2byte(4321).
        hand.findViewById(R.id.bt_ensure).performClick();
        LightLoginBeginActivity begin = next(hand, LightLoginBeginActivity.class);
        begin.findViewById(R.id.bt_light_next).performClick();
        // the group table is rebuilt in the background, then the screen closes
        for (int i = 0; i < 100 && !begin.isFinishing(); i++) {
            // Up to 100 rounds of a 50 ms real sleep (about 5 s), each followed by idle(0) to run
            // the main-looper tasks the background work posted. The loop stops as soon as the
            // screen finishes.
            Thread.sleep(50);
            start.idle(0);
        }

        assertEquals("4321", FileSpUtils.getInstance(begin).getStrRecordFromSP("HOMEID", ""));
        assertEquals("5678", FileSpUtils.getInstance(begin).getStrRecordFromSP("PASSWORD", ""));
        assertArrayEquals(BleUtil.int2byte(4321), MeshService.homeid);
        // An empty group 6 shows that the earlier registrations were cleared.
        assertTrue(FileSpUtils.getInstance(begin).getGroupInfo("6").isEmpty());
        assertTrue(begin.isFinishing());
    }

    /* the older guide's own branch (not an information update), which nothing in the app starts */
    @Test
    public void theOlderGuideSetsTheIdRegistersALightAndEndsOnTheHomeScreen() throws Exception {
        // Built directly because nothing in the app starts this branch; the other-machine button
        // leads through a hand-set ID to the light login.
        GuideIDActivity guide = Robolectric.buildActivity(GuideIDActivity.class).setup().get();
        guide.findViewById(R.id.btn_guide_id_other_machine_set_finished).performClick();
        HandIdSetActivity hand = next(guide, HandIdSetActivity.class);
        ((EditText) hand.findViewById(R.id.et_set_id)).setText("43215678");
        hand.findViewById(R.id.bt_ensure).performClick();
        LightLoginBeginActivity begin = next(hand, LightLoginBeginActivity.class);
        begin.findViewById(R.id.bt_light_next).performClick();
        LightLoginRemindActivity remind = next(begin, LightLoginRemindActivity.class);
        remind.findViewById(R.id.bt_light_remind_next).performClick();
        LightHandLoginActivity login = next(remind, LightHandLoginActivity.class);
        login.findViewById(R.id.bt_light_login).performClick();
        // 5 s of looper time for the login step before the same-group choice.
        start.idle(5000);
        login.findViewById(R.id.bt_light_same_group).performClick();
        LightGroupChooseActivity_1 choose = next(login, LightGroupChooseActivity_1.class);

        // a light that took the new home id links to the app; Rescan lists it
        StubMesh mesh = new StubMesh(BleUtil.int2byte(4321), "5678".getBytes());
        StubLight light = mesh.addLight("F0:AC:D7:00:00:09", 0x0B, 20307, 3, 5);
        assertTrue(mesh.connect(light, 10000));
        start.pump();
        choose.findViewById(R.id.btn_rescan).performClick();
        // Thirty rounds of 250 ms app idle and five mesh steps let the scan results and the mesh's
        // answers interleave.
        for (int i = 0; i < 30; i++) {
            start.idle(250);
            mesh.pump(5);
        }
        ListView list = choose.findViewById(R.id.lv_light_group_choose);
        assertEquals(1, list.getAdapter().getCount());
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.cb_item_group_different)).setChecked(true);
        // The checkbox is set on a view the adapter built for position 0. Finish then registers
        // the light, with mesh.pump and 17 s of idle for the registration to complete.
        choose.findViewById(R.id.btn_finish).performClick();
        mesh.pump(100);
        start.idle(17000);

        assertEquals("4321", FileSpUtils.getInstance(choose).getStrRecordFromSP("HOMEID", ""));
        // The MAC is stored in lower case in group 6.
        assertTrue(FileSpUtils.getInstance(choose).getGroupInfo("6").contains("f0:ac:d7:00:00:09"));
        MainActivity once = next(choose, MainActivity.class);
        // Tapping the first-run page clears isShow and moves on to the home screen.
        once.findViewById(R.id.ll).performClick();
        assertFalse(once.getSharedPreferences("first_pref", Context.MODE_PRIVATE).getBoolean("isShow", true));
        next(once, MainController.class);
    }

    @Test
    public void aRemoteControllersIdIsTakenAndARescanOfAnIdItCannotTakeKeepsIt() {
        ActivityController<RemoteControlActivity> remote = remoteStep();
        ShadowBluetoothLeScanner scanner = scanner(remote.get());
        remote.get().findViewById(R.id.bt_rc_start).performClick();
        // The callback the scanner shadow holds is fed a StubRemote result carrying ID 20240917,
        // and the button shows it as read.
        scanner.getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new StubRemote("C0:00:00:00:00:01", "20240917").sendId());
        assertEquals("ID: 20240917", ((TextView) remote.get().findViewById(R.id.bt_id)).getText().toString());
        // a rescan hears a remote whose home id has five digits
        remote.get().findViewById(R.id.bt_rc_start).performClick();
        scanner.getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new StubRemote("C0:00:00:00:00:02", "123450917").sendId());
        // The rescan's ID splits as 12345 and 0917, which does not fit the four-digit home id, so
        // Next keeps the first: HOMEID 2024, PASSWORD 0917 and MeshService.homeid int2byte(2024).
        remote.get().findViewById(R.id.bt_rc_next).performClick();

        assertEquals("2024", FileSpUtils.getInstance(remote.get()).getStrRecordFromSP("HOMEID", ""));
        assertEquals("0917", FileSpUtils.getInstance(remote.get()).getStrRecordFromSP("PASSWORD", ""));
        assertArrayEquals(BleUtil.int2byte(2024), MeshService.homeid);
    }

    @Test
    public void backBeforeARemoteControllerIsHeardLeavesNoScanRunning() {
        ActivityController<RemoteControlActivity> remote = remoteStep();
        remote.get().findViewById(R.id.bt_rc_start).performClick();
        remote.get().findViewById(R.id.bt_rc_back).performClick();
        // The 5 s idle runs any delayed stop; the test then asserts that no scan callback stays
        // registered once the activity is destroyed.
        remote.destroy();   // as Android does after finish()
        start.idle(5000);
        assertTrue(scanner(remote.get()).getScanCallbacks().isEmpty());
    }

    /* the information update's ID guide, on to taking the ID from a remote controller */
    private ActivityController<RemoteControlActivity> remoteStep() {
        InforUpdateAct infor = openInfor();
        infor.findViewById(R.id.ll_info_update).performClick();
        GuideIDActivity guide = next(infor, GuideIDActivity.class);
        guide.findViewById(R.id.btn_guide_id_receive).performClick();
        // Built through an ActivityController from the intent the guide started, so tests can
        // destroy the activity later.
        return Robolectric.buildActivity(RemoteControlActivity.class, shadowOf(guide).getNextStartedActivity()).setup();
    }

    private static ShadowBluetoothLeScanner scanner(Activity activity) {
        // The scanner comes from the BluetoothManager's adapter, the one the activity reaches, so
        // its shadow shows the callbacks the activity registered.
        return shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner());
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
        // Read by reflection because the advertiser is held in a private field; its shadow keeps
        // the last advertising data and the count of running advertisements.
        field.setAccessible(true);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf((BluetoothLeAdvertiser) field.get(MeshCommon.getInstance()));
        byte[] beacon = advertiser.getLastAdvertisingData().getManufacturerSpecificData().valueAt(0);
        // Bytes 3 to 13 of the first manufacturer-specific entry are compared with fixed bytes
        // that include the password digits 5678.
        assertArrayEquals(new byte[]{(byte) 0xF0, (byte) 0xFA, (byte) 0xD2, 0x04, 0, 0, '5', '6', '7', '8', 1},
                Arrays.copyOfRange(beacon, 3, 14));
        // The send button stays disabled while the beacon runs. After 49 s one advertisement is
        // still running; by 50 s none is, and the button is enabled again.
        assertFalse(send.findViewById(R.id.btn_id_send).isEnabled());
        start.idle(49000);
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        start.idle(1000);
        assertEquals(0, advertiser.getAdvertisementRequestCount());
        assertTrue(send.findViewById(R.id.btn_id_send).isEnabled());
    }

    @Test
    public void aDongleNearbyIsRegisteredAndTigerModeIsOn() throws Exception {
        // The dongle gets the harness's home id: AppHarness.HOMEID parsed as an integer and
        // converted by int2byte.
        StubDongle dongle = new StubDongle("F0:AC:D7:00:00:4A", BleUtil.int2byte(Integer.parseInt(AppHarness.HOMEID)));
        DongleGattLink.attach(dongle);
        InforUpdateAct infor = openInfor();
        infor.findViewById(R.id.ll_dongle).performClick();
        DongleLoginStartAct begin = next(infor, DongleLoginStartAct.class);
        begin.findViewById(R.id.txt_dongle_start_next).performClick();
        // Built through an ActivityController so that finally can destroy the activity.
        ActivityController<DongleLoginMainAct> login = Robolectric.buildActivity(DongleLoginMainAct.class,
                shadowOf(begin).getNextStartedActivity()).setup();
        try {
            login.get().findViewById(R.id.txt_dongle_login).performClick();
            // create 6 s, scan and join, ping and product id, then the login check 10 s after the join
            for (int i = 0; i < 250 && !login.get().isFinishing(); i++) {
                // Each round re-advertises the dongle, sleeps 2 ms of real time and idles 100 ms.
                // The 250 rounds give at most 25 s of looper time and stop once the login screen
                // finishes.
                DongleGattLink.advertise(dongle);
                Thread.sleep(2);
                start.idle(100);
            }
            assertTrue(dongle.joined);
            DongleLoginOverAct over = next(login.get(), DongleLoginOverAct.class);
            assertEquals(View.VISIBLE, over.findViewById(R.id.ll_dongle_success).getVisibility());
            assertTrue(FileSpUtils.getInstance(over).getGroupInfo("6").contains("f0:ac:d7:00:00:4a"));
            // Success stores the tiger_mode preference; the static MainController.Tiger_mode is
            // checked after the activity is destroyed.
            assertTrue(FileSpUtils.getInstance(over).getbolRecordFromSP("tiger_mode", false));
        } finally {
            login.destroy();    // as Android does after finish(): it leaves the event bus
        }
        assertTrue(MainController.Tiger_mode);
    }

    @Test
    @Config(qualifiers = "ja")      // the mail entry shows in Japanese only
    public void mailToSupportCarriesTheLightsList() {
        home.findViewById(R.id.ll_menu_mail).performClick();
        Dialog privacy = ShadowDialog.getLatestDialog();
        // The mail entry first shows a privacy dialog; choosing yes starts a SENDTO intent with an
        // empty mailto: address.
        privacy.findViewById(R.id.txt_dialog_mesh_change_yes).performClick();

        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must list the registered light; on failure the assertion message shows the
        // whole body.
        assertTrue(body, body.contains("11:136.1.2:0:"));
    }

    private InforUpdateAct openInfor() {
        // The information entry is in the home screen's drawer, so the click starts InforUpdateAct
        // from home.
        home.findViewById(R.id.ll_menu_infor).performClick();
        return next(home, InforUpdateAct.class);
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        // follow gives the next activity started from `from`; a wrong class fails the assertion
        // before the cast can throw.
        Activity next = start.follow(from);
        assertEquals(type, next.getClass());
        return type.cast(next);
    }
}
