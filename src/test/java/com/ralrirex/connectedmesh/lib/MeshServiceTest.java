/*
 * Robolectric tests that drive MeshService through its API_ methods against a StubMesh holding two
 * StubLight objects. They check what the app side sees: static MeshService fields, the device
 * list, callback statuses, channel payloads and local broadcasts. setUp gives each test a new
 * process, an enabled adapter, and a created service with a recording callback and receiver. It
 * also sets mesh info that matches the StubMesh's home id and password. Tests then join, create or
 * scan as central, and move frames with pump, which takes turns between the main looper and the
 * mesh until both are quiet.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.elrelin.smt.remote03.AppHarness;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.stubs.device.StubLight;
import jp.co.elrelin.smt.stubs.device.StubMesh;

/** The mesh core with stand-in lights linked to the app's GATT server (peripheral role). */
@RunWith(RobolectricTestRunner.class)
public class MeshServiceTest {
    /**
     * The action strings the receiver listens for. broadcasts records each one as it arrives, in
     * order.
     */
    private static final String CONNECTED = "com.example.bluetooth.le.LOCAL_GATT_SERVER_CONNECTED";
    private static final String DISCONNECTED = "com.example.bluetooth.le.LOCAL_GATT_SERVER_DISCONNECTED";
    private static final String MESHINFO = "com.example.bluetooth.le.MESHINFO_UPDATE";

    /**
     * The same home id and password go to API_set_mesh_info and to the StubMesh, which lets the
     * join succeed. The beacon test expects both byte for byte.
     */
    private final byte[] homeid = {(byte) 0xD2, 0x04, 0, 0};
    private final byte[] pwd = "5678".getBytes();
    /**
     * Filled by the callback in arrival order. The central join test compares it as an exact list,
     * so any extra status fails that test.
     */
    private final List<Integer> statuses = new ArrayList<>();
    /**
     * Every onDataReceived payload. The data test reads the last one as the light's reply.
     */
    private final List<byte[]> channelData = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };
    private ServiceController<MeshService> controller;
    private MeshService service;
    private StubMesh mesh;
    private StubLight a;
    private StubLight b;

    @Before
    public void setUp() {
        AppHarness.newProcess();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        controller = Robolectric.buildService(MeshService.class).create();
        // The instance Robolectric just created. The tests call it directly instead of binding.
        service = MeshService.getInstance();
        service.API_register_mesh_callback(new MeshCallback() {
            @Override
            public void onMeshStatusChanged(int status, String address) {
                statuses.add(status);
            }

            @Override
            public void onDataReceived(byte channel, byte[] payload, boolean broadcast) {
                channelData.add(payload);
            }
        });
        // Channel 0x20, which is 32, the channel the data test sends on and expects its reply
        // from.
        service.API_register_mesh_data_channel((byte) 0x20);
        IntentFilter filter = new IntentFilter(CONNECTED);
        filter.addAction(DISCONNECTED);
        filter.addAction(MESHINFO);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service.API_set_mesh_info(homeid, pwd, (byte) 0x92);
        // Tiger_mode is static, so it is reset here after the central join test sets it to true.
        // With false, API_join_mesh takes the peripheral path that StubMesh.connect links to.
        MainController.Tiger_mode = false;
        mesh = new StubMesh(homeid, pwd);
        // As the ping test shows, addLight's last three numbers become the product id (the first
        // of them) and the version text joined by dots. For b, 29, 3, 4 give productId 29 and
        // "29.3.4".
        a = mesh.addLight("F0:AC:D7:00:00:01", 0x0F, 136, 1, 2);
        b = mesh.addLight("F0:AC:D7:00:00:02", 0x1D, 29, 3, 4);
    }

    @After
    public void tearDown() {
        // Destroys the service built in setUp, so the next test creates its own.
        controller.destroy();
    }

    @Test
    public void joiningTakesTheLightsAddressAndDeviceListAndNeedsThePassword() throws Exception {
        // A mesh with the same home id but password "0000" must not get its light linked within
        // its limit.
        StubMesh other = new StubMesh(homeid, "0000".getBytes());
        service.API_join_mesh();
        assertFalse(other.connect(other.addLight("F0:AC:D7:00:00:09", 0x0F, 136, 1, 2), 2000));
        assertFalse(MeshService.connection_st);
        // Runs anything the failed attempt posted before the real join starts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mesh.connect(a, 10000));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MeshService.connection_st);
        // own_vAddr is the service's address after joining through a. device_num is 2, counting
        // both lights without any ping.
        assertArrayEquals(new byte[]{1, 0, 0, (byte) 0x80}, MeshService.own_vAddr);
        assertEquals(2, MeshService.device_num);
        assertEquals(2, service.API_get_dev_num());
        // The GATT server's linked device is light a, the one connect was called with.
        assertEquals(a.device, PlMeshPeripheral.remote_device.device);
        assertTrue(statuses.containsAll(Arrays.asList(6, 7)));
        assertTrue(broadcasts.containsAll(Arrays.asList(CONNECTED, MESHINFO)));
    }

    @Test
    public void aPingFillsTheDeviceListFromTheReplies() throws Exception {
        join();
        service.API_ping_all();
        pump();

        assertEquals(2, service.API_get_list().size());
        // The MAC goes in with its bytes reversed from the text form: F0:AC:D7:00:00:02 becomes 2,
        // 0, 0, D7, AC, F0.
        DeviceBean bean = service.API_get_device_by_mac(new byte[]{2, 0, 0, (byte) 0xD7, (byte) 0xAC, (byte) 0xF0});
        assertNotNull(bean);
        assertArrayEquals(b.getVaddr(), bean.getvAddr());
        assertEquals("29.3.4", bean.ver);
        assertEquals(29, bean.productId);
        // Looking b up by vaddr returns the same bean as looking it up by MAC.
        assertEquals(bean, service.API_get_device_by_vaddr(b.getVaddr()));
        assertTrue(statuses.contains(8));
    }

    @Test
    public void userDefinedDataReachesTheLightAsBuiltAndItsReplyTheRegisteredChannel() throws Exception {
        join();
        // 12 bytes: the service's own vaddr, 0xC0, then 0, 5, 7 and four zero bytes.
        byte[] set = {MeshService.own_vAddr[0], MeshService.own_vAddr[1], MeshService.own_vAddr[2],
                MeshService.own_vAddr[3], (byte) 0xC0, 0, 5, 7, 0, 0, 0, 0};
        service.API_send_user_defined_data(b.getVaddr(), (byte) 32, set);
        // Keeps the first five bytes and replaces 0xC0 with 0x70.
        byte[] get = Arrays.copyOf(set, 5);
        get[4] = 0x70;
        service.API_send_user_defined_data(b.getVaddr(), (byte) 32, get);
        pump();

        // The first frame b got is exactly what makeDataEventLocalCmd2 builds from set, and a got
        // nothing, so only the addressed light receives it.
        assertArrayEquals(MeshCommon.makeDataEventLocalCmd2(b.getVaddr(), (byte) 32, set), b.received().get(0));
        assertTrue(a.received().isEmpty());
        assertTrue(b.on);
        byte[] status = channelData.get(channelData.size() - 1);
        assertArrayEquals(b.getVaddr(), Arrays.copyOf(status, 4));
        // The reply starts with b's vaddr, then 0x71 followed by the 5 and 7 that set carried.
        assertArrayEquals(new byte[]{0x71, 5, 7}, Arrays.copyOfRange(status, 4, 7));
    }

    @Test
    public void createMeshAdvertisesHomeIdAndPasswordUntilItsExit() throws Exception {
        // Leaves any mesh first, so create starts from an idle service. The rssi set next becomes
        // the beacon's last byte.
        service.API_exit_mesh();
        service.setRssi((byte) -110);
        service.API_create_mesh();

        // the advertiser MeshCommon took from the adapter (its singleton outlives the test's adapter)
        Field field = MeshCommon.class.getDeclaredField("mBTAdvertiser");
        field.setAccessible(true);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf((BluetoothLeAdvertiser) field.get(MeshCommon.getInstance()));

        // One advertisement after create, and none after API_exit_create_mesh below.
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        AdvertiseData data = advertiser.getLastAdvertisingData();
        byte[] beacon = data.getManufacturerSpecificData().get(0);
        // Checked byte for byte: five fixed leading bytes, the four home id bytes, the password
        // characters '5' to '8', and the rssi -110.
        assertArrayEquals(new byte[]{(byte) 0xC0, (byte) 0xFF, 12, (byte) 0xF0, (byte) 0xFA,
                homeid[0], homeid[1], homeid[2], homeid[3], '5', '6', '7', '8', (byte) -110}, beacon);
        service.API_exit_create_mesh();
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }

    @Test
    public void centralJoinScansAndReportsTheScanEnd() {
        // With Tiger_mode true, API_join_mesh scans as central. 1003 is reported at once, and 1002
        // only after the looper clock passes DEFAULT_CENTRAL_JOIN_TIMEOUT.
        MainController.Tiger_mode = true;
        service.API_join_mesh();
        assertEquals(Util.PL_JOIN_MODE_CENTRAL, MeshService.join_mode);
        assertEquals(Arrays.asList(1003), statuses);
        // idleFor moves the main looper's clock forward, so the timeout fires without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Util.DEFAULT_CENTRAL_JOIN_TIMEOUT));
        assertEquals(Arrays.asList(1003, 1002), statuses);
    }

    @Test
    public void aLostLinkClearsTheListAndTellsTheApp() throws Exception {
        join();
        service.API_ping_all();
        pump();
        // The list is full first, so the empty list below shows that the lost link cleared it.
        assertEquals(2, service.API_get_list().size());

        // The lost link's callbacks run on the main looper, hence the idle before the checks.
        mesh.linkLost();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.API_get_list().isEmpty());
        assertFalse(MeshService.connection_st);
        assertTrue(statuses.contains(5));
        assertTrue(broadcasts.contains(DISCONNECTED));
    }

    private void join() throws InterruptedException {
        service.API_join_mesh();
        // connect returns false when a does not link within the limit passed, which fails the
        // calling test.
        assertTrue(mesh.connect(a, 10000));
        pump();
    }

    /* runs the app's main thread and the mesh until no frame is left on the air */
    private void pump() throws InterruptedException {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (mesh.pump(300) > 0);
        // One more idle after the mesh goes quiet, so callbacks posted by the last frames run
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
