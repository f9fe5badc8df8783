/*
 * Runs the phone's side of the mesh link as an Android GATT server. setupServices publishes one
 * primary service with a read/write characteristic that peers write mesh data into, and a notify
 * characteristic used to push data back to them. Connection callbacks keep peers in a shared
 * static backup list until handleWelcome promotes one to remote_device, the single active link;
 * when that link drops, all link state is reset. Outbound data goes through sendPacket into a FIFO
 * queue run on a single-thread executor, where a one-permit semaphore lets only one queued
 * notification be in flight until onNotificationSent releases it. Notifications sent directly,
 * outside the queue, are counted in directNotifications so their completion callbacks do not
 * release a queued command early.
 */
package com.ralrirex.connectedmesh.lib.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;
import android.os.Handler;

import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshJoinMethod;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.BleUtil;
import com.ralrirex.connectedmesh.lib.util.BluetoothCommand;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.elrelin.smt.meshlog.MeshLog;
import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.act.sensor.Settings;
import jp.co.elrelin.smt.remote03.event.BluetoothEvent;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;

/**
 * One eagerly created instance is returned by getInstance, so its instance fields (meshDevAddrStr,
 * the command queue, the semaphore) are in effect process-wide, like the static fields. Most
 * callbacks act only while MeshService.join_mode is 1.
 */
public class PlMeshPeripheral extends BluetoothGattServerCallback {
    private static final String TAG = PlMeshPeripheral.class.getSimpleName();
    /**
     * All three UUIDs use the Bluetooth base UUID and differ only in their 16-bit short value.
     */
    private static final String MESH_SERVICE = "0000ffd0-0000-1000-8000-00805f9b34fb";
    private static final String WRITE_READ_CHAR = "0000ffd1-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY_CHAR = "0000ffd2-0000-1000-8000-00805f9b34fb";
    
    /**
     * Preference key under which handleWelcome stores the active peer's address; a disconnect of
     * that peer writes "" back.
     */
    private static final String KEY_LAST_REMOTE_ADDRESS = "last_remote_address";

    
    /**
     * These are static and replaced by each setupServices call, so every instance shares the most
     * recently built service.
     */
    private static BluetoothGattService mesh_service;
    private static BluetoothGattCharacteristic mesh_char_write_read;
    public static BluetoothGattCharacteristic mesh_char_notify;
    private static BluetoothGattDescriptor mesh_descriptor;
    
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, and
     * startScan and checkBackup run on that thread.
     */
    private static Handler mHandler = new Handler();
    
    /**
     * Read requests are answered with these fixed arrays, not with the characteristics' current
     * values, which setValue may have overwritten.
     */
    private final byte[] char_write_read_default_value = new byte[] { (byte) 0x44 };
    private final byte[] char_notify_default_value = new byte[] { (byte) 0x66 };
    /**
     * Every descriptor read request gets this array back, whichever descriptor was asked for.
     */
    private final byte[] DESCRIPTOR_VALUE = new byte[] { (byte) 0x01, (byte) 0x00 };
    
    /**
     * The active peer, or null when there is no link; set by handleWelcome or changeRemoteDevice
     * and cleared when that peer disconnects.
     */
    public static MeshCommon.MeshDevice remote_device;
    private BluetoothManager mBluetoothManager;
    
    public static BluetoothGattServer mGattServer;
    private static PlMeshPeripheral ourInstance = new PlMeshPeripheral();

    /**
     * Address of the active peer, or "" when there is none. Incoming writes are compared against
     * it to tell active-link traffic from backup traffic.
     */
    private String meshDevAddrStr = "";
    
    public int peripheralAppConnectionStatus = 1;
    /**
     * Posted by checkBackup, 500 ms after it finds the backup list empty.
     */
    Runnable startScan = new Runnable() {
        @Override
        public void run() {
            LogUtil.e(TAG,"startScan");
            MeshService.getInstance().API_scan_dev(true);
        }
    };
    /**
     * Only acts when MeshService.peripheral_stop_adv_after_welcome is set. While backup peers
     * remain, it sends each one exit_cmd and runs itself again 800 ms later. Entries leave the
     * list only through disconnect callbacks, so the loop continues until every backup has
     * dropped, then schedules startScan. Calling removeCallbacks before each postDelayed keeps at
     * most one pending copy of each runnable.
     */
    Runnable checkBackup = new Runnable() {
        @Override
        public void run() {
            LogUtil.w(TAG,"check_backup " + MeshService.peripheral_stop_adv_after_welcome +", " + MeshBackupDevList.size());

            if(MeshService.peripheral_stop_adv_after_welcome)
            {
                if(MeshBackupDevList.size() > 0){
                    for(int i=0; i< MeshBackupDevList.size(); i++) {
                        ourInstance.sendBtData(MeshService.exit_cmd, MeshBackupDevList.get(i).device);
                        LogUtil.e(TAG,"check_backup exit back" + MeshBackupDevList.get(i).device.getAddress());
                    }
                    mHandler.removeCallbacks(checkBackup);
                    mHandler.postDelayed(checkBackup, 800);
                }

                else{
                    LogUtil.w(TAG,"mhandler startScan");
                    mHandler.removeCallbacks(startScan);
                    mHandler.postDelayed(startScan, 500);
                }

            }

        }
    };
    /**
     * Peers that are connected but are not the active link. onConnectionStateChange adds them on
     * connect and removes them on disconnect, and handleWelcome removes the one it promotes. The
     * handler and the Bluetooth callbacks read and change this list in place.
     */
    public static List<MeshCommon.MeshDevice> MeshBackupDevList = new ArrayList<MeshCommon.MeshDevice>();
    /**
     * Mesh virtual address of the active peer. While it equals initalRemoteVaddr it has not been
     * learned yet, and handlePingResponse may fill it in.
     */
    static byte[] remote_vaddr = new byte[] {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
    /**
     * local_size is the flow-control window; local_buffer_size counts down from it in
     * processFlowControl and is refilled when credit is returned.
     */
    static private int local_size = 100;
    public static int local_buffer_size = local_size;

    /**
     * Depends on mGattServer, which setupServices must have set first.
     */
    public static void disconnect(BluetoothDevice device) {
        MeshLog.d(TAG, "TRACE_IO:BLE:disconnect device=[" + device.getAddress() + "]");
        mGattServer.cancelConnection(device);
    }

    /**
     * Checks the active peer first, then a snapshot copy of the backup list, so changes to the
     * list during the loop don't disturb it. Matching is by address string only.
     */
    public boolean isDeviceAlive(BluetoothDevice device){
        if(remote_device != null && remote_device.device != null) {
            if (remote_device.device.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        
        ArrayList<MeshCommon.MeshDevice> na = new ArrayList<MeshCommon.MeshDevice>(MeshBackupDevList);
        
        for (MeshCommon.MeshDevice dev1 : na) {
            if(dev1.device != null) {
                if (device.getAddress().equals(dev1.device.getAddress())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Linear scan matching on address; the first match wins.
     */
    public static boolean isInBackupDevList(BluetoothDevice device){
        for(int i=0; i<MeshBackupDevList.size(); i++) {
            if(device.getAddress().equals(MeshBackupDevList.get(i).device.getAddress())){
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first matching entry. Duplicates don't arise because the connect path
     * checks isInBackupDevList before adding.
     */
    public void removeBackupDev(BluetoothDevice device){
        for(int i=0; i< MeshBackupDevList.size(); i++) {
            if(device.getAddress().equals(MeshBackupDevList.get(i).device.getAddress())){
                MeshBackupDevList.remove(i);
                return;
            }
        }
    }

    /**
     * Returns 0 both for an absent device and for a backup entry still at its initial type 0, so
     * callers cannot tell the two apart.
     */
    public int getBackupDev(BluetoothDevice device){
        for(int i=0; i<MeshBackupDevList.size(); i++) {
            if(device.getAddress().equals(MeshBackupDevList.get(i).device.getAddress())){
                return MeshBackupDevList.get(i).device_type;
            }
        }
        return 0;
    }

    /**
     * For each GATT_SERVER-connected device whose address starts with either prefix, sends
     * exit_cmd as a direct notification. Nothing here calls cancelConnection. Exceptions are
     * logged per device and the loop continues.
     */
    public void clear(BluetoothManager mBluetoothManager) {
        if(mBluetoothManager != null) {

            for(int i=0; i < mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).size(); i++) {
                if (mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i).getAddress().
                        startsWith("F0:AC:D7") ||
                        mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i).getAddress().
                                startsWith("EC:C5:7F")) {
                    mesh_char_notify.setValue(MeshService.exit_cmd);
                    try {
                        MeshLog.d(TAG, "TRACE_IO:BLE:clear:notifyCharacteristicChanged data=[" + BleUtil.bytesToHexString(MeshService.exit_cmd) + "] device=["+ mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i).getName() + "]");
                        // Below API 33 the notified value comes from the characteristic, which is
                        // why setValue runs first; from 33 the bytes are passed in and the result
                        // is a status code. Each accepted send raises directNotifications so its
                        // onNotificationSent callback skips the queue.
                        if (Build.VERSION.SDK_INT < 33) {
                            if (mGattServer.notifyCharacteristicChanged(mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i), mesh_char_notify, false)) directNotifications.incrementAndGet();
                        } else {
                            if (mGattServer.notifyCharacteristicChanged(mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i), mesh_char_notify, false, MeshService.exit_cmd) == BluetoothStatusCodes.SUCCESS) directNotifications.incrementAndGet();
                        }
                    } catch (Exception e) {
                        MeshLog.d(TAG, "TRACE_IO:BLE:ERROR:clear Exception=" + e.toString());
                    }
                    LogUtil.w(TAG, " TRY disconnect: " + mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i).getAddress());
                }

            }
        }
    }
    /**
     * Logging only: lists every device connected to the GATT server.
     */
    public void printConnected(BluetoothManager mBluetoothManager) {
        if(mBluetoothManager != null) {

            for(int i=0; i < mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).size(); i++) {
                try {
                    LogUtil.w(TAG, " found connected: " + mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i).getAddress());
                }
                catch (Exception e){
                    LogUtil.e(TAG, "Error :" + e.toString());
                }
                
            }
        }
    }
    
    /**
     * Releases one permit per command still queued, so executor runnables blocked in acquire can
     * proceed without waiting for onNotificationSent. The queued entries themselves are not
     * removed.
     */
    public void clearQueue(){
        for(int i=0; i< mCommandQueue.size(); i++){
            mCommandLock.release();
        }
    }
    /**
     * Resets all link and queue state. drainPermits followed by release leaves exactly one permit,
     * however many earlier releases have piled up, so the next queued command can start at once.
     */
    public void init(){
        MeshBackupDevList.clear();
        remote_device = null;
        meshDevAddrStr = "";
        mCommandQueue.clear();
        directNotifications.set(0);
        mCommandLock.drainPermits();
        mCommandLock.release();
    }

    /**
     * Throws IllegalArgumentException on null. addService completes asynchronously, with
     * onServiceAdded as the completion callback. All sends need mGattServer and mesh_char_notify,
     * so this must run before any packet is queued.
     */
    public void setupServices(BluetoothGattServer gattServer) {
        if (gattServer == null) {
            LogUtil.e(TAG, "gattServer is null");
            throw new IllegalArgumentException("gattServer is null");
        } else {
            mGattServer = gattServer;
            mesh_service = new BluetoothGattService(UUID.fromString(MESH_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);

            // The write/read characteristic offers only write-with-response, not
            // write-without-response, so every write arrives expecting the reply that
            // onCharacteristicWriteRequest sends.
            mesh_char_write_read = new BluetoothGattCharacteristic(UUID.fromString(WRITE_READ_CHAR),
                    BluetoothGattCharacteristic.PROPERTY_READ |
                            BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            mesh_char_write_read.setValue(char_write_read_default_value);
            mesh_service.addCharacteristic(mesh_char_write_read);

            mesh_char_notify = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY_CHAR),
                    BluetoothGattCharacteristic.PROPERTY_READ |
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // The 0x2902 Client Characteristic Configuration descriptor lets a client subscribe to
            // notifications on mesh_char_notify.
            mesh_descriptor =  new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            mesh_char_notify.addDescriptor(mesh_descriptor);
            mesh_char_notify.setValue(char_notify_default_value);
            mesh_service.addCharacteristic(mesh_char_notify);
            mGattServer.addService(mesh_service);
        }
    }

    /**
     * Besides the check, the condition assigns the stored password to Settings.PASSWORD. This
     * callback uses mBluetoothManager, so setBluetoothManager must have been called before the
     * service is added.
     */
    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        super.onServiceAdded(status, service);
        // default home id and password: disconnect every connected device
        if("1111".equals(FileSpUtils.getInstance(LightApp.getInstance().getApplicationContext()).getStrRecordFromSP("HOMEID", "1111"))
                && "9999".equals(Settings.PASSWORD = FileSpUtils.getInstance(LightApp.getInstance().getApplicationContext()).getStrRecordFromSP("PASSWORD", "9999"))) {
            List<BluetoothDevice> topDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice device : topDevices) {
                // sendDisconnect notifies directly, bypassing the queue.
                sendDisconnect(device);
            }
        }
        else{
            // When the credentials are not the defaults, every current backup peer is sent the
            // home id and password. sendPassword only enqueues, so the list isn't changed while
            // this loop runs.
            for (MeshCommon.MeshDevice dev1 : MeshBackupDevList) {
                sendPassword(dev1.device);
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        MeshLog.d(TAG, "TRACE_IO:BLE:onConnectionStateChange status=" + status + " newState=" + newState + " address=[" + device.getAddress() + "]");
        // When MeshService.scan_mac_check is off, every device passes; otherwise the upper-cased
        // address must begin with one of the two prefixes.
        boolean mac_check_ok = !MeshService.scan_mac_check || device.getAddress().toUpperCase().startsWith("F0:AC:D7") || device.getAddress().toUpperCase().startsWith("EC:C5:7F");
        if (MeshService.join_mode == 1 && mac_check_ok){
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The connected broadcast goes out only while no active link exists.
                if (remote_device == null && !MeshService.connection_st) {
                    MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.LOCAL_GATT_SERVER_CONNECTED", "");
                }
                // A new device joins the backup list with device_type 0. A device already listed
                // instead reports status 3 to the callback.
                if(!isInBackupDevList(device)){
                    MeshCommon.MeshDevice tempDevice = new MeshCommon.MeshDevice();
                    tempDevice.device = device;
                    tempDevice.device_type = 0;
                    MeshBackupDevList.add(tempDevice);
                    MeshLog.d(TAG, "@@backup dev connected: " + device.getAddress() + ", size:"+MeshBackupDevList.size());
                }
                else{
                    if(MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onMeshStatusChanged(3, "");
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The mesh layer is told about every drop, active peer or not, using the address
                // converted to bytes.
                MeshCommon.getInstance().deviceDisconnected(Util.hexStringToBytes(device.getAddress()));

                if(isInBackupDevList(device)){
                    removeBackupDev(device);
                    MeshLog.d(TAG, "@@backup dev disconnect: " + device.getAddress() + ", size:"+MeshBackupDevList.size());
                }

                // A full teardown happens only when the dropped device was the active peer; a
                // backup peer dropping only leaves the list.
                if (meshDevAddrStr.equals(device.getAddress())) {
                    meshDevAddrStr = "";
                    MeshService.connection_st = false;
                    remote_device = null;
                    FileSpUtils.getInstance(LightApp.getInstance().getApplicationContext()).commitSp(KEY_LAST_REMOTE_ADDRESS,"");
                    MeshService.getInstance().API_get_list().clear();
                    LogUtil.w(TAG, "@@mesh dev disconnected: " + device.getAddress());
                    // Putting remote_vaddr back to the initial value lets handlePingResponse learn
                    // the next peer's address.
                    System.arraycopy(initalRemoteVaddr, 0, remote_vaddr, 0, 4);

                    MeshService.getInstance().API_scan_dev(false);
                    
                    if(MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onMeshStatusChanged(5, "");
                    }

                    MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.LOCAL_GATT_SERVER_DISCONNECTED", "");
                    MeshCommon.getInstance().meshExited();
                    // Flow-control counters, queue permits and the payload size (MTU 23 minus 3)
                    // go back to their start values, so a new link starts clean.
                    local_buffer_size = local_size;
                    remote_buffer_size = 0;
                    clearQueue();
                    MeshCommon.getInstance().real_mtu = 20;
                    // Remaining backups get exit_cmd through the normal queue.
                    for(int i=0; i< MeshBackupDevList.size(); i++) {
                        getInstance().sendBtData(MeshService.exit_cmd, MeshBackupDevList.get(i).device);

                    }
                    // Cancels any pending scan or backup check so that an earlier cycle cannot
                    // fire after teardown.
                    mHandler.removeCallbacks(startScan);
                    mHandler.removeCallbacks(checkBackup);
                    MeshJoinMethod.getInstance().connectionChange(false);
                }
            }
        }
    }

    /**
     * Only the two mesh characteristics are answered, always with GATT_SUCCESS and the whole
     * default array, whatever the offset. Other characteristics, or join_mode other than 1, get no
     * response.
     */
    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        MeshLog.d(TAG, "TRACE_IO:BLE:onCharacteristicReadRequest requestId=" + requestId + " offset=" + offset + " device=[" + device.getAddress() + "] join_mode=" + MeshService.join_mode + " peripheralAppConnectionStatus=" +peripheralAppConnectionStatus);
        if (MeshService.join_mode == 1) {
            MeshLog.d(TAG, "onCharacteristicReadRequest requestId=" + requestId + " offset=" + offset + "dev :" + device.getAddress());
            if (characteristic.getUuid().equals(UUID.fromString(WRITE_READ_CHAR))) {
                boolean state = mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, char_write_read_default_value);
                MeshLog.d(TAG, "TRACE_IO:BLE:sendResponse data=[" + BleUtil.bytesToHexString(char_write_read_default_value)+ "] state=" + state);
            } else if (characteristic.getUuid().equals(UUID.fromString(NOTIFY_CHAR))) {
                boolean state = mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, char_notify_default_value);
                MeshLog.d(TAG, "TRACE_IO:BLE:sendResponse data=[" + BleUtil.bytesToHexString(char_notify_default_value)+ "] state=" + state);
            }
        }
    }

    /**
     * A write from a backup peer, made while a different peer is active, runs the handshake
     * branch. Every other write to WRITE_READ_CHAR, including any write while no active peer is
     * set, goes to processMeshPDU. Exactly one GATT_SUCCESS response is sent per request.
     */
    @Override
    public void onCharacteristicWriteRequest(final BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, final byte[] value) {
        MeshLog.d(TAG, "TRACE_IO:BLE:onCharacteristicWriteRequest requestId=" + requestId + " offset=" + offset + " value=[" + BleUtil.bytesToHexString(value) + "] device[" + device.getAddress() + "] preparedWrite=" + preparedWrite + " responseNeeded=" + responseNeeded);
        if (MeshService.join_mode == 1) {
            if (!characteristic.getUuid().equals(UUID.fromString(WRITE_READ_CHAR))) {
                MeshLog.d(TAG, "wrong uuid, ignore " + characteristic.getUuid().toString());
            } else {

                if (!"".equals(meshDevAddrStr) && !meshDevAddrStr.equals(device.getAddress()) 
                        && isInBackupDevList(device)) {
                    // The device type is set before processData runs, so the password branch below
                    // already sees it. The char constants are compared numerically with the bytes.
                    if (value.length >= 2 && ((char) 0x01 == value[0]) && (char) 0x19 == value[1]) {
                        MeshCommon.setDeviceType(device, 1);
                    }
                    MeshLog.d(TAG, "recv backup:" + Util.byte2HexStr(value) + " dev:" + device.getAddress());

                    MeshCommon.getInstance().processData(Util.hexStringToBytes(device == null ? null
                            : device.getAddress()), value, value.length);

                    // For a type-0 peer, a 6-byte 0x01 0x00 packet is answered with the same six
                    // bytes, with the first byte changed to 0x02, followed by four password bytes.
                    // Example: 01 00 a b c d becomes 02 00 a b c d p0 p1 p2 p3 when pwd is 4 bytes
                    // long.
                    if(value.length == 6 && (value[0] == (byte)0x01) && (value[1] == (byte)0x00)) {
                        if (MeshCommon.getDeviceType(device) == 0) {
                            byte[] getPwd = new byte[MeshService.pwd.length + 6] ;
                            System.arraycopy(value, 0, getPwd, 0, 6);
                            getPwd[0] = 0x02;
                            System.arraycopy(MeshService.pwd, 0, getPwd, 6, 4);
                            MeshLog.d(TAG, "@@mesh backup dev GET_PASSWORD");
                            sendPacket(getPwd, device, 0);
                        } else {
                            MeshLog.d(TAG, "skip backup no encry get pwd");
                        }
                    }
                    else if(value.length == 2 && (value[0] == (byte)0x01) && (value[1] == (byte)0x01)) {
                        byte[] welcome = new byte[]{(byte) 0x01, (byte) 0x10};
                        MeshLog.d(TAG, "@@mesh backup dev WELCOME " + Util.byte2HexStr(welcome));
                        sendPacket(welcome, device, 0);
                    }
                    // writes from backup devices are answered here
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
                    // Returning here keeps the shared response at the end from being sent a second
                    // time.
                    return;
                }
                    else{
                MeshLog.d(TAG, "peripheral " +device.getAddress() + " recv " +  Util.byte2HexStr(value));
                MeshCommon.getInstance().processMeshPDU(value, device);

                }
            }
        }


        // Reached for the active peer, for unknown UUIDs and when join_mode isn't 1, so a response
        // always goes out.
        mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        // Outside join_mode 1 the request gets no response at all.
        if (MeshService.join_mode == 1) {
            MeshLog.d(TAG, "onDescriptorReadRequest");

            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                    DESCRIPTOR_VALUE);
            
        }
    }

    /**
     * Echoes the written value back with success. No per-device subscription state is kept.
     */
    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        MeshLog.d(TAG, "TRACE_IO:BLE:onDescriptorWriteRequest requestId=" + requestId + " offset=" + offset + " value=[" + BleUtil.bytesToHexString(value) + "] device=[" + device.getAddress() + "] preparedWrite=" + preparedWrite + " responseNeeded=" + responseNeeded);
        if (MeshService.join_mode == 1) {
            MeshLog.d(TAG, "onDescriptorWriteRequest " + device.getAddress());
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
    }

    /**
     * The status argument is only logged; success and failure advance the queue in the same way.
     */
    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        if (MeshService.join_mode == 1) {
            MeshLog.d(TAG, "onNotificationSent status:" + status + ", "+device.getAddress());
            // a notification sent outside the queue is taken off its count, not off the queue
            if (directNotifications.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                return;
            }
            if (mCommandQueue.isEmpty()) {
                return;
            }
            // The head command is the one that just finished, so when its sixth byte is 0xfe,
            // MeshService.startTime is set to the completion time.
            if(mCommandQueue.getFirst().getdata().length > 5) {
                if (mCommandQueue.getFirst().getdata()[5] == (byte) 0xfe) {
                    MeshService.startTime = System.currentTimeMillis();
                }
            }
            dequeueCommand();
        }
    }

    @Override
    public void onMtuChanged (BluetoothDevice device, int mtu){

        MeshLog.d(TAG, "onMtuChanged "+device.getAddress() + " " + mtu);
        // Subtracts the 3-byte ATT header; the default MTU 23 gives the 20 set on disconnect. This
        // applies to whichever device negotiated, not just the active peer.
        MeshCommon.getInstance().real_mtu = mtu - 3;
    }
    /**
     * Returns PL_BT_ERR when the BLE switch is off, after posting a BluetoothEvent, 1 when there
     * is no active link, and 0 once the packet is queued. A 0 means queued, not delivered.
     */
    public int sendBtData(byte[] data){
        if(!Constant.isBleSwitchOnOff) {
            EventBus.getDefault().post(new BluetoothEvent());
            return Util.PL_BT_ERR;
        }
        if (remote_device != null && remote_device.device != null &&MeshService.connection_st) {
            // The delay passed on is 300 while MainController.LC615_send_flag is set, otherwise 0;
            // DelayPeripheralCommand receives it unchanged.
            if(MainController.LC615_send_flag) {
                sendPacket(data, remote_device.device, 300);
            }
            else  {
                sendPacket(data, remote_device.device, 0);
            }

        } else {
            MeshLog.d(TAG, "TRACE_IO:BLE:Error:sendBtData  MeshService.connection_st="+MeshService.connection_st+" remote_device="+ ((remote_device==null) ? "null" : remote_device.device.getAddress()));
            return 1;
        }
        return 0;
    }
    /**
     * Encrypts with MeshCommon.sendEncry, keyed by the active peer's address bytes. Unlike
     * sendBtData it does not check the BLE switch, and it returns 0 regardless of sendPacket's
     * result.
     */
    public int sendBtDataEncry(byte[] data){
        if (remote_device != null && remote_device.device != null &&MeshService.connection_st) {
            sendPacket(MeshCommon.getInstance().sendEncry(Util.hexStringToBytes(remote_device.device.getAddress()), data, data.length), remote_device.device, 0);
        }
        else{
            return 1;
        }
        return 0;
    }

    /**
     * Sends to any given device, not only the active peer. It returns 0 whenever the device is
     * non-null, without passing on sendPacket's result.
     */
    public int sendBtData(byte[] data, BluetoothDevice peripheralDevice){
        if (peripheralDevice == null) {

            MeshLog.d(TAG, "sendBtData device err ");
            return 1;
        } else {
            sendPacket(data, peripheralDevice, 0);
            return 0;
        }
    }

    /**
     * Promotes a backup peer to the active link. It records the address, marks
     * MeshService.connection_st, builds remote_device, persists the address, clears the device
     * list and notifies listeners with status 6.
     */
    public void handleWelcome(BluetoothDevice device){
        meshDevAddrStr = device.getAddress();
        MeshService.connection_st = true;

        remote_device = new MeshCommon.MeshDevice();
        // device_type must be read from the backup list before removeBackupDev on the next steps
        // drops the entry.
        remote_device.device_type = getBackupDev(device);
        remote_device.device = device;

        FileSpUtils.getInstance(LightApp.getInstance().getApplicationContext()).commitSp(KEY_LAST_REMOTE_ADDRESS,device.getAddress());

        MeshLog.d(TAG, "@@welcome "+device.getAddress());
        removeBackupDev(device);
        for(int i=0; i< MeshBackupDevList.size(); i++) {
            MeshLog.d(TAG, "@@mesh WELCOME backup dev : " + MeshBackupDevList.get(i).device.getAddress());
        }
        MeshService.getInstance().API_get_list().clear();

        MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.LOCAL_GATT_SERVER_CONNECTED", device.getAddress());
        if(MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onMeshStatusChanged(6, "");
        }
        MeshJoinMethod.getInstance().connectionChange(true);

        // Stopping advertising also cancels any pending checkBackup.
        if(MeshService.peripheral_stop_adv_after_welcome) {
           LogUtil.w(TAG,"stop adv " + MeshJoinMethod.getInstance().getJoinCheckType() );
           MeshCommon.getInstance().stopAdvertise();
           mHandler.removeCallbacks(checkBackup);
        }

        if(MeshService.flow_control_enable){
            // Announces the full local window to the new peer with the same 0x01 0x12 packet that
            // processFlowControl uses to return credit; local_size 100 fits in one byte.
            sendBtData(new byte[]{0x01, 0x12, (byte)local_buffer_size}, remote_device.device);
        }
    }

    /**
     * Builds the same reply as the backup branch of onCharacteristicWriteRequest: the first six
     * input bytes, byte 0 set to 0x02, then four bytes of MeshService.pwd. The input must hold at
     * least six bytes.
     */
    public void handleGetPwd(byte[] data,BluetoothDevice device){
        byte[] getPwd = new byte[MeshService.pwd.length + 6] ;
        System.arraycopy(data, 0, getPwd, 0, 6);
        getPwd[0] = 0x02;
        System.arraycopy(MeshService.pwd, 0, getPwd, 6, 4);
        MeshLog.d(TAG, "TRACE_IO:BLE:handleGetPwd device=[" + device.getAddress() + "]");
        sendPacket(getPwd, device, 0);
    }

    public void sendPassword(BluetoothDevice device){

        // Settings.PASSWORD as receiver is evaluated before the argument assigns the stored value,
        // so the check compares old against stored. When either value changed, homeid and pwd are
        // rebuilt, and Integer.parseInt throws NumberFormatException for a non-numeric stored home
        // id.
        if(!Settings.HOMEID.equals(FileSpUtils.getInstance(LightApp.getInstance().getApplicationContext()).getStrRecordFromSP("HOMEID", "1111"))||
                !Settings.PASSWORD.equals(Settings.PASSWORD = FileSpUtils.getInstance(LightApp.getInstance().getApplicationContext()).getStrRecordFromSP("PASSWORD", "9999"))) {
            Settings.HOMEID = FileSpUtils.getInstance(LightApp.getInstance().getApplicationContext()).getStrRecordFromSP("HOMEID", "1111");
            Settings.PASSWORD = FileSpUtils.getInstance(LightApp.getInstance().getApplicationContext()).getStrRecordFromSP("PASSWORD", "9999");
            MeshService.homeid = jp.co.elrelin.smt.remote03.guide.BleUtil.int2byte(Integer.parseInt(Settings.HOMEID));
            MeshService.pwd = Settings.PASSWORD.getBytes();
        }

        // Layout: byte 0 is 0x02, byte 1 is 0, bytes 2–5 are homeid and bytes 6–9 are pwd. This
        // assumes a 4-byte homeid and a pwd of up to four bytes.
        byte[] send = new byte[10] ;
        System.arraycopy(MeshService.homeid, 0, send, 2, 4);
        System.arraycopy(MeshService.pwd, 0, send, 6, 4);
        send[0] = 0x02;
        System.arraycopy(MeshService.pwd, 0, send, 6, MeshService.pwd.length);
        MeshLog.d(TAG, "TRACE_IO:BLE:sendPassword device=[" + device.getAddress() + "]");
        sendPacket(send, device, 0);
    }
    /**
     * Sends directly rather than through the queue, so a successful send raises
     * directNotifications and onNotificationSent does not release a queued command for it.
     */
    void sendDisconnect(BluetoothDevice device){
        byte[] send = new byte[] { (byte) 0x01,
                (byte) 0x15,
                (byte) 0x55};
        mesh_char_notify.setValue(send);
        MeshLog.d(TAG, "TRACE_IO:BLE:sendDisconnect device=[" + device.getAddress() + "] data=[" + BleUtil.bytesToHexString(send) + "]");
        if (Build.VERSION.SDK_INT < 33) {
            if (mGattServer.notifyCharacteristicChanged(device, mesh_char_notify, false)) directNotifications.incrementAndGet();
        } else {
            if (mGattServer.notifyCharacteristicChanged(device, mesh_char_notify, false,send) == BluetoothStatusCodes.SUCCESS) directNotifications.incrementAndGet();
        }
    }

    /**
     * Credit granted by the active peer, added to in handleFlowControlPacket and reset to 0 on
     * disconnect.
     */
    public static int remote_buffer_size = 0;
    public void handleFlowControlPacket(byte[] value, BluetoothDevice device){
        // Only packets from the active peer count, and only with at least three bytes. value[2] is
        // a signed byte, so 0x80–0xFF add −128 to −1.
        if(value != null && value.length > 2 && meshDevAddrStr.equals(device.getAddress()) && MeshService.flow_control_enable) {
            remote_buffer_size += value[2];
            MeshLog.d(TAG, "update remote_buffer_size: " + remote_buffer_size);
        }
    }

    /**
     * Called once per processed packet. Example: starting from 100, the 51st call leaves 49, which
     * is below 50, so a credit of 100 − 49 = 51 goes back to the peer and the counter refills to
     * 100. It needs remote_device to be set.
     */
    public void processFlowControl(){
        if(MeshService.flow_control_enable){
            local_buffer_size--;
            MeshLog.d(TAG, "local_buffer_size " + local_buffer_size);
            if(local_buffer_size < (local_size/2)){
                MeshLog.d(TAG, "---local_buffer_size " + local_buffer_size);
                sendBtData(new byte[]{0x01, 0x12, (byte)(local_size - local_buffer_size)}, remote_device.device);
                local_buffer_size = local_size;
            }
        }
    }

    /**
     * While set, a ping reply from remote_vaddr only clears it.
     */
    static boolean ping_recv_flag = false;
    public void handlePingResponse(String msgReply, byte[] vaddr ){
        if(ping_recv_flag && Util.compareVAddr(remote_vaddr, vaddr)){
            ping_recv_flag = false;

        }
        else if(meshDevAddrStr.length() >= 8 && msgReply.substring(8).equalsIgnoreCase(meshDevAddrStr.substring(8)) ) {

            if(Util.compareVAddr(remote_vaddr, initalRemoteVaddr)){
                System.arraycopy(vaddr, 0, remote_vaddr, 0, 4);
            }

        }
    }
    /**
     * Sentinel value for an unlearned remote_vaddr, also copied back into it on disconnect.
     */
    private byte[] initalRemoteVaddr = new byte[] {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
    /**
     * Returns PL_BT_ERR, after posting a BluetoothEvent, when the BLE switch is off; returns
     * PL_BT_ERR for a null packet; otherwise returns PL_OK once queued.
     */
    public int sendPacket(byte[] packetBytes, BluetoothDevice device, int delay) {


        if(!Constant.isBleSwitchOnOff) {
            EventBus.getDefault().post(new BluetoothEvent());
            return Util.PL_BT_ERR;
        }
        if (packetBytes == null) {
            LogUtil.e(TAG, "null packet");

            return Util.PL_BT_ERR;
        }
        sendQueuedCommand(packetBytes, device, delay);
        return Util.PL_OK;
    }
    /**
     * Sets the active link like the start of handleWelcome, but leaves the device in the backup
     * list and sends no broadcast, callback or persisted address.
     */
    public void changeRemoteDevice(BluetoothDevice dev){
        LogUtil.w(TAG, "changeRemoteDevice : " + dev.getAddress());
        meshDevAddrStr = dev.getAddress();
        MeshService.connection_st = true;
        remote_device = new MeshCommon.MeshDevice();
        remote_device.device_type = getBackupDev(dev);
        remote_device.device = dev;
    }
    private void sendQueuedCommand(byte[] packetBytes, BluetoothDevice device, int delay) {

        // The server and notify characteristic are captured now, so a later setupServices does not
        // change commands already queued.
        queueCommand(new DelayPeripheralCommand(packetBytes, device, mGattServer, mesh_char_notify, delay));

    }

    /**
     * Commands to be written to a characteristic should be added to this queue
     */
    LinkedList<BluetoothCommand> mCommandQueue = new LinkedList<BluetoothCommand>();
    /**
     * One thread runs the runnables in submission order, and each blocks on mCommandLock until the
     * previous notification has completed.
     */
    Executor mCommandExecutor = Executors.newSingleThreadExecutor();
    /**
     * Fair, with one permit: taken when a command starts and given back by dequeueCommand,
     * clearQueue or init.
     */
    Semaphore mCommandLock = new Semaphore(1, true);
    /**
     * Count of direct notifications whose onNotificationSent callbacks have not yet arrived.
     */
    private final AtomicInteger directNotifications = new AtomicInteger(0);


    /**
     * Add a new command to the queue
     *
     * @param c The command to queue
     */
    public void queueCommand(BluetoothCommand c) {
        // Locking keeps queue order and executor submission order the same when several threads
        // enqueue.
        synchronized (mCommandQueue) {
            mCommandQueue.add(c);
            ExecuteCommandRunnable commandRunnable = new ExecuteCommandRunnable(c);
            mCommandExecutor.execute(commandRunnable);
        }
    }

    /**
     * Removes the finished command from the queue and lets the next one run
     */
    protected void dequeueCommand() {
        // The unlocked early return is only a shortcut; the size is checked again under the lock.
        if (mCommandQueue == null || mCommandQueue.size() == 0) {
            return;
        }
        synchronized (mCommandQueue) {
            if (mCommandQueue.size() > 0) {
                // The head is the command that just finished, because only one runs at a time.
                mCommandQueue.pop();
            }
            // The permit is released even if the queue was emptied in the meantime, so the
            // executor never stays blocked.
            mCommandLock.release();
        }
    }
    
    /**
     * Holds one command and waits for the queue permit before executing it; the command stays in
     * mCommandQueue until dequeueCommand pops it.
     */
    class ExecuteCommandRunnable implements Runnable {
        BluetoothCommand mCommand;

        public ExecuteCommandRunnable(BluetoothCommand command) {
            mCommand = command;
        }

        @Override
        public void run() {
            // Blocks the single executor thread, ignoring interrupts, until the previous command's
            // permit is released.
            mCommandLock.acquireUninterruptibly();
            if (mCommand != null) {
                mCommand.executeCommand(null);
            }
        }
    }
    public static PlMeshPeripheral getInstance() {
        return ourInstance;
    }

    /**
     * Must be set before onServiceAdded runs, which reads connected devices through it.
     */
    public void setBluetoothManager(BluetoothManager mBluetoothManager) {
        this.mBluetoothManager = mBluetoothManager;
    }
}
