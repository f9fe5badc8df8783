package jp.co.elrelin.smt.stubs.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for the OTA GATT side of a mesh light in discover mode (the device is not rebuilt):
 * the service 0000ffd0 with its control characteristic ffd1 (write, notify) and data
 * characteristic ffd2 (write). It takes START (01, size, CRC-32, little endian) with 01 00, each
 * data write (offset, at most 16 bytes) in order, END (02) with 02 00 once size and CRC match
 * (02 01 otherwise), and ABORT (03). The image it accepts names its product and version in its
 * first line, "PLACEHOLDER FIRMWARE product_major_minor:" as the files in assets/ota do; a
 * mismatching product is refused at END. After an accepted END the light restarts with the new
 * version: it leaves the link (and the mesh, when it is the node linked to the phone).
 */
public class StubOtaLight {
    public static final UUID SERVICE = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
    public static final UUID CONTROL = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final StubLight light;
    private final StubMesh mesh;
    private final BluetoothGattService service;
    private byte[] image;
    private int size;
    private long crc;
    private int received;
    private boolean restarted;

    public StubOtaLight(StubLight light, StubMesh mesh) {
        this.light = light;
        this.mesh = mesh;
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        control.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(control);
        service.addCharacteristic(new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    /* the light offers its OTA service only in discover mode (0x99 from the mesh) */
    public boolean isAdvertising() {
        return light.discoverable && !restarted;
    }

    public BluetoothGattService getService() {
        return service;
    }

    public boolean isRestarted() {
        return restarted;
    }

    /**
     * A write of the app to the control or data characteristic. Returns the notification the
     * light sends on the control characteristic, or null.
     */
    public byte[] onWrite(UUID uuid, byte[] value) {
        if (restarted || value == null || value.length == 0) {
            return null;
        }
        if (DATA.equals(uuid)) {
            if (image != null && value.length > 4) {
                int offset = le(value, 0);
                int n = Math.min(value.length - 4, size - offset);
                if (offset == received && n > 0) {
                    System.arraycopy(value, 4, image, offset, n);
                    received += n;
                }
            }
            return null;
        }
        switch (value[0]) {
            case 0x01:
                size = le(value, 1);
                crc = le(value, 5) & 0xFFFFFFFFL;
                image = new byte[size];
                received = 0;
                return new byte[]{0x01, 0x00};
            case 0x02:
                return new byte[]{0x02, (byte) (accept() ? 0x00 : 0x01)};
            case 0x03:
                image = null;
                return null;
            default:
                return null;
        }
    }

    /* checks the image whole and takes its version; the restart follows (restart()) */
    private boolean accept() {
        if (image == null || received != size) {
            return false;
        }
        CRC32 sum = new CRC32();
        sum.update(image);
        if (sum.getValue() != crc) {
            return false;
        }
        String head = new String(image, 0, Math.min(image.length, 64), StandardCharsets.US_ASCII);
        String prefix = "PLACEHOLDER FIRMWARE ";
        int end = head.indexOf(':');
        if (!head.startsWith(prefix) || end < 0) {
            return false;
        }
        String[] parts = head.substring(prefix.length(), end).split("_");
        if (parts.length != 3 || Integer.parseInt(parts[0]) != light.fvid) {
            return false;
        }
        light.major = Integer.parseInt(parts[1]);
        light.minor = Integer.parseInt(parts[2]);
        image = null;
        restarted = true;
        return true;
    }

    /* after an accepted END: the light reboots and leaves the mesh link it held */
    public void restart() {
        light.discoverable = false;
        if (mesh.isProxy(light)) {
            mesh.linkLost();
        }
    }

    private static int le(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
    }
}
