package jp.co.elrelin.smt.stubs.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a mesh light (the device is not rebuilt), a node of a StubMesh. It keeps every
 * data event addressed to it (its virtual address or broadcast) so that a caller can read the
 * commands the app sent, and answers from its own state, on the channel of the request:
 * a ping (channel 0xFE) with its MAC, virtual address, product version id and version
 * (channel 0xFF, the layout of MeshCommon.GetPingResponse), the status request 0x70 with 0x71,
 * the group request 0xD6 with 0xD7 and the product id request 0x7F with 0x80 (the layouts
 * MeshBlePresenter reads). On/off and level (0xC0 to it, 0xC1 to its group; 50/50 off, 55/55 on,
 * other values colour and brightness; 0xC0 channel 3 the side RGB levels, channel 2 the side spot's), side light (0xC2), group set (0x30, group in byte 11)
 * and discover mode (0x99) change its state. Payloads start with the sender's address, byte 4
 * is the opcode.
 */
public class StubLight {
    private final StubMesh mesh;
    public final BluetoothDevice device;
    final byte[] mac;
    final byte[] vaddr;
    public final int productId;
    final int fvid;
    /* the firmware version; an OTA update (StubOtaLight) sets it */
    int major;
    int minor;
    private final List<byte[]> received = new ArrayList<>();

    public boolean on = false;
    public int colour = 10;
    public int bright = 0;
    public int group = 255;
    public final byte[] side = new byte[2];
    public boolean discoverable = false;
    /* an LC615's four 2-bit channel modes, channel 1 in the top bits, sent in the product id answer */
    public int channelModes = 0;
    /* scene number -> {on, colour, brightness}, saved by 0x40 and recalled by 0x42 */
    private final Map<Integer, int[]> scenes = new HashMap<>();

    StubLight(StubMesh mesh, String mac, byte[] vaddr, int productId, int fvid, int major, int minor) {
        this.mesh = mesh;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        this.mac = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            this.mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        this.vaddr = vaddr;
        this.productId = productId;
        this.fvid = fvid;
        this.major = major;
        this.minor = minor;
    }

    public byte[] getVaddr() {
        return vaddr.clone();
    }

    /* every data event received, whole (03 | dst | channel | payload), oldest first */
    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    synchronized void receive(byte[] frame) {
        received.add(frame.clone());
        byte channel = frame[5];
        byte[] payload = Arrays.copyOfRange(frame, 6, frame.length);
        if (channel == (byte) 0xFE) {
            byte[] reply = new byte[14];
            for (int i = 0; i < 6; i++) {
                reply[i] = mac[5 - i];   // little-endian, as Util.byte2BtAddr reads it
            }
            System.arraycopy(vaddr, 0, reply, 6, 4);
            reply[10] = (byte) fvid;
            reply[11] = (byte) (fvid >> 8);
            reply[12] = (byte) major;
            reply[13] = (byte) minor;
            mesh.sendToPhone((byte) 0xFF, reply);
            return;
        }
        if (payload.length < 5) {
            return;
        }
        switch (payload[4]) {
            case 0x70:
                mesh.sendToPhone(channel, status());
                break;
            case (byte) 0xD6:
                mesh.sendToPhone(channel, withMac((byte) 0xD7, new byte[]{(byte) productId, (byte) group}));
                break;
            case 0x7F:
                mesh.sendToPhone(channel, withMac((byte) 0x80, new byte[]{(byte) productId, 0, (byte) channelModes}));
                break;
            case (byte) 0xC0:
                if (payload.length >= 12 && payload[5] == 3) {
                    // side RGB levels (r, g, b at bytes 9 to 11) into the nibbles of the 0xC2 layout
                    side[0] = (byte) ((payload[9] & 0xF) << 4 | (payload[10] & 0xF));
                    side[1] = (byte) ((payload[11] & 0xF) << 4 | (side[1] & 0xF));
                } else if (payload.length >= 9 && payload[5] == 2) {
                    // the side spot's level (byte 8, 0 full to 10 off) into the high nibble, as 0xC2 sends it
                    side[0] = (byte) ((payload[8] & 0xF) << 4 | (side[0] & 0xF));
                } else if (payload.length >= 8) {
                    setLevels(payload[6], payload[7]);
                }
                break;
            case (byte) 0xC1:
                if (inGroup(payload)) {
                    setLevels(payload[5], payload[6]);
                }
                break;
            case (byte) 0xC2:
                if (inGroup(payload)) {
                    side[0] = payload[5];
                    side[1] = payload[6];
                }
                break;
            case 0x40:
                if (payload.length >= 12) {
                    scenes.put(payload[11] & 0xFF, new int[]{on ? 1 : 0, colour, bright});
                }
                break;
            case 0x42:
                int[] scene = payload.length >= 12 ? scenes.get(payload[11] & 0xFF) : null;
                if (scene != null) {
                    on = scene[0] == 1;
                    colour = scene[1];
                    bright = scene[2];
                }
                break;
            case 0x30:
                if (payload.length >= 12) {
                    group = payload[11] & 0xFF;
                }
                break;
            case (byte) 0x99:
                discoverable = true;
                break;
            default:
                break;
        }
    }

    private void setLevels(int x, int y) {
        if (x == 50 && y == 50) {
            on = false;
        } else if (x == 55 && y == 55) {
            on = true;
        } else {
            on = true;
            colour = x;
            bright = y;
        }
    }

    /* group frames: a zero mask names the group in byte 13, else byte 13 is the mask's chunk */
    private boolean inGroup(byte[] payload) {
        if (payload.length < 14) {
            return false;
        }
        int index = payload[13] & 0xFF;
        byte[] mask = Arrays.copyOfRange(payload, 7, 13);
        if (Arrays.equals(mask, new byte[6])) {
            return index == group;
        }
        int bit = group - index * 48;
        return bit >= 0 && bit < 48 && (mask[bit / 8] & (1 << (bit % 8))) != 0;
    }

    /* vaddr | 0x71 | colour | brightness (50/50 when off) | 0 0 | side RGB levels r g b (0 full, 15 off) */
    private byte[] status() {
        byte[] s = new byte[12];
        System.arraycopy(vaddr, 0, s, 0, 4);
        s[4] = 0x71;
        s[5] = (byte) (on ? colour : 50);
        s[6] = (byte) (on ? bright : 50);
        s[9] = (byte) ((side[0] >> 4) & 0xF);
        s[10] = (byte) (side[0] & 0xF);
        s[11] = (byte) ((side[1] >> 4) & 0xF);
        return s;
    }

    /* vaddr | opcode | MAC little-endian | tail */
    private byte[] withMac(byte opcode, byte[] tail) {
        byte[] r = new byte[11 + tail.length];
        System.arraycopy(vaddr, 0, r, 0, 4);
        r[4] = opcode;
        for (int i = 0; i < 6; i++) {
            r[5 + i] = mac[5 - i];
        }
        System.arraycopy(tail, 0, r, 11, tail.length);
        return r;
    }
}
