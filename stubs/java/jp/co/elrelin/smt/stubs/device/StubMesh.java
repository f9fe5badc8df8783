package jp.co.elrelin.smt.stubs.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a Bluetooth mesh of lights (the devices are not rebuilt), for runs under
 * Robolectric. One light of the mesh links to the app's GATT server as a mesh node does, by
 * calling PlMeshPeripheral's server callbacks, and relays the app's data events to every light
 * of the mesh and their replies back. Frames are plain, as the stand-in native-lib frames them.
 * Robolectric's GATT server delivers no notifications, so the mesh listens on the server's
 * notify characteristic: it sets its own into PlMeshPeripheral.mesh_char_notify, and each value
 * the app's send queue puts there is one frame on the air, acknowledged as sent.
 */
public class StubMesh {
    static final UUID WRITE_CHAR = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_CHAR = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
    static final byte[] BROADCAST = {-1, -1, -1, -1};

    private static volatile StubMesh linked;

    final byte[] homeid;
    final byte[] pwd;
    /* the virtual address the mesh gives the phone (cmd 10) */
    final byte[] phoneVaddr = {0x01, 0x00, 0x00, (byte) 0x80};
    private final List<StubLight> lights = new ArrayList<>();
    private final LinkedBlockingQueue<byte[]> air = new LinkedBlockingQueue<>();
    private final BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(WRITE_CHAR,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private StubLight proxy;
    /* the light that linked last: frames the app still sends it after the link dropped are lost */
    private StubLight lastProxy;
    private int requestId;

    public StubMesh(byte[] homeid, byte[] pwd) {
        this.homeid = homeid.clone();
        this.pwd = pwd.clone();
    }

    /* a light with the next virtual address 1, 2, 3... and no group (255) */
    public StubLight addLight(String mac, int productId, int fvid, int major, int minor) {
        StubLight light = new StubLight(this, mac, new byte[]{(byte) (lights.size() + 1), 0, 0, 0},
                productId, fvid, major, minor);
        lights.add(light);
        return light;
    }

    public List<StubLight> getLights() {
        return lights;
    }

    /**
     * Links the light to the app as its mesh node: connects, asks for the password (01 00
     * homeid), and if the app answers with this mesh's home id and password (02 00 homeid pwd),
     * sends the welcome (01 01), the phone's virtual address (01 0A vaddr) and the device list
     * (01 02 mac count). A wrong password drops the link. Returns whether the app was welcomed.
     */
    public boolean connect(StubLight light, long timeoutMs) throws InterruptedException {
        if (!(PlMeshPeripheral.mesh_char_notify instanceof Tap)) {
            PlMeshPeripheral.mesh_char_notify = new Tap();
        }
        air.clear();
        linked = this;
        proxy = light;
        lastProxy = light;
        PlMeshPeripheral.getInstance().onConnectionStateChange(light.device, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        write(new byte[]{1, 0, homeid[0], homeid[1], homeid[2], homeid[3]});
        byte[] reply = awaitResponse(timeoutMs);
        if (reply == null || reply.length < 10 || !Arrays.equals(Arrays.copyOfRange(reply, 2, 6), homeid)
                || !Arrays.equals(Arrays.copyOfRange(reply, 6, 10), pwd)) {
            linkLost();
            return false;
        }
        write(new byte[]{1, 1});
        write(new byte[]{1, 10, phoneVaddr[0], phoneVaddr[1], phoneVaddr[2], phoneVaddr[3]});
        byte[] list = new byte[10];
        list[0] = 1;
        list[1] = 2;
        System.arraycopy(light.mac, 0, list, 2, 6);
        list[8] = (byte) lights.size();
        list[9] = (byte) (lights.size() >> 8);
        write(list);
        return true;
    }

    /* the link to the app drops, as when the light loses power */
    public void linkLost() {
        if (proxy == null) {
            return;
        }
        StubLight light = proxy;
        proxy = null;
        PlMeshPeripheral.getInstance().onConnectionStateChange(light.device, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
    }

    boolean isProxy(StubLight light) {
        return proxy == light;
    }

    public boolean isLinked() {
        return proxy != null;
    }

    /**
     * Takes the frames the app has sent: waits up to waitMs for the first, then handles every
     * frame there is. Returns how many were handled. Run it on the app's main thread.
     */
    public int pump(long waitMs) throws InterruptedException {
        int n = 0;
        byte[] frame = air.poll(waitMs, TimeUnit.MILLISECONDS);
        while (frame != null) {
            deliver(frame);
            n++;
            frame = air.poll();
        }
        return n;
    }

    private byte[] awaitResponse(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        byte[] frame;
        while ((frame = air.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (frame.length >= 2 && frame[0] == 2 && frame[1] == 0) {
                return frame;
            }
            deliver(frame);
        }
        return null;
    }

    private void deliver(byte[] frame) {
        if (proxy == null || frame.length < 2) {
            return;
        }
        if (frame[0] == 1 && frame[1] == 0x15) {
            // exit command: the node leaves the link
            linkLost();
        } else if (frame[0] == 3 && frame.length >= 6) {
            byte[] dst = Arrays.copyOfRange(frame, 1, 5);
            for (StubLight light : lights) {
                if (Arrays.equals(dst, BROADCAST) || Arrays.equals(dst, light.vaddr)) {
                    light.receive(frame);
                }
            }
        }
    }

    /* a data event from a light of the mesh to the phone, relayed by the linked light */
    void sendToPhone(byte channel, byte[] payload) {
        if (proxy == null) {
            return;
        }
        byte[] frame = new byte[6 + payload.length];
        frame[0] = 3;
        System.arraycopy(phoneVaddr, 0, frame, 1, 4);
        frame[5] = channel;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        write(frame);
    }

    private void write(byte[] frame) {
        PlMeshPeripheral.getInstance().onCharacteristicWriteRequest(proxy.device, ++requestId, writeChar,
                false, true, 0, frame);
    }

    /* the server's notify characteristic: every value the send queue sets is sent on the air */
    static class Tap extends BluetoothGattCharacteristic {
        Tap() {
            super(NOTIFY_CHAR, PROPERTY_READ | PROPERTY_NOTIFY, PERMISSION_READ | PERMISSION_WRITE);
        }

        /**
         * Android's BluetoothGattCharacteristic.setValue only stores the value. This override also
         * queues a copy as a frame on the air while a light is linked. Once any light has linked,
         * it also reports the notification as sent to PlMeshPeripheral, even after that link has
         * dropped.
         */
        @Override
        public boolean setValue(byte[] value) {
            boolean set = super.setValue(value);
            StubMesh mesh = linked;
            if (mesh != null && mesh.lastProxy != null && value != null) {
                if (mesh.proxy != null) {
                    mesh.air.offer(value.clone());
                }
                try {
                    PlMeshPeripheral.getInstance().onNotificationSent(mesh.lastProxy.device, BluetoothGatt.GATT_SUCCESS);
                } catch (NoSuchElementException e) {
                    // set outside the send queue (PlMeshPeripheral.sendDisconnect): nothing to dequeue
                }
            }
            return set;
        }
    }
}
