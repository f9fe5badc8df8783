/*
 * Connects the app's lighting screens to a bound mesh Bluetooth service and keeps their models in
 * step with what the mesh reports. Binding the service leads to registerBle, which installs a
 * callback and data channels. Incoming payloads are dispatched on byte 4 to update the shared
 * MeshService device list or MainController's LightItem models, and the view is then refreshed;
 * other outcomes are posted as EventBus events. Local GATT broadcasts drive a chain of delayed
 * tasks on one Handler (ping, product-id recovery, group query, reconnect), and each stage cancels
 * the pending ones so a new connection state restarts the chain. getInstance(Context) must run
 * before the no-argument getInstance, which otherwise returns null.
 */
package com.ralrirex.connectedmesh.lib;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.event.ConnectEvent;
import jp.co.elrelin.smt.remote03.event.DisconnectEvent;
import jp.co.elrelin.smt.remote03.event.MeshInfoUpdateEvent;
import jp.co.elrelin.smt.remote03.event.SideRgbEvent;
import jp.co.elrelin.smt.remote03.event.SyncPingEvent;
import jp.co.elrelin.smt.remote03.event.SyncResponseEvent;
import jp.co.elrelin.smt.remote03.event.TigerConnectEvent;
import jp.co.elrelin.smt.remote03.event.TigerScanResultEvent;
import jp.co.elrelin.smt.remote03.event.UpadteDeviceListEvent;
import jp.co.elrelin.smt.remote03.guide.BleUtil;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.UserInfo;
import jp.co.elrelin.smt.remote03.utils.UtilDeviceFW;

/**
 * Process-wide singleton; constructing it binds the service and registers the broadcast receiver
 * at once, so creating the instance already has side effects.
 */
public class MeshBlePresenter {

    private final String TAG = "MeshBlePresenter";
    /**
     * Set from MeshService.getInstance() when the binding connects and reset to null when it
     * drops; ping_runnable checks it before pinging.
     */
    protected MeshService service;
    /**
     * While true, the GATT receiver drops every broadcast, so no connect, list or disconnect
     * handling happens.
     */
    private boolean is_send_event = false;
    /**
     * Static flag read by the disconnect branch: while true, disconnect broadcasts are ignored.
     * The runnable field below clears it.
     */
    public static boolean isConnecting = false;
    /**
     * Holds the result of the last bindService call; unbind() only unbinds when it is true.
     */
    public boolean isBindService = false;
    /**
     * Raised on every GATT connect broadcast and lowered again 10 seconds later by
     * is_handler_runnable.
     */
    public static boolean isHandleFlag=false;
    /**
     * Preferences holding per-device colour values under the key "<address>:rgb", read by
     * restore_rgb.
     */
    private SharedPreferences sp;
    private MeshResponseInterface meshResponseInterface;

    private Context gContext;

    /**
     * Devices seen by onScannedTigerDevice, without duplicates; status 1002 reads them and status
     * 1003 clears them.
     */
    private List<BluetoothDevice> scan_tiger_mac_list = new ArrayList<>();

    /**
     * Response codes compared with payload byte 4 in onDataReceived; each code selects how the
     * rest of the payload is parsed.
     */
    private final byte ID_PERIPHERAL = (byte) 0x80;
    private final byte GROUP_RESPONSE = (byte) 0xD7; // Group Response
    private final byte STATE_RESPONSE = (byte) 0x71; // State Response
    private final byte STATE_RESPONSE_FD = (byte) 0x35; // State Response (FD)
    private final byte RGB_STATE_RESPONSE = (byte) 0x77; // RGB State Response
    private final byte LC615_STATE_RESPONSE = (byte) 0x75; // LC615 State Response

    private final byte ALL_CONTROL_STATE_RESPONSE = (byte) 0xC0; // All Control State Response
    private final byte MOVING_RESPONSE = (byte) 0x67;
    private final byte MOVING_SCENE_RESPONSE = (byte) 0x45;
    private final byte LU_SENSOR_RESPONSE = (byte) 0x62;

    /**
     * Created on the constructing thread's looper; every delayed task in this class is posted
     * here, so removeCallbacks on mHandler is what cancels pending work.
     */
    private Handler mHandler = new Handler();
    private Handler nHandler = new Handler();
    private Handler reconnect_handler = new Handler();

    private MainController mainController;

    /**
     * Returns the field itself rather than a copy, so changes made by callers are seen by the scan
     * matching.
     */
    public List<BluetoothDevice> getScan_tiger_mac_list() {
        return scan_tiger_mac_list;
    }

    /**
     * Replaces the list reference; later scan results are added to the list passed in.
     */
    public void setScan_tiger_mac_list(List<BluetoothDevice> scan_tiger_mac_list) {
        this.scan_tiger_mac_list = scan_tiger_mac_list;
    }

    public void setMeshResponseInterface(MeshResponseInterface meshResponseInterface) {
        this.meshResponseInterface = meshResponseInterface;
    }

    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    /**
     * Clears isConnecting so later disconnect broadcasts are handled again.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            isConnecting = false;
        }
    };

    public boolean is_send_event() {
        return is_send_event;
    }

    public void setIs_send_event(boolean is_send_event) {
        this.is_send_event = is_send_event;
    }

    private Intent meshIntent;

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed; once connected,
     * serviceConnectionCallback calls registerBle. The receiver is registered with
     * LocalBroadcastManager, so it only receives broadcasts sent within this process.
     */
    public void BLE_Init(Context context){
        Log.e("==jk==","BLE_Init");
        // Kept so that bind() can rebind later with the same intent.
        meshIntent = new Intent(context, MeshService.class);
        isBindService = context.bindService(meshIntent, serviceConnectionCallback, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(context).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    private static MeshBlePresenter meshBlePresenter;


    /**
     * Private so that instances come only from getInstance(Context).
     */
    private MeshBlePresenter(Context context) {
        this.gContext = context;
        sp = context.getSharedPreferences("ble-light-sp",
                Context.MODE_PRIVATE);
        BLE_Init(context);
    }


    /**
     * Only the context from the first call is kept; later calls return the existing instance and
     * ignore their argument.
     */
    public static MeshBlePresenter getInstance(Context context){
        if (meshBlePresenter == null){
            meshBlePresenter = new MeshBlePresenter(context);
        }
        return meshBlePresenter;
    }

    /**
     * Returns null before the first getInstance(Context) call and after unbind2 clears the
     * instance.
     */
    public static MeshBlePresenter getInstance(){
        return meshBlePresenter;
    }

    /**
     * Registered with the service in registerBle; all mesh data and status reports arrive through
     * it.
     */
    private final MeshCallback mcallback = new MeshCallback() {

        @Override
        public void onDataReceived(byte sno, byte[] payload, boolean adv_flag) {

            LogUtil.e(TAG," on_recv_mesh_data -- "+BleUtil.bytesToHexString(payload));

            byte gid;
            byte[] vAddr = new byte[4];

            if (payload.length < 5) {
                return;
            }
            gid = payload[4];

            switch (gid) {
                case ALL_CONTROL_STATE_RESPONSE:

                    // Only sno 42 with at least 8 bytes reaches syncAllState, because that method
                    // reads bytes 6 and 7.
                    if (Constant.isSync_flag) {

                        if (sno == 42 && payload.length >= 8){
                            syncAllState(payload);
                        }
                    }
                    break;

                case STATE_RESPONSE_FD:
                case STATE_RESPONSE:
                    // Posted for every state response, before any flag or length check.
                    EventBus.getDefault().post(new SyncResponseEvent());

                    if (Constant.isSync_Rgb && payload.length >= 12){
                        // Bytes 9-11 are masked with 0xFF so they arrive as 0-255; for example
                        // byte -1 becomes 255.
                        EventBus.getDefault().post(new SideRgbEvent(payload[9]&0xFF,payload[10]&0xFF,payload[11]&0xFF));
                    }

                    // syncState reads bytes 5 and 6, so 7 bytes are the minimum.
                    if (Constant.isSync_flag && payload.length >= 7) {
                        syncState(payload);
                    }

                    break;

                case RGB_STATE_RESPONSE:
                    // Bytes 5-7 are passed to the service's RGB check only in RGB sync mode.
                    if (Constant.isSync_Rgb && payload.length >= 8){
                        MeshService.checkRGBResponse(payload[5],payload[6],payload[7]);
                    }
                    break;

                case LC615_STATE_RESPONSE:
                    // syncLC615State reads up to byte 12, hence the 13-byte minimum.
                    if (Constant.isSync_flag && payload.length >= 13) {
                        syncLC615State(payload);
                    }

                    break;

                case GROUP_RESPONSE:
                    if (payload.length < 13) {
                        break;
                    }
                    System.arraycopy(payload, 0, vAddr, 0, 4);

                    int i = 0;

                    // Finds the first listed device whose virtual address equals the sender's and
                    // stores byte 12 as its group id, masked to 0-255.
                    for (i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {

                        Log.e("==jk==",MeshService.getInstance().API_get_list().get(i).toString());

                        if (!BleUtil.compareVAddr(MeshService.getInstance().API_get_list().get(i).getvAddr(), vAddr)) {
                            continue;
                        }

                        MeshService.getInstance().API_get_list().get(i).groupId = payload[12] & 0xFF;

                        // 255 is skipped; any other group of a device not flagged group_new clears
                        // that group's slot in group_info. initMeshServiceList sets every slot to
                        // 0x01, so 0x00 records a group reported by the mesh.
                        if (MeshService.getInstance().API_get_list().get(i).groupId != 255 && !MeshService.getInstance().API_get_list().get(i).group_new) {
                            MeshService.group_info[MeshService.getInstance().API_get_list().get(i).groupId] = 0x00;
                        }
                        break;
                    }

                    // The listener is told even when no listed device matched the address.
                    if (meshResponseInterface != null) {
                        meshResponseInterface.MeshResponse(vAddr, payload[12]&0xFF,false);
                    }


                    break;

                case ID_PERIPHERAL:
                    getProductId(payload);

                    // Debounces the group query: each product-id reply pushes it back to 3 seconds
                    // later, so it runs once, 3 seconds after the last reply.
                    mHandler.removeCallbacks(runnable_group);
                    mHandler.postDelayed(runnable_group, 3000);
                    break;

            }


        }

        @Override
        public void onAdvertiseCallback(int error) {
            LogUtil.d(TAG,"onAdvertiseCallback "+error);

        }

        @Override
        public void onScannedTigerDevice(final int rssi, BluetoothDevice device) {
            LogUtil.d(TAG,"onScannedTigerDevice "+rssi + "  Device Mac -- "+device.getAddress());
            // BluetoothDevice equality compares addresses, so a device seen repeatedly is stored
            // once, in first-seen order.
            if (!scan_tiger_mac_list.contains(device)){
                scan_tiger_mac_list.add(device);
                LogUtil.d(TAG,"onScannedTigerDevice -- ADD Mac : "+device.getAddress());
            }
        }

        @Override
        public void onMeshStatusChanged(int status, String msg) {
            LogUtil.d(TAG,"onMeshStatusChanged "+status);

            switch (status) {

                // Status 1002 evaluates the collected scan results; status 1003 discards them.
                case 1002:
                    // In dongle mode 1 the first scanned device whose address is not in stored
                    // group list "6" (compared ignoring case) is connected. Example: scanned [A,
                    // B], stored [A] gives B, result 1 and a connect event; if every scanned
                    // device is stored, result 0.
                    if (MeshService.DONGLE_MODE == 1){
                        if (scan_tiger_mac_list.size() == 0){
                            EventBus.getDefault().post(new TigerScanResultEvent(0));
                        }else {
                            List<String> tiger_mac_list = FileSpUtils.getInstance(gContext).getGroupInfo("6");
                            BluetoothDevice bluetoothDevice = null;

                            for (BluetoothDevice bluetoothDevice1 : scan_tiger_mac_list){
                                boolean is_in = false;
                                for (String mac_value : tiger_mac_list){
                                    if (bluetoothDevice1.getAddress().equalsIgnoreCase(mac_value)){
                                        is_in = true;
                                    }
                                }

                                if (!is_in){
                                    bluetoothDevice = bluetoothDevice1;
                                    break;
                                }

                            }

                            if (bluetoothDevice != null){
                                EventBus.getDefault().post(new TigerScanResultEvent(1));
                                EventBus.getDefault().post(new TigerConnectEvent(bluetoothDevice));
                                PlMeshCentral.getInstance().connectDevice(bluetoothDevice);
                            }else {
                                EventBus.getDefault().post(new TigerScanResultEvent(0));
                            }

                        }

                    }else {


                        // Otherwise a candidate address must come from a stored user entry with
                        // product id 0x4A that is also in group list "6". Every scanned device
                        // matching a candidate is connected, and result 1 is posted if at least
                        // one was. A stored product id that is not numeric makes parseInt throw
                        // here.
                        if (scan_tiger_mac_list.size() == 0){
                            EventBus.getDefault().post(new TigerScanResultEvent(0));
                        }else {
                            List<String> tiger_mac_list = FileSpUtils.getInstance(gContext).getGroupInfo("6");
                            List<UserInfo> userinfoList = FileSpUtils.getInstance(gContext).getUserinfo("userinfo");

                            List<String> temp_tiger_mac_list = new ArrayList<>();

                            for (UserInfo userInfo : userinfoList){
                                if (Integer.parseInt(userInfo.getProductid()) == 0x4A){
                                    boolean is_in = false;
                                    for (String mac_value : tiger_mac_list){
                                        if (mac_value.equalsIgnoreCase(userInfo.getMacid())) {
                                            is_in = true;
                                            break;
                                        }
                                    }

                                    if (is_in){
                                        temp_tiger_mac_list.add(userInfo.getMacid());
                                    }

                                }
                            }

                            boolean is_tiger_true = false;

                            for (String tiger_mac : temp_tiger_mac_list){
                                for (BluetoothDevice bluetoothDevice : scan_tiger_mac_list){
                                    if (tiger_mac.equalsIgnoreCase(bluetoothDevice.getAddress())){
                                        is_tiger_true = true;
                                        PlMeshCentral.getInstance().connectDevice(bluetoothDevice);
                                        break;
                                    }
                                }
                            }

                            if (is_tiger_true){
                                EventBus.getDefault().post(new TigerScanResultEvent(1));
                            }else {
                                EventBus.getDefault().post(new TigerScanResultEvent(0));
                            }

                        }
                    }
                    break;

                case 1003:
                    scan_tiger_mac_list.clear();
                    break;

            }

        }

        @Override
        public void onDeviceAddStatus(String vAddr, int vid) {
            Log.w(TAG, "onDeviceAddStatus " + vAddr + " " + vid);
        }

        @Override
        public void onLogLevelGet(byte[] payload, byte level) {
            Log.w(TAG, "##onLogLevelGet " + level);
        }

        @Override
        public void onLogLevelStatus(byte[] payload, byte level) {
            Log.w(TAG, "##onLogLevelStatus " + level);
        }

        @Override
        public void onLogDataFinish() {
            Log.w(TAG, "##onLogDataFinish ");
        }

        @Override
        public void onJoinMethodAutoSelect(int method, int dual) {
            Log.w(TAG, method + " ##onJoinMethodAutoSelect " + dual);
        }

        @Override
        public void onBluetoothAdapterChanged(int state) {

        }
    };

    private final ServiceConnection serviceConnectionCallback = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            service = MeshService.getInstance();
            registerBle();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            service = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Drops all four actions while events are suppressed or the sensor flag is set.
            if (is_send_event || (MainController.sensor_flag)) {
                return;
            }
            switch (action) {

                // ConnectEvent is not posted in logging or ping-state mode; isHandleFlag is raised
                // for 10 seconds in every case.
                case "com.example.bluetooth.le.LOCAL_GATT_SERVER_CONNECTED":
                    LogUtil.d(TAG,"GATT Connection Up");

                    if (Constant.isLogging || Constant.isNeedPingState){

                    }else {
                        EventBus.getDefault().post(new ConnectEvent());
                    }
                    isHandleFlag=true;
                    mHandler.postDelayed(is_handler_runnable,10000);

                    break;

                case "com.example.bluetooth.le.UPDATE_DEVICE_LIST":
                    LogUtil.d(TAG,"Mesh List Update");
                    // The product-id pass is restarted 5 seconds out. In logging or ping-data mode
                    // the group query follows at 6 seconds, so it runs after product ids and
                    // stored groups have been applied.
                    mHandler.removeCallbacks(runnable_product_id);
                    mHandler.removeCallbacks(runnable_group);
                    mHandler.postDelayed(runnable_product_id, 5000);

                    if (Constant.isLogging){
                        mHandler.postDelayed(runnable_group, 6000);
                    }else if (Constant.isNeedPingData){

                        mHandler.postDelayed(runnable_group, 6000);
                    }

                    // A sync mode asks for a state ping; otherwise the UI is told to reload the
                    // device list.
                    if (Constant.isSync_flag || Constant.isSync_Rgb){
                        EventBus.getDefault().post(new SyncPingEvent());
                    }else {
                        EventBus.getDefault().post(new UpadteDeviceListEvent());
                    }
                    break;

                case "com.example.bluetooth.le.MESHINFO_UPDATE":
                    LogUtil.d(TAG,"Mesh Connection Up");
                    EventBus.getDefault().post(new MeshInfoUpdateEvent());
                    // The group tables are reset, and all pending tasks are cancelled before a
                    // fresh ping is scheduled 500 ms later in logging, ping-state or OTA mode.
                    initMeshServiceList();
                    mHandler.removeCallbacks(runnable_product_id);
                    mHandler.removeCallbacks(runnable_group);
                    mHandler.removeCallbacks(ping_runnable);
                    if (Constant.isLogging){

                        mHandler.postDelayed(ping_runnable, 500);
                    }else if (Constant.isNeedPingState || MainController.ota_flag){

                        mHandler.postDelayed(ping_runnable, 500);
                    }
                    break;

                case "com.example.bluetooth.le.LOCAL_GATT_SERVER_DISCONNECTED":

                    // A disconnect is ignored while a connection attempt is flagged or stopping is
                    // set. Setting connection_st to false is what lets delay_reconnect_runnable
                    // rejoin.
                    if (isConnecting || Constant.isStop) {
                        return;
                    }
                    MeshService.connection_st = false;
                    LogUtil.d(TAG,"GATT Connection Down -- ");

                    mHandler.removeCallbacks(runnable_product_id);
                    mHandler.removeCallbacks(runnable_group);
                    mHandler.removeCallbacks(ping_runnable);

                    initMeshServiceList();
                    // In sensor configuration mode the tables are reset and tasks cancelled, but
                    // no DisconnectEvent is posted.
                    if (MainController.sensor_configure_flag) {

                        return;
                    }

                    EventBus.getDefault().post(new DisconnectEvent());

                    break;
            }
        }
    };


    /**
     * Payload bytes 5-12 hold four (colour, brightness) pairs. The device name split on "_" gives
     * a 1-based sub-light index in its third part; for example "X_Y_3" selects pair 2, bytes 9 and
     * 10. A name without "_" ends the method at once with no view refresh, and other unusable
     * names skip only that device.
     */
    private void syncLC615State(byte[] payload) {
        byte[] vAddr = new byte[4];
        System.arraycopy(payload, 0, vAddr, 0, 4);

        // color/bright pairs of the four sub-lights
        int[][] lightData = new int[4][2];
        lightData[0][0] = payload[5];
        lightData[0][1] = payload[6];
        lightData[1][0] = payload[7];
        lightData[1][1] = payload[8];
        lightData[2][0] = payload[9];
        lightData[2][1] = payload[10];
        lightData[3][0] = payload[11];
        lightData[3][1] = payload[12];

        for (LightItem lightItem : MainController.get_mitems()){

            for (LightItem.LightDevice temp_device : lightItem.getDevices()){

                if (temp_device.getvAddr() == null || !BleUtil.compareVAddr(temp_device.getvAddr(), vAddr)){
                    continue;
                }

                String[] temp = temp_device.getName().split("_");
                if (temp.length == 1){
                    return;
                }
                if (temp.length < 3){
                    continue;
                }

                int lightIndex;
                try {
                    lightIndex = Integer.parseInt(temp[2]) - 1;
                } catch (NumberFormatException e) {
                    continue;
                }
                if (lightIndex < 0 || lightIndex >= lightData.length){
                    continue;
                }

                int[] blueLightData = lightData[lightIndex];

                // 0x32 in either byte turns the item off and 0x37 turns it on, keeping the stored
                // values. Otherwise each step is worth 5: colour 4 and brightness 3 give colour 20
                // and brightness 85, then progress bars 4 and 17, with a brightness progress of 1
                // shown as 0.
                if (blueLightData[0] == 0x32 || blueLightData[1] == 0x32){
                    lightItem.setLight_liner_onoff(false);
                }else if (blueLightData[0] == 0x37 || blueLightData[1] == 0x37){
                    lightItem.setLight_liner_onoff(true);
                }else {
                    temp_device.setColor(blueLightData[0]*5);
                    temp_device.setBright(100-blueLightData[1]*5);

                    int bright = (100-blueLightData[1]*5)/5;
                    int color = (blueLightData[0]*5)/5;


                    if (bright == 1){
                        bright = 0;
                    }

                    lightItem.setLight_liner_onoff(true);
                    lightItem.setBright_progress(bright);
                    lightItem.setColor_progress(color);
                }

            }

        }

        mainController.refreshView();
    }

    /**
     * Both bytes 0x32 switch everything off and first copy each device's brightness and colour
     * into the temp fields; both 0x37 restore from those fields and switch everything on. The off
     * case must run first for the on case to restore meaningful values. Any other pair only
     * refreshes the view.
     */
    private void syncAllState(byte[] payload) {
        if (payload[6] == 0x32 && payload[7] == 0x32){
            //off
            for (LightItem lightItem1 : MainController.get_mitems()){
                for (LightItem.LightDevice lightDevice : lightItem1.getDevices()){
                    lightDevice.setTemp_bright(lightDevice.getBright());
                    lightDevice.setTemp_color(lightDevice.getColor());
                }

                lightItem1.setLight_liner_onoff(false);
            }
            mainController.setAllBtnState(false);

        }else if (payload[6] ==  0x37 && payload[7] == 0x37){

            for (LightItem lightItem1 : MainController.get_mitems()){
                for (LightItem.LightDevice lightDevice : lightItem1.getDevices()){
                    lightDevice.setColor(lightDevice.getTemp_color());
                    lightDevice.setBright(lightDevice.getTemp_bright());
                }
                lightItem1.setLight_liner_onoff(true);
            }
            mainController.setAllBtnState(true);

        }
        mainController.refreshView();
    }

    private void syncState(byte[] payload) {

        byte[] vAddr = new byte[4];

        System.arraycopy(payload, 0, vAddr, 0, 4);
        // Finds the sender's group by hex-string containment on the virtual address. If no device
        // matches, the value stays -1 and only light devices with group_id -1 are updated.
        int temp_position = -1;
        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {

            if (BleUtil.bytesToHexString(MeshService.getInstance().API_get_list().get(i).vAddr).contains(BleUtil.bytesToHexString(vAddr))) {
                temp_position = MeshService.getInstance().API_get_list().get(i).groupId;
                break;
            }
        }

        for (LightItem lightItem : MainController.get_mitems()){
            for (LightItem.LightDevice lightDevice : lightItem.getDevices()){
                    if (lightDevice.group_id == temp_position){

                        // Same off and on markers as the other sync methods. Otherwise byte 5 is
                        // colour and byte 6 is the brightness step: 10 and 4 give colour 50,
                        // brightness 80, brightness progress 15 and colour progress 10. The
                        // progress bars change only for bytes 0-19 and 0-20.
                        if (payload[5] == 0x32 && payload[6] == 0x32){
                            lightItem.setLight_liner_onoff(false);
                        }else if (payload[5] ==  0x37 && payload[6] == 0x37){
                            lightItem.setLight_liner_onoff(true);
                        }else {
                            lightDevice.setColor(payload[5]*5);
                            lightDevice.setBright(100-payload[6]*5);

                            if (payload[6] >= 0 && payload[6] < 20){
                                lightItem.setBright_progress(19-payload[6]);
                            }

                            if (payload[5] >= 0 && payload[5] <= 20){
                                lightItem.setColor_progress(payload[5]);
                            }

                            lightDevice.setBright(100-payload[6]*5);
                            lightItem.setLight_liner_onoff(true);
                        }
                    }

            }
        }

        mainController.refreshView();

    }

    /**
     * Installs the callback before opening the data channels, so no report arrives with the
     * callback unset. Channel 0xFB and channels 0x20-0x31 are registered, and RSSI scan reporting
     * is turned off.
     */
    private void registerBle() {

        MeshService.getInstance().API_register_mesh_callback(mcallback);

        MeshService.getInstance().API_register_mesh_data_channel((byte) 0xFB);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x20);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x21);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x22);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x23);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x24);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x25);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x26);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x27);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x28);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x29);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x2A);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x2B);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x2C);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x2D);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x2E);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x2F);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x30);
        MeshService.getInstance().API_register_mesh_data_channel((byte) 0x31);


        MeshService.getInstance().API_set_scan_rss_enable(false);
    }


    /**
     * Resets all 256 group_info slots to 0x01, the 36 entries of both masks to 0, and sets
     * group_all_old. Group replies and runnable_product_id then clear the slots of groups they
     * see.
     */
    private void initMeshServiceList() {
        for (int i = 0; i < 256; i++) {
            MeshService.group_info[i] = 0x01;
        }
        for (int i = 0; i < 36; i++) {
            MeshService.group_mask[i] = 0;
            MeshService.group_mask_side[i] = 0;
        }
        MeshService.group_all_old = true;
    }

    /**
     * Exactly the four actions handled in mGattUpdateReceiver's switch.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.LOCAL_GATT_SERVER_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.LOCAL_GATT_SERVER_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.UPDATE_DEVICE_LIST");
        intentFilter.addAction("com.example.bluetooth.le.MESHINFO_UPDATE");
        return intentFilter;
    }


    /**
     * The stored value is four colon-separated integers. A missing key leaves the bean unchanged.
     * When the first three are 0, a fixed default is used and the stored fourth value is ignored;
     * otherwise all four are copied.
     */
    public void restore_rgb(DeviceBean deviceBean){
        String value = sp.getString(deviceBean.getBtAddrStr()+":rgb","");
        if (value.equalsIgnoreCase("")){
            return;
        }
        String[] rgb = value.split(":");
        if (Integer.parseInt(rgb[0]) == 0 && Integer.parseInt(rgb[1]) == 0 && Integer.parseInt(rgb[2]) == 0){
            deviceBean.rgb[0] = 0xFF;
            deviceBean.rgb[1] = 0x00;
            deviceBean.rgb[2] = 0x23;
            deviceBean.rgb[3] = 0x46;
        }else {
            deviceBean.rgb[0] = Integer.parseInt(rgb[0]);
            deviceBean.rgb[1] = Integer.parseInt(rgb[1]);
            deviceBean.rgb[2] = Integer.parseInt(rgb[2]);
            deviceBean.rgb[3] = Integer.parseInt(rgb[3]);

        }
    }

    /**
     * Cache of stored user entries, reloaded from storage by getProductId and runnable_product_id
     * before each use.
     */
    List<UserInfo> usr = new ArrayList<>();

    /**
     * Needs 12 bytes: bytes 5-10 are converted to the address string compared with each listed
     * device, and byte 11 is the product id. The (short) cast sign-extends, so a byte above 0x7F
     * is stored as a negative value. A version whose first part is "136" or "29" overrides the
     * reported id.
     */
    public void getProductId(byte[] payload) {
        if (payload == null || payload.length < 12) {
            return;
        }
        byte[] macAddress = new byte[6];
        System.arraycopy(payload, 5, macAddress, 0, 6);

        String macId = BleUtil.bytesToHexStringInv2(macAddress);

        int position = -1;
        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
            if (MeshService.getInstance().API_get_list().get(i).getBtAddrStr().equalsIgnoreCase(macId)){
                position = i;
                Log.e("jk", "getProductId"+MeshService.getInstance().API_get_list().get(i).toString());

                MeshService.getInstance().API_get_list().get(i).productId = (short) payload[11];
                String ver = MeshService.getInstance().API_get_list().get(i).ver;
                if (!TextUtils.isEmpty(ver) && ver.contains(".")){
                    String[] vers = ver.split("\\.");
                    if (vers[0].equals("136")){
                        MeshService.getInstance().API_get_list().get(i).productId = 0x88;
                    }
                    if (vers[0].equals("29")){
                        MeshService.getInstance().API_get_list().get(i).productId = 0x1D;
                    }
                }
                restore_rgb(MeshService.getInstance().API_get_list().get(i));
                break;
            }
        }

        // the reporting device is not in the mesh list
        if (position < 0){
            return;
        }


        // For product id 0x0F, byte 13 (present only in longer payloads) sets the device's LC615
        // mode, and the device is added to the app's LC615 list.
        if ((byte)payload[11] == 0x0F && payload.length > 13){

            MeshService.getInstance().API_get_list().get(position).sync_lc615_mode(payload[13]);
            LightApp.getInstance().getLc615List().add(MeshService.getInstance().API_get_list().get(position));

        }


        // Each stored entry with this address is deleted and written again with its old group plus
        // the newly found product id and version.
        usr = FileSpUtils.getInstance(gContext).getUserinfo("userinfo");
        for (int i = 0; i < usr.size(); i++) {
            if (!usr.get(i).getMacid().equalsIgnoreCase(macId)){
                continue;
            }

            String group = usr.get(i).getGroup();
            FileSpUtils.getInstance(gContext).delete("userinfo",macId);
            FileSpUtils.getInstance(gContext).insertUserInfo("userinfo", macId, group, "" + (int) MeshService.getInstance().API_get_list().get(position).productId, MeshService.getInstance().API_get_list().get(position).ver);

        }

        // product_type and side_flag are derived from the final product id. The RGB check runs
        // second, so it wins with 2 if both checks match; side_flag is never cleared here.
        MeshService.getInstance().API_get_list().get(position).product_type = UtilDeviceFW.getProductType((byte) MeshService.getInstance().API_get_list().get(position).productId);
        if (UtilDeviceFW.isCeilingSideSpot((byte) MeshService.getInstance().API_get_list().get(position).productId)) {
            MeshService.getInstance().API_get_list().get(position).side_flag = 1;
        }
        if (UtilDeviceFW.isCeilingSideRGB((byte) MeshService.getInstance().API_get_list().get(position).productId)) {
            MeshService.getInstance().API_get_list().get(position).side_flag = 2;
        }

    }

    /**
     * Skipped in ping-state-only mode (not logging, ping state set, ping data unset). Otherwise it
     * copies stored product id and group onto every listed device, stores devices not yet known,
     * and asks again for product ids still at 0x00, 0x0f or 0x1d.
     */
    private Runnable runnable_product_id = new Runnable() {
        @Override
        public void run() {

            if (!Constant.isLogging && Constant.isNeedPingState && !Constant.isNeedPingData){
                return;
            }

            usr = FileSpUtils.getInstance(gContext).getUserinfo("userinfo");

            for (DeviceBean deviceBean : MeshService.getInstance().API_get_list()) {
                boolean isContain = false;
                for (UserInfo userInfo : usr) {
                    if (userInfo.getMacid().equals(deviceBean.getBtAddrStr())) {
                        // product_type is computed from the stored id before the version override,
                        // while side_flag below uses the overridden id.
                        deviceBean.productId = (byte) Integer.parseInt(userInfo.getProductid());
                        deviceBean.product_type = UtilDeviceFW.getProductType((byte) deviceBean.productId);
                        String ver = deviceBean.ver;
                        if (!TextUtils.isEmpty(ver) && ver.contains(".")){
                            String[] vers = ver.split("\\.");
                            if (vers[0].equals("136")){
                                deviceBean.productId = 0x88;
                            }
                            if (vers[0].equals("29")){
                                deviceBean.productId = 0x1D;
                            }
                        }

                        if (UtilDeviceFW.isCeilingSideSpot((byte) deviceBean.productId)) {
                            deviceBean.side_flag = 1;
                        }
                        if (UtilDeviceFW.isCeilingSideRGB((byte) deviceBean.productId)) {
                            deviceBean.side_flag = 2;
                            restore_rgb(deviceBean);
                        }
                        // A non-numeric stored group makes parseInt throw; group 255 leaves
                        // group_info untouched.
                        deviceBean.groupId = Integer.parseInt(userInfo.getGroup());
                        if (deviceBean.groupId != 255 && !deviceBean.group_new) {
                            MeshService.group_info[deviceBean.groupId] = 0x00;
                        }
                        isContain = true;
                        break;
                    }
                }

                if (!isContain) {
                    FileSpUtils.getInstance(gContext).insertUserInfo("userinfo", deviceBean.getBtAddrStr(), "" + deviceBean.groupId, "" + deviceBean.productId, deviceBean.ver);
                }

            }



            for (int i = 0; i < 30;i++){
                if (MeshService.group_info[i] == 0){
                }
            }


            for (DeviceBean deviceBean : MeshService.getInstance().API_get_list()) {
                if (deviceBean.productId == 0x00 || deviceBean.productId == 0x0f || deviceBean.productId == 0x1d) {
                    MeshService.get_product_id(deviceBean.getvAddr());
                }
            }
        }
    };

    /**
     * Asks every node for its group id at the broadcast address; answers arrive as GROUP_RESPONSE
     * in onDataReceived.
     */
    private Runnable runnable_group = new Runnable() {
        @Override
        public void run() {
            MeshService.get_group_id(MeshService.broadcast_addr);
        }
    };

    private Runnable ping_runnable = new Runnable() {
        @Override
        public void run() {
            // Cancels pending product-id and group work and clears the device list before pinging,
            // so those tasks never run against a half-emptied list.
            mHandler.removeCallbacks(runnable_product_id);
            mHandler.removeCallbacks(runnable_group);

            if (MeshService.getInstance() != null) {
                MeshService.getInstance().API_get_list().clear();
            }
            if (service != null){
                service.API_ping_all();
            }

        }
    };

    /**
     * Public entry that restarts the ping; a second call within 500 ms replaces the pending one.
     */
    public void ping(){
        mHandler.removeCallbacks(runnable_product_id);
        mHandler.removeCallbacks(runnable_group);
        mHandler.removeCallbacks(ping_runnable);
        mHandler.postDelayed(ping_runnable,500);
    }

    /**
     * Ends the 10-second window started by the GATT connect branch.
     */
    private Runnable is_handler_runnable = new Runnable() {
        @Override
        public void run() {
            isHandleFlag=false;
        }
    };

    /**
     * Leaves the receiver registered and the singleton in place, so bind() can reconnect later;
     * failures are logged, not thrown.
     */
    public void unbind(){
        try {
            if (isBindService){
                gContext.unbindService(serviceConnectionCallback);
                isBindService = false;
            }
        }catch (Exception e){
            LogUtil.e(TAG,"Error:e"+e.toString());
        }
    }

    /**
     * Full teardown: unbinds, unregisters the receiver and drops the singleton so the next
     * getInstance(Context) builds a fresh one. isBindService is neither checked nor reset here.
     */
    public void unbind2(){
        gContext.unbindService(serviceConnectionCallback);
        LocalBroadcastManager.getInstance(gContext).unregisterReceiver(mGattUpdateReceiver);
        meshBlePresenter = null;
    }

    /**
     * Reuses the intent created in BLE_Init; on success serviceConnectionCallback registers the
     * callback again.
     */
    public void bind() {
        try {
            isBindService = gContext.bindService(meshIntent, serviceConnectionCallback, Context.BIND_AUTO_CREATE);
        }catch (Exception e){
            LogUtil.e(TAG,"Error:e"+e.toString());
        }
    }

    /**
     * Debounced: each call pushes the rejoin check back to 10 seconds later; removeDelay cancels
     * it.
     */
    public void delayReconnect(){
        mHandler.removeCallbacks(delay_reconnect_runnable);
        mHandler.postDelayed(delay_reconnect_runnable,10000);
    }

    public void removeDelay(){
        mHandler.removeCallbacks(delay_reconnect_runnable);
    }

    private Runnable delay_reconnect_runnable = new Runnable() {
        @Override
        public void run() {

            try {
                // Rejoins only if no connection was reported during the delay, exiting the mesh
                // before joining. Exceptions, such as from a missing service instance, are logged
                // and swallowed.
                if (!MeshService.connection_st){
                    MeshService.getInstance().API_exit_mesh();
                    MeshService.getInstance().API_join_mesh();
                }
            }catch (Exception e){
                LogUtil.e(TAG,"Error -- "+e.toString());
            }

        }
    };
}
