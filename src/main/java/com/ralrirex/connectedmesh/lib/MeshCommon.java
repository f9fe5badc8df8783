/*
 * Connects the app's Bluetooth LE mesh layer to a native library ("native-lib") that does the
 * protocol work. Incoming packets go through processMeshPDU: fragmented PDUs are first joined by
 * processSegmentPDU, then native processData decodes them. The first byte of the decoded result
 * selects a handler for commands, responses or data events. Those handlers update shared state in
 * MeshService, PlMeshCentral and PlMeshPeripheral, and report to the app callback. Outgoing
 * packets leave through the static sendData, which picks a central or peripheral link by
 * MeshService.join_mode. The class also starts and stops the BLE advertising that announces the
 * mesh.
 */
package com.ralrirex.connectedmesh.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.BleUtil;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import jp.co.elrelin.smt.meshlog.MeshLog;
import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.utils.LogUtil;

/**
 * Stateful singleton: the segment reassembly fields, the cached advertiser and the handler belong
 * to the one instance that getInstance returns.
 */
public class MeshCommon {
    static {
        // Runs before the field initializers below, so the native methods can be called as soon as
        // any code can reach the instance.
        System.loadLibrary("native-lib");
    }
    /**
     * Created eagerly during class initialization. Static initializers run in textual order, so
     * the library is loaded before this constructor runs.
     */
    private static MeshCommon ourInstance = new MeshCommon();

    private static final String TAG = "MeshCommon";

    private BluetoothAdapter mBTAdapter;
    private BluetoothLeAdvertiser mBTAdvertiser;
    public static String MeshRemoteAddr = "";
    /* join states */
    public static final int PL_JOIN_STATE_IDLE = 0;
    public static final int PL_JOIN_STATE_SCAN = 1;
    public static final int PL_JOIN_STATE_CENTRAL = 2;
    public static final int PL_JOIN_STATE_PERIPHERAL = 3;

    /**
     * Pairs a Bluetooth device with a device type. The type defaults to Mouselet unless it is set
     * explicitly.
     */
    public static class MeshDevice {
        public BluetoothDevice device;
        public int device_type = DEVICE_TYPE_MOUSELET;
    }

    public static final int DEVICE_TYPE_MOUSELET = 0;
    public static final int DEVICE_TYPE_TIGERKIN = 1;
    public static int getDeviceType(BluetoothDevice device) {
        return DEVICE_TYPE_MOUSELET;
    }

    /**
     * Matches by address string and does not stop at the first hit, so every MeshBackupDevList
     * entry with the same address gets the new type. If no entry matches, nothing changes.
     */
    public static void setDeviceType(BluetoothDevice device, int device_type) {
        for (int i = 0; i< PlMeshPeripheral.MeshBackupDevList.size(); i++) {
            if (device.getAddress().equals(PlMeshPeripheral.MeshBackupDevList.get(i).device.getAddress())) {
                PlMeshPeripheral.MeshBackupDevList.get(i).device_type = device_type;
            }
        }
    }
    /**
     * Routes an outgoing packet by MeshService.join_mode. Mode 0 sends over the central link. Mode
     * 1 sends over the peripheral link. Any other mode sends nothing.
     */
    static void sendData(byte[] addr,byte[] data,  int size) {
        LogUtil.d(TAG, Util.byte2HexStr(addr) + ", jni send: " + Util.byte2HexStr_haspace(data, 0, size));

        // In central mode there is a single upstream connection, so addr is only logged and not
        // used to choose a target.
        if (0 == MeshService.getInstance().join_mode) {
            PlMeshCentral.getInstance().sendBtData(data);
        } else if (1 == MeshService.getInstance().join_mode) {
            for (int i = 0; i < PlMeshPeripheral.MeshBackupDevList.size(); i++) {
                // Compares the first 6 bytes of addr with the device address after
                // Util.hexStringToBytes converts it, and sends only to the first matching backup
                // device.
                if (Util.byte_equal(addr, Util.hexStringToBytes(PlMeshPeripheral.MeshBackupDevList.get(i).device.getAddress()),0,6)) {
                    PlMeshPeripheral.getInstance().sendBtData(data, PlMeshPeripheral.MeshBackupDevList.get(i).device);
                    return;
                }
            }
            // When no backup device matches addr, the packet goes out through PlMeshPeripheral's
            // own default target.
            PlMeshPeripheral.getInstance().sendBtData(data);
        }
    }

    static void ProcessEvent(short cmd, byte[] data, int len) {

    }

    /**
     * Must be called before startIBeaconAdvertise, which otherwise reports 101 and returns.
     */
    public void init(BluetoothAdapter btAdapter) {
        mBTAdapter = btAdapter;
    }

    public native String helloFromJNI();
    public native byte[] genCreateData(byte[] userData, int userDataSize);
    /**
     * Implemented in native-lib. processMeshPDU passes it the sender's address bytes and a
     * complete PDU, then dispatches on the first byte of the returned array; a null or empty
     * result means there is nothing to dispatch.
     */
    public native byte[] processData(byte[] addr, byte[] data, int size);
    public native byte[] sendEncry(byte[] destAddr, byte[] data, int size);
    public native void setHomeidPassword(byte[] homeId, byte[] password);
    public native void deviceDisconnected(byte[] addr);
    public native void meshExited();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the singleton,
     * which is the thread that first initializes this class. runable_log_data_finish runs on that
     * thread.
     */
    Handler mHandler = new Handler();
    public int real_mtu = 20;
    /**
     * Holds the payloads of one PDU as its fragments arrive. A complete PDU can have at most 255
     * bytes of payload.
     */
    byte segment_data[] = new byte[255];
    int segment_data_offset = 0;
    /**
     * The last fragment number accepted. 0 means no PDU is being collected.
     */
    int current_seq = 0;

    /**
     * Layout: [0]=3 (data event), [1..4] destination vaddr, [5] opcode, [6..9]
     * MeshService.own_vAddr as the source, then data. The fixed offsets assume vaddr is 4 bytes.
     * For example, 2 bytes of data give a 12-byte command.
     */
    public static byte[] makeDataEventLocalCmd(byte[] vaddr, byte opcode, byte[] data) {
        byte[] cmd = new byte[1 + 4 + 1 + 4 + data.length];
        int len = 1 + 4 + 1 + 4 + data.length;
        if (len < 8)
            return null;
        // data event
        cmd[0] = 3;
        System.arraycopy(vaddr, 0, cmd, 1, vaddr.length);
        cmd[1 + vaddr.length] = opcode;
        // own_vAddr is filled when the mesh sends command 10, so until then the source field
        // carries whatever that array held.
        System.arraycopy(MeshService.own_vAddr, 0, cmd, 1 + 4 + 1, 4);

        System.arraycopy(data, 0, cmd, 1 + 4 + 1 + 4, data.length);
        return cmd;
    }

    /**
     * Same as makeDataEventLocalCmd but without the source address: [0]=3, vaddr, opcode, then
     * data.
     */
    public static byte[] makeDataEventLocalCmd2(byte[] vaddr, byte opcode, byte[] data) {
        byte[] cmd = new byte[1+ vaddr.length + 1 + data.length];
        int len = 1 + vaddr.length + 1 + data.length;
        // With a 4-byte vaddr, data shorter than 2 bytes gives a length of 7 or less, so null is
        // returned.
        if (len < 8)
            return null;
        // data event
        cmd[0] = 3;
        System.arraycopy(vaddr, 0, cmd, 1, vaddr.length);
        cmd[1 + vaddr.length] = opcode;

        System.arraycopy(data, 0, cmd, 1 + vaddr.length + 1, data.length);
        return cmd;
    }
    /**
     * Tells the app that a burst of log packets has ended. It is posted with a delay and
     * rescheduled for each log packet.
     */
    Runnable runable_log_data_finish = new Runnable() {
        @Override
        public void run() {
            if (MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onLogDataFinish();
        }
    };

    /**
     * Joins fragmented PDUs. Each fragment has a 3-byte header, and its payload starts at index 3.
     * It returns the joined payload once the last fragment arrives, or null while collecting or
     * when a fragment is dropped.
     */
    public byte[] processSegmentPDU(byte[] data) {
        if (data.length < 3)
            return null;
        // Header byte example: 0x21 gives seq 1 and end_seq 2, so the PDU is complete after
        // fragment 2. A single-fragment PDU uses 0x11.
        int seq = (data[2] & 0x0f);
        int end_seq = (data[2] >> 4) & 0x0f;

        LogUtil.d(TAG, "segment packet, in seq:" + seq + ", local seq:" + current_seq);

        // Fragment 1 always starts a new PDU. Any other fragment out of order is ignored without a
        // reset, so a stray duplicate does not throw away what is already collected.
        if (seq == 1) {
            current_seq = 0;
            segment_data_offset = 0;
        }
        // Only the next fragment in order is appended. Seq 0 is never accepted because current_seq
        // is never negative.
        if (seq == current_seq + 1) {
            //valid
            if (segment_data_offset + data.length - 3 > segment_data.length) {
                LogUtil.e(TAG, "segment packet exceeds buffer, drop");
                current_seq = 0;
                segment_data_offset = 0;
                return null;
            }
            System.arraycopy(data, 3, segment_data, segment_data_offset, data.length - 3);
            segment_data_offset = segment_data_offset + data.length - 3;
            current_seq = seq;
            // Fields are reset before returning, so the next fragment 1 starts a new PDU cleanly.
            if (end_seq == current_seq) {
                // one PDU finished
                byte[] outdata = new byte[segment_data_offset];
                System.arraycopy(segment_data, 0, outdata, 0, segment_data_offset);
                LogUtil.d(TAG, "unsegment ok." + Util.byte2HexStr(outdata));
                current_seq = 0;
                segment_data_offset = 0;
                return outdata;
            }
        }
        return null;
    }

    /**
     * Entry point for raw bytes received from a mesh device. device is the sender, and its address
     * goes to the native decoder.
     */
    public void processMeshPDU(byte[] data, BluetoothDevice device) {
        byte[] ret = null;
        if (data.length == 0)
            return;

        if (data.length > 1 && 1 == data[0] && 25 == data[1]) {
            // proxy filter status comes from a Tigerkin device
            MeshCommon.setDeviceType(device, DEVICE_TYPE_TIGERKIN);
        }
        // Header bytes 4,4 mark a fragment. Only the joined payload, without fragment headers,
        // continues to processData.
        if (data.length > 1 && 4 == data[0] && 4 == data[1]) {
            data = processSegmentPDU(data);
            if (data == null) {
                LogUtil.d(TAG, "segment return");
                return;
            }
        }

        // A null device passes Util.hexStringToBytes(null) as the address.
        ret = processData(Util.hexStringToBytes(device == null ? null : device.getAddress()), data, data.length);
        if (ret == null || ret.length == 0) {
            LogUtil.d(TAG, "jni processed: " + Util.byte2HexStr_haspace(data));
            return;
        }

        LogUtil.d(TAG, "mesh recv: " + Util.byte2HexStr_haspace(ret) + "  join_mode :" + MeshService.join_mode);
        // The first byte of the decoded result is the message class. The remaining bytes are
        // handled by the class-specific method, which does its own length checks.
        switch(ret[0]) {
            case 1: // command
                process_mesh_cmd(ret, device);
                break;
            case 2: // response
                process_mesh_response(ret, device);
                break;
            case 3: // data event
                // In peripheral mode, flow control is processed before the event is delivered.
                if (1 == MeshService.join_mode) {
                    PlMeshPeripheral.getInstance().processFlowControl();
                }
                process_mesh_data_event(ret);
                break;
            default:
                break;
        }
    }

    /**
     * data[1] is the command code. The commands shown are welcome (1), get password (0), device
     * list (2), own vaddr (10), flow control (18) and 25.
     */
    private void process_mesh_cmd(byte[] data, BluetoothDevice device) {
        if (data.length < 2)
            return;
        switch(data[1]) {
            case 1: // welcome
                if (1 == MeshService.join_mode) {
                    PlMeshPeripheral.getInstance().handleWelcome(device);
                }
                break;
            case 0: // get password
                // Tigerkin devices get no password reply
                if (1 == MeshService.join_mode) {
                    if (MeshCommon.getDeviceType(device) == MeshCommon.DEVICE_TYPE_MOUSELET) {
                        PlMeshPeripheral.getInstance().handleGetPwd(data, device);
                    } else {
                        LogUtil.d(TAG, "skip no encry get pwd");
                    }
                }
                break;
            case 2: // device list
                if (data.length < 10)
                    break;
                // The device count is read little-endian from bytes 8 and 9. For example,
                // data[8]=0x05 and data[9]=0x01 give 0x0105 = 261.
                MeshService.device_num = (data[8] & 0xff) | ((data[9] & 0xff) << 8);

                // A reported count of 0 is stored as 1.
                if (MeshService.device_num == 0) {
                    MeshService.device_num = 1;
                }

                // The device that sent the list becomes the peripheral's remote device, unless it
                // already is.
                if (PlMeshPeripheral.remote_device == null
                        || !PlMeshPeripheral.remote_device.device.getAddress().equals(device.getAddress())) {
                    PlMeshPeripheral.getInstance().changeRemoteDevice(device);
                }

                LogUtil.w(TAG, "mesh dev_num: "+ MeshService.device_num);
                // The cached device list is emptied here. It is then rebuilt from ping responses
                // in GetPingResponse, or the app is told status 7 when no join check is used.
                MeshService.getInstance().API_get_list().clear();
                MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.UPDATE_DEVICE_LIST", "");
                MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.MESHINFO_UPDATE", "");

                GroupNameManagement.getInstance().stopGroupNameUpdate();
                if (MeshJoinMethod.getInstance().getJoinCheckType() != 0) {
                    MeshService.getInstance().API_ping_all();
                } else {
                    if (MeshService.getInstance().mCallback != null)
                        MeshService.getInstance().mCallback.onMeshStatusChanged(7, "");
                }
                break;
            case 10: // own virtual address
                if (data.length < 6)
                    break;
                // Bytes 2..5 become this node's own virtual address, which makeDataEventLocalCmd
                // later uses as the source field.
                System.arraycopy(data, 2, MeshService.own_vAddr, 0, 4);

                LogUtil.d(TAG, "get own vaddr " + Util.byte2HexStr(data, 2, 6));
                break;
            case 18: // flow control
                if (1 == MeshService.join_mode) {
                    PlMeshPeripheral.getInstance().handleFlowControlPacket(data, device);
                }
                break;
            case 25:
                if (1 == MeshService.join_mode && MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(9, "");
                }
                break;
            default:
                LogUtil.e(TAG, "Unknow CMD " + Integer.toHexString(data[1] & 0xff) + " " + Util.byte2HexStr(data));
                break;
        }
    }

    /**
     * data[1] is the response code. Welcome (22) and add status (34) carry a status byte at
     * data[2].
     */
    private void process_mesh_response(byte[] data, BluetoothDevice device) {
        if (data.length < 2) {
            LogUtil.e(TAG, "process_mesh_response len err " + data.length);
            return;
        }
        switch(data[1]) {
            case 32:
                if (MeshService.getInstance().mCallback != null)
                    MeshService.getInstance().mCallback.onMeshStatusChanged(9, "");
                break;
            case 22: // welcome
                // Welcome responses are handled only in central mode (join_mode 0); otherwise they
                // are ignored.
                if (data.length < 3 || 0 != MeshService.join_mode) {
                    return;
                }
                // Status 0 means joined (app status 6), 8 means already connected (app status 10),
                // and any other value is reported as status 9.
                if (data[2] == 0) {
                    MeshService.connection_st = true;

                    MeshService.getInstance().API_get_list().clear();
                    MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.LOCAL_GATT_SERVER_CONNECTED", "");
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onMeshStatusChanged(6, "");
                        if (MeshService.need_ask_join_method)
                            MeshService.getInstance().mCallback.onJoinMethodAutoSelect(0, 0);
                    }

                    LogUtil.w(TAG, "Central Welcome ");
                    // After a successful welcome, scanning for devices with the home ID restarts
                    // only when RSSI scanning is enabled.
                    if (MeshService.scan_rssi_enable)
                        PlMeshCentral.getInstance().scanHomeIdDevices(true);
                } else if (8 == data[2]) {
                    LogUtil.w(TAG, "Already Connected ");
                    if (MeshService.getInstance().mCallback != null)
                        MeshService.getInstance().mCallback.onMeshStatusChanged(10, "");
                } else {
                    if (MeshService.getInstance().mCallback != null)
                        MeshService.getInstance().mCallback.onMeshStatusChanged(9, "");
                }
                break;
            case 34: // add status
                // Ignored unless an add-device operation is pending, so a late or duplicate status
                // cannot change state twice.
                if (data.length < 3 ||!MeshService.g_is_add_device) {
                    return;
                }
                if (data[2] == 0) {
                    LogUtil.w(TAG, "Add success ");
                    MeshService.g_is_add_device = false;
                    MeshService.connection_st = true;
                    // On success, the central sends {1, 32} upstream. Response 32 is the message
                    // that process_mesh_response reports to the app as status 9.
                    PlMeshCentral.getInstance().sendBtData(new byte[]{1, 32});
                    MeshService.getInstance().g_central_joined = true;
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, Util.PL_OK);
                        MeshService.getInstance().mCallback.onMeshStatusChanged(4, "");
                    }
                } else {
                    // On failure, the mesh is exited and data[2] is passed to the app as the
                    // add-status error code.
                    MeshService.getInstance().API_exit_mesh();
                    if (MeshService.getInstance().mCallback != null)
                        MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, data[2]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Layout: [0]=3, [1..4] address, [5] channel, then channel-specific bytes. At least 6 bytes
     * are needed to reach the channel.
     */
    private void process_mesh_data_event(byte[] data) {
        int offset = 1;
        if (data.length  < 6) {
            LogUtil.e(TAG, "process_mesh_data_event len err " + data.length);
            return;
        }
        byte[] addr = Arrays.copyOfRange(data, offset, 4 + offset);
        offset += 4;

        // The event is flagged as broadcast when its address equals MeshService.broadcast_addr.
        boolean is_broadcast = Util.compareVAddr(MeshService.broadcast_addr, addr);

        // Channels the app has registered in type_list go straight to the app as channel plus the
        // bytes after it, and skip all built-in handling below.
        if (MeshService.getInstance().mCallback != null && MeshService.getInstance().type_list.contains(data[offset])) {
            byte opcode = data[offset++];
            byte[] message = Arrays.copyOfRange(data, offset, data.length);
            MeshService.getInstance().mCallback.onDataReceived(opcode, message, is_broadcast);
        } else {
            // offset becomes 6 after reading the channel, so sub-opcodes are at index 6 and their
            // payload starts at 7.
            switch (data[offset++]) {
                case 32:
                    // Channels 32 and 20 both go to MeshFunc, which receives the whole event and
                    // is told which channel it came from (0 or 1).
                    MeshFunc.getInstance().funcDataHandler((byte)0, data, (short)data.length, is_broadcast);
                    break;
                case 20:
                    MeshFunc.getInstance().funcDataHandler((byte)1, data, (short)data.length, is_broadcast);
                    break;
                case 18: { // app message
                    byte opcode = data[offset++];
                    if (opcode == 37) {
                        GetRssiResponse(data);
                        if (MeshService.getInstance().mCallback != null)
                            MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");
                    } else if (opcode == 40 && data.length == 12) {
                        byte[] vAddr = Arrays.copyOfRange(data, 7, 7 + 4);
                        if (MeshService.getInstance().mCallback != null)
                            MeshService.getInstance().mCallback.onLogLevelGet(vAddr, data[11]);
                    } else if (opcode == 39 && data.length == 12) {
                        byte[] vAddr = Arrays.copyOfRange(data, 7, 7 + 4);
                        if (MeshService.getInstance().mCallback != null)
                            MeshService.getInstance().mCallback.onLogLevelStatus(vAddr, data[11]);
                    } else if (opcode == 41 && data.length > 19) {
                        // A log record needs more than 19 bytes: a 6-byte address at 7..12, type
                        // at 13, a timestamp from 14, seq at 18 and channel at 19.
                        byte[] log_hit_addr = Arrays.copyOfRange(data, 7, 7+6);
                        byte log_type = data[13];
                        int log_time_stamp = Util.byte2int(data, 14);
                        byte seq = data[18];
                        byte channel = data[19];

                        // log data is reported finished one second after the last log packet
                        mHandler.removeCallbacks(runable_log_data_finish);
                        mHandler.postDelayed(runable_log_data_finish, 1000);
                    }
                    else if (opcode == 36) {
                        byte [] my_vaddr = Arrays.copyOfRange(data, 7, 7+4);
                        DeviceBean ret = MeshService.getInstance().API_get_device_by_vaddr(my_vaddr);
                        if (ret != null) {
                            // Bytes 11 to the end are decoded as a UTF-8 library version string
                            // for the device with the vaddr at 7..10. Unknown vaddrs are ignored.
                            ret.mlibVer = Util.FromUtf8(data, 11, data.length);

                            if (MeshService.getInstance().mCallback != null)
                                MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");
                        }
                    } else if (opcode == 48) {
                        byte[] my_mac = Arrays.copyOfRange(data, 7, 7+6);
                        DeviceBean ret = MeshService.getInstance().API_get_device_by_mac(my_mac);

                        if (ret != null) {
                            // The device is looked up by the 6-byte MAC at 7..12. A zero byte 13
                            // marks it "unsign", and any other value marks it "signed".
                            ret.signStatus = (data[13] == 0) ? "unsign" : "signed";
                            if (MeshService.getInstance().mCallback != null)
                                MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");
                        }
                    }
                    break;
                }
                // Channel byte 0xff, read as -1 in a signed Java byte.
                case -1: // ping response
                    if (MeshJoinMethod.getInstance().getJoinCheckType() != 0) {
                        MeshJoinMethod.getInstance().pingReceived();
                    } else {
                        GetPingResponse(data);
                        MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.UPDATE_DEVICE_LIST", "");

                        if (MeshService.getInstance().mCallback != null)
                            MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");
                    }
                    break;
                default:
                    // offset was already advanced past the channel in the switch, so offset - 1
                    // points back at the channel byte.
                    LogUtil.d(TAG, "ignore channel " + Integer.toHexString(data[offset - 1] & 0xff) + " " + Util.byte2HexStr(data));
                    break;
            }
        }
    }

    /**
     * Records a ping reply in MeshService's device list. It returns 0 only when the reply is
     * shorter than 20 bytes, and 1 otherwise. Layout: [6..11] BT address, [12..15] vaddr, [16..17]
     * little-endian FVID, [18] and [19] version parts.
     */
    public int GetPingResponse(byte[] data) {
        if (data.length < 20)
            return 0;
        int offset = 6;
        byte btAddr[] = new byte[6];
        System.arraycopy(data, offset, btAddr, 0, 6);

        String btAddress = Util.byte2BtAddr(btAddr, 0, 6);
        long current_time = System.currentTimeMillis();
        // RTT is measured from MeshService.startTime, so every reply to one ping round is timed
        // against the same start.
        long duration = current_time - MeshService.startTime;

        byte vAddr[] = new byte[4];
        System.arraycopy(data, offset+6, vAddr, 0, 4);
        if (1 == MeshService.getInstance().join_mode) {
            PlMeshPeripheral.getInstance().handlePingResponse(btAddress, vAddr);
        }

        // A known BT address only gets a new vaddr and RTT, and the list is sorted again. Version
        // and product fields are left as they were.
        for (int j = 0; j < MeshService.getInstance().API_get_list().size(); j++) {
            if (MeshService.getInstance().API_get_list().get(j).getBtAddrStr().equals(btAddress)) {
                System.arraycopy(data, offset+6, vAddr, 0, 4);
                MeshService.getInstance().API_get_list().get(j).setvAddr(vAddr);
                MeshService.getInstance().API_get_list().get(j).setRtt(duration);
                Collections.sort(MeshService.getInstance().API_get_list());
                return 1;
            }
        }

        DeviceBean node = new DeviceBean();
        node.setvAddr(vAddr);

        // FVID example: data[16]=0x88 and data[17]=0x00 give 136, so with data[18]=2 and
        // data[19]=5 the version is "136.2.5" and productId becomes 136.
        int FVID = ((data[16+1] & 0xff) << 8) | (data[16] & 0xff);
        String ver = FVID + "." + data[18] + "." + data[19];
        node.ver = ver;
        if (FVID == 136)
            node.productId = 136;

        if (FVID == 29)
            node.productId = 29;

        // The arguments are the FVID high byte, the FVID low byte, then bytes 18 and 19.
        node.update_group_version(data[16+1], data[16], data[16+2], data[16+3]);
        node.setBtAddrStr(btAddress);
        node.setRtt(duration);

        if (MeshBlePresenter.getInstance() != null)
            MeshBlePresenter.getInstance().restore_rgb(node);
        MeshService.getInstance().API_get_list().add(node);
        Collections.sort(MeshService.getInstance().API_get_list());

        // Matching entries in the app's update list get the same vaddr, group version and RTT as
        // the new node.
        if (LightApp.getInstance().getLightUpdateList().size() > 0) {
            for (int i = 0; i < LightApp.getInstance().getLightUpdateList().size(); i++) {
                if (LightApp.getInstance().getLightUpdateList().get(i).getBtAddrStr().equals(node.getBtAddrStr())) {
                    LightApp.getInstance().getLightUpdateList().get(i).setvAddr(vAddr);
                    LightApp.getInstance().getLightUpdateList().get(i).update_group_version(data[16+1], data[16], data[16+2], data[16+3]);
                    LightApp.getInstance().getLightUpdateList().get(i).setBtAddrStr(btAddress);
                    LightApp.getInstance().getLightUpdateList().get(i).setDeviceName("Mouselet");
                    LightApp.getInstance().getLightUpdateList().get(i).setRtt(duration);
                }
            }
        }
        return 1;
    }

    /**
     * Applies an RSSI report to the first listed device whose vaddr equals bytes 7..10. Layout:
     * [11] setting RSSI, [12..17] child BT address, [18] child RSSI. Replies shorter than 19 bytes
     * are ignored.
     */
    public void GetRssiResponse(byte[] data) {
        if (data.length < 19)
            return;

        byte vaddr[] = new byte[4];
        System.arraycopy(data, 7, vaddr, 0, 4);
        byte setting_rssi = data[11];
        byte[] addr = new byte[6];
        System.arraycopy(data, 12, addr, 0, 6);
        String btaddr = Util.byte2Btaddr(addr);
        String rssiDetailInfo = String.valueOf(btaddr) + " " + String.valueOf(data[18]);
        for (int j = 0; j < MeshService.getInstance().API_get_list().size(); j++) {
            if (Util.byte_equal(vaddr, MeshService.getInstance().API_get_list().get(j).getvAddr(), 0, 4)) {
                MeshService.getInstance().API_get_list().get(j).setting_rssi = setting_rssi;
                // A child entry is added only when at least one of address bytes 3..5 is nonzero.
                // When they are all zero, only the setting RSSI is stored.
                if (addr[5] != 0 || addr[4] != 0 || addr[3] != 0)
                    MeshService.getInstance().API_get_list().get(j).child_rssi_list.add(rssiDetailInfo);

                LogUtil.d(TAG, "rssi:"+  MeshService.getInstance().API_get_list().get(j).setting_rssi + ", child:" + MeshService.getInstance().API_get_list().get(j).child_rssi_list);
                // Stops at the first vaddr match, so only one device is updated even if several
                // share the vaddr.
                break;
            }
        }

    }

    /**
     * Low-latency mode and high TX power favour being found quickly over saving power.
     */
    private AdvertiseSettings createAdvSettings(boolean connectable, int timeoutMillis) {
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);

        builder.setConnectable(connectable);
        // A timeout of 0 means Android keeps advertising until stopAdvertise is called. That is
        // what startIBeaconAdvertise passes.
        builder.setTimeout(timeoutMillis);
        builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);

        AdvertiseSettings mAdvertiseSettings = builder.build();
        return mAdvertiseSettings;
    }

    /**
     * Payload: 0xc1 when flow control is enabled, otherwise 0xc0, then 0xff, frame_type, then
     * addr. For example, a 4-byte addr gives 7 bytes.
     */
    private AdvertiseData createAdvertiseData(byte[] addr, byte frame_type) {
        // The buffer holds 32 bytes, so an addr longer than 29 bytes makes put throw
        // BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(32);
        ((Buffer) buffer).clear();
        if (MeshService.getInstance().flow_control_enable)
            buffer.put((byte)0xc1);
        else
            buffer.put((byte)0xc0);
        buffer.put((byte)0xff);
        buffer.put(frame_type);
        for (int i = 0; i < addr.length; i++) {
            buffer.put(addr[i]);
        }
        ((Buffer) buffer).flip();
        byte[] proxy_adv_data = new byte[buffer.limit()];
        // After flip, position is 0 and limit is the number of bytes written, so exactly the
        // written payload is copied.
        buffer.get(proxy_adv_data, buffer.position(), buffer.limit());

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        // The payload is sent as manufacturer-specific data under company ID 0.
        dataBuilder.addManufacturerData(0, proxy_adv_data);
        AdvertiseData mAdvertiseData = dataBuilder.build();
        return mAdvertiseData;
    }

    /**
     * Reports setup problems to the app through onAdvertiseCallback: 101 when init has not
     * supplied an adapter, 102 when Bluetooth is off, 103 when no LE advertiser is available.
     * Results after a start attempt come from mAdvCallback.
     */
    public void startIBeaconAdvertise(byte[] addr, byte frame_type) {
        if (null == mBTAdapter) {
            if(MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onAdvertiseCallback(101);
            }
            LogUtil.e(TAG, "mBTAdapter is null.");
            return;
        }

        // The advertiser is fetched once and cached, so stopAdvertise can reach the same instance
        // later.
        if (null == mBTAdvertiser) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }

        // Reporting 102 does not return here. The check below still skips advertising, and adds
        // 103 if the advertiser is also missing.
        if (!mBTAdapter.isEnabled()) {
            if (MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onAdvertiseCallback(102);
        }

        if (null == mBTAdvertiser || !mBTAdapter.isEnabled()) {
            if (null == mBTAdvertiser && MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onAdvertiseCallback(103);
            LogUtil.e(TAG, "mBTAdvertiser = null. can't use mesh function.");
        } else {
            // Frame type 0x05 resets the peripheral's app connection status before advertising
            // begins.
            if (frame_type == 0x05)
                PlMeshPeripheral.getInstance().peripheralAppConnectionStatus = 0;

            MeshLog.d(TAG, "TRACE_IO:ADV:startIBeaconAdvertise data=[" + BleUtil.bytesToHexString(addr)
                    + "] type=" + frame_type);
            mBTAdvertiser.startAdvertising(createAdvSettings(true, 0),
                    createAdvertiseData(addr, frame_type), mAdvCallback);
        }
    }

    /**
     * A cached advertiser means init already supplied the adapter, so mBTAdapter cannot be null
     * here. Nothing is stopped while Bluetooth is off.
     */
    public void stopAdvertise() {
        if (null != mBTAdvertiser && mBTAdapter.isEnabled()) {
            MeshLog.d(TAG, "TRACE_IO:ADV:stopAdvertise");
            mBTAdvertiser.stopAdvertising(mAdvCallback);
        }
    }

    /**
     * Passing the same callback instance to start and stop is how the platform knows which
     * advertisement to stop.
     */
    private AdvertiseCallback mAdvCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingInEffect) {
            if (settingInEffect != null) {
                MeshLog.d(TAG, "TRACE_IO:ADV AdvertiseCallback onStartSuccess TxPowerLv="
                        + settingInEffect.getTxPowerLevel() + " mode=" + settingInEffect.getMode() +
                        " timeout=" + settingInEffect.getTimeout());
            } else {
                MeshLog.d(TAG, "TRACE_IO:ADV AdvertiseCallback onStartSuccess, settingInEffect is null");
            }


            // 0 tells the app that advertising started. Failures pass the platform error code
            // through the same callback.
            if (MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onAdvertiseCallback(0);
        }

        @Override
        public void onStartFailure(int errorCode) {
            MeshLog.d(TAG, "TRACE_IO:ADV:ERROR AdvertiseCallback onStartFailure errorCode=" + errorCode);
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onAdvertiseCallback(errorCode);
            }
        }
    };

    /**
     * Always returns the instance created at class initialization.
     */
    public static MeshCommon getInstance() {
        return ourInstance;
    }


}
