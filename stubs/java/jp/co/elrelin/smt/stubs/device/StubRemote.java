package jp.co.elrelin.smt.stubs.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

/**
 * Stand-in for a remote controller that hands its home ID to the phone (the device is not
 * rebuilt). Pressing its ID-send button makes it advertise one manufacturer record (length 17,
 * type 0xFF) of the layout Util.isShareAdvFromRemoteControl reads: FF FF C0 FF, length 12,
 * vendor F0 FA, the 4-digit home id as a little-endian int, the 4 password characters and the
 * rssi byte. sendId() gives that advert as the scan result a BLE scan would report.
 */
public class StubRemote {
    private final String mac;
    private final int homeid;
    private final String pwd;

    /* id: the digits of the home id (4 on a remote that the app takes), then the 4 of the password */
    public StubRemote(String mac, String id) {
        this.mac = mac;
        this.homeid = Integer.parseInt(id.substring(0, id.length() - 4));
        this.pwd = id.substring(id.length() - 4);
    }

    public ScanResult sendId() {
        byte[] adv = {2, 1, 6, 17, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xC0, (byte) 0xFF, 12,
                (byte) 0xF0, (byte) 0xFA, (byte) homeid, (byte) (homeid >> 8), (byte) (homeid >> 16),
                (byte) (homeid >> 24), (byte) pwd.charAt(0), (byte) pwd.charAt(1), (byte) pwd.charAt(2),
                (byte) pwd.charAt(3), (byte) 0x92};
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
                ScanRecord.parseFromBytes(adv), -50, System.nanoTime());
    }
}
