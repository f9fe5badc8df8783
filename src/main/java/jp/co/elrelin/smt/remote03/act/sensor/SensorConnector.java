/*
 * Manages one GATT client link to a single sensor and turns its events into Listener calls.
 * connect filters the device by address and opens the link. The connected callback stores the
 * handle and starts service discovery. onServicesDiscovered caches the notify, write and HP write
 * characteristics, and only then reports onConnected. After that the caller may enable
 * notifications, whose descriptor write ends in onNotificationEnabled, and may send commands,
 * which all rely on mBleGatt and the cached characteristics. A disconnected state change,
 * including one forced by a missing service or characteristic, reports onDisconnected, closes the
 * handle and clears mBleGatt.
 */
package jp.co.elrelin.smt.remote03.act.sensor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.co.elrelin.smt.meshlog.MeshLog;
import jp.co.elrelin.smt.remote03.guide.BleUtil;
import jp.co.elrelin.smt.remote03.utils.LogUtil;

/**
 * センサーに対するコネクター
 */
public class SensorConnector {
    public static final String TAG = "SensorConnector";

    /**
     * On a working link the callbacks come in this order: onConnected once all three
     * characteristics are found, onNotificationEnabled after enableNotification's descriptor
     * write, then one onNotify per decoded notification. onDisconnected can come at any point,
     * including without an earlier onConnected when discovery fails.
     */
    public interface Listener {
        void onConnected(SensorConnector connector);
        void onNotificationEnabled(SensorConnector connector);
        void onNotify(BluetoothDevice device, SensorProfile.ID_PERIPHERAL pid);
        void onDisconnected(BluetoothDevice device);
    }

    public static final int MAX = 5;

    public Context mContext;

    private Listener mListener;

    // デバイスの特定
    private BluetoothDevice mDevice;

    /**
     * Set by connect and set again by the connected callback, and cleared only in the disconnected
     * callback. write and requestRegister return false while it is null, and enableNotification
     * needs it to be non-null.
     */
    private BluetoothGatt mBleGatt;

    /**
     * All three are filled together in onServicesDiscovered from the sensor service. onConnected
     * is sent only when none of them is null, so from that call on they can be used.
     */
    private BluetoothGattCharacteristic mCharForNotify;
    private BluetoothGattCharacteristic mCharForWrite;
    private BluetoothGattCharacteristic mCharForWriteHp;


    /**
     * Only stores its arguments; no Bluetooth work starts until connect is called.
     */
    public SensorConnector(Context context, BluetoothDevice device, Listener listener) {
        mContext = context;
        mDevice = device;

        mListener = listener;
    }

    /**
     * Only devices whose address contains one of the two address prefixes are connected. Any
     * other device is logged and ignored, so no callback ever reaches the listener for it.
     */
    public void connect() {
        LogUtil.e(TAG, "[SENSOR] +++connect:" + mDevice.toString());

        // The check uses contains on the colon-separated address string, so a prefix found
        // anywhere in the string passes. For example, an address beginning F0:AC:D7: goes on to
        // connectGatt.
        if(mDevice.getAddress().contains("F0:AC:D7:") ||
                mDevice.getAddress().contains("EC:C5:7F:")) {
            MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] connect device=[" + mDevice.getAddress() + "]");
            // autoConnect is false, so this is a direct one-shot attempt. The returned handle is
            // stored at once so that it can be disconnected or closed while pending.
            mBleGatt = mDevice.connectGatt(mContext, false, mGattCallback);
        } else {
            LogUtil.e(TAG, "[SENSOR] +++connect:not contains");
        }
    }

    /**
     * No effect before connect has stored the handle. Cleanup then happens in the
     * disconnected callback, which closes and clears mBleGatt.
     */
    public void disconnect()
    {
        if(mBleGatt != null) {
            MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] disconnect");
            mBleGatt.disconnect();
        }
    }

    /**
     * Releases the client handle directly. mBleGatt keeps its value afterwards, whereas the
     * disconnected path sets it to null.
     */
    public void close()
    {
        if (mBleGatt != null) {
            mBleGatt.close();
        }
    }

    public boolean requestProductCode()
    {
        LogUtil.d(TAG, "+++requestProductCode");
        // Goes through write, so it shares write's checks and its meaning of true as "request
        // issued".
        return write(SensorProfile.SM_ID_CENTRAL);
    }

    /**
     * 本体のライトを点ける
     */
    public boolean requestLightOn()
    {
        LogUtil.d(TAG, "requestLightOn");
        return write(SensorProfile.SM_BRIGHT_LIGHT_MAIN_ON);
    }

    /**
     * 本体のライトを消す
     */
    public boolean requestLightOff()
    {
        LogUtil.d(TAG, "requestLightOff");
        return write(SensorProfile.SM_BRIGHT_LIGHT_MAIN_OFF);
    }

    /**
     * Home minder 本体の登録をおこなう
     * 4byte * 4byte
     */
    public boolean requestRegister(byte[] hid, byte[] pw)
    {
        // Needs a finished discovery: mCharForWrite is set only in onServicesDiscovered, which
        // runs after the connected callback has stored mBleGatt.
        if(mBleGatt != null  && mCharForWrite != null) {

            if (hid == null || pw == null) {
                LogUtil.e(TAG, "requestRegist illegal homeid or password.(h=null or p=null)");
                return false;
            } else if (hid.length != 4 || pw.length != 4) {
                LogUtil.e(TAG, "requestRegist illegal homeid or password.(h:" + Arrays.toString(hid) + " p.length:" + pw.length + ")");
                return false;
            } else {
                LogUtil.d(TAG, "requestRegist homeid:" + Arrays.toString(hid) + " password:****");

                // Byte 0 is the value 1, bytes 1 to 4 hold the home id and bytes 5 to 8 the
                // password. For hid {0A,0B,0C,0D} the buffer is 01 0A 0B 0C 0D followed by the
                // four password bytes. The trace below logs only the first five of these.
                ByteBuffer bb = ByteBuffer.allocate(9);
                bb.put((byte) 1);
                bb.put(hid);
                bb.put(pw);

                // パスワード部分はログに出さない
                MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] requestRegister data=[" + BleUtil.bytesToHexString(Arrays.copyOf(bb.array(), 5)) + "]");

                // The payload goes to the HP characteristic, not the one write uses. The value is
                // stored on the characteristic for the pre-33 overload, which sends that stored
                // value.
                mCharForWriteHp.setValue(bb.array());

                // ＳＤＫ３３以前とそれ以降で処理を分ける
                if(Build.VERSION.SDK_INT < 33) {
                    return this.mBleGatt.writeCharacteristic(mCharForWriteHp);
                } else {
                    // This overload returns an int status code. Comparing it with 0, which means
                    // success, gives the same boolean meaning as the older call: whether the write
                    // was started.
                    return this.mBleGatt.writeCharacteristic(mCharForWriteHp, bb.array(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == 0;
                }
            }
        } else {
            LogUtil.e(TAG, "requestRegist mBleGatt==null || mCharForWrite==null.");
            return false;
        }
    }


    /**
     * A disconnect closes the handle passed to the callback. This also covers the case where
     * no connected state was ever seen.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        // Only the connected and disconnected states are acted on; any other newState is just
        // logged.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] onConnectionStateChange status=" + status + " newState=" + newState + " device=[" + gatt.getDevice().getAddress() + "]");

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.d(TAG, "[SENSOR] +++onConnectionStateChange STATE_CONNECTED device:" + gatt.getDevice().toString());

                // 接続完了
                mBleGatt = gatt;

                // Discovery starts only after the handle is stored, because discoverService works
                // on mBleGatt.
                discoverService();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.d(TAG, "[SENSOR] +++onConnectionStateChange STATE_DISCONNECTED device:" + gatt.getDevice().toString());

                // The listener gets mDevice from the constructor, not gatt's device, and it is
                // called before the handle is closed.
                if (mListener != null) {
                    mListener.onDisconnected(mDevice);
                }
                // The handle is closed here on every disconnect, and mBleGatt is then cleared so
                // that write and requestRegister return false.
                gatt.close();
                mBleGatt = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            //LE DEVICE CONTROLLER DISCOVERServices
            LogUtil.d(TAG, "[SENSOR] onServicesDiscovered status:" + status);
            super.onServicesDiscovered(gatt, status);

            for(BluetoothGattService s : gatt.getServices()) {
                LogUtil.d(TAG, "s:" + s.getUuid().toString());
            }

            // The discovery status is not checked. A result without the sensor service takes the
            // disconnect branch.
            BluetoothGattService mBleService = gatt.getService(SensorProfile.UUID_SERVICE);
            if (mBleService == null) {
                LogUtil.d(TAG, "[SENSOR] onServicesDiscovered service not found");
                // Disconnecting leads to the disconnected callback, so the listener gets
                // onDisconnected without ever having had onConnected.
                mBleGatt.disconnect();
            } else {
                mCharForNotify        = mBleService.getCharacteristic(SensorProfile.UUID_CHAR_NOTIFY);
                mCharForWrite         = mBleService.getCharacteristic(SensorProfile.UUID_CHAR_WRITE);
                mCharForWriteHp       = mBleService.getCharacteristic(SensorProfile.UUID_CHAR_WRITE_HP);

                // All three are required: notify carries incoming data, write carries commands and
                // HP write carries the registration payload.
                if ((mCharForNotify         == null) ||
                    (mCharForWrite          == null) ||
                    (mCharForWriteHp        == null) ) {
                    LogUtil.e(TAG, "[SENSOR] +++onServicesDiscovered char null");
                    mBleGatt.disconnect();
                } else {
                    LogUtil.d(TAG, "+++ " + mCharForNotify.getUuid().toString() + " " + mCharForNotify.getProperties());

                    if(mListener != null) {
                        mListener.onConnected(SensorConnector.this);
                    }
                }
            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            //GET CHAR DATA
            MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] onCharacteristicRead status=" + status + " device=[" + gatt.getDevice().getAddress() + "]");
            super.onCharacteristicRead(gatt, characteristic, status);
        }


        // Write completions are only logged. The command methods have already returned by then, so
        // their result covers only whether the request was issued.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            //SEND COMMAND TO LE DEVICE
            MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] onCharacteristicWrite status=" + status + " device=[" + gatt.getDevice().getAddress() + "]");
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            //RECEIVE NOTIFICATION FROM LEDEVICE
            MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] onCharacteristicChanged value=" + BleUtil.bytesToHexString(characteristic.getValue()) + " device=[" + gatt.getDevice().getAddress() + "]");
            super.onCharacteristicChanged(gatt, characteristic);

            // Only the notify characteristic is decoded; a change on any other characteristic is
            // logged and dropped.
            if (!characteristic.getUuid().equals(SensorProfile.UUID_CHAR_NOTIFY)) {
                LogUtil.e(TAG, "[SENSOR] +++onCharacteristicChanged uuid not match.");
                return;
            } else {
                SensorProfile.ID_PERIPHERAL pid = SensorProfile.ID_PERIPHERAL.create(characteristic.getValue());
                // A null result from ID_PERIPHERAL.create is not passed on, so such payloads
                // produce no onNotify.
                if(mListener != null && pid != null) {
                    mListener.onNotify(mDevice, pid);
                }
            }
        }


        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            //GET DATA FROM LE DEVICE
            MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] onDescriptorRead status=" + status + " device=[" + gatt.getDevice().getAddress() + "]");
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            //SET DATA TO LE DEVICE
            MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] onDescriptorWrite status=" + status + " device=[" + gatt.getDevice().getAddress() + "]");

            // Only the client configuration descriptor counts, and the status is not examined, so
            // onNotificationEnabled follows any completed write of it.
            if(descriptor.getUuid().equals(SensorProfile.UUID_CLIENT_CONFIGURATION) && (mListener != null)) {
                mListener.onNotificationEnabled(SensorConnector.this);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            //EXECUTE RELIABLE WRITE TRANSACTION
            MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] onDescriptorWrite status=" + status + " device=[" + gatt.getDevice().getAddress() + "]");
            super.onReliableWriteCompleted(gatt, status);

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            //READ RSSI
            MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] onDescriptorWrite status=" + status + " device=[" + gatt.getDevice().getAddress() + "] rssi=" + rssi);

            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            //ONMTU CHANGE
            MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] onDescriptorWrite status=" + status + " device=[" + gatt.getDevice().getAddress() + "] mtu=" + mtu);
            super.onMtuChanged(gatt, mtu, status);
        }
    };

    /**
     * Looks up the write characteristic again through the service instead of using mCharForWrite,
     * and it also requires the PROPERTY_WRITE bit. True means every check passed and the write
     * call was made; that call's own return value is not used.
     */
    private boolean write(byte[] data)
    {
        if(mBleGatt != null  && mCharForWrite != null) {
            BluetoothGattService service = mBleGatt.getService(SensorProfile.UUID_SERVICE);
            if(service == null) {
                LogUtil.e(TAG, "write service==null");
                return false;
            } else {
                BluetoothGattCharacteristic character = service.getCharacteristic(SensorProfile.UUID_CHAR_WRITE);
                if(character == null) {
                    LogUtil.e(TAG, "write character == null");
                    return false;
                } else {
                    // A bitmask test. A characteristic with only write-without-response (0x04)
                    // gives 0x04 & 0x08 == 0, so it is refused.
                    if((character.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
                        LogUtil.e(TAG, "+++write no write property");
                        return false;
                    } else {
                        character.setValue(data);
                        MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] write data=[" + BleUtil.bytesToHexString(data) + "]");

                        if(Build.VERSION.SDK_INT < 33) {
                            mBleGatt.writeCharacteristic(character);
                        } else {
                            mBleGatt.writeCharacteristic(character, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        }

                        return true;
                    }
                }
            }
        } else {
            LogUtil.e(TAG, "write mBleGatt==null || mCharForWrite==null.");
            return false;
        }
    }

	// GATTのサービス探索を開始する
    private void discoverService()
    {
        // Results arrive in onServicesDiscovered. If the start fails it is only logged, which
        // leaves the link up but never reaches onConnected.
        if(mBleGatt != null) {
            boolean bRet = mBleGatt.discoverServices();
            LogUtil.d(TAG, "[SENSOR] discoverService:" + bRet);
        } else {
            LogUtil.w(TAG, "[SENSOR] discoverService gatt == null");
        }
    }

    /**
     * Call only after onConnected, because mCharForNotify and mBleGatt are used without null
     * checks. setCharacteristicNotification turns on delivery only on the phone's side. The
     * descriptor write asks the sensor to send, and its completion triggers onNotificationEnabled.
     * Each failure path is only logged, so no listener call follows.
     */
    public void enableNotification()
    {
        if((mCharForNotify.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            LogUtil.e(TAG, " +++notify property missed.");
        } else {
            if (mBleGatt.setCharacteristicNotification(mCharForNotify, true)) {
                BluetoothGattDescriptor desc = mCharForNotify.getDescriptor(SensorProfile.UUID_CLIENT_CONFIGURATION);
                // setValue stores the value that the pre-33 writeDescriptor sends; the 33+
                // overload takes the value as an argument instead.
                if (desc == null || !desc.setValue(SensorProfile.ENABLE_NOTIFICATION_VALUE)) {
                    LogUtil.e(TAG, " +++ 11");
                } else {

                    // ＳＤＫ３３以前とそれ以降で処理を分ける
                    if(Build.VERSION.SDK_INT < 33) {
                        mBleGatt.writeDescriptor(desc);
                    } else {
                        mBleGatt.writeDescriptor(desc, SensorProfile.ENABLE_NOTIFICATION_VALUE);
                    }

                    LogUtil.d(TAG, "[SENSOR] +++enable notification.");
                }
            } else {
                LogUtil.e(TAG, " +++ 22");
            }
        }
    }
}
