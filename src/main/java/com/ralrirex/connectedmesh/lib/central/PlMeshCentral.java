/*
 * Drives the BLE central side of the mesh as a singleton: init wires it to PlBleService as both
 * connection and scan callback, the scan methods select one filter mode in g_scan_type, and
 * onDeviceFound interprets each advertisement for that mode and reports to MeshService's callback.
 * connect records g_device, which sending, status handling and incoming data all read, so a
 * connection must come before those run. Outgoing data is encrypted by MeshCommon and split to fit
 * real_mtu, which onMtuChanged sets and a disconnect resets to 20, while notifications go to
 * MeshCommon.processMeshPDU. A 2000 ms watchdog restarts a scan that has produced no counted
 * result.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.UUID;

import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class PlMeshCentral implements PlBleCallback, PlBleScanCallback {

    private final static String TAG = "PlMeshCentral";

    public static final boolean g_always_scan = false;

    /**
     * Created eagerly at class load; callers, including DelayCentralCommand, reach the shared
     * PlBleService through this instance.
     */
    private static PlMeshCentral ourInstance = new PlMeshCentral();

    public static PlMeshCentral getInstance() {
        return ourInstance;
    }

    /**
     * Replaced in init with a main-looper handler, which then runs the scan watchdog.
     */
    private static Handler mHandler = new Handler();

    /**
     * Set by connect and read without a null check by sendBtDataEncry, onDeviceStatusChanged and
     * onDataReceived, so those need a prior connect.
     */
    BluetoothDevice g_device;
    public PlBleService mPlBleService = null;

    public void init(Context pContext) {
        // Must run before the scan, connect and send methods, most of which return
        // Util.PL_INTERNAL_ERR while mPlBleService is null; registering this object for both
        // callbacks routes all results and status changes through the overrides below.
        mPlBleService = PlBleService.getInstance();
        mPlBleService.init(pContext);
        mPlBleService.registerBleCallback(this);
        mPlBleService.registerBleScanCallback(this);
        mHandler = new Handler(Looper.getMainLooper());

        // Resets every scan flag so a repeated init starts from the idle mode 0.
        g_scan_type = 0;
        g_need_scan_homeid_dev = false;
        g_is_scaning_homeid_dev = false;
        g_is_scaning = false;
    }

    public void connectDevice(BluetoothDevice device) {
        // Stops the radio scan and clears all scan state before connecting, so onDeviceFound
        // ignores any late results.
        scanDeinit(true);
        MeshService.join_state = 2;
        MeshService.join_mode = 0;
        // The remote address is recorded and status 1 reported to the MeshService callback before
        // the connection attempt starts.
        MeshCommon.MeshRemoteAddr = device.getAddress();

        if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onMeshStatusChanged(1, device.getAddress());
        }
        connect(device);
    }

    /**
     * Set when a homeid, connectable or discoverable scan starts while g_is_scaning_homeid_dev is
     * true; the later stop of that scan then switches to mode 4 instead of stopping the radio
     * scan.
     */
    public boolean g_need_scan_homeid_dev = false;
    public boolean g_is_scaning_homeid_dev = false;

    // 0 none, 1 homeid, 2 connectable, 3 discoverable, 4 homeid devices, 5 homeid share result
    public int g_scan_type = 0;
    /**
     * Gates onDeviceFound and the watchdog; results arriving while false are counted only in
     * g_scan_test_num.
     */
    private boolean g_is_scaning = false;
    /**
     * Its leading bytes are compared with the start of each manufacturer-data block in
     * get_mesh_homeid, where mesh_id[4] is checked separately for 1 or 2.
     */
    static byte[] mesh_unconnectable = new byte[]{
            (byte) 0xff, (byte) 0xff, (byte) 0xc0, (byte) 0xff, 0x02
    };
    /**
     * Counts results seen while g_is_scaning since the last scan start; zero after 2000 ms makes
     * the watchdog restart the scan.
     */
    private int g_scan_num = 0;

    private int g_scan_test_num = 0;//all scan callbacks CNT
    private int g_scan_valid_num = 0;//real scan CNT
    /**
     * Reset on both start and stop of a mode 3 scan and used only to throttle its log lines.
     */
    private int g_scan_discoverable_num = 0;

    Runnable runable_scan_check = new Runnable() {
        @Override
        public void run() {
            // Restarts only when scanning is still on and no result has been counted since the
            // last reset.
            if (g_is_scaning) {
                if (0 == g_scan_num) {
                    LogUtil.e(TAG, "runable_scan_check re scan " + g_scan_type);
                    mPlBleService.scanDevices(true);
                    // Rearms itself only after a restart, so it retries every 2000 ms until a
                    // first result arrives and then stops checking.
                    start_scan_check(true);
                }
            }
        }
    };


    private void start_scan_check(boolean startstop) {
        // Always cancels the pending check first so repeated starts never leave two checks queued;
        // passing false only cancels.
        mHandler.removeCallbacks(runable_scan_check);
        if (startstop) {
            mHandler.postDelayed(runable_scan_check, 2000);
        }
    }

    public void scanDeinit(boolean do_stop){
        // With no service nothing is reset; do_stop false clears the mode and flags but leaves the
        // radio scan running.
        if (mPlBleService != null) {
            g_scan_type = 0;
            g_need_scan_homeid_dev = false;
            g_is_scaning_homeid_dev = false;
            g_is_scaning = false;

            if (do_stop) {
                mPlBleService.scanDevices(false);
            }
        }
    }

    /**
     * Scan homeid.
     *
     * @param state the state
     * @return int int
     */
    public int scanHomeid(boolean state) {
        if (mPlBleService == null) {
            return Util.PL_INTERNAL_ERR;
        }

        // Starting always proceeds; a stop is honoured only when mode 1 is current, so stopping
        // while another mode runs just logs and returns Util.PL_OK.
        if (state || (g_scan_type == 1)) {
            if (state && g_is_scaning_homeid_dev) {
                g_need_scan_homeid_dev = true;
            }

            // Stopping with a pending homeid-device request does not call scanDevices: the radio
            // scan keeps running, the mode becomes 4, counters reset and the watchdog is rearmed.
            if (!state && g_need_scan_homeid_dev) {
                g_need_scan_homeid_dev = false;
                g_scan_type = 4;
                g_is_scaning = true;
                g_scan_num = 0;
                g_scan_test_num = 0;
                g_scan_valid_num = 0;
                start_scan_check(true);
                LogUtil.d(TAG, "go scan homeid dev from homeid");
                return Util.PL_OK;
            }

            g_is_scaning = state;
            g_scan_type = 1;
            g_scan_num = 0;
            g_scan_test_num = 0;
            g_scan_valid_num = 0;
            start_scan_check(state);
            // Returns whatever PlBleService.scanDevices reports for the start or stop.
            return mPlBleService.scanDevices(state);

        } else {
            LogUtil.d(TAG, "ret scanHomeid " + state + ", " + g_scan_type);
        }

        return Util.PL_OK;
    }

    /**
     * Scan connectable devices.
     *
     * @param state the state
     * @return the int
     */
    public int scanConnectableDevices(boolean state) {
        if (mPlBleService == null) {
            return Util.PL_INTERNAL_ERR;
        }

        // Same start and stop rules as scanHomeid, using mode 2.
        if (state || (g_scan_type == 2)) {
            if (state && g_is_scaning_homeid_dev) {
                g_need_scan_homeid_dev = true;
            }

            if (!state && g_need_scan_homeid_dev) {
                g_need_scan_homeid_dev = false;
                g_scan_type = 4;
                g_is_scaning = true;
                g_scan_num = 0;
                g_scan_test_num = 0;
                g_scan_valid_num = 0;
                start_scan_check(true);
                LogUtil.d(TAG, "go scan homeid dev from connected");
                return Util.PL_OK;
            }

            g_is_scaning = state;
            g_scan_type = 2;
            g_scan_num = 0;
            g_scan_test_num = 0;
            g_scan_valid_num = 0;
            start_scan_check(state);
            return mPlBleService.scanDevices(state);

        } else {
            LogUtil.d(TAG, "ret scanConnectable " + state + ", " + g_scan_type);
        }

        return Util.PL_OK;
    }

    /**
     * Scan connectable devices new int.
     *
     * @param state the state
     * @return the int
     */
    public int scanConnectableDevices_new(boolean state) {
        // Unlike scanConnectableDevices it has no null check on mPlBleService, arms no watchdog,
        // ignores the pending homeid-device request and applies a stop whatever mode is current.
        g_is_scaning = state;
        g_scan_type = 2;
        g_scan_num = 0;
        g_scan_test_num = 0;
        g_scan_valid_num = 0;
        return mPlBleService.scanDevices(state);
    }

    /**
     * Scan discoverable devices.
     *
     * @param state the state
     * @return the int
     */
    public int scanDiscoverableDevices(boolean state) {
        if (mPlBleService == null) {
            return Util.PL_INTERNAL_ERR;
        }

        // Same start and stop rules as scanHomeid, using mode 3.
        if (state || (g_scan_type == 3)) {
            g_scan_discoverable_num = 0;
            if (state && g_is_scaning_homeid_dev) {
                g_need_scan_homeid_dev = true;
            }

            if (!state && g_need_scan_homeid_dev) {
                g_need_scan_homeid_dev = false;
                g_scan_type = 4;
                g_is_scaning = true;
                g_scan_num = 0;
                g_scan_test_num = 0;
                g_scan_valid_num = 0;
                start_scan_check(true);
                LogUtil.d(TAG, "go scan homeid dev from discoverable");
                return Util.PL_OK;
            }

            g_is_scaning = state;
            g_scan_type = 3;
            g_scan_num = 0;
            g_scan_test_num = 0;
            g_scan_valid_num = 0;
            start_scan_check(state);
            return mPlBleService.scanDevices(state);

        } else {
            LogUtil.d(TAG, "ret scanDiscoverable " + state + ", " + g_scan_type);
        }

        return Util.PL_OK;
    }

    /**
     * Scan home id devices int.
     *
     * @param state the state
     * @return the int
     */
    public int scanHomeIdDevices(boolean state) {
        LogUtil.d(TAG, "scanHomeIdDevices " + state + ", " + g_scan_type);

        if (mPlBleService == null) {
            return Util.PL_INTERNAL_ERR;
        }

        // While another mode is scanning the request is refused yet still returns Util.PL_OK, so
        // callers must stop that mode first; with g_is_scaning false both start and stop go
        // through.
        if (g_is_scaning && (4 != g_scan_type)) {
            LogUtil.d(TAG, "ret scanHomeIdDevices , pls disable " + g_scan_type);
            return Util.PL_OK;
        }

        g_is_scaning = state;
        g_scan_type = 4;
        g_scan_num = 0;
        g_scan_test_num = 0;
        g_scan_valid_num = 0;
        start_scan_check(state);
        return mPlBleService.scanDevices(state);
    }

    /**
     * Scan home id share result int.
     *
     * @param state the state
     * @return the int
     */
    public int scanShareHomeIdResult(boolean state) {
        if (mPlBleService == null) {
            return Util.PL_INTERNAL_ERR;
        }

        // A stop is ignored unless mode 5 is current, while a start always replaces the current
        // mode.
        if (!state && (g_scan_type != 5)) {
            LogUtil.d(TAG, "ret scanShareHomeIdResult " + state + ", " + g_scan_type);
            return Util.PL_OK;
        }

        g_is_scaning = state;
        g_scan_type = 5;
        g_scan_num = 0;
        g_scan_test_num = 0;
        g_scan_valid_num = 0;
        start_scan_check(state);
        return mPlBleService.scanDevices(state);
    }


    /**
     * Connect int.
     *
     * @param device the device
     * @return the int
     */
    public int connect(BluetoothDevice device) {
        if (mPlBleService == null) {
            return Util.PL_INTERNAL_ERR;
        }
        // The service gets one write characteristic, Util.UUID_WRITE, and one read or notify
        // characteristic, Util.UUID_NOTIFY; g_device is stored before the attempt so status
        // callbacks can report its address.
        ArrayList<UUID> characteristics_write_uuids = new ArrayList<UUID>();
        ArrayList<UUID> characteristics_read_uuids = new ArrayList<UUID>();

        characteristics_write_uuids.clear();
        characteristics_write_uuids.add(Util.UUID_WRITE);

        characteristics_read_uuids.clear();
        characteristics_read_uuids.add(Util.UUID_NOTIFY);

        g_device = device;
        return mPlBleService.connect(device, 214, characteristics_write_uuids, characteristics_read_uuids, null);
    }


    /**
     * @return int int
     */
    public int disconnect() {
        if (mPlBleService == null) {
            return Util.PL_INTERNAL_ERR;
        }
        return mPlBleService.disconnect();
    }

    /**
     * Send bt data encry.
     * This method is used for write data.
     * Packets larger than the MTU are split into numbered fragments.
     *
     * @param value the value
     */
    public void sendBtDataEncry(byte[] value) {
        // MeshCommon encrypts the payload for the address of g_device; a null or empty result
        // sends nothing.
        byte[] data = MeshCommon.getInstance().sendEncry(Util.hexStringToBytes(g_device.getAddress()), value, value.length);
        if (data == null || data.length == 0) {
            return;
        }
        LogUtil.d(TAG, data.length + "/" + MeshCommon.getInstance().real_mtu + ", sendBtDataEncry:" + Util.byte2HexStr_haspace(data));
        // Data that fits in one write is sent whole, with no fragment header.
        if (MeshCommon.getInstance().real_mtu >= data.length) {
            PlBleService.getInstance().sendPacket(data, 0, true, Util.UUID_SERVICE, Util.UUID_WRITE);
        } else {
            byte seq = 1;
            int offset = 0;
            // Each fragment spends 3 bytes on a header, leaving real_mtu - 3 for data, and the
            // count rounds up: with real_mtu 20 and 40 data bytes, 40 % 17 = 6, so 40 / 17 + 1 = 3
            // fragments.
            byte seq_total = (byte) ((data.length % (MeshCommon.getInstance().real_mtu - 3)) == 0 ? (data.length / (MeshCommon.getInstance().real_mtu - 3)) : (data.length / (MeshCommon.getInstance().real_mtu - 3) + 1));
            while (offset < data.length) {
                // Full fragments are exactly real_mtu long and the last holds the remainder plus
                // 3; in the example the lengths are 20, 20 and 6 + 3 = 9, with offset going 17,
                // 34, 40.
                int send_len = data.length - offset >= MeshCommon.getInstance().real_mtu - 3 ? MeshCommon.getInstance().real_mtu : data.length - offset + 3;
                byte[] send_payload = new byte[send_len];
                send_payload[0] = 1;
                send_payload[1] = 33;
                // High nibble is the fragment total and low nibble the 1-based index, both masked
                // to four bits, giving 0x31, 0x32, 0x33 in the example; counts above 15 wrap.
                send_payload[2] = (byte) ((seq_total & 0xf) << 4 | (seq++ & 0xf));
                System.arraycopy(data, offset, send_payload, 3, send_len - 3);
                offset += send_len - 3;
                PlBleService.getInstance().sendPacket(send_payload, 0, true, Util.UUID_SERVICE, Util.UUID_WRITE);
                // The calling thread blocks between fragments, so a send of n fragments takes at
                // least n of these pauses.
                Util.sleep(15);
            }
        }
    }

    /**
     * Send bt data.
     *
     * @param value the value
     */
    public void sendBtData(byte[] value) {
        // Sends the bytes as they are, unencrypted and unfragmented; nothing happens before init.
        if (mPlBleService != null) {
            mPlBleService.sendPacket(value, 0, true, Util.UUID_SERVICE, Util.UUID_WRITE);
        }
    }




    @Override
    public void onDeviceFound(BluetoothDevice device, byte[] scanrecord, final int rssi) {
        LogUtil.d(TAG, "##onDeviceFound " + device.getAddress());

        // g_scan_test_num counts every callback, scanning or not, and only throttles logging: the
        // first result, every third up to 18, then every hundredth.
        g_scan_test_num++;
        if (g_scan_test_num == 1) {
            Log.d(TAG, g_is_scaning + ", " + g_scan_type + " **scan sth " + (MeshService.getInstance().mCallback != null ? "cb" : "cb null"));
        } else if (g_scan_test_num < 20 && (g_scan_test_num % 3) == 0) {
            Log.d(TAG, g_is_scaning + ", " + g_scan_type + "**scan sth " + g_scan_valid_num + "/" + g_scan_test_num + (MeshService.getInstance().mCallback != null ? "cb" : "cb null"));
        } else if (g_scan_test_num % 100 == 0) {
            Log.d(TAG, g_is_scaning + ", " + g_scan_type + "**scan sth " + g_scan_valid_num + "/" + g_scan_test_num + (MeshService.getInstance().mCallback != null ? "cb" : "cb null"));
        }

        if (g_is_scaning) {
            // Only results seen while a scan mode is active are counted for the watchdog and
            // interpreted.
            g_scan_num++;
            // With MeshService.scan_mac_check on, only addresses starting with one of these three
            // prefixes pass, compared case-insensitively; with it off every device passes.
            if (!MeshService.scan_mac_check
                    || device.getAddress().toUpperCase().startsWith("F0:AC:D7")
                    || device.getAddress().toUpperCase().startsWith("EC:C5:7F")
                    || device.getAddress().toUpperCase().startsWith("00:95:69")) {

                g_scan_valid_num++;

                // Without a registered MeshService callback, a passing result is counted in
                // g_scan_valid_num but not reported.
                if (MeshService.getInstance().mCallback != null) {
                    if (1 == g_scan_type) {
                        // Mode 1 reports the homeid with the device name minus a leading "m_":
                        // "m_1234" gives "1234", while any other or null name gives an empty
                        // string.
                        String homeid = get_mesh_homeid(scanrecord);
                        String dev_name = device.getName();
                        String dev_name_4_5 = "";
                        if (dev_name != null) {
                            if (dev_name.startsWith("m_")) {
                                dev_name_4_5 = dev_name.substring(2);
                            }
                        }

                        if (homeid != null) {
                            MeshService.getInstance().mCallback.onHomeidFound(homeid, dev_name_4_5);
                        }

                        return;
                    } else if (2 == g_scan_type) {
                        // Mode 2 reports only advertisements Util.isMeshConnectable accepts
                        // against the current mesh info, and only while join_state is 1, with the
                        // fixed code 1001.
                        if (Util.isMeshConnectable(scanrecord, MeshService.getInstance().API_get_mesh_info())) {
                            LogUtil.d(TAG, "##device found " + device.getAddress());

                            if (1 == MeshService.getInstance().join_state) {
                                LogUtil.d(TAG, "device found, central join " + device.getAddress());

                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onScannedTigerDevice(
                                            1001, device);
                                }
                            }
                        }
                    } else if (3 == g_scan_type) {
                        // Mode 3 reports each advertisement Util.is_device_discoverable accepts,
                        // with its RSSI and the product ID read from the record.
                        if (Util.is_device_discoverable(scanrecord)) {
                            g_scan_discoverable_num++;
                            if (g_scan_discoverable_num == 1) {
                                LogUtil.d(TAG, g_scan_type + ", scan discoverable");
                            } else if (g_scan_discoverable_num < 50 && (g_scan_discoverable_num % 10) == 0) {
                                LogUtil.d(TAG, g_scan_type + ", scan discoverable " + g_scan_discoverable_num);
                            }

                            if (MeshService.getInstance().mCallback != null) {
                                MeshService.getInstance().mCallback.onDiscoverableDeviceFound(device, rssi, Util.getProducID(scanrecord));
                            }
                        }
                    } else if (4 == g_scan_type) {
                        String homeid = get_mesh_homeid(scanrecord);
                        // Mode 4 accepts only a homeid equal to the decimal string Util.byte2int
                        // makes of MeshService.homeid, so both sides go through the same
                        // conversion.
                        if ((homeid != null) && (homeid.equals("" + Util.byte2int(MeshService.homeid)))) {
                            // update the rssi of the known device with this address
                            for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                                if (device.getAddress().equals(MeshService.getInstance().API_get_list().get(i).btAddrStr)) {
                                    MeshService.getInstance().API_get_list().get(i).rssi = rssi;
                                    break;
                                }
                            }

                            if (homeid != null) {
                                MeshService.getInstance().mCallback.onHomeidDeviceFound(device.getAddress(), rssi);
                            }
                            return;
                        }
                    } else if (5 == g_scan_type) {
                        // Mode 5 builds an uppercase hex key from homeid followed by pwd and
                        // compares it case-insensitively with the key
                        // Util.isShareAdvFromRemoteControl extracts; an empty key never matches.
                        String homeKey = Util.byte2HexStr(MeshService.homeid) + Util.byte2HexStr(MeshService.pwd);
                        homeKey = homeKey.toUpperCase();

                        String scanKey = Util.isShareAdvFromRemoteControl(scanrecord, false);
                        if ((scanKey.length() > 0) && (scanKey.toUpperCase().equals(homeKey))) {
                            // MeshService is told to stop the share scan and its share runnable
                            // before result 0 is reported with the sender's address.
                            MeshService.getInstance().scanShareHomeIdResult(false);
                            MeshService.getInstance().stopRunableShareHomeid();
                            MeshService.getInstance().mCallback.onHomeidShareSendResult(device.getAddress(), 0);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceStatusChanged(String address, int status) {
        LogUtil.d(TAG, "onDeviceStatusChanged status:" + status + ", addr:" + address);

        // Status 2 branches on MeshService.g_is_add_device: adding a device sends mesh settings,
        // otherwise the link is treated as a joined mesh connection.
        if (status == 2) {
            if (MeshService.g_is_add_device) {
                byte[] mesh_set_data = MeshService.getInstance().genMeshSetData();
                // Without settings data the mesh is exited instead of sending anything.
                if (mesh_set_data == null) {
                    MeshService.getInstance().API_exit_mesh();
                } else {
                    // Two header bytes 0x01, 0x22 followed by the first 11 bytes of the settings,
                    // 13 bytes in all, sent unencrypted; genMeshSetData must return at least 11
                    // bytes or arraycopy throws.
                    byte[] data = new byte[11 + 2];
                    data[0] = (byte) 0x01;
                    data[1] = (byte) 0x22;
                    System.arraycopy(mesh_set_data, 0, data, 2, 11);
                    sendBtData(data);
                }

            } else {
                MeshService.connection_st = true;
                // Sends the two-byte header 0x01, 0x20 unencrypted, marks the central as joined,
                // then reports status 4 for g_device.
                byte[] data = new byte[]{1, 32};
                sendBtData(data);
                MeshService.getInstance().g_central_joined = true;

                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(4, g_device.getAddress());
                }
            }

        } else if (status == 0) {
            // Statuses 0 and 5 only report 3 and 2 and do not run the teardown below.
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onMeshStatusChanged(3, g_device.getAddress());
            }
        } else if (status == 5) {
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onMeshStatusChanged(2, g_device.getAddress());
            }
        } else {
            // Statuses 6, 3 and 4 report 12 first; every status other than 0, 2 and 5 then tears
            // the connection down.
            if (6 == status
                    || 3 == status
                    || 4 == status) {
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(12, g_device.getAddress());
                }
            }

            MeshService.connection_st = false;//ble disconnected
            MeshCommon.getInstance().meshExited();
            MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.LOCAL_GATT_SERVER_DISCONNECTED", "");
            LogUtil.w(TAG, "Central Exited");

            // Resetting to 20 makes the next connection fragment at 17 data bytes per write until
            // onMtuChanged reports a new value.
            MeshCommon.getInstance().real_mtu = 20;
            GroupNameManagement.getInstance().stopGroupNameUpdate();

            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onMeshStatusChanged(5, "");
            }
        }
    }

    @Override
    public void onCharRead(int status, byte[] value, UUID characteristic_uuid) {
        //In Mesh, not used.
    }

    @Override
    public void onDataSent(byte[] value,UUID characteristic_uuid) {
        //In Mesh, not used.
    }

    @Override
    public void onDataReceived(byte[] value,UUID characteristic_uuid) {
        // Every notification is handed to MeshCommon with g_device, whatever the characteristic
        // UUID.
        MeshCommon.getInstance().processMeshPDU(value, g_device);
    }

    @Override
    public void onMtuChanged(int mtu) {
        // Stored as-is; sendBtDataEncry uses it as the full write size and subtracts 3 for
        // fragment data.
        MeshCommon.getInstance().real_mtu = mtu;
    }


    /**
     * Walks the advertising record as Bluetooth length-type-value structures and returns, as the
     * decimal string Util.byte2int makes of 4 bytes, the homeid from the first
     * manufacturer-specific (type 0xff) block whose start matches mesh_unconnectable and whose
     * next byte is 1 or 2; it returns null when none matches or a structure runs past the end.
     */
    private String get_mesh_homeid(byte[] bytes) {
        byte mesh_id[] = new byte[12];
        byte length;
        byte type;
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // More than 2 bytes must remain to read a length and a type.
        while (buffer.remaining() > 2) {
            length = buffer.get();
            // A zero length ends the significant data.
            if (length == 0)
                break;
            type = buffer.get();
            switch (type) {
                case (byte) 0xff:
                    // Only blocks longer than 5 with at least 5 bytes left are inspected.
                    if (length > 5 && buffer.remaining() >= 5) {
                        buffer.get(mesh_id, 0, 5);
                        if (Util.byte_equal(mesh_id, mesh_unconnectable, 0, 4)) {
                            if ((mesh_id[4] == 1) || (mesh_id[4] == 2)) {
                                // A matching block too short for the 4 homeid bytes yields null
                                // rather than continuing.
                                if (buffer.remaining() < 4) {
                                    return null;
                                }
                                byte[] tmp = new byte[4];
                                buffer.get(tmp, 0, 4);
                                return String.valueOf(Util.byte2int(tmp));
                            }

                        }
                        // On no match the 5 bytes are rewound and control falls through into
                        // default, so the block is skipped like any other.
                        buffer.position(buffer.position() - 5);
                    }
                default:
                    // The length counts the type byte already read, so length - 1 data bytes are
                    // skipped: for 07 FF followed by 6 bytes, 6 are skipped and the next structure
                    // starts right after.
                    length--;
                    if (length > 0) {
                        // A structure claiming more bytes than remain ends the parse with null.
                        if (length > buffer.remaining()) {
                            return null;
                        }
                        buffer.position(buffer.position() + length);
                    }
                    break;
            }
        }

        return null;
    }


}
