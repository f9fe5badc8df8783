/*
 * Singleton that runs this app's Bluetooth LE central role: it scans for devices, connects to one
 * device with automatic retries, checks that the required characteristics exist, enables their
 * notifications one at a time, and then negotiates the MTU. The link is ready only after these
 * steps run in order, each started from the previous step's GATT callback. Outgoing writes are
 * queued and serialised: a single-thread executor runs each command only after taking the one
 * permit of a fair semaphore, and the write-complete callback hands that permit back. Scan
 * results, connection status codes, received data and MTU changes are passed to the registered
 * PlBleCallback and PlBleScanCallback.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.util.BluetoothCommand;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ypy.eventbus.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import jp.co.elrelin.smt.meshlog.MeshLog;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.event.BluetoothEvent;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class PlBleService {
    private static final String TAG = "PlBleService";

    /**
     * Created eagerly when the class loads, so every caller shares one connection, one command
     * queue and one retry state.
     */
    private static PlBleService ourInstance = new PlBleService();
    public static PlBleService getInstance() {
        return ourInstance;
    }

    /**
     * Number of automatic reconnects after an unexpected link drop during a connect() session; it
     * is reloaded on each connect() call.
     */
    private static final int PL_CONNECT_RETRY_MAX_TIMERS = 8;
    /**
     * Number of repeated requestMtu calls made by runable_requestMtu if onMtuChanged has not
     * arrived yet.
     */
    private static final int PL_REQUEST_MTU_RETRY_TIMERS = 3;

    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Static and fetched lazily by scanDevices or refreshLeScanner, because the adapter may return
     * no scanner while Bluetooth is off.
     */
    private static BluetoothLeScanner mLeScanner = null;
    private BluetoothGatt mGatt = null;
    private static Context g_ctx = null;


    /**
     * Device of the latest connect_internal call; reconnect and queued write commands both reuse
     * it.
     */
    private BluetoothDevice mCurrDevice = null;
    PlBleCallback ble_cb = null;
    PlBleScanCallback ble_scan_cb = null;
    /**
     * Characteristic UUIDs that must be present after service discovery, split by use;
     * connect_internal replaces their contents on each attempt.
     */
    ArrayList<UUID> char_uuid_write = new ArrayList<UUID> ();
    ArrayList<UUID> char_uuid_read = new ArrayList<UUID> ();
    ArrayList<UUID> char_uuid_notify = new ArrayList<UUID> ();
    /**
     * Sum of the three list sizes; onServicesDiscovered needs at least this many matches or it
     * drops the link.
     */
    int char_total_num = 0;
    /**
     * Position in char_notify_list of the notification currently being enabled; onDescriptorWrite
     * moves it forward one step each time.
     */
    int char_enable_notify_index = 0;
    ArrayList<BluetoothGattCharacteristic> char_notify_list = new ArrayList<BluetoothGattCharacteristic>();

    /**
     * ATT MTU, meaning the payload plus the 3-byte ATT header. The default 23 gives a 20-byte
     * payload, and connect_internal sets it to the requested payload + 3.
     */
    int mtu_size = 23;
    /**
     * Set to 0 when the link comes up, 1 when it drops, and 2 when discovery succeeds and there
     * are no notifications to enable.
     */
    int local_connection_status = 1;
    /**
     * 0 while the app wants to stay connected (set by connect) and 1 after disconnect(); only 0
     * lets a link drop start a reconnect.
     */
    int app_connection_status = 1;
    /**
     * Counts down once per reconnect. It is set to 0 once the link is fully set up, so a later
     * drop is reported as a plain disconnect and is not retried.
     */
    int connection_retry_timers = PL_CONNECT_RETRY_MAX_TIMERS;
    /**
     * True from connect() until setup finishes or disconnect() runs; when the retries are used up,
     * it decides between status 6 (connection fail) and status 1.
     */
    boolean is_connecting = false;

    /**
     * Must run before any scan or connect, because scanDevices and getDevice both use the adapter
     * stored here.
     */
    public void init (Context ctx) {
        g_ctx = ctx;
        // Every runnable this class posts (scan start, connectGatt, discovery, MTU retries) then
        // runs on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        // From Android M the adapter is taken from the BluetoothManager system service, and on
        // older versions from the default adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothAdapter = ctx.getSystemService(BluetoothManager.class).getAdapter();
        }
        else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    public void deinit () {
        disconnect ();
    }

    public void registerBleCallback (PlBleCallback cb) {
        ble_cb = cb;
    }

    public void registerBleScanCallback (PlBleScanCallback cb) {
        ble_scan_cb = cb;
    }

    /**
     * Static placeholder; init and scanDevices_t both replace it with a main-looper handler.
     */
    private static Handler mHandler = new Handler();

    /**
     * True while a scan started through this class is thought to be running, so that a new start
     * request first stops the old scan.
     */
    private boolean pre_scan_state = false;
    /**
     * Starts a low-latency scan with no filter list, so every advertising device reaches
     * mScanCallback; any exception from startScan is only logged.
     */
    Runnable runable_scan = new Runnable () {
        @Override
        public void run() {
            ScanSettings scanSettings;
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            try {
                mLeScanner.startScan(null, scanSettings,mScanCallback);
            } catch (Exception ex) {
                LogUtil.e(TAG,"Error -- "+ex.toString());
            }
            LogUtil.e(TAG,"startScan");
        }
    };

    /**
     * Returns Util.PL_BT_ERR when there is no adapter or no scanner, and Util.PL_OK otherwise,
     * even when the scan call itself throws.
     */
    public int scanDevices(boolean flag){
        LogUtil.e(TAG,"scanDevices " + flag);
        if (mBluetoothAdapter == null)
        {
            return Util.PL_BT_ERR;
        }

        // getBluetoothLeScanner can return null, for example while Bluetooth is off, so the
        // scanner is fetched only when needed and kept once found.
        if (mLeScanner == null) {
            mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mLeScanner == null) {
                return Util.PL_BT_ERR;
            }
        }
        // Drops any scan start that is still pending, so a stop request is not followed by a late
        // start.
        mHandler.removeCallbacks(runable_scan);
        // While the app's Bluetooth switch flag is off, a BluetoothEvent is posted to EventBus
        // instead of touching the scanner.
        if (!Constant.isBleSwitchOnOff){
            EventBus.getDefault().post(new BluetoothEvent());
        }
        else{
            try {
                // Stop request: clears pre_scan_state, stops the scan, then flushes and cleans up
                // the scanner.
                if (!flag) {
                    pre_scan_state = flag;
                    mLeScanner.stopScan(mScanCallback);
                    refreshLeScanner();
                    LogUtil.e(TAG, "stopScan ");
                } else {
                    // Start request while a scan is already on: the scan is stopped first and
                    // restarted 500 ms later. pre_scan_state stays true, so the next start request
                    // restarts the scan again.
                    if (pre_scan_state) {
                        mLeScanner.stopScan(mScanCallback);
                        refreshLeScanner();
                        LogUtil.e(TAG, "stopScan *");
                        mHandler.postDelayed(runable_scan, 500);
                    } else {
                        pre_scan_state = flag;
                        mHandler.postDelayed(runable_scan, 0);

                    }
                }
            } catch (Exception ex) {
                LogUtil.e(TAG, "Error -- " + ex.toString());
            }
        }
        return Util.PL_OK;
    }

    /**
     * Alternative to scanDevices. It does not check the app's switch flag, and its stop calls run
     * on the main looper, stopping both the legacy adapter scan and the scanner-based scan.
     */
    public int scanDevices_t(boolean flag){
        if (mBluetoothAdapter == null)
        {
            Log.d(TAG,"!!!===!!! BLE doesn't ready");
            return Util.PL_BT_ERR;
        }
        LogUtil.e(TAG,"scanDevices ## " + flag);

        mHandler.removeCallbacks(runable_scan);
        // The pending start was removed from the old handler first; all later posts go to a new
        // main-looper handler.
        mHandler = new Handler(Looper.getMainLooper());

        if (!flag)
        {
            pre_scan_state = flag;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    if (mLeScanner != null)
                        mLeScanner.stopScan(mScanCallback);
                }
            });
            Log.w(TAG,"stopScan ");
        }
        else {
            if (pre_scan_state) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                });
                Log.w(TAG,"stopScan *");
                mHandler.postDelayed(runable_scan, 500);
            }

            else {
                pre_scan_state = flag;
                mHandler.postDelayed(runable_scan, 0);

            }
        }

        return Util.PL_OK;
    }

    /**
     * Builds a device object from a MAC address string without connecting; init must have set the
     * adapter first.
     */
    public BluetoothDevice getDevice (String macaddr)
    {
        return mBluetoothAdapter.getRemoteDevice(macaddr);
    }

    /**
     * Calls the hidden BluetoothGatt.refresh method through reflection to clear the cached service
     * table. It returns false for a null gatt or when the call throws.
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt){
        if(gatt!=null){
            try {
                Method refreshMethod = gatt.getClass().getMethod("refresh", new Class[0]);
                if (refreshMethod != null) {
                    return ((Boolean) refreshMethod.invoke(gatt, new Object[0])).booleanValue();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "An exception occured while refreshing device");
            }
        }
        return false;
    }


    /**
     * Flushes batched scan results to mScanCallback, then calls the scanner's non-public cleanup
     * method through reflection; any failure in that step is only logged.
     */
    public void refreshLeScanner() {
        if (mLeScanner == null){
            if (mBluetoothAdapter != null)
                mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        if (mLeScanner != null){
            mLeScanner.flushPendingScanResults(mScanCallback);
            try {
                Method cleanupMethod = mLeScanner.getClass().getMethod("cleanup", new Class[0]);
                if (cleanupMethod != null) {
                    cleanupMethod.invoke(mLeScanner);
                    LogUtil.w(TAG, "cleanup ok");
                }
            }catch (Exception e) {
                LogUtil.e(TAG, "An exception occured while cleanup device " + e.toString());
            }
        }
    }

    /**
     * Passes each scan result's device, raw advertising record bytes and RSSI to the registered
     * scan callback.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (ble_scan_cb!=null) {
                ble_scan_cb.onDeviceFound(result.getDevice(),result.getScanRecord().getBytes(),result.getRssi());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogUtil.e(TAG, "onScanFailed " + errorCode);
        }
    };


    /**
     * Callback for the legacy adapter scan API; scanDevices_t stops scans with it, and it forwards
     * the same three values as mScanCallback.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (ble_scan_cb!=null) {
                    ble_scan_cb.onDeviceFound(device,scanRecord,rssi);
                }
            }
        };

    /**
     * Called only from the disconnect branch of onConnectionStateChange. It uses up one retry and
     * reconnects to mCurrDevice after 500 ms, unless disconnect() has set app_connection_status to
     * 1.
     */
    private void reconnect(final int mtu, final ArrayList<UUID> write, final ArrayList<UUID> notify, final ArrayList<UUID> read)
    {
        if (app_connection_status != 0){
            LogUtil.w(TAG,"reconnect ret app status");
            return;
        }
        LogUtil.d(TAG,"reconnect "+mCurrDevice.getAddress());
        // Trace with the default of 8: connect() sets 8, and each drop triggers a reconnect and
        // lowers it, 8→7 and so on down to 1→0. The ninth drop sees 0 and reports status 6, so
        // there are at most 8 reconnects.
        connection_retry_timers--;
        mHandler.postDelayed( new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG,"call connect_internal "+connection_retry_timers);
                connect_internal (mCurrDevice,mtu,write,notify,read);
            }
        },500);
    }

    /**
     * Returns Util.PL_OK right away. The actual connectGatt runs later on the handler, so mGatt
     * stays null until that runnable has run.
     */
    public int connect_internal(final BluetoothDevice device,final int mtu, final ArrayList<UUID> write, final ArrayList<UUID> notify, final ArrayList<UUID> read)
    {
        final String LE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? "LE ":"NORMAL";
        LogUtil.d(TAG,LE+ "connect_internal "+device.getAddress());
        // While an earlier GATT is still open, it is disconnected first and this call runs again
        // 500 ms later. disconnect() also sets app_connection_status to 1 and is_connecting to
        // false, so the retried call runs with those values.
        if (mGatt != null)
        {
            LogUtil.d(TAG,"gatt busy");
            disconnect ();
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    LogUtil.w(TAG,"busy connect_internal "+connection_retry_timers);
                    connect_internal(device,mtu,write,notify,read);
                }
            },500);
            return Util.PL_OK;
        }

        // reconnect passes the member lists themselves as arguments, so they are copied before
        // being cleared; clearing them first would empty the arguments as well.
        ArrayList<UUID> char_uuid_write_copy = new ArrayList<UUID> ();
        ArrayList<UUID> char_uuid_read_copy = new ArrayList<UUID> ();
        ArrayList<UUID> char_uuid_notify_copy = new ArrayList<UUID> ();
        if (write != null)
            char_uuid_write_copy.addAll(write);
        if (notify != null)
            char_uuid_notify_copy.addAll(notify);
        if (read != null)
            char_uuid_read_copy.addAll(read);

        // The caller gives a payload size and 3 bytes of ATT header are added; for example 244
        // becomes a requested MTU of 247.
        mtu_size = mtu + 3;
        char_uuid_write.clear();
        char_uuid_write.addAll(char_uuid_write_copy);
        char_uuid_notify.clear();
        char_uuid_notify.addAll(char_uuid_notify_copy);
        char_uuid_read.clear();
        char_uuid_read.addAll(char_uuid_read_copy);
        // Example: 1 write, 2 notify and 0 read UUIDs give a total of 3 characteristics that
        // discovery must find.
        char_total_num = (char_uuid_write.size() + char_uuid_notify.size() + char_uuid_read.size());

        // Reset so that notification enabling starts again at the first characteristic.
        char_enable_notify_index = 0;

        mCurrDevice = device;
        // From Android M, TRANSPORT_LE forces a Bluetooth LE link even for dual-mode devices;
        // autoConnect is false in both branches, so this is a direct connection attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            mHandler.post( new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG,"connectGatt timeout=2 device="+device.getAddress());
                    mGatt = device.connectGatt(g_ctx, false, mGattCallback,BluetoothDevice.TRANSPORT_LE);
                }
            });
        }
        else
        {
            mHandler.post( new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG,"connectGatt timeout=nop device="+device.getAddress());
                    mGatt = device.connectGatt(g_ctx, false, mGattCallback);
                }
            });
        }
        return Util.PL_OK;
    }

    /**
     * Starts a new connect session: the app now wants the link, the full retry budget is restored,
     * and is_connecting is set so that running out of retries reports status 6.
     */
    public int connect(final BluetoothDevice device,final int mtu, final ArrayList<UUID> write, final ArrayList<UUID> notify, final ArrayList<UUID> read)
    {
        LogUtil.d(TAG,"connect "+device.getAddress());
        app_connection_status = 0;
        connection_retry_timers = PL_CONNECT_RETRY_MAX_TIMERS;
        is_connecting = true;

        return connect_internal (device,mtu,write,notify,read);
    }

    /**
     * Marks the link as unwanted so no reconnect follows, closes the link if there is one, and
     * frees any writers waiting on the command lock. The GATT object is closed later, in the
     * disconnected callback.
     */
    public int disconnect()
    {
        LogUtil.d(TAG,"disconnect"+(mGatt==null?"ignore":""));
        app_connection_status = 1;
        is_connecting = false;
        if (mGatt != null)
        {
            MeshLog.d(TAG,"TRACE_IO:BLE:disconnect device=["+ mGatt.getDevice().getAddress() +"]");
            mGatt.disconnect();
            mGatt = null;
        }
        // Runs even when mGatt is already null.
        releaseCommandQueue ();
        return Util.PL_OK;
    }

    /**
     * Stops the MTU retry loop: the counter goes to 0 and the pending retry runnable is removed.
     */
    void clear_request_runnable(){

        g_retry_request_mtu = 0;
        mHandler.removeCallbacks(runable_requestMtu);
    }

    /**
     * Posted 100 ms after the link comes up; it does nothing if the link was torn down in the
     * meantime.
     */
    Runnable runable_discoverService = new Runnable() {
        @Override
        public void run() {
            if (mGatt != null)
                mGatt.discoverServices();
        }
    };

    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState)
                {
                    // Runs on a Binder thread. Work that needs ordering with other steps is posted
                    // to mHandler, while status changes go straight to ble_cb.
                    MeshLog.d(TAG,"TRACE_IO:BLE onConnectionStateChange device=["+ gatt.getDevice().getAddress() +"]"+" status="+status+" newState="+newState);
                    if (newState == BluetoothProfile.STATE_CONNECTED)
                    {
                        // Service discovery is delayed by 100 ms rather than started inside the
                        // callback. Status 0 is reported at once, before the link is ready for
                        // traffic.
                        mHandler.postDelayed(runable_discoverService,100);
                        local_connection_status = 0;
                        if (ble_cb != null)
                            ble_cb.onDeviceStatusChanged(gatt.getDevice().getAddress(),0);
                    }
                    else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                    {
                        // The pending MTU retries and the pending discovery are cancelled first,
                        // so they cannot run against the closed GATT.
                        clear_request_runnable();

                        mHandler.removeCallbacks(runable_discoverService);

                        // Clears the cached service table before close, so the next connection
                        // discovers services again.
                        refreshDeviceCache(gatt);
                        gatt.close();
                        // Clears mGatt only when it is this gatt, so a late callback from an old
                        // connection cannot clear the field for a newer one.
                        if (mGatt == gatt)
                            mGatt = null;

                        local_connection_status = 1;
                        releaseCommandQueue ();
                        // Status 5 means a reconnect is scheduled, 6 means the retries are used up
                        // during a connect, and 1 means a plain disconnect. Status 1 is also
                        // reported after setup finished, because retries were then set to 0 and
                        // is_connecting to false.
                        if (app_connection_status == 0)
                        {
                            if (connection_retry_timers>0)
                            {
                                reconnect(mtu_size-3,char_uuid_write,char_uuid_notify,char_uuid_read);
                                if (ble_cb!=null)
                                    ble_cb.onDeviceStatusChanged(gatt.getDevice().getAddress(),5);
                            }
                            else if (is_connecting && connection_retry_timers==0)
                            {
                                LogUtil.e(TAG,"PL_BLE_STATUS_CONNECTION_FAIL "+gatt.getDevice().getAddress());
                                if (ble_cb!=null)
                                    ble_cb.onDeviceStatusChanged(gatt.getDevice().getAddress(),6);
                            }
                            else
                            {
                                if (ble_cb!=null)
                                    ble_cb.onDeviceStatusChanged(gatt.getDevice().getAddress(),1);
                            }
                        }
                        else {
                            LogUtil.d(TAG,"PL_BLE_STATUS_DISCONNECTED "+gatt.getDevice().getAddress());
                            if (ble_cb!=null)
                                ble_cb.onDeviceStatusChanged(gatt.getDevice().getAddress(),1);
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    LogUtil.d(TAG, "onServicesDiscovered: status = " + status);
                    if (status != BluetoothGatt.GATT_SUCCESS)
                    {
                        LogUtil.e(TAG,"service call# "+status);
                        disconnect ();
                        return;
                    }
                    char_notify_list.clear();
                    int char_found_num = 0;
                    // Every characteristic of every service is compared by UUID string with all
                    // three lists. A UUID that appears in several services, or more than once in
                    // one list, counts each time and can make up for a missing one.
                    for (BluetoothGattService gatt_service : gatt.getServices())
                    {
                        for (BluetoothGattCharacteristic gatt_char: gatt_service.getCharacteristics())
                        {
                            for (int i=0;i<char_uuid_write.size();i++)
                            {
                                if (char_uuid_write.get(i).toString().equals(gatt_char.getUuid().toString()))
                                {
                                    char_found_num ++;
                                }
                            }
                            for (int i=0;i<char_uuid_read.size();i++)
                            {
                                if (char_uuid_read.get(i).toString().equals(gatt_char.getUuid().toString()))
                                {
                                    char_found_num ++;
                                }
                            }
                            for (int i=0;i<char_uuid_notify.size();i++)
                            {
                                if (char_uuid_notify.get(i).toString().equals(gatt_char.getUuid().toString()))
                                {
                                    char_notify_list.add(gatt_char);
                                    char_found_num ++;
                                }
                            }
                        }
                    }
                    // Example: a total of 3 with 3 matches succeeds. Notifications are then
                    // enabled one at a time, because only one descriptor write may be in flight,
                    // and the remaining steps follow in onDescriptorWrite.
                    if (char_found_num >= char_total_num)
                    {
                        char_enable_notify_index = 0;
                        if (char_notify_list.size() > 0) {
                            enableNotification(char_notify_list.get(char_enable_notify_index));
                        }
                        else {
                            // With no notifications to enable, setup ends here: retries and
                            // is_connecting are cleared before the MTU request, so a later drop is
                            // not retried.
                            local_connection_status = 2;
                            connection_retry_timers = 0;
                            is_connecting = false;
                            request_mtu();
                        }
                    }
                    else
                    {
                        // Status 3 is reported, all services and characteristics are logged to
                        // help with diagnosis, and the link is dropped without a reconnect.
                        if (ble_cb!=null)
                            ble_cb.onDeviceStatusChanged(gatt.getDevice().getAddress(),3);
                        LogUtil.e(TAG,"PL_BLE_STATUS_CHAR_ERR char found "+char_found_num+"/"+char_total_num+", call disconnect");
                        for (BluetoothGattService serv:gatt.getServices())
                        {
                            LogUtil.w(TAG,"serv "+serv.getUuid().toString());
                            for (BluetoothGattCharacteristic char_s:serv.getCharacteristics())
                            {
                                LogUtil.w(TAG,"char "+char_s.getUuid().toString());
                            }
                        }
                        disconnect ();

                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    // Notification data is passed on together with its characteristic UUID.
                    UUID uuid = characteristic.getUuid();
                    LogUtil.d(TAG,
                            "onCharacteristicChanged " + Util.byte2HexStr_haspace(characteristic.getValue())+" device="+gatt.getDevice().getAddress());
                    if (ble_cb!=null)
                        ble_cb.onDataReceived(characteristic.getValue(),characteristic.getUuid());
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic, int status) {
                    LogUtil.d(TAG, "onCharacteristicWrite " + status+" device="+gatt.getDevice().getAddress());

                    UUID uuid = characteristic.getUuid();
                    // The write that just finished is assumed to be the head of the queue. Its
                    // data is reported, then the head is popped and the permit released so the
                    // next queued command can run.
                    BluetoothCommand head = mCommandQueue.peekFirst ();
                    if (ble_cb!=null && head != null)
                        ble_cb.onDataSent(head.getdata(),characteristic.getUuid());
                    dequeueCommand ();
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic, int status) {
                    LogUtil.d(TAG, "onCharacteristicRead " + status+" device="+gatt.getDevice().getAddress());
                    if (ble_cb!=null)
                        ble_cb.onCharRead(status,characteristic.getValue(),characteristic.getUuid());
                }

                // Ends the MTU retry loop and reports the payload size, which is the new MTU minus
                // 3; for example 247 is reported as 244. The command queue is reset and status 2
                // is reported only when ble_cb is registered.
                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    clear_request_runnable();
                    int real_mtu = mtu-3;
                    LogUtil.d(TAG, "onMtuChanged " + real_mtu);
                    if (ble_cb!=null) {
                        // Starts the write pipeline with an empty queue and exactly one permit.
                        initCommandQueue ();
                        ble_cb.onMtuChanged(real_mtu);
                        ble_cb.onDeviceStatusChanged(gatt.getDevice().getAddress(), 2);
                    }
                }


                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // On success it moves to the next notify characteristic; after the last one,
                    // setup ends and the MTU request starts.
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        char_enable_notify_index ++;
                        if (char_enable_notify_index < char_notify_list.size())
                        {
                            enableNotification(char_notify_list.get(char_enable_notify_index));
                        }
                        else
                        {
                            // From this point the link counts as set up: later drops are not
                            // retried and are not reported as connection failures.
                            connection_retry_timers = 0;
                            is_connecting = false;
                            request_mtu ();
                        }
                    }
                    else
                    {
                        LogUtil.e(TAG,"onDescriptorWrite NOTIFY_ERR "+status);
                        if (ble_cb!=null)
                            ble_cb.onDeviceStatusChanged(gatt.getDevice().getAddress(),4);
                        // Status 4 is reported, then the link is dropped 200 ms later, after the
                        // callback has returned.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                disconnect();
                            }
                        },200);
                    }
                }
            };

    /**
     * Remaining requestMtu retries; request_mtu sets it to 3, and clear_request_runnable sets it
     * back to 0.
     */
    int g_retry_request_mtu = 0;
    /**
     * Trace: request_mtu runs this after 200 ms with the counter at 3. Each run lowers the
     * counter, requests the MTU again and reschedules itself after 500 ms, so retries come at 200,
     * 700 and 1200 ms and the run at 1700 ms stops. It also stops once mGatt is null.
     */
    Runnable runable_requestMtu = new Runnable()
    {
        @Override
        public void run() {
            if (g_retry_request_mtu > 0)
            {
                LogUtil.d(TAG,"###retry requestMtu "+ g_retry_request_mtu);
                g_retry_request_mtu--;
                if (mGatt != null){
                    mGatt.requestMtu(mtu_size);
                    mHandler.postDelayed(runable_requestMtu,500);
                }

            }
        }
    };

    /**
     * Releases one permit for each queued command so that executor tasks blocked on the lock can
     * go on. The queue itself is left as it is.
     */
    private void releaseCommandQueue ()
    {
        for (int i=0;i<mCommandQueue.size();i++)
            mCommandLock.release();
    }

    /**
     * drainPermits and then a single release leave exactly one permit, however many
     * releaseCommandQueue or dequeueCommand added before.
     */
    private void initCommandQueue ()
    {
        mCommandQueue.clear();
        mCommandLock.drainPermits ();
        mCommandLock.release();
    }

    /**
     * Enables the notification locally, then writes ENABLE_NOTIFICATION_VALUE to the client
     * configuration descriptor. The result of the write arrives in onDescriptorWrite. It returns
     * Util.PL_BT_ERR when any step fails or the descriptor is missing.
     */
    private int enableNotification(BluetoothGattCharacteristic gatt_char)
    {
        BluetoothGattDescriptor descriptor;
        boolean result = mGatt.setCharacteristicNotification(gatt_char,true);
        LogUtil.d(TAG, "enableNotification result " + result);
        if (result)
        {
            descriptor = gatt_char.getDescriptor(Util.UUID_CLIENT_CONFIGURATION);
            if (descriptor != null)
            {
                if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        && mGatt != null && mGatt.writeDescriptor(descriptor))
                {
                    return Util.PL_OK;
                }
                return Util.PL_BT_ERR;
            }
            else
                return Util.PL_BT_ERR;
        }
        else
            return Util.PL_BT_ERR;
    }

    /**
     * The first request goes out on the handler at once. The retry loop starts 200 ms later in
     * case onMtuChanged does not arrive.
     */
    private void request_mtu()
    {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mGatt != null)
                    mGatt.requestMtu(mtu_size);
            }
        }, 0);
        g_retry_request_mtu = PL_REQUEST_MTU_RETRY_TIMERS;
        mHandler.postDelayed(runable_requestMtu,200);
    }
    /**
     * Only starts the read, returning Util.PL_OK once the request is issued. The value arrives
     * later through onCharacteristicRead and ble_cb.onCharRead.
     */
    public int readChar(UUID uuid_service, UUID uuid_char0)
    {
        LogUtil.d(TAG,"readChar "+uuid_char0.toString());
        BluetoothGattService service;
        BluetoothGattCharacteristic char_data;

        if (mGatt == null)
        {
            LogUtil.e(TAG,"readChar lost connection");
            return Util.PL_BT_ERR;
        }
        service = mGatt.getService(uuid_service);
        if (service == null)
        {
            LogUtil.e(TAG,"readChar service not found!");
            return Util.PL_BT_ERR;
        }
        char_data = service.getCharacteristic(uuid_char0);
        if (char_data == null) {
            LogUtil.e(TAG, "readChar char not found!");
            return Util.PL_BT_ERR;
        }
        mGatt.readCharacteristic(char_data);
        return Util.PL_OK;
    }

    /**
     * Checks the connection, service and characteristic, then queues the data and returns
     * Util.PL_OK before anything is sent. The delay given to the command comes from
     * MainController.LC615_send_flag (300 when set, else 0), not from the delay argument.
     */
    public int sendPacket(byte[] data, int delay,boolean WriteNoResponse,UUID uuid_service, UUID uuid_char0)
    {
        LogUtil.w(TAG,"send packet:" + Util.byte2HexStr_haspace(data));
        BluetoothGattService service;
        BluetoothGattCharacteristic char_data;

        if (mGatt == null || data == null)
        {
            LogUtil.e(TAG,"sendPacket lost connection");
            return Util.PL_BT_ERR;
        }
        service = mGatt.getService(uuid_service);
        if (service == null)
        {
            LogUtil.e(TAG,"sendPacket service not found!");
            return Util.PL_BT_ERR;
        }
        char_data = service.getCharacteristic(uuid_char0);
        if (char_data == null){
            LogUtil.e(TAG,"sendPacket char not found!");
            return Util.PL_BT_ERR;
        }

        if (MainController.LC615_send_flag)
            sendQueuedCommand(data,300,WriteNoResponse,uuid_service, uuid_char0);
        else
            sendQueuedCommand(data,0,WriteNoResponse,uuid_service, uuid_char0);
        return Util.PL_OK;

    }

    /**
     * Wraps the data in a DelayCentralCommand bound to mCurrDevice and adds it to the write queue.
     */
    private void sendQueuedCommand (byte[] data,int delay,boolean WriteNoResponse,UUID uuid_service, UUID uuid_char0)
    {
        queueCommand (new DelayCentralCommand(data, mCurrDevice,delay,WriteNoResponse,uuid_service, uuid_char0));
    }

    /**
     * The command is added to the queue and its runner is handed to the executor inside one
     * synchronized block, so the queue order and the execution order stay the same.
     */
    public void queueCommand(final BluetoothCommand command)
    {
        synchronized (mCommandQueue) {

            mCommandQueue.add(command);
            Runnable executeCommand = new ExecuteCommandRunnable(command);
            mCommandExecutor.execute(executeCommand);
        }
    }

    /**
     * Called when a write completes; it pops the head, if there is one, and always releases one
     * permit.
     */
    protected void dequeueCommand ()
    {
        synchronized (mCommandQueue) {
            if (mCommandQueue.size()>0)
                mCommandQueue.pop();
            mCommandLock.release();
        }
    }

    /**
     * Runs on the single executor thread. It blocks until it gets the command permit, then runs
     * its command against the current mGatt.
     */
    class ExecuteCommandRunnable implements Runnable
    {
        BluetoothCommand mCommand;
        public ExecuteCommandRunnable(BluetoothCommand command) {
            super();
            mCommand = command;
        }
        @Override
        public void run() {
            // The permit is not handed back here; onCharacteristicWrite hands it back through
            // dequeueCommand, so a command runs only after the previous write is acknowledged.
            mCommandLock.acquireUninterruptibly();
            mCommand.executeCommand(mGatt);
        }
    }

    /**
     * Commands that are queued or in flight, with the head being the write now waiting for
     * acknowledgement.
     */
    LinkedList<BluetoothCommand>mCommandQueue = new LinkedList<BluetoothCommand>();
    /**
     * A single thread, so commands wait on the lock one at a time, in the order they were queued.
     */
    Executor mCommandExecutor = Executors.newSingleThreadExecutor();
    /**
     * One fair permit, which means at most one write is in flight at any time.
     */
    Semaphore mCommandLock = new Semaphore(1, true);
}
