/*
 * Manages GATT client connections to BLE devices, keyed by MAC address, and turns their callbacks
 * into local broadcasts. connect opens a GATT, stores it in mConnectedGatts and posts a timeout.
 * The shared EventReporter callback clears the timeout, starts service discovery once connected,
 * and closes and forgets the GATT once disconnected. write and enableNotify look up fixed service
 * and characteristic ids on a discovered GATT. create must run before any method that uses the
 * connection map.
 */
package jp.co.elrelin.smt.remote03.func.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class BleManager implements IBluetoothFunction {

    /**
     * Milliseconds connect waits for a connection-state callback before the handler closes the
     * GATT.
     */
    public static final int CONNECT_TIME_OUT = 4000;
    /**
     * Timeout handler. A message with what 0 carries the GATT that connect opened; when it fires,
     * that GATT is closed and an error broadcast goes out with status 133 and state −1. The
     * no-argument Handler binds to the looper of the thread that creates BleManager.
     */
    private Handler comm_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            printf("Time out , close gatt !!!!");
            BluetoothGatt gatt = (BluetoothGatt) msg.obj;
            String mac_address = gatt.getDevice().getAddress();
            close(mac_address);
            update_error_code(mac_address, 133, -1);
        }
    };
    private static final String BLUETOOTH_BROADCAST_PERMISSION = "jp.co.elrelin.smt.remote03.BLUETOOTH_BROADCAST";
    public static final boolean _DBG_ = true;
    private static BleManager mInstance;
    private Context mContext;
    private BluetoothAdapter ble_adapter;
    /**
     * Open GATT clients by MAC address; an entry lives from connect until close, closeAll, a
     * disconnect callback, a status-133 callback or the timeout removes it.
     */
    private ConcurrentHashMap<String, BluetoothGatt> mConnectedGatts;
    private EventReporter mEventReporter;

    private BleManager(Context context) {
        mContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BluetoothManager bluetoothManager = mContext.getSystemService(BluetoothManager.class);
            ble_adapter = bluetoothManager.getAdapter();
        } else {
            ble_adapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    public static BleManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BleManager(context);
        }
        return mInstance;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Allocates the connection map with initial capacity size and the single callback object that
     * every connection shares.
     */
    @Override
    public void create(int size) {
        mConnectedGatts = new ConcurrentHashMap<>(size);
        mEventReporter = new EventReporter();
    }

    @Override
    public boolean enable() {
        return false;
    }

    @Override
    public boolean disable() {
        return false;
    }

    /**
     * Closes each GATT directly, without disconnecting first, then empties the map.
     */
    @Override
    public void closeAll() {
        for (String address : mConnectedGatts.keySet()) {
            BluetoothGatt gatt = mConnectedGatts.get(address);
            if (gatt != null) {
                gatt.close();
            }
        }

        mConnectedGatts.clear();

    }

    @Override
    public void close(String mac_address) {
        if (mConnectedGatts.containsKey(mac_address)) {
            BluetoothGatt gatt = mConnectedGatts.remove(mac_address);
            printf("%s - close !!!", gatt.getDevice().getAddress());
            gatt.close();
        }
    }

    @Override
    public boolean isEnabled() {
        if (ble_adapter != null) {
            return ble_adapter.isEnabled();
        }
        return false;
    }

    @Override
    public void connect(String mac_address) {
        // A call for an address already in the map closes that GATT and returns without
        // connecting, so the next call starts a fresh attempt.
        if (this.mConnectedGatts.containsKey(mac_address)) {
            printf("It is connecting ,wait for result !!!");
            close(mac_address);
            return;
        }

        BluetoothDevice device = ble_adapter.getRemoteDevice(mac_address);

        // autoConnect false makes a direct attempt; mEventReporter receives the callbacks for
        // every device.
        BluetoothGatt gatt = device.connectGatt(mContext, false, mEventReporter);

        mConnectedGatts.put(mac_address, gatt);


        printf("Connect - %s!!!", mac_address);
        gatt.connect();

        // Posts the timeout holding this gatt; the first connection-state callback for any device
        // removes it.
        comm_handler.sendMessageDelayed(comm_handler.obtainMessage(0, gatt), CONNECT_TIME_OUT);
    }

    /**
     * Only requests disconnection; the GATT stays in the map until the STATE_DISCONNECTED callback
     * closes and removes it.
     */
    @Override
    public void disconnect(String mac_address) {
        if (mConnectedGatts.containsKey(mac_address)) {
            mConnectedGatts.get(mac_address).disconnect();
        }
    }

    @Override
    public void disconnectAll() {
        for (String address : mConnectedGatts.keySet()) {
            BluetoothGatt gatt = mConnectedGatts.get(address);
            if (gatt != null) {
                gatt.disconnect();
            }
        }
    }

    /**
     * Needs an entry in the map; the result arrives in onServicesDiscovered.
     */
    @Override
    public void discovery(String mac_address) {
        if (!mConnectedGatts.containsKey(mac_address)) {
            printf("Can't disconvery services before connecting it !!!");
            return;
        }

        BluetoothGatt gatt = mConnectedGatts.get(mac_address);
        gatt.discoverServices();
    }

    /**
     * Synchronized, so callers write one at a time while setting the value on the characteristic.
     */
    @Override
    public synchronized void write(String address, byte[] data) {
        if (!mConnectedGatts.containsKey(address)) {
            printf("Can't write data before connecting it !!!");
            return;
        }

        BluetoothGatt gatt = mConnectedGatts.get(address);

        //get characteristic from service
        //the path is that  primary service -> the value handle of the characteristic

        UUID uuid_c = UUID.fromString(BleNamespace.toUuid128StringFormat(0xFFB0));
        UUID uuid_char = UUID.fromString(BleNamespace.toUuid128StringFormat(0xFFB2));

        // Null unless services were discovered and include service 0xFFB0 with characteristic
        // 0xFFB2; in that case the data is dropped with only a log line.
        BluetoothGattCharacteristic characteristic = build_characteristic(address, mConnectedGatts.get(address), uuid_c, uuid_char);
        if (characteristic != null && gatt != null) {
            // The value is stored on the characteristic on every API level, so
            // onCharacteristicWrite reads the written bytes back from it.
            characteristic.setValue(data);
            // API 33 and later pass the data and write type directly; older levels write the value
            // stored on the characteristic.
            if (Build.VERSION.SDK_INT < 33) {
                gatt.writeCharacteristic(characteristic);
            } else {
                gatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
        }
    }

    @Override
    public void read(String mac_address) {


    }

    /**
     * Turns on notification delivery for service 0xFFA0, characteristic 0xFFA3, and writes the
     * client configuration descriptor when the characteristic has one.
     */
    @Override
    public boolean enableNotify(String address) {
        if (!mConnectedGatts.containsKey(address)) {
            printf("Can't enable notify before connecting it !!!");
            return false;
        }
        BluetoothGatt gatt = mConnectedGatts.get(address);

        UUID uuid_c = UUID.fromString(BleNamespace.toUuid128StringFormat(0xFFA0));
        UUID uuid_char = UUID.fromString(BleNamespace.toUuid128StringFormat(0xFFA3));

        BluetoothGattCharacteristic characteristic = build_characteristic(address, mConnectedGatts.get(address), uuid_c, uuid_char);
        if (characteristic == null) {
            printf("Can't build_characteristic before connecting it !!!");
            return false;
        }
        // Enables local delivery to onCharacteristicChanged, and the descriptor write asks the
        // device to send notifications. The method returns only this local result, not the outcome
        // of the descriptor write.
        boolean ok = gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleNamespace.toUuid128StringFormat(0x2902)));
        if (ok && descriptor != null) {
            if (Build.VERSION.SDK_INT < 33) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            } else {
                gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
        }
        return ok;

    }

    /**
     * Returns null when there is no adapter.
     */
    @Override
    public String getLocalAddress() {
        String addr = null;
        if (ble_adapter == null) {
            return addr;
        }
        addr = ble_adapter.getAddress();
        return addr;
    }


    /**
     * Removes every pending connection timeout, because all of them use what 0; open GATTs stay
     * open.
     */
    @Override
    public void quit() {
        comm_handler.removeMessages(0);
    }

    public ConcurrentHashMap<String, BluetoothGatt> getConnectedMaps() {
        return mConnectedGatts;
    }

    /**
     * Single callback object, created in create and shared by every GATT; each method finds the
     * device through gatt.getDevice().getAddress().
     */
    class EventReporter extends BluetoothGattCallback {

        private EventReporter() {
        }

        /**
         * Any state change means the device answered, so the timeout is cleared first. Connected
         * with status 133 closes the GATT and sends an error; any other connected status starts
         * discovery and broadcasts the state. Disconnected always closes and forgets the GATT,
         * then sends an error for 133 or otherwise a state broadcast. Other states are broadcast
         * as they are.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtil.d("BleManager", "TRACE_IO_CONNECT:onConnectionStateChange status=" + status + "->" + newState + " address: " + gatt.getDevice().getAddress() + " DONGLE_MODE=" + MeshService.DONGLE_MODE);
            super.onConnectionStateChange(gatt, status, newState);
            String mac_address = gatt.getDevice().getAddress();
            printf("Gatt [%s] connection state changed [ status - %d  ,  newState - %d ]", mac_address, status, newState);
            LogUtil.d("BleManager", "onConnectionStateChange status=" + status + "->" + newState + " address: " + gatt.getDevice().getAddress());
            //check time out
            if (comm_handler.hasMessages(0)) {
                printf("remove message !!!!!!!!!!!!!!!!!!!");
                comm_handler.removeMessages(0);
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (status == 133) {
                    BleManager.this.close(mac_address);
                    update_error_code(mac_address, status, newState);
                } else {
                    discovery(mac_address);
                    update_connection(mac_address, newState);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                BleManager.this.close(mac_address);
                if (status == 133) {
                    update_error_code(mac_address, status, newState);
                } else {
                    update_connection(mac_address, newState);
                }
            } else {
                update_connection(mac_address, newState);
            }
        }

        /**
         * Status 129 returns at once, and other failure statuses also send nothing. GATT_SUCCESS
         * broadcasts only the address under GATT_SERVICE_DISCOVERED.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            printf("Gatt [%s] service discovered [ status - %d ] ", gatt.getDevice().getAddress(), status);
            if (status == 129) {
                return;
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                String mac_address = gatt.getDevice().getAddress();
                Bundle bundle = new Bundle();
                bundle.putString("mac-address", mac_address);
                sendBroadcast("com.light.action.GATT_SERVICE_DISCOVERED", bundle);
            }
        }

        /**
         * Forwards each notification as the address, the characteristic's properties and its value
         * bytes.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            String mac_address = gatt.getDevice().getAddress();
            int properties = characteristic.getProperties();
            byte[] values = characteristic.getValue();

            Bundle bundle = new Bundle();
            bundle.putString("mac-address", mac_address);
            bundle.putInt("char-properties", properties);
            bundle.putByteArray("char-data", values);
            sendBroadcast("com.light.action.GATT_DATA_NOTIFY", bundle);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

        }

        /**
         * Only successful writes are broadcast, with the bytes stored on the characteristic by
         * write.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            printf("onCharacteristicWrite [ mac - %s , status - %d ]", gatt.getDevice().getAddress(), status);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                String mac_address = gatt.getDevice().getAddress();
                int properties = characteristic.getProperties();
                byte[] values = characteristic.getValue();

                Bundle bundle = new Bundle();
                bundle.putString("mac-address", mac_address);
                bundle.putInt("char-properties", properties);
                bundle.putByteArray("char-data", values);
                sendBroadcast("com.light.action.GATT_DATA_SENDER", bundle);
            }
        }

    }

    /**
     * Formats with String.format and logs at error level under the class's simple name.
     */
    private void printf(String format, Object... args) {
        LogUtil.e(getClass().getSimpleName(), String.format(format, args));
    }

    /**
     * Logs and returns null when the GATT has no such service, as before discovery, or the service
     * lacks the characteristic; callers check for null.
     */
    private BluetoothGattCharacteristic build_characteristic(String mac_address, BluetoothGatt gatt, UUID service, UUID characteristic) {

        BluetoothGattService gatt_service = gatt.getService(service);
        if (gatt_service == null) {
            printf("The service uuid[%s] is not supported  or did you discovery services !!!", BleNamespace.toUuidFunctionName(service.toString()));
            return null;
        }

        BluetoothGattCharacteristic gatt_characteristic = gatt_service.getCharacteristic(characteristic);
        if (gatt_characteristic == null) {
            printf("The characteristic uuid[%s] is not supported!!!\t", BleNamespace.toUuidFunctionName(characteristic.toString()));
            return null;
        }

        return gatt_characteristic;
    }

    /**
     * Broadcast keys are mac-address and gatt-connection-state, which holds a BluetoothProfile
     * state constant.
     */
    void update_connection(String mac_address, int state) {
        Bundle bundle = new Bundle();
        bundle.putString("mac-address", mac_address);
        bundle.putInt("gatt-connection-state", state);
        sendBroadcast("com.light.action.GATT_CONNECTION_STATE", bundle);
    }

    /**
     * Same as update_connection plus gatt-status; the timeout path sends 133 with state −1, which
     * is not a BluetoothProfile state.
     */
    void update_error_code(String mac_address, int error_code, int state) {
        Bundle bundle = new Bundle();
        bundle.putString("mac-address", mac_address);
        bundle.putInt("gatt-status", error_code);
        bundle.putInt("gatt-connection-state", state);
        sendBroadcast("com.light.action.GATT_ERROR_CODE", bundle);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered with it in this process; a
     * receiver built with Utils.makeGattFilter gets all five actions.
     */
    void sendBroadcast(String action, Bundle bundle) {
        Intent intent = new Intent(action);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
