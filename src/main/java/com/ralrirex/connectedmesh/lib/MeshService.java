/*
 * Runs the mesh for the app. onCreate hands the Bluetooth manager to MeshCommon, PlMeshCentral and
 * PlMeshPeripheral and opens the GATT server, and the join methods then pick the central or
 * peripheral role. Every sender builds a payload that ends in sendDataEvent, which frames it and
 * routes it by join_mode. Most state is static and shared with those classes: the identity in
 * homeid, pwd and own_vAddr; join_mode, join_state and connection_st; and the group masks, which
 * insert_group_mask* fill and sendGroup_* flush and zero. The static senders reach the service
 * through instance and send nothing while it is null.
 */
package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.AppIdAttributesManagement;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.entity.RGBSyncEvent;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.Utils;

/**
 * The mesh core: sets the library up when MeshBlePresenter binds it, holds the mesh identity,
 * the device list and the selection caches, and sends every frame the app hands it, in the
 * peripheral role (the phone is the GATT server) or the central role (through a dongle, "Tiger"
 * mode). getInstance() is null until onCreate has run.
 */
public class MeshService extends Service {
    private static final String TAG = "MeshService";
    /**
     * The only route from the static senders to the service; it is set in onCreate and never reset
     * in this class.
     */
    private static MeshService instance;

    /* the phone's virtual address, written by MeshCommon from cmd 10 */
    public static byte[] own_vAddr = new byte[4];
    /* defaults are Settings' "0000" home id and password */
    public static byte[] homeid = new byte[4];
    /**
     * genMeshSetData copies at most its first 4 bytes; API_set_mesh_info replaces the array rather
     * than its contents.
     */
    public static byte[] pwd = "0000".getBytes();
    /**
     * Within this class it gates only the central path of sendDataEvent, and API_exit_mesh clears
     * it.
     */
    public static boolean connection_st = false;
    /**
     * Chooses the link in sendDataEvent. Each join method sets it and API_exit_mesh leaves it
     * unchanged, so after leaving, sends still take the last role's path.
     */
    public static int join_mode = Util.PL_JOIN_MODE_PERIPHERAL;
    public static int join_state = MeshCommon.PL_JOIN_STATE_IDLE;
    public static int device_num = 0;
    public static long startTime = 0;
    /**
     * All-ones virtual address. sendLightRequest compares against it to choose channel 42, and the
     * group, colour, ping and MAC frames always go to it.
     */
    public static byte[] broadcast_addr = {-1, -1, -1, -1};
    public static byte[] broadcast_mac_addr = {-1, -1, -1, -1, -1, -1};
    /**
     * Only the value 1 is tested here; it selects Util's longer timeout in
     * API_central_join_mesh_new.
     */
    public static int DONGLE_MODE = 0;

    public static List<DeviceBean> selected_list = new ArrayList<>();
    public static List<DeviceBean> unselected_list = new ArrayList<>();
    public static List<String> selected_mac_list = new ArrayList<>();
    public static List<String> unselected_mac_list = new ArrayList<>();

    /* 0x01 free, 0x00 used, one byte per group id */
    public static byte[] group_info = new byte[256];
    /* six chunks of a 6-byte bitmap, 48 groups a chunk (the layout of GroupBitBean.preBit) */
    public static byte[] group_mask = new byte[36];
    /**
     * Same layout as group_mask; insert_group_mask_side fills it and sendGroup_new_side flushes
     * and zeroes it.
     */
    public static byte[] group_mask_side = new byte[36];
    /* true until a light that knows the mask frames answers a ping (DeviceBean.update_group_version) */
    public static boolean group_all_old = true;

    public static boolean peripheral_stop_adv_after_welcome = false;
    /* the bytes of PlMeshPeripheral.sendDisconnect, which make a node drop the link */
    public static byte[] exit_cmd = {0x01, 0x15, 0x55};
    public static boolean flow_control_enable = false;
    public static boolean g_is_add_device = false;
    public static String g_add_device_str = "";
    public static boolean scan_mac_check = false;
    public static boolean scan_rssi_enable = false;
    public static boolean need_ask_join_method = false;

    /**
     * Outer radius in pixels for checkRGBResponse, which scales RING_RADIUS by it; while it is 0,
     * every reported point has radius 0.
     */
    public static int big_radius = 0;

    /**
     * May stay null, and each call to it in this class checks for null first.
     */
    public MeshCallback mCallback;
    /* data channels that go to mCallback; Byte, since MeshCommon looks up a boxed byte */
    public List<Byte> type_list = new ArrayList<>();
    public boolean g_central_joined = false;

    private final List<DeviceBean> deviceList = new ArrayList<>();
    private final IBinder binder = new LocalBinder();
    private BluetoothManager btManager;
    private BluetoothGattServer gattServer;
    /**
     * Bound to the main looper in onCreate, so centralScanTimeout runs on the main thread;
     * onDestroy removes everything still pending.
     */
    private Handler handler;
    /**
     * Last byte of genMeshSetData; API_set_mesh_info or setRssi replaces it.
     */
    private byte rssi = (byte) 0x92;

    /*
     * Request opcodes of the app's own light protocol (payload own_vAddr | opcode | ...). The
     * tree holds only the replies; each request is the reply's opcode less one, the pattern of
     * the status pair 0x70/0x71 (ControllerAct.get_light_status, MeshBlePresenter STATE_RESPONSE).
     */
    static final byte GROUP_ID_GET = (byte) 0xD6;    // answered by GROUP_RESPONSE 0xD7
    static final byte PRODUCT_ID_GET = (byte) 0x7F;  // answered by ID_PERIPHERAL 0x80
    /* Nothing in the tree names the discover-mode request; this value is this service's own. */
    static final byte START_DISCOVER_MODE = (byte) 0x99;
    /* Frame type of the join advert: MeshCommon resets the peripheral status for type 0x05. */
    static final byte ADV_TYPE_JOIN = 0x05;
    /* Frame type of the home id share advert of IDSendActivity, reused for the creation beacon. */
    static final byte ADV_TYPE_CREATE = 12;

    /* colour ball: 114 slices of 3.158 degrees (ColorBallControl) times 3 rings */
    static final int COLOR_SLICES = 0x72;
    static final double COLOR_SLICE_ANGLE = 3.158;
    /**
     * Fractions of big_radius per ring, outermost first. The ring is the map index divided by
     * COLOR_SLICES, so indexes 0 to 113 fall on the outer ring, 114 to 227 on the middle and 228
     * to 341 on the inner.
     */
    private static final float[] RING_RADIUS = {0.875f, 0.6f, 0.225f};

    /**
     * What onBind returns; a client bound in the same process casts the IBinder to it and calls
     * getService for direct access.
     */
    public class LocalBinder extends Binder {
        public MeshService getService() {
            return MeshService.this;
        }
    }

    public static MeshService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is published before the init calls below, so code they run can already reach
        // the service through getInstance().
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = btManager == null ? null : btManager.getAdapter();
        MeshCommon.getInstance().init(adapter);
        PlMeshCentral.getInstance().init(this);
        // PlMeshPeripheral gets the manager before openGattServer makes it the server's callback
        // object.
        PlMeshPeripheral.getInstance().setBluetoothManager(btManager);
        // openGattServer gives null when Bluetooth is off or not permitted; the peripheral role
        // then waits for the next start of the service.
        gattServer = btManager == null ? null : btManager.openGattServer(this, PlMeshPeripheral.getInstance());
        // Both peripheral calls need the server, so neither runs without it.
        if (gattServer != null) {
            PlMeshPeripheral.getInstance().setupServices(gattServer);
            PlMeshPeripheral.getInstance().init();
        }
        MeshJoinMethod.getInstance().init(getSharedPreferences("mesh_join_method", Context.MODE_PRIVATE));
        GroupNameManagement.getInstance().init(this);
        AppIdAttributesManagement.getInstance().init(this);
        LogUtil.d(TAG, "onCreate, gatt server " + (gattServer != null));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Leaves the mesh before the server closes, since API_exit_mesh cancels the peripheral
        // links through gattServer.
        API_exit_mesh();
        if (gattServer != null) {
            gattServer.close();
            gattServer = null;
        }
        // Drops every pending post on the handler, including a centralScanTimeout that is still
        // waiting.
        handler.removeCallbacksAndMessages(null);
        // instance stays: MeshCommon's advertising callbacks and the GATT callbacks that come
        // after the stop read getInstance() unchecked
        super.onDestroy();
    }

    // ------------------------------------------------------------------ mesh info and callbacks

    public void API_set_mesh_info(byte[] homeid, byte[] pwd, byte rssi) {
        MeshService.homeid = homeid;
        MeshService.pwd = pwd;
        this.rssi = rssi;
        MeshCommon.getInstance().setHomeidPassword(homeid, pwd);
        GroupNameManagement.getInstance().initMeshGroupNameInfo("" + Util.byte2int(homeid));
    }

    public void setRssi(byte rssi) {
        this.rssi = rssi;
    }

    /* the 4 bytes that Util.isMeshConnectable compares with a node's advert */
    public byte[] API_get_mesh_info() {
        // Returns the live static array, not a copy, so a caller writing to it changes the home id
        // used by genMeshSetData and the join advert.
        return homeid;
    }

    public void API_register_mesh_callback(MeshCallback callback) {
        mCallback = callback;
    }

    public void API_register_mesh_data_channel(byte channel) {
        // Registering a channel twice keeps a single entry; the byte is boxed and contains
        // compares by value.
        if (!type_list.contains(channel)) {
            type_list.add(channel);
        }
    }

    public void API_set_scan_rss_enable(boolean enable) {
        scan_rssi_enable = enable;
    }

    /* MeshBlePresenter's receiver reads the action only, so the address is logged, not sent */
    public void broadcastUpdate(String action, String address) {
        LogUtil.d(TAG, "broadcast " + action + " " + address);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    // ------------------------------------------------------------------ joining and leaving

    /* Tiger mode (a registered dongle) joins as central, otherwise the phone is the GATT server */
    public void API_join_mesh() {
        if (MainController.Tiger_mode) {
            API_central_join_mesh_new();
        } else {
            API_peripheral_join_mesh();
        }
    }

    public void API_peripheral_join_mesh() {
        // Cancelling the central timeout first keeps it from stopping the central scan and posting
        // 1002 in the middle of a peripheral join.
        handler.removeCallbacks(centralScanTimeout);
        join_mode = Util.PL_JOIN_MODE_PERIPHERAL;
        join_state = MeshCommon.PL_JOIN_STATE_PERIPHERAL;
        // The peripheral is initialised again before the join advert carrying homeid starts.
        PlMeshPeripheral.getInstance().init();
        MeshCommon.getInstance().startIBeaconAdvertise(homeid, ADV_TYPE_JOIN);
    }

    /**
     * Scans for connectable dongles of this home id (reported by PlMeshCentral as 1001). When the
     * scan time is over, 1002 tells MeshBlePresenter to pick one and connect; 1003 starts a scan.
     * A dongle being added (DONGLE_MODE 1) gets Util's longer addition timeout.
     */
    public void API_central_join_mesh_new() {
        // Removing before posting means a second call restarts the timer instead of adding a
        // second timeout.
        handler.removeCallbacks(centralScanTimeout);
        join_mode = Util.PL_JOIN_MODE_CENTRAL;
        join_state = MeshCommon.PL_JOIN_STATE_SCAN;
        if (mCallback != null) {
            // 1003 is posted before scanning starts, so the app hears of the scan before any 1001
            // result.
            mCallback.onMeshStatusChanged(1003, "");
        }
        PlMeshCentral.getInstance().scanConnectableDevices(true);
        handler.postDelayed(centralScanTimeout, DONGLE_MODE == 1
                ? Util.ADDITION_CENTRAL_JOIN_TIMEOUT : Util.DEFAULT_CENTRAL_JOIN_TIMEOUT);
    }

    private final Runnable centralScanTimeout = new Runnable() {
        @Override
        public void run() {
            PlMeshCentral.getInstance().scanConnectableDevices(false);
            // join_state returns to IDLE only if it is still SCAN, so a join that moved on during
            // the scan keeps its state; 1002 goes out either way.
            if (join_state == MeshCommon.PL_JOIN_STATE_SCAN) {
                join_state = MeshCommon.PL_JOIN_STATE_IDLE;
            }
            if (mCallback != null) {
                mCallback.onMeshStatusChanged(1002, "");
            }
        }
    };

    /**
     * Stops advertising and scanning and drops the links of both roles. No disconnect broadcast
     * goes out: MeshBlePresenter would answer it by joining again.
     */
    public void API_exit_mesh() {
        // Adverts and scans stop first. Then the GATT links of the current remote device and of
        // every backup device are cancelled, and only after that are the peripheral and the shared
        // flags reset; join_mode is not touched.
        handler.removeCallbacks(centralScanTimeout);
        MeshCommon.getInstance().stopAdvertise();
        PlMeshCentral.getInstance().scanDeinit(true);
        PlMeshCentral.getInstance().disconnect();
        PlMeshPeripheral.getInstance().clear(btManager);
        if (gattServer != null) {
            // remote_device may be null when no node is linked, and the backup list is walked
            // regardless.
            if (PlMeshPeripheral.remote_device != null) {
                gattServer.cancelConnection(PlMeshPeripheral.remote_device.device);
            }
            for (MeshCommon.MeshDevice dev : PlMeshPeripheral.MeshBackupDevList) {
                gattServer.cancelConnection(dev.device);
            }
        }
        PlMeshPeripheral.getInstance().init();
        MeshCommon.getInstance().meshExited();
        connection_st = false;
        join_state = MeshCommon.PL_JOIN_STATE_IDLE;
        g_central_joined = false;
    }

    /* forgets the mesh seen so far; callers leave the mesh first and join again later */
    public void clearMesh() {
        // own_vAddr is zeroed in place, so frames built afterwards carry four zero bytes as their
        // source until the address is written again; homeid and pwd are kept.
        deviceList.clear();
        device_num = 0;
        Arrays.fill(own_vAddr, (byte) 0);
        GroupNameManagement.getInstance().stopGroupNameUpdate();
    }

    /* RSSI refresh of the known nodes (PlMeshCentral scan type 4) */
    public void API_scan_dev(boolean enable) {
        PlMeshCentral.getInstance().scanHomeIdDevices(enable);
    }

    // ------------------------------------------------------------------ creating the mesh

    /**
     * Advertises the creation beacon that the lights in registration mode take their home id and
     * password from, until API_exit_create_mesh.
     */
    public void API_create_mesh() {
        // The beacon wraps genMeshSetData, so API_set_mesh_info and setRssi must come first;
        // otherwise the static defaults are advertised.
        byte[] setData = genMeshSetData();
        byte[] beacon = MeshCommon.getInstance().genCreateData(setData, setData.length);
        MeshCommon.getInstance().startIBeaconAdvertise(beacon, ADV_TYPE_CREATE);
    }

    public void API_exit_create_mesh() {
        MeshCommon.getInstance().stopAdvertise();
    }

    /**
     * The 11 bytes that PlMeshCentral sends behind 01 22 when a dongle is added: the layout of
     * IDSendActivity's share frame (vendor 0xFAF0 little-endian, home id, password), with the
     * RSSI threshold of setRssi in the last byte.
     */
    public byte[] genMeshSetData() {
        // Layout: bytes 0-1 vendor, 2-5 home id, 6-9 password, 10 rssi. A password shorter than 4
        // bytes leaves zeros and a longer one is cut; the default "0000" fills bytes 6-9 with
        // 0x30. homeid needs at least 4 bytes or the copy throws.
        byte[] data = new byte[11];
        data[0] = (byte) 0xF0;
        data[1] = (byte) 0xFA;
        System.arraycopy(homeid, 0, data, 2, 4);
        System.arraycopy(pwd, 0, data, 6, Math.min(4, pwd.length));
        data[10] = rssi;
        return data;
    }

    public int scanShareHomeIdResult(boolean enable) {
        return PlMeshCentral.getInstance().scanShareHomeIdResult(enable);
    }

    /* a receiver confirmed the shared home id: the share advert has done its job */
    public void stopRunableShareHomeid() {
        MeshCommon.getInstance().stopAdvertise();
    }

    // ------------------------------------------------------------------ device list

    /* the same mutable list every time; callers clear, add and sort it */
    public List<DeviceBean> API_get_list() {
        return deviceList;
    }

    public DeviceBean API_get_device_by_vaddr(byte[] vaddr) {
        // Linear search where the first match wins; returns null when no listed device has that
        // vaddr.
        for (DeviceBean bean : deviceList) {
            if (Util.compareVAddr(bean.getvAddr(), vaddr)) {
                return bean;
            }
        }
        return null;
    }

    /* btAddrStr is written by MeshCommon.GetPingResponse with Util.byte2BtAddr */
    public DeviceBean API_get_device_by_mac(byte[] mac) {
        // Only the first 6 bytes of mac are used, and the comparison ignores case.
        String addr = Util.byte2BtAddr(mac, 0, 6);
        for (DeviceBean bean : deviceList) {
            if (addr.equalsIgnoreCase(bean.getBtAddrStr())) {
                return bean;
            }
        }
        return null;
    }

    public int API_get_dev_num() {
        // Returns the static counter, not deviceList.size(); clearMesh zeroes it.
        return device_num;
    }

    /**
     * Pings every node: a data event to broadcast on channel 0xFE (the channel whose sending
     * PlMeshPeripheral times), answered on channel 0xFF (MeshCommon.GetPingResponse).
     */
    public void API_ping_all() {
        startTime = System.currentTimeMillis();
        // own_vAddr is cloned, so the ping payload keeps the address as it was at this moment.
        sendDataEvent(broadcast_addr, (byte) 0xFE, own_vAddr.clone());
    }

    // ------------------------------------------------------------------ sending

    /* the app's own frames: own_vAddr | opcode | ..., on the channel the caller names */
    public void API_send_user_defined_data(byte[] dstAddr, byte channel, byte[] data) {
        sendDataEvent(dstAddr, channel, data);
    }

    /* MeshFunc's access payloads go on channel 32 (MeshCommon hands channel 32 to funcDataHandler) */
    public void API_send_profile_data(byte[] dstAddr, byte[] accessPayload, int len) {
        // copyOf trims the payload to len, or pads it with zeros when len exceeds its length.
        sendDataEvent(dstAddr, (byte) 32, Arrays.copyOf(accessPayload, len));
    }

    /**
     * To a node by its MAC: channel 20 to broadcast with mac | 32 | access payload, the layout
     * that MeshFunc.funcDataHandler reads for channel 20.
     */
    public void API_send_btmac_profile_data(byte[] mac, byte[] accessPayload, int len) {
        // For len 3 the data is 10 bytes: mac at 0-5, 32 at 6 and the payload at 7-9. mac needs 6
        // bytes and accessPayload needs len bytes.
        byte[] data = new byte[6 + 1 + len];
        System.arraycopy(mac, 0, data, 0, 6);
        data[6] = 32;
        System.arraycopy(accessPayload, 0, data, 7, len);
        sendDataEvent(broadcast_addr, (byte) 20, data);
    }

    /* the vendor opcode is relative to the vendor range that MeshFunc.vendorSend takes off again */
    public int vendorSend(byte[] dstAddr, int unit, int opcode, byte[] payload) {
        // unit becomes a one-bit mask, e.g. unit 2 gives 0x0004. Both values are narrowed to
        // short, so unit must be 0 to 15. PL_OK is returned whatever MeshFunc does.
        MeshFunc.getInstance().vendorSend(dstAddr, (short) (1 << unit),
                (short) (opcode + MeshFunc.PL_PROFILE_CORE_OP_VENDOR_START), payload);
        return Util.PL_OK;
    }

    public void groupNameGet(byte[] vaddr, byte groupId) {
        MeshFunc.getInstance().groupNameGet(vaddr, groupId, false);
    }

    public void composGet(byte[] vaddr, int unit) {
        // Uses the same unit-to-bit mask as vendorSend.
        MeshFunc.getInstance().composGet(vaddr, (short) (1 << unit), false, (byte) 0);
    }

    public static void get_group_id(byte[] vaddr) {
        // Static, so it works without a reference to the service, but it sends nothing before
        // onCreate.
        sendLightRequest(vaddr, GROUP_ID_GET);
    }

    public static void get_product_id(byte[] vaddr) {
        sendLightRequest(vaddr, PRODUCT_ID_GET);
    }

    public void sendStartDiscoverMode(DeviceBean device) {
        sendLightRequest(device.getvAddr(), START_DISCOVER_MODE);
    }

    /* own_vAddr | opcode; the broadcast address takes channel 42, a node 32 (ControllerAct.setlight) */
    private static void sendLightRequest(byte[] vaddr, byte opcode) {
        // With no service no frame is built, and the result of sendDataEvent is dropped.
        if (instance == null) {
            return;
        }
        byte[] data = new byte[5];
        System.arraycopy(own_vAddr, 0, data, 0, 4);
        data[4] = opcode;
        instance.sendDataEvent(vaddr, Util.compareVAddr(vaddr, broadcast_addr) ? (byte) 42 : (byte) 32, data);
    }

    /**
     * Wraps a data event (03 | dst | channel | data) and hands it to the link of the current
     * role; the native library frames it (MeshCommon.sendEncry).
     */
    int sendDataEvent(byte[] dstAddr, byte channel, byte[] data) {
        // Returns PL_INPUT_ERR when no frame could be built, PL_MESH_NOT_JOINED when the central
        // link is down or the peripheral send gives nonzero, and PL_OK otherwise. The central path
        // reports PL_OK without a result from PlMeshCentral.
        byte[] frame = MeshCommon.makeDataEventLocalCmd2(dstAddr, channel, data);
        if (frame == null) {
            return Util.PL_INPUT_ERR;
        }
        if (join_mode == Util.PL_JOIN_MODE_CENTRAL) {
            if (!connection_st) {
                return Util.PL_MESH_NOT_JOINED;
            }
            PlMeshCentral.getInstance().sendBtDataEncry(frame);
            return Util.PL_OK;
        }
        // Every join_mode other than central uses the peripheral link.
        return PlMeshPeripheral.getInstance().sendBtDataEncry(frame) == 0 ? Util.PL_OK : Util.PL_MESH_NOT_JOINED;
    }

    // ------------------------------------------------------------------ group masks

    public static void insert_group_mask(int groupId) {
        setMaskBit(group_mask, groupId);
    }

    public static void insert_group_mask_side(int groupId) {
        setMaskBit(group_mask_side, groupId);
    }

    /* chunk groupId/48, byte (groupId%48)/8, bit groupId%8, as GroupBitBean.preBit packs them */
    private static void setMaskBit(byte[] mask, int groupId) {
        if (groupId < 0 || groupId >= mask.length * 8) {
            return;
        }
        // For groupId 100: chunk 2, byte (100 % 48) / 8 = 0, bit 4, so mask[12] |= 0x10. Ids 0 to
        // 287 fit the 36 bytes, and any other id is dropped.
        mask[(groupId / 48) * 6 + (groupId % 48) / 8] |= (byte) (1 << (groupId % 8));
    }

    /**
     * One frame for all groups of the mask: own_vAddr | opcode | a | b | 6-byte chunk | chunk
     * index (the frame of ControllerAct.send_groupBit_night), to broadcast on channel 32. Only
     * lights of the new group version read it, so it is skipped while every light is old; the
     * callers have sent each group its own frame before.
     */
    public static void sendGroup_new(int a, int b, int opcode) {
        if (!group_all_old) {
            sendMask(group_mask, a, b, opcode);
        }
        // Zeroed even when nothing was sent, so groups collected while every light is old never
        // carry into the next frame.
        Arrays.fill(group_mask, (byte) 0);
    }

    /* the same frame, sent whatever the light versions are */
    public static void sendGroup_new2(int a, int b, int opcode) {
        sendMask(group_mask, a, b, opcode);
        Arrays.fill(group_mask, (byte) 0);
    }

    public static void sendGroup_new_side(int a, int b, int opcode) {
        if (!group_all_old) {
            sendMask(group_mask_side, a, b, opcode);
        }
        Arrays.fill(group_mask_side, (byte) 0);
    }

    public static void sendGroup_new_side(int a, int b, int opcode, int groupId) {
        // Adds one group to the side mask and flushes it at once, together with any groups already
        // collected there.
        insert_group_mask_side(groupId);
        sendGroup_new_side(a, b, opcode);
    }

    private static void sendMask(byte[] mask, int a, int b, int opcode) {
        if (instance == null) {
            return;
        }
        // One frame goes out per chunk that has a bit set. With only group 100 set, a single frame
        // goes out with chunk index 2 in byte 13.
        for (int chunk = 0; chunk < mask.length / 6; chunk++) {
            byte[] bits = Arrays.copyOfRange(mask, chunk * 6, chunk * 6 + 6);
            if (Arrays.equals(bits, new byte[6])) {
                continue;
            }
            byte[] data = new byte[14];
            System.arraycopy(own_vAddr, 0, data, 0, 4);
            data[4] = (byte) opcode;
            data[5] = (byte) a;
            data[6] = (byte) b;
            System.arraycopy(bits, 0, data, 7, 6);
            data[13] = (byte) chunk;
            instance.sendDataEvent(broadcast_addr, (byte) 32, data);
        }
    }

    // ------------------------------------------------------------------ colour ball

    /* the colour ball's map (index to 12-bit RGB) is built in one place, Utils.initColorMap */
    public static void initColorMap() {
        Utils.initColorMap();
    }

    /* the colour of map index x to the lights of a group; y is the rate nibble of the frame */
    public void sendRGBdataByBall(int groupId, int x, int y) {
        // The map is built on first use.
        if (Utils.colorMap.isEmpty()) {
            initColorMap();
        }
        Integer rgb = Utils.colorMap.get(x);
        // An index missing from the map sends nothing.
        if (rgb == null) {
            return;
        }
        byte[] data = new byte[14];
        System.arraycopy(own_vAddr, 0, data, 0, 4);
        data[4] = (byte) 0xC2;
        // rgb holds 4 bits each of red, green and blue; with rgb 0xF80 and y 3, bytes 5 and 6
        // become 0xF8 and 0x03. Bytes 7 to 12 stay zero and byte 13 names the group.
        data[5] = (byte) (rgb >> 4);
        data[6] = (byte) ((rgb & 0x0F) << 4 | (y & 0x0F));
        data[13] = (byte) groupId;
        sendDataEvent(broadcast_addr, (byte) 32, data);
    }

    /**
     * A light's RGB state (4 bits a colour) back to the nearest point of the ball: the angle of
     * its slice and the radius of its ring, posted for the RGB screen.
     */
    public static void checkRGBResponse(byte r, byte g, byte b) {
        if (Utils.colorMap.isEmpty()) {
            initColorMap();
        }
        // Finds the nearest entry by squared distance over the low nibbles. Ties go to the lower
        // index, so the result does not depend on the map's iteration order.
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (Map.Entry<Integer, Integer> entry : Utils.colorMap.entrySet()) {
            int colour = entry.getValue();
            int dr = ((colour >> 8) & 0xF) - (r & 0xF);
            int dg = ((colour >> 4) & 0xF) - (g & 0xF);
            int db = (colour & 0xF) - (b & 0xF);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance || (distance == bestDistance && entry.getKey() < best)) {
                bestDistance = distance;
                best = entry.getKey();
            }
        }
        // For index 115: slice 1, angle (1 + 0.5) * 3.158 = 4.737, ring 1 at 0.6 of big_radius.
        // The half slice puts the angle at the middle of its slice.
        double angle = (best % COLOR_SLICES + 0.5) * COLOR_SLICE_ANGLE;
        int px = (int) (big_radius * RING_RADIUS[best / COLOR_SLICES]);
        EventBus.getDefault().post(new RGBSyncEvent(angle, px));
    }
}
