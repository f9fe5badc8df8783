package jp.co.elrelin.smt.stubs.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Bluetooth mesh dongle (the device is not rebuilt): the mesh node that the app
 * joins in the central role ("Tiger" mode). It advertises as connectable for its mesh's home id
 * (manufacturer data FF FF C0 FF 01 homeid A1, as Util.isMeshConnectable reads it), offers the
 * mesh GATT service (write and notify characteristics of Util) and answers each frame the app
 * writes: the join request (01 20) with the welcome (02 16 00), the phone's virtual address
 * (01 0A) and the device list (01 02 mac count); a ping (channel 0xFE) with its MAC, virtual
 * address and version on channel 0xFF; the product id request (0x7F) with 0x80 and product 74.
 * Frames are plain, as the stand-in native-lib frames them. A caller carries its answers back
 * to the app as notifications.
 */
public class StubDongle {
    public static final int PRODUCT_ID = 74;
    static final byte[] BROADCAST = {-1, -1, -1, -1};

    public final BluetoothDevice device;
    private final byte[] mac = new byte[6];
    private final byte[] homeid;
    private final byte[] vaddr = {0x4A, 0, 0, 0};
    private final byte[] phoneVaddr = {0x02, 0x00, 0x00, (byte) 0x80};
    private final BluetoothGattService service = new BluetoothGattService(Util.UUID_SERVICE,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(Util.UUID_NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    public boolean joined = false;

    public StubDongle(String mac, byte[] homeid) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            this.mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        this.homeid = homeid.clone();
        notify.addDescriptor(new BluetoothGattDescriptor(Util.UUID_CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(Util.UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(notify);
    }

    public BluetoothGattService getService() {
        return service;
    }

    public BluetoothGattCharacteristic notifyCharacteristic() {
        return notify;
    }

    /* its connectable advert, as a scan sees it */
    public ScanResult onAir() {
        byte[] record = new byte[12];
        record[0] = 11;
        record[1] = (byte) 0xFF;
        System.arraycopy(new byte[]{-1, -1, (byte) 0xC0, -1, 1}, 0, record, 2, 5);
        System.arraycopy(homeid, 0, record, 7, 4);
        record[11] = (byte) 0xA1;
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
    }

    /* the frames it answers to one write of the app, in order */
    public synchronized List<byte[]> onWrite(byte[] frame) {
        List<byte[]> out = new ArrayList<>();
        if (frame.length >= 2 && frame[0] == 1 && frame[1] == 0x20) {
            joined = true;
            out.add(new byte[]{2, 0x16, 0});
            out.add(new byte[]{1, 10, phoneVaddr[0], phoneVaddr[1], phoneVaddr[2], phoneVaddr[3]});
            byte[] list = new byte[10];
            list[0] = 1;
            list[1] = 2;
            System.arraycopy(mac, 0, list, 2, 6);
            list[8] = 1;
            out.add(list);
        } else if (frame.length >= 6 && frame[0] == 3) {
            byte[] dst = Arrays.copyOfRange(frame, 1, 5);
            if (!Arrays.equals(dst, BROADCAST) && !Arrays.equals(dst, vaddr)) {
                return out;
            }
            byte channel = frame[5];
            if (channel == (byte) 0xFE) {
                byte[] reply = new byte[14];
                littleEndianMac(reply, 0);
                System.arraycopy(vaddr, 0, reply, 6, 4);
                reply[10] = PRODUCT_ID;
                reply[12] = 1;
                out.add(toPhone((byte) 0xFF, reply));
            } else if (frame.length >= 11 && frame[10] == 0x7F) {
                byte[] reply = new byte[14];
                System.arraycopy(vaddr, 0, reply, 0, 4);
                reply[4] = (byte) 0x80;
                littleEndianMac(reply, 5);
                reply[11] = PRODUCT_ID;
                out.add(toPhone(channel, reply));
            }
        }
        return out;
    }

    private void littleEndianMac(byte[] into, int offset) {
        for (int i = 0; i < 6; i++) {
            into[offset + i] = mac[5 - i];
        }
    }

    /* a data event to the phone: 03 | phone's vaddr | channel | payload */
    private byte[] toPhone(byte channel, byte[] payload) {
        byte[] frame = new byte[6 + payload.length];
        frame[0] = 3;
        System.arraycopy(phoneVaddr, 0, frame, 1, 4);
        frame[5] = channel;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        return frame;
    }
}
