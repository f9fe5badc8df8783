package jp.co.elrelin.smt.stubs.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a motion sensor with its own light (the device is not rebuilt). Over GATT (service
 * ffe0: write ffe1, notify ffe2 with its client configuration descriptor, write ffe3) it answers
 * the product code request (02) with 80 | MAC | product code | 00 once notifications are on, takes
 * its home ID and password from a register frame on ffe3 (01 | home ID | password) and switches
 * its light on C0 00 37 37 / C0 00 32 32. On the air it shows itself as discoverable (FF FF C0 FF 09)
 * until registered, and it hears the app's frames (manufacturer data C0 FF 10 | home ID | MAC |
 * seq | command) for its home ID and MAC: 0x84 detection flags and hold time, 0x85 run light,
 * 0x86 wait light, 0x8d link hold time, 0xa8 its light; 0x89 and 0x8b are answered (C0 FF 11 |
 * seq | 0x8a on, time high, time low, alert / 0x8c link on) until the next frame.
 */
public class StubSensor {
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_HP = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final String name;
    private final byte[] mac = new byte[6];      // as the app's frames carry it, last pair first
    private final byte[] productCode;
    private final BluetoothGattService service;
    private final List<byte[]> heard = new ArrayList<>();
    private byte[] lastFrame;
    private ScanResult answer;
    private boolean notifying;

    public byte[] homeId;
    public byte[] password;
    public boolean lightOn;
    /* 0x84: 0 off, 1 on, 9 on with alert; the hold time in seconds */
    public int sensorFlags;
    public int holdTime = 5;
    /* 0x85 and 0x86: flags (0 unlinked) and light levels; 0x8d: the link's hold time */
    public int runFlags, runX, runY;
    public int waitFlags, waitX, waitY;
    public int linkTime;

    public StubSensor(String address, String name, int productCode) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = name;
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            mac[5 - i] = (byte) Integer.parseInt(parts[i], 16);
        }
        this.productCode = new byte[]{(byte) (productCode >> 8), (byte) productCode};
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_HP, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    public BluetoothGattService service() {
        return service;
    }

    public BluetoothGattCharacteristic notifyCharacteristic() {
        return service.getCharacteristic(NOTIFY);
    }

    /**
     * The callback that the phone's GATT link delivers to: it hands every event on to the app's
     * callback and does the sensor's part on the writes that it is told of.
     */
    public BluetoothGattCallback link(final BluetoothGattCallback app) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                notifying = descriptor.getUuid().equals(CCC) && descriptor.getValue() != null
                        && (descriptor.getValue()[0] & 1) != 0;
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(gatt, c, status);
                written(gatt, app, c.getUuid(), c.getValue());
            }
        };
    }

    private void written(final BluetoothGatt gatt, final BluetoothGattCallback app, UUID uuid, byte[] value) {
        if (value == null || value.length == 0) {
            return;
        }
        if (uuid.equals(WRITE_HP) && value.length == 9 && value[0] == 1) {
            homeId = Arrays.copyOfRange(value, 1, 5);
            password = Arrays.copyOfRange(value, 5, 9);
        } else if (uuid.equals(WRITE) && value[0] == 2 && notifying) {
            final byte[] reply = new byte[10];
            reply[0] = (byte) 0x80;
            for (int i = 0; i < 6; i++) {
                reply[1 + i] = mac[5 - i];
            }
            System.arraycopy(productCode, 0, reply, 7, 2);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattCharacteristic n = notifyCharacteristic();
                    n.setValue(reply);
                    app.onCharacteristicChanged(gatt, n, reply);
                }
            });
        } else if (uuid.equals(WRITE) && value[0] == (byte) 0xC0 && value.length >= 4) {
            lightOn = value[2] == 0x37;
        }
    }

    /** What it shows on the air now: its discoverable advert until registered, and its answer. */
    public synchronized List<ScanResult> onAir() {
        List<ScanResult> out = new ArrayList<>();
        if (homeId == null) {
            out.add(result(new byte[]{(byte) 0xC0, (byte) 0xFF, 9}));
        }
        if (answer != null) {
            out.add(answer);
        }
        return out;
    }

    /** Every frame for this sensor that it heard, oldest first (from C0 FF 10 on). */
    public synchronized List<byte[]> heard() {
        return new ArrayList<>(heard);
    }

    /** Takes in the advertisement that the phone sends now (a frame is taken once). */
    public synchronized void hear(AdvertiseData data) {
        byte[] f = data == null ? null : data.getManufacturerSpecificData().get(0);
        if (f == null || f.length < 15 || Arrays.equals(f, lastFrame) || f[0] != (byte) 0xC0 || f[2] != 0x10
                || homeId == null || !Arrays.equals(Arrays.copyOfRange(f, 3, 7), homeId)
                || !Arrays.equals(Arrays.copyOfRange(f, 7, 13), mac)) {
            return;
        }
        lastFrame = f;
        heard.add(f.clone());
        byte seq = f[13];
        byte[] p = Arrays.copyOfRange(f, 14, f.length);
        answer = null;
        switch (p[0] & 0xFF) {
            case 0x84:
                sensorFlags = p[7];
                holdTime = (p[8] & 0xFF) | (p[9] & 0xFF) << 8;
                break;
            case 0x85:
                runFlags = p[7];
                runX = p[8];
                runY = p[9];
                break;
            case 0x86:
                waitFlags = p[7];
                waitX = p[8];
                waitY = p[9];
                break;
            case 0x8d:
                linkTime = (p[7] & 0xFF) | (p[8] & 0xFF) << 8;
                break;
            case 0xa8:
                lightOn = p[7] == 0x37;
                break;
            case 0x89:
                answer = result(new byte[]{(byte) 0xC0, (byte) 0xFF, 0x11, seq, (byte) 0x8a, (byte) (sensorFlags != 0 ? 1 : 0),
                        (byte) (holdTime >> 8), (byte) holdTime, (byte) ((sensorFlags & 8) != 0 ? 1 : 0)});
                break;
            case 0x8b:
                answer = result(new byte[]{(byte) 0xC0, (byte) 0xFF, 0x11, seq, (byte) 0x8c, (byte) (runFlags != 0 ? 1 : 0)});
                break;
            default:
                break;
        }
    }

    /* one advertising record: manufacturer data (company FFFF) holding the given bytes */
    private ScanResult result(byte[] data) {
        byte[] record = new byte[4 + data.length];
        record[0] = (byte) (3 + data.length);
        record[1] = (byte) 0xFF;
        record[2] = (byte) 0xFF;
        record[3] = (byte) 0xFF;
        System.arraycopy(data, 0, record, 4, data.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
    }
}
