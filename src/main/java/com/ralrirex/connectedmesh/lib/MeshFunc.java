/*
 * Builds outgoing mesh profile frames and parses incoming ones, keeping the device list held by
 * MeshService in step with both. Each request method picks an opcode from the acknowledgement type
 * and packs its arguments into a small payload. GenUnitControlPacket frames it for one device,
 * sent by virtual or Bluetooth address, while GenGroupControlPacket frames it with a group id and
 * sends it to MeshService.broadcast_addr. Incoming frames enter at funcDataHandler, which strips
 * the control header and routes unit traffic to FuncMsgHandler and group traffic to
 * GroupMsgHandler. Ping replies are rebuilt into a fresh DeviceBean by pingStatusHandler and
 * swapped into the list, and several set methods also change cached state at once through the
 * local helpers, which then notify MeshService.mCallback with SOURCE_ADDRESS_NONE.
 */
package com.ralrirex.connectedmesh.lib;

import com.ralrirex.connectedmesh.lib.util.AppIdAttributesManagement;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.elrelin.smt.remote03.utils.LogUtil;

/**
 * Used through the single instance returned by getInstance. The class has no instance fields of
 * its own, so every piece of state it reads or changes lives in MeshService, in the DeviceBean
 * objects of the device list, or in GroupNameManagement and AppIdAttributesManagement.
 */
public class MeshFunc {
    private static final String TAG = "MeshFunc";

    /**
     * Function ids reported per unit in ping and composition replies. The parsers branch on ONOFF,
     * LEVEL, CTL and HSL to decide how many state bytes follow the 2-byte id: 1 for ONOFF, 2 for
     * LEVEL, and 6 for CTL and HSL. Any other id is recorded, but no state bytes are consumed for
     * it.
     */
    public static final int PL_PROFILE_FUNCTION_ID_INVALID = 0;
    public static final int PL_PROFILE_FUNCTION_ID_CONFIG = 1;
    public static final int PL_PROFILE_FUNCTION_ID_ONOFF = 2;
    public static final int PL_PROFILE_FUNCTION_ID_LEVEL = 3;
    public static final int PL_PROFILE_FUNCTION_ID_CTL = 4;
    public static final int PL_PROFILE_FUNCTION_ID_HSL = 5;
    public static final int PL_PROFILE_FUNCTION_ID_SCENE = 6;
    public static final int PL_PROFILE_FUNCTION_ID_TIME = 7;
    public static final int PL_PROFILE_FUNCTION_ID_SCHEDULER = 8;
    public static final int PL_PROFILE_FUNCTION_ID_CLIENT = 9;
    public static final int PL_PROFILE_FUNCTION_ID_SENSOR_SERVER = 10;
    public static final int PL_PROFILE_FUNCTION_ID_SENSOR_CLIENT = 11;
    public static final int PL_PROFILE_FUNCTION_ID_ASTRO = 12;
    public static final int PL_PROFILE_FUNCTION_ID_VENDOR_START = 0x8000;

    /**
     * Opcodes are 16-bit values written with Util.short2byte. Most writable properties come as a
     * trio, and every request method maps ACK_TYPE_NONE to the _UNACK form, ACK_TYPE_REMOTE to the
     * plain name and ACK_TYPE_ALL to the _ACKALL form. The ack byte inside the header is written
     * as 0 by every sender here, so the opcode alone carries the acknowledgement choice.
     */
    public static final short PL_PROFILE_CORE_OP_CONFIG_COMPOS_DATA_GET = 0x0000;
    public static final short PL_PROFILE_CORE_OP_CONFIG_COMPOS_DATA_STATUS = 0x0001;
    public static final short PL_PROFILE_CORE_OP_CONFIG_PING = 0x0002;
    public static final short PL_PROFILE_CORE_OP_CONFIG_PING_STATUS = 0x0003;

    /**
     * Group membership requests. FuncMsgHandler handles two reply shapes: GROUP_STATUS carries a
     * 32-byte bitmap for one unit, and GROUP_STATUS_BY_GROUPID carries a unit id, a group id and a
     * unit mask. Both rewrite the cached groupList of the matching DeviceBean units.
     */
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_GET = 0x0010;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_SET = 0x0011;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_SET_UNACK = 0x0012;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_SET_ACKALL = 0x0013;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS = 0x0014;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_GET_BY_GROUPID = 0x0015;

    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD = 0x0016;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD_UNACK = 0x0017;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD_ACKALL = 0x0018;

    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS_BY_GROUPID = 0x0019;

    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE = 0x001A;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE_UNACK = 0x001B;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE_ACKALL = 0x001C;

    /**
     * Whole-device operations sent by exitDevice, deleteDevice and rebootDevice, which use only
     * the plain acknowledged form. Their _STATUS replies carry a single status byte that
     * FuncMsgHandler forwards to onDeviceExited, onDeviceDeleted and onDeviceRebooted.
     */
    public static final short PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH = 0x0030;
    public static final short PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_UNACK = 0x0031;
    public static final short PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_ACKALL = 0x0032;
    public static final short PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_STATUS = 0x0033;
    public static final short PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH = 0x0034;
    public static final short PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_UNACK = 0x0035;
    public static final short PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_ACKALL = 0x0036;
    public static final short PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_STATUS = 0x0037;
    public static final short PL_PROFILE_CORE_OP_CONFIG_REBOOT = 0x0038;
    public static final short PL_PROFILE_CORE_OP_CONFIG_REBOOT_UNACK = 0x0039;
    public static final short PL_PROFILE_CORE_OP_CONFIG_REBOOT_ACKALL = 0x003A;
    public static final short PL_PROFILE_CORE_OP_CONFIG_REBOOT_STATUS = 0x003B;
    /**
     * Name operations for the mesh, the device and groups. FuncMsgHandler stores a received mesh
     * name in DeviceBean.meshName, a device name through setDeviceName, and a group name through
     * GroupNameManagement.onGroupNameChanged.
     */
    public static final short PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_GET = 0x003C;
    public static final short PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET = 0x003D;
    public static final short PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET_UNACK = 0x003E;
    public static final short PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET_ACKALL = 0x003F;
    public static final short PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_STATUS = 0x0040;

    public static final short PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_GET = 0x0041;
    public static final short PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET = 0x0042;
    public static final short PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET_UNACK = 0x0043;
    public static final short PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET_ACKALL = 0x0044;
    public static final short PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_STATUS = 0x0045;

    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_GET = 0x0046;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_SET = 0x0047;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_SET_UNACK = 0x0048;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_SET_ACKALL = 0x0049;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_STATUS = 0x004A;

    public static final short PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_GET = 0x004B;
    public static final short PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET = 0x004C;
    public static final short PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_UNACK = 0x004D;
    public static final short PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_ACKALL = 0x004E;
    public static final short PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_STATUS = 0x004F;

    /**
     * Sent by phoneInMesh with a 2-byte id as payload. No handler in FuncMsgHandler matches it on
     * the receive side, so an incoming frame with this opcode falls to the unknown-op log.
     */
    public static final short PL_PROFILE_CORE_OP_CLIENT_IN_MESH = 0x0050;

    // channel config
    public static final short PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_GET = 0x0051;
    /**
     * Channel entries are 7 bytes on the wire in both directions: a channel byte, then a 6-byte
     * address. channelAddDel writes the address bytes in reverse order, and CHANNEL_CONFIG_STATUS
     * replies are split into entries of this same length.
     */
    public static final short PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_ADD = 0x0052;
    public static final short PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_ADD_UNACK = 0x0053;
    public static final short PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_ADD_ACKALL = 0x0054;
    public static final short PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_STATUS = 0x0055;
    public static final short PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_DEL = 0x0056;
    public static final short PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_DEL_UNACK = 0x0057;
    public static final short PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_DEL_ACKALL = 0x0058;

    /**
     * Opcodes used by the testCounter request methods. testCounterAdd sends the _UNACK form
     * regardless of any acknowledgement setting, because it takes no ackType argument.
     */
    public static final short PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_CLEAR = 0x02F9;
    public static final short PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_GET = 0x02FA;
    public static final short PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_ADD = 0x02FB;
    public static final short PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_ADD_UNACK = 0x02FC;
    public static final short PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_ADD_ACKALL = 0x02FD;
    public static final short PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_STATUS = 0x02FE;

    /**
     * Scene requests. SCENE_REGISTER_STATUS returns a 256-bit scene bitmap, and SCENE_STATUS
     * returns a recall result, optionally followed by the unit's function state, which is written
     * into the cache.
     */
    public static final short PL_PROFILE_CORE_OP_SCENE_REGISTER_GET = 0x0300;
    public static final short PL_PROFILE_CORE_OP_SCENE_REGISTER_STATUS = 0x0301;
    public static final short PL_PROFILE_CORE_OP_SCENE_STORE = 0x0302;
    public static final short PL_PROFILE_CORE_OP_SCENE_STORE_UNACK = 0x0303;
    public static final short PL_PROFILE_CORE_OP_SCENE_STORE_ACKALL = 0x0304;
    public static final short PL_PROFILE_CORE_OP_SCENE_STORE_STATUS = 0x0305;
    public static final short PL_PROFILE_CORE_OP_SCENE_DELETE = 0x0306;
    public static final short PL_PROFILE_CORE_OP_SCENE_DELETE_UNACK = 0x0307;
    public static final short PL_PROFILE_CORE_OP_SCENE_DELETE_ACKALL = 0x0308;
    public static final short PL_PROFILE_CORE_OP_SCENE_DELETE_STATUS = 0x0309;
    public static final short PL_PROFILE_CORE_OP_SCENE_GET = 0x030A;
    public static final short PL_PROFILE_CORE_OP_SCENE_RECALL = 0x030B;
    public static final short PL_PROFILE_CORE_OP_SCENE_RECALL_UNACK = 0x030C;
    public static final short PL_PROFILE_CORE_OP_SCENE_RECALL_ACKALL = 0x030D;
    public static final short PL_PROFILE_CORE_OP_SCENE_STATUS = 0x030E;

    /**
     * On/off opcodes. Besides being sent, the SET and TOGGLE forms are also parsed when they
     * arrive from another node. FuncMsgHandler applies them to every cached unit when the frame
     * was broadcast, and GroupMsgHandler applies them to units in the listed groups.
     */
    public static final short PL_PROFILE_CORE_OP_ONOFF_GET = 0x0340;
    public static final short PL_PROFILE_CORE_OP_ONOFF_SET = 0x0341;
    public static final short PL_PROFILE_CORE_OP_ONOFF_SET_UNACK = 0x0342;
    public static final short PL_PROFILE_CORE_OP_ONOFF_SET_ACKALL = 0x0343;
    public static final short PL_PROFILE_CORE_OP_ONOFF_STATUS = 0x0344;
    public static final short PL_PROFILE_CORE_OP_ONOFF_TOGGLE = 0x0345;
    public static final short PL_PROFILE_CORE_OP_ONOFF_TOGGLE_UNACK = 0x0346;
    public static final short PL_PROFILE_CORE_OP_ONOFF_TOGGLE_ACKALL = 0x0347;

    public static final short PL_PROFILE_CORE_OP_LEVEL_GET = 0x0360;
    public static final short PL_PROFILE_CORE_OP_LEVEL_SET = 0x0361;
    public static final short PL_PROFILE_CORE_OP_LEVEL_SET_UNACK = 0x0362;
    public static final short PL_PROFILE_CORE_OP_LEVEL_SET_ACKALL = 0x0363;
    public static final short PL_PROFILE_CORE_OP_LEVEL_STATUS = 0x0364;
    public static final short PL_PROFILE_CORE_OP_LEVEL_DELTA_SET = 0x0365;
    public static final short PL_PROFILE_CORE_OP_LEVEL_DELTA_SET_UNACK = 0x0366;
    public static final short PL_PROFILE_CORE_OP_LEVEL_DELTA_SET_ACKALL = 0x0367;

    /**
     * Used by levelOnlySet and levelOnlySetGroup. They share the 2-byte level payload of
     * LEVEL_SET, but the local cache update passes isOnly true, which exempts some devices in
     * localLevelSet.
     */
    public static final short PL_PROFILE_CORE_OP_LEVEL_ONLY_SET = 0x038C;
    public static final short PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_UNACK = 0x038D;
    public static final short PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_ACKALL = 0x038E;

    public static final short PL_PROFILE_CORE_OP_CTL_GET = 0x0390;
    public static final short PL_PROFILE_CORE_OP_CTL_SET = 0x0391;
    public static final short PL_PROFILE_CORE_OP_CTL_SET_UNACK = 0x0392;
    public static final short PL_PROFILE_CORE_OP_CTL_SET_ACKALL = 0x0393;
    public static final short PL_PROFILE_CORE_OP_CTL_STATUS = 0x0394;
    public static final short PL_PROFILE_CORE_OP_CTL_TEMPERATURE_DELTA_SET = 0x039E;
    public static final short PL_PROFILE_CORE_OP_CTL_TEMPERATURE_DELTA_SET_UNACK = 0x039F;
    public static final short PL_PROFILE_CORE_OP_CTL_TEMPERATURE_DELTA_SET_ACKALL = 0x03A0;

    public static final short PL_PROFILE_CORE_OP_HSL_GET = 0x03D0;
    public static final short PL_PROFILE_CORE_OP_HSL_SET = 0x03D1;
    public static final short PL_PROFILE_CORE_OP_HSL_SET_UNACK = 0x03D2;
    public static final short PL_PROFILE_CORE_OP_HSL_SET_ACKALL = 0x03D3;
    public static final short PL_PROFILE_CORE_OP_HSL_STATUS = 0x03D4;

    /**
     * Sensor setting requests address one property, SENSOR_PROPERTY_MOTION or
     * SENSOR_PROPERTY_LUMINANCE, in their first payload byte. The STATUS reply echoes property,
     * on/off flag and sensitivity.
     */
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_GET = 0x0450;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_SET = 0x0451;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_SET_UNACK = 0x0452;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_SET_ACKALL = 0x0453;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_STATUS = 0x0454;

    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_ONOFF_SET = 0x0455;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_ONOFF_SET_UNACK = 0x0456;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_ONOFF_SET_ACKALL = 0x0457;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_SENSITIVITY_SET = 0x0458;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_SENSITIVITY_SET_UNACK = 0x0459;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_SENSITIVITY_SET_ACKALL = 0x045A;

    public static final short PL_PROFILE_CORE_OP_TIME_GET = 0x0490;
    public static final short PL_PROFILE_CORE_OP_TIME_SET = 0x0491;
    public static final short PL_PROFILE_CORE_OP_TIME_SET_UNACK = 0x0492;
    public static final short PL_PROFILE_CORE_OP_TIME_SET_ACKALL = 0x0493;
    public static final short PL_PROFILE_CORE_OP_TIME_STATUS = 0x0494;
    public static final short PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_GET = 0x0495;
    public static final short PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_SET = 0x0496;
    public static final short PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_SET_UNACK = 0x0497;
    public static final short PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_SET_ACKALL = 0x0498;
    public static final short PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_STATUS = 0x0499;

    /**
     * Schedule requests. SCHEDULE_LIST replies are split into fixed 28-byte entries in
     * FuncMsgHandler, and a reply whose remaining length is not a multiple of 28 is logged and
     * dropped.
     */
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_GET = 0x04C0;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_SET = 0x04C1;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_SET_UNACK = 0x04C2;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_SET_ACKALL = 0x04C3;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_DEL = 0x04C4;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_DEL_UNACK = 0x04C5;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_DEL_ACKALL = 0x04C6;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_STATUS = 0x04C7;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_LIST = 0x04C8;

    /**
     * Astronomical clock requests. ASTRO_SET carries city, running flag and two floats.
     * ASTRO_REG_SET carries a count byte followed by 11-byte clock entries, the same layout that
     * ASTRO_REG_STATUS replies are parsed with.
     */
    public static final short PL_PROFILE_CORE_OP_ASTRO_GET = 0x04F0;
    public static final short PL_PROFILE_CORE_OP_ASTRO_SET = 0x04F1;
    public static final short PL_PROFILE_CORE_OP_ASTRO_SET_UNACK = 0x04F2;
    public static final short PL_PROFILE_CORE_OP_ASTRO_SET_ACKALL = 0x04F3;
    public static final short PL_PROFILE_CORE_OP_ASTRO_STATUS = 0x04F4;

    public static final short PL_PROFILE_CORE_OP_ASTRO_REG_GET = 0x04F5;
    public static final short PL_PROFILE_CORE_OP_ASTRO_REG_SET = 0x04F6;
    public static final short PL_PROFILE_CORE_OP_ASTRO_REG_SET_UNACK = 0x04F7;
    public static final short PL_PROFILE_CORE_OP_ASTRO_REG_SET_ACKALL = 0x04F8;
    public static final short PL_PROFILE_CORE_OP_ASTRO_REG_STATUS = 0x04F9;

    public static final short PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_GET = 0x0540;
    public static final short PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_SET = 0x0541;
    public static final short PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_SET_UNACK = 0x0542;
    public static final short PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_SET_ACKALL = 0x0543;
    public static final short PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_STATUS = 0x0544;

    /**
     * Opcodes at or above this value, compared as unsigned 16-bit, are handed whole to
     * onVendorDataReceived by both message handlers. As a short the constant is negative, which is
     * why every comparison against it masks both sides with 0xFFFF.
     */
    public static final short PL_PROFILE_CORE_OP_VENDOR_START = (short)0x8000;

    /**
     * Lengths of the source address field in a frame header: 4 bytes for a virtual source, 6 for a
     * public one. SendPacket and vendorSend also compare a destination's length with 4 and 6 to
     * choose between the virtual and Bluetooth send paths.
     */
    public static final int PL_PROFILE_ADDRESS_VIRTUAL_LEN = 4;
    public static final int PL_PROFILE_ADDRESS_PUBLIC_LEN = 6;

    public static final byte UNIT0 = 0x00;

    /**
     * First argument of funcDataHandler. A public frame carries an extra 6-byte address and a
     * channel byte before the control data, which moves the start of that data from offset 6 to
     * offset 13.
     */
    public static final byte DST_ADDRESS_TYPE_VIRTUAL = 0x00;
    public static final byte DST_ADDRESS_TYPE_PUBLIC = 0x01;

    /**
     * Selects which opcode of a trio a request uses. Any other byte value makes the request
     * methods return without sending anything.
     */
    public static final byte ACK_TYPE_NONE = 0x00;
    public static final byte ACK_TYPE_REMOTE = 0x01;
    public static final byte ACK_TYPE_ALL = 0x02;

    /**
     * Source address type written into byte 5 of unit frames and byte 4 of group frames.
     * SOURCE_ADDRESS_NONE never comes from the senders here; it marks callbacks fired by the local
     * helpers, and most status branches of FuncMsgHandler skip their callback when a frame carries
     * it.
     */
    public static final byte SOURCE_ADDRESS_NONE = 0x00;
    public static final byte SOURCE_ADDRESS_VIRTUAL = 0x01;
    public static final byte SOURCE_ADDRESS_PUBLIC = 0x02;

    /**
     * Every outgoing buffer is allocated at this size, and both packet builders refuse to grow
     * past it. With a virtual source the unit header uses 12 bytes, leaving 188 for payload, while
     * the group header uses 11, leaving 189.
     */
    public static final int MAX_PACKET_LEN = 200;

    /**
     * Written into byte 1 of outgoing frames and read back as the first control byte of incoming
     * ones by funcDataHandler. The local helpers reuse UNIT and GROUP to choose between lookup by
     * device address and lookup by group membership.
     */
    public static final byte CONTROL_MODE_UNIT = 0;
    public static final byte CONTROL_MODE_GROUP = 1;
    public static final byte CONTROL_MODE_CHANNEL = 2;

    public static final byte CONFIG_UNIT = 0;
    public static final byte PHONE_DEFUALT_UNIT = 0;

    /**
     * Seven-byte target values. Seven matches the number of target bytes copied by
     * clientControlTargetSet and scheduleSet, and the number read back by the
     * CLIENT_CONTROL_TARGET_STATUS and SCHEDULE_LIST parsers.
     */
    public static final byte[] CLIENT_CONTROL_ALL = {(byte)0xff, (byte)0xff,0,0,0,0,0};
    public static final byte[] CLIENT_CONTROL_ACTION_DATA_NONE = {0x00, 0x00, 0, 0, 0, 0, 0};
    public static final byte CLIENT_CONTROL_TYPE_ON = 0x01;
    public static final byte CLIENT_CONTROL_TYPE_OFF = 0x02;
    public static final byte CLIENT_CONTROL_TYPE_ONOFF_TOGGLE = 0x03;
    public static final byte CLIENT_CONTROL_TYPE_SCENE = 0x04;

    public static final byte CLIENT_CONTROL_TARGET_SINGLE = 0x01;
    public static final byte CLIENT_CONTROL_TARGET_MULTI = 0x02;

    /**
     * Property codes for sensor settings. For devices handled by pingStatusJ2Handler, the motion
     * entry is kept at sensorList index 0 and luminance at index 1, and the SENSOR_SETTING_STATUS
     * branch relies on that order.
     */
    public static final byte SENSOR_PROPERTY_MOTION = 0x01;
    public static final byte SENSOR_PROPERTY_LUMINANCE = 0x02;

    public static final byte SENSOR_CHANNEL = (byte)0xff;

    /**
     * First payload byte of timeSyncSettingSet.
     */
    public static final byte TIME_SYNC_TYPE_NONE = 0x00;
    public static final byte TIME_SYNC_TYPE_PERIOD = 0x01;
    public static final byte TIME_SYNC_TYPE_SCHEDULE = 0x02;

    /**
     * Schedule kind, written at byte 2 of the scheduleSet payload and read back at byte 1 of each
     * SCHEDULE_LIST entry.
     */
    public static final byte SCHEDULE_TYPE_ONCE = 0x01;
    public static final byte SCHEDULE_TYPE_REPEAT_MONTH = 0x02;
    public static final byte SCHEDULE_TYPE_REPEAT_WEEK = 0x03;
    public static final byte SCHEDULE_TYPE_REPEAT_DAY = 0x04;

    /**
     * Created eagerly when the class loads and never reassigned, so getInstance returns the same
     * object on every call.
     */
    private static MeshFunc ourInstance = new MeshFunc();
    public static MeshFunc getInstance() {
        return ourInstance;
    }

    /**
     * Sets bit n of the result for each unit number n in the list, so [0, 3] gives 0x0009 and an
     * empty list gives 0. A duplicate number changes nothing, since OR-ing a set bit again leaves
     * it set. The compound assignment narrows back to short, so unit numbers 16 to 31 are lost.
     */
    public static short unitListToMask(ArrayList<Integer> units) {
        short mask = 0;
        int i;
        for(i = 0; i < units.size(); i++) {
            mask |= (1 << units.get(i));
        }
        return mask;
    }

    //-------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------
    //---------------------- request API ---------------------------------------------
    //-------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------
    public void composGet(byte[] dstAddr, short unit_mask, boolean isGroup, byte groupId) {
        // Asks the addressed units for their composition data. The COMPOS_DATA_STATUS reply
        // refills each cached unit's functionList in FuncMsgHandler and then registers the device
        // with AppIdAttributesManagement.
        SendPacket(dstAddr, unit_mask, PL_PROFILE_CORE_OP_CONFIG_COMPOS_DATA_GET, null, 0, isGroup, groupId);
    }

    /**
     * Sends a payload-free PING to unit 0 (mask 0x0001) with an acknowledged opcode. isBtmac
     * chooses whether dstAddr is passed to the Bluetooth-address send call or to the virtual one.
     * The PING_STATUS reply is parsed by pingStatusHandler, which adds or replaces the device in
     * the list.
     */
    public void ping(byte[] dstAddr, boolean isBtmac) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];
        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add((int)UNIT0);

        // With no payload the frame is just the 12-byte unit header, so packet_len is 12 here. The
        // > 0 test only ever fails when a payload pushes the frame past MAX_PACKET_LEN.
        short packet_len = GenUnitControlPacket(access_payload, unitListToMask(unit_list), CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, PL_PROFILE_CORE_OP_CONFIG_PING, null, (short) 0);
        if (packet_len > 0) {
            if (!isBtmac) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            } else {
                MeshService.getInstance().API_send_btmac_profile_data(dstAddr, access_payload, packet_len);
            }
        }
    }

    /**
     * Clears the node's test counter, using the same unit-0, virtual-source frame shape as ping.
     */
    public void testCounterClear(byte[] dstAddr, boolean isBtmac) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];
        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add((int)UNIT0);

        short packet_len = GenUnitControlPacket(access_payload, unitListToMask(unit_list), CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_CLEAR, null, (short) 0);
        if (packet_len > 0) {
            if (!isBtmac) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            } else {
                MeshService.getInstance().API_send_btmac_profile_data(dstAddr, access_payload, packet_len);
            }
        }
    }

    /**
     * Sends caller-supplied bytes under TEST_COUNTER_ADD_UNACK. payload must not be null, because
     * its length is read. Anything longer than 188 bytes makes GenUnitControlPacket return 0, so
     * nothing is sent and the caller is not told.
     */
    public void testCounterAdd(byte[] dstAddr, byte[] payload, boolean isBtmac) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];
        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add((int)UNIT0);

        short packet_len = GenUnitControlPacket(access_payload, unitListToMask(unit_list), CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_ADD_UNACK, payload, (short) payload.length);
        if (packet_len > 0) {
            if (!isBtmac) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            } else {
                MeshService.getInstance().API_send_btmac_profile_data(dstAddr, access_payload, packet_len);
            }
        }
    }

    /**
     * Requests the counter value from unit 0. The reply arrives as TEST_COUNTER_STATUS in
     * FuncMsgHandler.
     */
    public void testCounterGet(byte[] dstAddr, boolean isBtmac) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];
        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add((int)UNIT0);

        short packet_len = GenUnitControlPacket(access_payload, unitListToMask(unit_list), CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_GET, null, (short) 0);
        if (packet_len > 0) {
            if (!isBtmac) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            } else {
                MeshService.getInstance().API_send_btmac_profile_data(dstAddr, access_payload, packet_len);
            }
        }
    }

    /**
     * Sends a one-byte on/off value, via SendPacket to a single device or as a group broadcast,
     * then updates the cache without waiting for a reply. An ackType outside the three ACK_TYPE
     * constants returns before anything is sent or cached, and the same rule holds in every
     * request method below that switches on ackType.
     */
    public void onoffSet(byte[] dstAddr, short unit_mask, byte on, byte ackType, boolean isGroup, byte groupId) {
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_ONOFF_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_ONOFF_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_ONOFF_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[1];
        payload[0] = (byte) on;
        SendPacket(dstAddr, unit_mask, opcode, payload, payload.length, isGroup, groupId);
        // Chooses the local update. A group send changes every cached unit whose groupList
        // contains groupId. A 4-byte virtual address changes only the listed units of that device.
        // A 6-byte Bluetooth address changes nothing, because localOnoffSet looks devices up by
        // virtual address.
        if (isGroup) {
            List<Integer> groups = new ArrayList<>();
            // Masking with 0xFF turns the signed byte into 0 to 255, matching the Integer ids
            // stored in groupList. Group 200 arrives as byte -56 and is looked up as 200.
            groups.add(groupId & 0xFF);
            localOnoffSet(null, CONTROL_MODE_GROUP, groups, on);
        } else if (dstAddr != null && 4 == dstAddr.length) {
            localOnoffSet(dstAddr, CONTROL_MODE_UNIT, getUnitControlList(unit_mask), on);
        }
    }

    /**
     * Sends a payload-free toggle to the masked units and then flips the cached flags. The local
     * flip runs after the send attempt whatever isBtmac is, and it resolves dstAddr through
     * API_get_device_by_vaddr.
     */
    public void onoffToggle(byte[] dstAddr, short unit_mask, byte ackType, boolean isBtmac) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];

        short opcode;
        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_ONOFF_TOGGLE_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_ONOFF_TOGGLE;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_ONOFF_TOGGLE_ACKALL;
        } else {
            return;
        }

        short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, null, (short) 0);
        if (packet_len > 0) {
            if (!isBtmac) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            } else {
                MeshService.getInstance().API_send_btmac_profile_data(dstAddr, access_payload, packet_len);
            }
        }
        // The frame here is a bare header, so it cannot overflow. The local toggle therefore
        // always matches a frame that was handed to MeshService.
        localOnoffToggle(dstAddr, CONTROL_MODE_UNIT, getUnitControlList(unit_mask));
    }

    /**
     * The group form of onoffToggle. ackType only selects the opcode; the frame goes to
     * MeshService.broadcast_addr, and every cached unit whose groupList holds groupId (0 to 255
     * after masking) is then flipped.
     */
    public void onoffToggleGroup(byte groupId, byte ackType) {
        short opcode;
        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_ONOFF_TOGGLE_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_ONOFF_TOGGLE;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_ONOFF_TOGGLE_ACKALL;
        } else {
            return;
        }

        GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, null, (short) 0);

        List<Integer> groups_ = new ArrayList<>();
        groups_.add(groupId & 0xFF);
        localOnoffToggle(null, CONTROL_MODE_GROUP, groups_);
    }

    /**
     * Reads the level state. The LEVEL_STATUS reply sets functionId, level and onoff for the
     * reporting unit, and for J2 devices it also sets autoMode from a trailing byte.
     */
    public void levelGet(byte[] dstAddr, short unit_mask, boolean isGroup, byte groupId) {
        SendPacket(dstAddr, unit_mask, PL_PROFILE_CORE_OP_LEVEL_GET, null, 0, isGroup, groupId);
    }

    /**
     * Sends a 2-byte level to the masked units of one device. This method only uses the
     * virtual-address send call, so a 6-byte dstAddr goes down that same path, and the cache is
     * then updated through localLevelSet with isOnly false.
     */
    public void levelSet(byte[] dstAddr, short unit_mask, short level, byte ackType) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_LEVEL_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_LEVEL_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_LEVEL_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[2];
        Util.short2byte(level, payload, 0);

        short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short) payload.length);
        if (packet_len > 0) {
            MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
        }

        // Masking with 0xFFFF widens the short without sign extension, so (short)0xFFFF is cached
        // as 65535, not -1. localLevelSet copies the value into level, ctl.lightness and
        // hsl.lightness, and sets onoff when it is not zero.
        localLevelSet(dstAddr, CONTROL_MODE_UNIT, getUnitControlList(unit_mask), level&0xFFFF,false);
    }

    /**
     * The group form of levelSet: the level is broadcast with the group id, and every cached unit
     * listing that group gets the same level and onoff values as in the unit case.
     */
    public void levelSetGroup(byte groupId, short level, byte ackType) {
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_LEVEL_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_LEVEL_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_LEVEL_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[2];
        Util.short2byte(level, payload, 0);

        GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short) payload.length);
        List<Integer> groups = new ArrayList<>();
        groups.add(groupId & 0xFF);
        localLevelSet(null, CONTROL_MODE_GROUP, groups, level&0xFFFF,false);
    }

    /**
     * Sends a signed 4-byte delta packed by Util.int2byte. No local update follows, so the cached
     * level changes only when a LEVEL_STATUS reply or an overheard LEVEL_SET arrives.
     */
    public void levelDeltaSet(byte[] dstAddr, short unit_mask, int delta, byte ackType, boolean isGroup, byte groupId) {
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_LEVEL_DELTA_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_LEVEL_DELTA_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_LEVEL_DELTA_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[4];
        Util.int2byte(delta, payload, 0);

        SendPacket(dstAddr, unit_mask, opcode, payload, payload.length, isGroup, groupId);
    }

    /**
     * Same 2-byte frame shape as levelSet, but with the LEVEL_ONLY opcodes. Passing isOnly true
     * makes localLevelSet leave J2 devices with productId 2 or 3 unchanged.
     */
    public void levelOnlySet(byte[] dstAddr, short unit_mask, short level, byte ackType) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_LEVEL_ONLY_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[2];
        Util.short2byte(level, payload, 0);

        short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short) payload.length);
        if (packet_len > 0) {
            MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
        }

        localLevelSet(dstAddr, CONTROL_MODE_UNIT, getUnitControlList(unit_mask), level&0xFFFF,true);
    }

    /**
     * The group form of levelOnlySet. It updates cached units listing the group under the same
     * isOnly exemption.
     */
    public void levelOnlySetGroup(byte groupId, short level, byte ackType) {
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_LEVEL_ONLY_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[2];
        Util.short2byte(level, payload, 0);

        GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short) payload.length);
        List<Integer> groups = new ArrayList<>();
        groups.add(groupId & 0xFF);
        localLevelSet(null, CONTROL_MODE_GROUP, groups, level&0xFFFF,true);
    }

    /**
     * Packs an 8-byte payload: lightness at 0-1, temperature at 2-3, delta_uv at 4-5, tid at 6 and
     * reserve at 7. Unlike levelSet, it does not change the cache; cached CTL values change only
     * when a CTL_STATUS reply arrives.
     */
    public void ctlSet(byte[] dstAddr, short unit_mask, short lightness, short temperature, short delta_uv, byte tid, byte reserve, byte ackType) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_CTL_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_CTL_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_CTL_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[8];
        Util.short2byte(lightness, payload, 0);
        Util.short2byte(temperature, payload, 2);
        Util.short2byte(delta_uv, payload, 4);
        payload[6] = tid;
        payload[7] = reserve;

        short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short) payload.length);
        if (packet_len > 0) {
            MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
        }
    }

    /**
     * The group form of ctlSet, with the same 8-byte layout, broadcast with the group id and no
     * cache change.
     */
    public void ctlSetGroup(byte groupId, short lightness, short temperature, short delta_uv, byte tid, byte reserve, byte ackType) {
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_CTL_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_CTL_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_CTL_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[8];
        Util.short2byte(lightness, payload, 0);
        Util.short2byte(temperature, payload, 2);
        Util.short2byte(delta_uv, payload, 4);
        payload[6] = tid;
        payload[7] = reserve;

        GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short) payload.length);
    }

    public void ctlGet(byte[] dstAddr, short unit_mask, boolean isGroup, byte groupId) {
        SendPacket(dstAddr, unit_mask, PL_PROFILE_CORE_OP_CTL_GET, null, 0, isGroup, groupId);
    }

    /**
     * groupId is an int here; SendPacket keeps only its low 8 bits when a group frame is built.
     */
    public void configLightnessRangeGet(byte[] dstAddr, short unit_mask, boolean isGroup, int groupId) {
        SendPacket(dstAddr, unit_mask, PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_GET, null, 0, isGroup, groupId);
    }

    /**
     * Packs min at bytes 0-1 and max at 2-3. The LIGHTNESS_RANGE_STATUS reply reaches
     * onLightnessRangeChanged only when at least 4 bytes follow its status byte.
     */
    public void configLightnessRangeSet(byte[] dstAddr, short unit_mask, short min, short max, byte ackType) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[4];
        Util.short2byte(min, payload, 0);
        Util.short2byte(max, payload, 2);

        short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short) payload.length);
        if (packet_len > 0) {
            MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
        }
    }

    public void configLightnessRangeSetGroup(byte groupId, short min, short max, byte ackType) {
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[4];
        Util.short2byte(min, payload, 0);
        Util.short2byte(max, payload, 2);

        GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short) payload.length);
    }

    /**
     * phone_id is cut to its low 16 bits before packing, so 0x12345 is sent as 0x2345. isGroup
     * chooses between the unit path and the broadcast group path inside SendPacket.
     */
    public void phoneInMesh(byte[] dstAddr, short unit_mask, int phone_id, boolean isGroup, byte groupId) {
        byte[] payload = new byte[2];

        Util.short2byte((short)phone_id, payload, 0);

        SendPacket(dstAddr, unit_mask, PL_PROFILE_CORE_OP_CLIENT_IN_MESH, payload, payload.length, isGroup, groupId);
    }

    /**
     * Requests the channel table. The CHANNEL_CONFIG_STATUS reply is split into 7-byte entries and
     * delivered through onChannelConfigStatus.
     */
    public void channelGet(byte[] dstAddr, short unit_mask, boolean isGroup, byte groupId) {
        SendPacket(dstAddr, unit_mask, PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_GET, null, 0, isGroup, groupId);
    }

    /**
     * Builds the 7-byte entry before choosing the opcode, so a bad ackType still costs the copy
     * but sends nothing. mac_addr must hold at least 6 bytes, otherwise indexing it throws
     * ArrayIndexOutOfBoundsException.
     */
    public void channelAddDel(byte[] dstAddr, short unit_mask, byte channel, byte[] mac_addr, boolean isAdd, byte ackType, boolean isGroup, byte groupId) {
        int opcode;

        byte[] payload = new byte[7];
        payload[0] = channel;
        for(int i = 0; i < 6; i++) {
            // Writes the address in reverse order. For mac_addr {m0..m5}, payload[1] is m5 and
            // payload[6] is m0.
            payload[i+1] = mac_addr[5-i];
        }

        if (isAdd)
        {
            if (ackType == ACK_TYPE_NONE) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_ADD_UNACK;
            } else if (ACK_TYPE_REMOTE == ackType) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_ADD;
            } else if (ACK_TYPE_ALL == ackType) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_ADD_ACKALL;
            } else {
                return;
            }
        }
        else
        {
            if (ackType == ACK_TYPE_NONE) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_DEL_UNACK;
            } else if (ACK_TYPE_REMOTE == ackType) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_DEL;
            } else if (ACK_TYPE_ALL == ackType) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_DEL_ACKALL;
            } else {
                return;
            }
        }

        // The opcode was held in an int in this method, so it is narrowed back to the short that
        // SendPacket expects.
        SendPacket(dstAddr, unit_mask, (short)opcode, payload, payload.length, isGroup, groupId);
    }

    /**
     * Sends a signed 4-byte temperature delta through SendPacket. As with levelDeltaSet, the cache
     * is not touched.
     */
    public void ctlTemperatureDeltaSet(byte[] dstAddr, short unit_mask, int delta, byte ackType, boolean isGroup, byte groupId) {
        short opcode;
        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_CTL_TEMPERATURE_DELTA_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_CTL_TEMPERATURE_DELTA_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_CTL_TEMPERATURE_DELTA_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[4];
        Util.int2byte(delta, payload, 0);

        SendPacket(dstAddr, unit_mask, opcode, payload, payload.length, isGroup, groupId);
    }

    /**
     * Packs lightness at 0-1, hue at 2-3 and saturation at 4-5. It sends through the
     * virtual-address call only and leaves the cache to the HSL_STATUS reply.
     */
    public void hslSet(byte[] dstAddr, short unit_mask, short lightness, short hue, short saturation, byte ackType) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_HSL_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_HSL_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_HSL_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[6];
        Util.short2byte(lightness, payload, 0);
        Util.short2byte(hue, payload, 2);
        Util.short2byte(saturation, payload, 4);

        short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short) payload.length);
        if (packet_len > 0) {
            MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
        }
    }

    /**
     * The group form of hslSet, with the same 6-byte layout.
     */
    public void hslSetGroup(byte groupId, short lightness, short hue, short saturation, byte ackType) {
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_HSL_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_HSL_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_HSL_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[6];
        Util.short2byte(lightness, payload, 0);
        Util.short2byte(hue, payload, 2);
        Util.short2byte(saturation, payload, 4);

        GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short) payload.length);
    }


    /**
     * Targets unit 0 only, through the fixed mask 0x0001, and uses the acknowledged EXIT_MESH
     * opcode. The reply status byte goes to onDeviceExited, unless the reply's source type is
     * SOURCE_ADDRESS_NONE.
     */
    public void exitDevice(byte[] dstAddr) {
        byte[] access_payload = new byte[200];

        byte[] payload = new byte[1];
        payload[0] = 0x01;            // exit mesh

        short packet_len = GenUnitControlPacket(access_payload, (short)0x0001, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH, payload, (short) payload.length);
        if (packet_len > 0) {
            MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
        }
    }

    /**
     * Sends DELETE_MESH to unit 0 with the first 4 bytes of MeshService.pwd as payload. pwd must
     * hold at least 4 bytes, or System.arraycopy throws. The status reply is forwarded to
     * onDeviceDeleted.
     */
    public void deleteDevice(byte[] dstAddr) {
        byte[] access_payload = new byte[200];

        byte[] payload = new byte[4];

        System.arraycopy(MeshService.pwd, 0, payload, 0, 4);

        short packet_len = GenUnitControlPacket(access_payload, (short)0x0001, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH, payload, (short) payload.length);
        if (packet_len > 0) {
            MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
        }
    }

    /**
     * Sends REBOOT to unit 0 with an empty payload, so the frame is the 12-byte header alone. The
     * reply status byte is forwarded to onDeviceRebooted.
     */
    public void rebootDevice(byte[] dstAddr) {
        byte[] access_payload = new byte[200];

        byte[] payload = new byte[4];

        System.arraycopy(MeshService.pwd, 0, payload, 0, 4);

        short packet_len = GenUnitControlPacket(access_payload, (short)0x0001, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, PL_PROFILE_CORE_OP_CONFIG_REBOOT, null, (short) 0);
        if (packet_len > 0) {
            MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
        }
    }

    /**
     * Sends a vendor frame to one device, or nothing when dstAddr is null or is neither 4 nor 6
     * bytes long. A null payload is allowed and sent as zero bytes, and a 6-byte address goes
     * through the Bluetooth send call.
     */
    public void vendorSend(byte[] dstAddr, short unit_mask, short opcode, byte[] payload) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];

        short payload_len = (payload != null) ? (short)payload.length : (short)0;

        if (dstAddr == null) {
            return;
        } else if ((4 == dstAddr.length) || (PL_PROFILE_ADDRESS_PUBLIC_LEN == dstAddr.length)) {
            boolean isBtMac = (PL_PROFILE_ADDRESS_PUBLIC_LEN == dstAddr.length);

            // Subtracting 0x8000 clears the top bit. 0x8005 is stored as -32763; minus 32768 gives
            // -65531, which wraps to 0x0005 when cast to short.
            short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, (short)(opcode - 0x8000), payload, payload_len);
            if (packet_len > 0)
            {
                if (packet_len > 0)
                {
                    if (isBtMac) {
                        MeshService.getInstance().API_send_btmac_profile_data(dstAddr, access_payload, packet_len);
                    } else {
                        MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
                    }
                }
            }
        }
    }

    /**
     * Group form of vendorSend with the same opcode adjustment. payload_len comes from the caller
     * and must not exceed payload.length when it is positive, since that many bytes are copied.
     */
    public void vendorSendGroup(byte groupId, short opcode, byte[] payload, short payload_len) {
        GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, (short)(opcode - 0x8000), payload, payload_len);
    }

    /**
     * Stores or deletes one scene id on the masked units, choosing between two opcode trios by
     * isStore. It sends through the virtual-address call only, and the store and delete STATUS
     * replies carry status and scene id.
     */
    public void sceneAddDel(byte[] dstAddr, short unit_mask, byte sceee_id, boolean isStore, byte ackType) {
        byte[] access_payload = new byte[200];
        short opcode;

        if (isStore) {
            if (ackType == ACK_TYPE_NONE) {
                opcode = PL_PROFILE_CORE_OP_SCENE_STORE_UNACK;
            } else if (ACK_TYPE_REMOTE == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_STORE;
            } else if (ACK_TYPE_ALL == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_STORE_ACKALL;
            } else {
                return;
            }
        } else {
            if (ackType == ACK_TYPE_NONE) {
                opcode = PL_PROFILE_CORE_OP_SCENE_DELETE_UNACK;
            } else if (ACK_TYPE_REMOTE == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_DELETE;
            } else if (ACK_TYPE_ALL == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_DELETE_ACKALL;
            } else {
                return;
            }
        }

        byte[] payload = new byte[1];
        payload[0] = (byte)sceee_id;

        short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short) payload.length);
        if (packet_len > 0) {
            MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
        }
    }

    /**
     * Group form of sceneAddDel, with the same one-byte payload, broadcast with the group id.
     */
    public void sceneAddDelGroup(byte groupId, byte sceee_id, boolean isStore, byte ackType) {
        short opcode;

        if (isStore) {
            if (ackType == ACK_TYPE_NONE) {
                opcode = PL_PROFILE_CORE_OP_SCENE_STORE_UNACK;
            } else if (ACK_TYPE_REMOTE == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_STORE;
            } else if (ACK_TYPE_ALL == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_STORE_ACKALL;
            } else {
                return;
            }
        } else {
            if (ackType == ACK_TYPE_NONE) {
                opcode = PL_PROFILE_CORE_OP_SCENE_DELETE_UNACK;
            } else if (ACK_TYPE_REMOTE == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_DELETE;
            } else if (ACK_TYPE_ALL == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_DELETE_ACKALL;
            } else {
                return;
            }
        }

        byte[] payload = new byte[1];
        payload[0] = (byte)sceee_id;

        GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short) payload.length);
    }

    /**
     * Requests the list of stored scenes. A SCENE_REGISTER_STATUS reply with status 0 and at least
     * 32 further bytes becomes a list of set bit positions; any other reply yields an empty list.
     */
    public void sceneRegGet(byte[] dstAddr, short unit_mask) {
        byte[] access_payload = new byte[200];

        short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, PL_PROFILE_CORE_OP_SCENE_REGISTER_GET, null, (short) 0);
        if (packet_len > 0) {
            MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
        }
    }

    /**
     * Group form of sceneRegGet, with no payload.
     */
    public void sceneRegGetGroup(byte groupId) {
        GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, PL_PROFILE_CORE_OP_SCENE_REGISTER_GET, null, (short) 0);
    }

    /**
     * Recalls one scene through SendPacket. The SCENE_STATUS reply may include the unit's new
     * function state, which FuncMsgHandler writes into the cache.
     */
    public void sceneRecall(byte[] dstAddr, short unit_mask, byte sceee_id, byte ackType, boolean isGroup, byte groupId) {
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_SCENE_RECALL_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_SCENE_RECALL;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_SCENE_RECALL_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[1];
        payload[0] = (byte)sceee_id;

        SendPacket(dstAddr, unit_mask, opcode, payload, payload.length, isGroup, groupId);
    }

    /**
     * name_len is passed separately, so it may be smaller than name.length to send only a prefix.
     * If it exceeds name.length, System.arraycopy throws, and if it exceeds 188 the frame is
     * dropped because GenUnitControlPacket returns 0.
     */
    public void meshNameSet(byte[] dstAddr, byte[] name, short name_len, byte ackType, boolean isBtmac) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET_ACKALL;
        } else {
            return;
        }

        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add((int)UNIT0);

        short packet_len = GenUnitControlPacket(access_payload, unitListToMask(unit_list), CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, name, name_len);
        if (packet_len > 0) {
            if (!isBtmac) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            } else {
                MeshService.getInstance().API_send_btmac_profile_data(dstAddr, access_payload, packet_len);
            }
        }
    }

    /**
     * Uses the whole of name, so name must not be null, and a name over 189 bytes is dropped
     * inside GenGroupControlPacket.
     */
    public void meshNameSetGroup(byte groupId, byte[] name, byte ackType) {
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET_ACKALL;
        } else {
            return;
        }

        GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, name, (short) name.length);
    }

    /**
     * Requests the mesh name from unit 0. The MESH_NAME_STATUS reply is decoded from UTF-8 into
     * deviceBean.meshName and passed to onMeshNameChanged.
     */
    public void meshNameGet(byte[] dstAddr, boolean isBtmac) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];

        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add((int)UNIT0);

        short packet_len = GenUnitControlPacket(access_payload, unitListToMask(unit_list), CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_GET, null, (short) 0);
        if (packet_len > 0) {
            if (!isBtmac) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            } else {
                MeshService.getInstance().API_send_btmac_profile_data(dstAddr, access_payload, packet_len);
            }
        }
    }

    /**
     * Same frame shape and length rules as meshNameSet, with the DEVICE_NAME opcodes. The reply
     * updates the cached name through setDeviceName.
     */
    public void deviceNameSet(byte[] dstAddr, byte[] name, short name_len, byte ackType, boolean isBtmac) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET_ACKALL;
        } else {
            return;
        }

        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add((int)UNIT0);

        short packet_len = GenUnitControlPacket(access_payload, unitListToMask(unit_list), CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, name, name_len);
        if (packet_len > 0) {
            if (!isBtmac) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            } else {
                MeshService.getInstance().API_send_btmac_profile_data(dstAddr, access_payload, packet_len);
            }
        }
    }

    /**
     * Group form of deviceNameSet, sending the whole of name.
     */
    public void deviceNameSetGroup(byte groupId, byte[] name, byte ackType) {
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET_ACKALL;
        } else {
            return;
        }

        GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, name, (short) name.length);
    }

    /**
     * Requests the device name from unit 0, over either send path as chosen by isBtmac.
     */
    public void deviceNameGet(byte[] dstAddr, boolean isBtmac) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];

        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add((int)UNIT0);

        short packet_len = GenUnitControlPacket(access_payload, unitListToMask(unit_list), CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_GET, null, (short) 0);
        if (packet_len > 0) {
            if (!isBtmac) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            } else {
                MeshService.getInstance().API_send_btmac_profile_data(dstAddr, access_payload, packet_len);
            }
        }
    }

    /**
     * Payload layout: group_id at 0, version at 1-2, name length at 3 and name from 4, so a 5-byte
     * name gives 9 bytes. With the 12-byte header, a name over 184 bytes exceeds MAX_PACKET_LEN
     * and nothing is sent.
     */
    public void groupNameSet(byte[] dstAddr, byte group_id, short version, byte[] name, byte ackType, boolean isBtmac) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[4 + name.length];
        payload[0] = group_id;
        Util.short2byte(version, payload, 1);
        payload[3] = (byte)name.length;
        System.arraycopy(name, 0, payload, 4, name.length);

        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add((int)UNIT0);

        short packet_len = GenUnitControlPacket(access_payload, unitListToMask(unit_list), CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short) payload.length);
        if (packet_len > 0) {
            if (!isBtmac) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            } else {
                MeshService.getInstance().API_send_btmac_profile_data(dstAddr, access_payload, packet_len);
            }
        }
    }

    /**
     * Asks unit 0 for one group's name. A reply with status 0, whose remaining length equals its
     * declared name length, is passed to GroupNameManagement.onGroupNameChanged.
     */
    public void groupNameGet(byte[] dstAddr, byte group_id, boolean isBtmac) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];

        byte[] payload = new byte[1];

        payload[0] = group_id;

        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add((int)UNIT0);

        short packet_len = GenUnitControlPacket(access_payload, unitListToMask(unit_list), CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_GET, payload, (short)payload.length);
        if (packet_len > 0) {
            if (!isBtmac) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            } else {
                MeshService.getInstance().API_send_btmac_profile_data(dstAddr, access_payload, packet_len);
            }
        }
    }

    /**
     * Requests group data for group_id from unit 0, through the virtual-address send call only.
     * The log line is the only side effect beyond sending.
     */
    public void groupGet(byte[] dstAddr, byte group_id) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];

        byte[] payload = new byte[1];

        payload[0] = group_id;

        LogUtil.d(TAG, "groupGet " +group_id);

        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add((int)UNIT0);

        short packet_len = GenUnitControlPacket(access_payload, unitListToMask(unit_list), CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, PL_PROFILE_CORE_OP_CONFIG_GROUP_GET, payload, (short)payload.length);
        if (packet_len > 0) {
            MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
        }
    }

    /**
     * Requires name to be exactly 32 bytes and returns silently otherwise; this check happens
     * before ackType is examined. The payload is those 32 bytes followed by the 2-byte version at
     * 32-33.
     */
    public void groupSet(byte[] dstAddr, short group_version, byte[] name, byte ackType) {
        byte[] access_payload = new byte[200];
        short opcode;

        byte[] payload = new byte[32+2];
        if ((name == null) || (name.length != 32)) {
            return;
        }

        LogUtil.d(TAG, "groupSet");

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_SET_ACKALL;
        } else {
            return;
        }

        System.arraycopy(name, 0, payload, 0, 32);
        Util.short2byte(group_version, payload, 32);

        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add((int)UNIT0);

        short packet_len = GenUnitControlPacket(access_payload, unitListToMask(unit_list), CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short)payload.length);
        if (packet_len > 0) {
            MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
        }
    }

    /**
     * Adds or removes unit 0's membership in group_id, with a 3-byte payload of id then version.
     * isAdd chooses between the GROUP_ADD and GROUP_DELETE trios.
     */
    public void groupAddDel(byte[] dstAddr, short group_version, byte group_id, boolean isAdd, byte ackType) {
        byte[] access_payload = new byte[200];
        short opcode;

        byte[] payload = new byte[3];

        LogUtil.d(TAG, "groupAddDel");

        if (isAdd) {
            if (ackType == ACK_TYPE_NONE) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD_UNACK;
            } else if (ACK_TYPE_REMOTE == ackType) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD;
            } else if (ACK_TYPE_ALL == ackType) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD_ACKALL;
            } else {
                return;
            }
        } else {
            if (ackType == ACK_TYPE_NONE) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE_UNACK;
            } else if (ACK_TYPE_REMOTE == ackType) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE;
            } else if (ACK_TYPE_ALL == ackType) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE_ACKALL;
            } else {
                return;
            }
        }

        payload[0] = group_id;
        Util.short2byte(group_version, payload, 1);

        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add((int)UNIT0);

        short packet_len = GenUnitControlPacket(access_payload, unitListToMask(unit_list), CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short)payload.length);
        if (packet_len > 0) {
            MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
        }
    }

    /**
     * Packs property, an on/off flag of 1 or 0, and a 2-byte sensitivity at 2-3 into 4 bytes.
     * groupId is an int and is narrowed to its low 8 bits before SendPacket.
     */
    public void sensorSettingSet(byte[] dstAddr, short unit_mask, byte property, boolean onoff, short sensitivity, byte ackType, boolean isGroup, int groupId) {
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_SENSOR_SETTING_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_SENSOR_SETTING_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_SENSOR_SETTING_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = {property, onoff ? (byte)0x01 : (byte)0x00, 0,0};

        Util.short2byte(sensitivity, payload, 2);

        SendPacket(dstAddr, unit_mask, opcode, payload, payload.length, isGroup, (byte)groupId);
    }

    /**
     * Two-byte payload: property and on/off flag. For J2 devices the SENSOR_SETTING_STATUS reply
     * updates the matching cached sensorList entry.
     */
    public void sensorSettingOnoffSet(byte[] dstAddr, short unit_mask, byte property, boolean onoff, byte ackType, boolean isGroup, int groupId) {
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_SENSOR_SETTING_ONOFF_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_SENSOR_SETTING_ONOFF_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_SENSOR_SETTING_ONOFF_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = {property, onoff ? (byte)0x01 : (byte)0x00};

        SendPacket(dstAddr, unit_mask, opcode, payload, payload.length, isGroup, (byte)groupId);
    }

    /**
     * Three-byte payload: property at 0 and sensitivity at 1-2.
     */
    public void sensorSettingSensitivitySet(byte[] dstAddr, short unit_mask, byte property, short sensitivity, byte ackType, boolean isGroup, int groupId) {
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_SENSOR_SETTING_SENSITIVITY_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_SENSOR_SETTING_SENSITIVITY_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_SENSOR_SETTING_SENSITIVITY_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = {property, 0,0};

        Util.short2byte(sensitivity, payload, 1);

        SendPacket(dstAddr, unit_mask, opcode, payload, payload.length, isGroup, (byte)groupId);
    }

    /**
     * One-byte request naming the sensor property to report.
     */
    public void sensorSettingGet(byte[] dstAddr, short unit_mask, byte property, boolean isGroup, int groupId) {
        byte[] payload = {property};

        SendPacket(dstAddr, unit_mask, PL_PROFILE_CORE_OP_SENSOR_SETTING_GET, payload, payload.length, isGroup, (byte)groupId);
    }

    /**
     * Packs 8 bytes: year at 0-1, then month, day, hour, minute, second and day_of_week at 2 to 7.
     * The values are sent exactly as given, and the log line shows them as signed bytes.
     */
    public void timeSet(byte[] dstAddr, short unit_mask, short year, byte month, byte day, byte hour, byte minute, byte second, byte day_of_week, byte ackType) {
        byte[] access_payload = new byte[200];
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_TIME_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_TIME_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_TIME_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[8];
        byte i = 0;
        Util.short2byte(year, payload, i);
        i += 2;
        payload[i++] = month;
        payload[i++] = day;
        payload[i++] = hour;
        payload[i++] = minute;
        payload[i++] = second;
        payload[i++] = day_of_week;
        LogUtil.d(TAG, "timeSet " + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second + " " + day_of_week);

        short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short) payload.length);
        if (packet_len > 0) {
            MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
        }
    }

    /**
     * Group form of timeSet, with the same 8-byte layout.
     */
    public void timeSetGroup(byte groupId, short year, byte month, byte day, byte hour, byte minute, byte second, byte day_of_week, byte ackType) {
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_TIME_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_TIME_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_TIME_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = new byte[8];
        byte i = 0;
        Util.short2byte(year, payload, i);
        i += 2;
        payload[i++] = month;
        payload[i++] = day;
        payload[i++] = hour;
        payload[i++] = minute;
        payload[i++] = second;
        payload[i++] = day_of_week;

        GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, opcode, payload, (short) payload.length);
    }

    /**
     * Requests the node's time. A TIME_STATUS reply of 1 byte gives only a status, while 9 or more
     * bytes give status and full date fields.
     */
    public void timeGet(byte[] dstAddr, short unit_mask, boolean isGroup, byte groupId) {
        SendPacket(dstAddr, unit_mask, PL_PROFILE_CORE_OP_TIME_GET, null, 0, isGroup, groupId);
    }

    /**
     * Seven-byte payload: type, period, current_timeZone at 2-3, then hour, minute and second. The
     * payload and log line are produced before ackType is checked, so a bad ackType still logs but
     * sends nothing.
     */
    public void timeSyncSettingSet(byte[] dstAddr, short unit_mask, byte type, byte period, short current_timeZone, byte hour_later, byte minute_later, byte second_later, byte ackType, boolean isGroup, byte groupId) {
        byte[] access_payload = new byte[200];
        short opcode;
        byte[] payload = new byte[7];
        byte i = 0;

        payload[i++] = type;
        payload[i++] = period;
        Util.short2byte(current_timeZone, payload, i);
        i += 2;
        payload[i++] = hour_later;
        payload[i++] = minute_later;
        payload[i++] = second_later;

        LogUtil.d(TAG, "timeSyncSettingSet " + type + ", " + period + ", " + current_timeZone + ", " + hour_later + ":" + minute_later + ":" + second_later);

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_SET_ACKALL;
        } else {
            return;
        }

        // isGroup chooses between one-device and broadcast delivery directly here rather than
        // through SendPacket, so dstAddr length is not checked on the unit path.
        if (!isGroup) {
            short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, opcode, payload, (short) payload.length);
            if (packet_len > 0) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            }
        } else {
            GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, opcode, payload, (short) payload.length);
        }
    }

    /**
     * Uses the SCHEDULE_SET opcodes with only two bytes, the schedule index and the on/off value,
     * instead of the full 29-byte entry that scheduleSet sends.
     */
    public void scheduleOnoff(byte[] dstAddr, short unit_mask, byte index, byte onoff, byte ackType, boolean isGroup, byte groupId) {
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_SCHEDULE_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_SCHEDULE_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_SCHEDULE_SET_ACKALL;
        } else {
            return;
        }

        byte[] payload = {index, onoff};

        SendPacket(dstAddr, unit_mask, opcode, payload, payload.length, isGroup, groupId);
    }

    public void scheduleSet(byte[] dstAddr, short unit_mask, byte index, byte onoff, byte schedule_type, short year, byte month, byte day, byte hour, byte minute, byte second, byte dayOfWeek,
                            byte control_type, byte[] target, byte action, byte[] payload, short transition, byte ackType, boolean isGroup, byte groupId) {
        // Payload layout (29 bytes): index 0, onoff 1, schedule_type 2, byte 3 left at zero, year
        // 4-5, month 6, day 7, hour 8, minute 9, second 10, dayOfWeek 11, control_type 12, target
        // 13-19, action 20, payload 21-26, transition 27-28. target needs at least 7 bytes and
        // payload at least 6, otherwise System.arraycopy throws.
        byte[] access_payload = new byte[200];
        byte[] schedulePayload = new byte[29];
        short opcode;

        byte i = 0;
        schedulePayload[i++] = index;
        schedulePayload[i++] = onoff;
        schedulePayload[i++] = schedule_type;
        // Advancing i without writing leaves byte 3 at its default of 0 and starts the year at
        // byte 4. SCHEDULE_LIST entries keep the same order shifted down by one, with no index
        // byte.
        i++;
        Util.short2byte(year, schedulePayload, i);
        i += 2;

        schedulePayload[i++] = month;
        schedulePayload[i++] = day;
        schedulePayload[i++] = hour;
        schedulePayload[i++] = minute;
        schedulePayload[i++] = second;
        schedulePayload[i++] = dayOfWeek;
        schedulePayload[i++] = control_type;
        System.arraycopy(target, 0, schedulePayload, i, 7);
        i+=7;
        schedulePayload[i++] = action;
        System.arraycopy(payload, 0, schedulePayload, i, 6);
        i+=6;
        // This last write covers bytes 27 and 28, so the 29-byte array is filled exactly, and the
        // whole of it is sent.
        Util.short2byte(transition, schedulePayload, i);

        LogUtil.d(TAG, "scheduleAdd " + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second + " " + dayOfWeek);


        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_SCHEDULE_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_SCHEDULE_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_SCHEDULE_SET_ACKALL;
        } else {
            return;
        }

        if (!isGroup) {
            short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, opcode, schedulePayload, (short) schedulePayload.length);
            if (packet_len > 0) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            }
        } else {
            GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, opcode, schedulePayload, (short) schedulePayload.length);
        }
    }

    public void scheduleDel(byte[] dstAddr, short unit_mask, byte index, byte ackType, boolean isGroup, byte groupId) {
        short opcode;

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_SCHEDULE_DEL_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_SCHEDULE_DEL;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_SCHEDULE_DEL_ACKALL;
        } else {
            return;
        }

        byte[] payload = {index};

        SendPacket(dstAddr, unit_mask, opcode, payload, payload.length, isGroup, groupId);
    }

    /**
     * Payload-free request, sent through the virtual-address call to the masked units.
     */
    public void scheduleGet(byte[] dstAddr, short unit_mask) {
        byte[] access_payload = new byte[200];

        short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                MeshService.own_vAddr, PL_PROFILE_CORE_OP_SCHEDULE_GET, null, (short) 0);
        if (packet_len > 0) {
            MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
        }
    }

    /**
     * Builds a 10-byte payload: city_id, running_enable, lat as a float at 2-5 and lng at 6-9. The
     * length actually sent depends on isEnable: 1 byte (city_id only) when true, all 10 when
     * false.
     */
    public void astroSet(byte[] dstAddr, short unit_mask, boolean isEnable, byte city_id, byte running_enable, float lat, float lng, byte ackType, boolean isGroup, byte groupId) {
        byte[] access_payload = new byte[200];
        short opcode;

        int payLoadLen = 10;
        byte[] payload = new byte[payLoadLen];
        byte i = 0;

        payload[i++] = city_id;
        payload[i++] = running_enable;
        Util.float2byte(lat, payload, i);
        i += 4;
        Util.float2byte(lng, payload, i);

        LogUtil.d(TAG, "astroSet " + city_id);

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_ASTRO_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_ASTRO_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_ASTRO_SET_ACKALL;
        } else {
            return;
        }

        if (!isGroup) {
            short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, opcode, payload, (short) (isEnable ? 1 : payLoadLen));
            if (packet_len > 0) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            }
        } else {
            GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, opcode, payload, (short) (isEnable ? 1 : payLoadLen));
        }
    }

    /**
     * Payload-free astro request, either to one device or broadcast with the group id. An
     * ASTRO_STATUS reply with nothing after its status byte yields zeros for every field.
     */
    public void astroGet(byte[] dstAddr, short unit_mask, boolean isGroup, byte groupId) {
        byte[] access_payload = new byte[200];

        if (!isGroup) {
            short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, PL_PROFILE_CORE_OP_ASTRO_GET, null, (short) 0);
            if (packet_len > 0) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            }
        } else {
            GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, PL_PROFILE_CORE_OP_ASTRO_GET, null, (short) 0);
        }
    }

    /**
     * Payload is a count byte followed by one 11-byte entry per clock: index, offsetMinute at +1,
     * funcId at +3 and funcPara at +5 to +10. Two clocks make 23 bytes. With the 12-byte header,
     * up to 17 clocks fit exactly in 200 bytes, and 18 are dropped.
     */
    public void astroRegSet(byte[] dstAddr, short unit_mask, List<DeviceBean.AstroClock> clock_list, byte ackType, boolean isGroup, byte groupId) {
        byte[] access_payload = new byte[200];
        short opcode;

        byte[] payload = new byte[1+clock_list.size() * (1+2+2+6)];
        short i = 0;

        // The count is narrowed to a byte, and each funcPara must hold at least 6 bytes, since
        // exactly 6 are copied per entry.
        payload[i++] = (byte)clock_list.size();

        for (int k = 0; k < clock_list.size(); k++) {
            payload[i++] = (byte)clock_list.get(k).index;
            Util.short2byte((short) clock_list.get(k).offsetMinute, payload, i);
            i += 2;
            Util.short2byte((short) clock_list.get(k).funcId, payload, i);
            i += 2;
            System.arraycopy(clock_list.get(k).funcPara, 0, payload, i, 6);
            i += 6;
        }

        LogUtil.d(TAG, "astroRegSet " + clock_list.size());

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_ASTRO_REG_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_ASTRO_REG_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_ASTRO_REG_SET_ACKALL;
        } else {
            return;
        }

        // After the loop i equals payload.length, so it is passed as the length to send.
        if (!isGroup) {
            short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, opcode, payload, i);
            if (packet_len > 0) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            }
        } else {
            GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, opcode, payload, i);
        }
    }

    /**
     * Requests one clock entry by index. The ASTRO_REG_STATUS reply is parsed into AstroClock
     * objects as long as 11 bytes remain for each entry.
     */
    public void astroRegGet(byte[] dstAddr, short unit_mask, byte index, boolean isGroup, byte groupId) {
        byte[] access_payload = new byte[200];
        byte[] payLoad = {index};

        if (!isGroup) {
            short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, PL_PROFILE_CORE_OP_ASTRO_REG_GET, payLoad, (short) payLoad.length);
            if (packet_len > 0) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            }
        } else {
            GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, PL_PROFILE_CORE_OP_ASTRO_REG_GET, payLoad, (short) payLoad.length);
        }
    }

    /**
     * Eight-byte payload: the target type, then exactly 7 target bytes copied from target, which
     * must be at least that long. The log shows the packed bytes in hex.
     */
    public void clientControlTargetSet(byte[] dstAddr, short unit_mask, byte type, byte[] target, byte ackType, boolean isGroup, byte groupId) {
        byte[] access_payload = new byte[200];
        short opcode;

        byte[] payLoad = new byte[8];
        payLoad[0] = type;
        System.arraycopy(target, 0, payLoad, 1, 7);
        LogUtil.d(TAG, "clientControlTargetSet " + Util.byte2HexStr(payLoad));

        if (ackType == ACK_TYPE_NONE) {
            opcode = PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_SET_UNACK;
        } else if (ACK_TYPE_REMOTE == ackType) {
            opcode = PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_SET;
        } else if (ACK_TYPE_ALL == ackType) {
            opcode = PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_SET_ACKALL;
        } else {
            return;
        }

        if (!isGroup) {
            short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, opcode, payLoad, (short) payLoad.length);
            if (packet_len > 0) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            }
        } else {
            GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, opcode, payLoad, (short) payLoad.length);
        }
    }

    /**
     * Payload-free request. A CLIENT_CONTROL_TARGET_STATUS reply with only a status reports
     * targetMode 1 and a null target, while one with 8 or more further bytes reports both.
     */
    public void clientControlTargetGet(byte[] dstAddr, short unit_mask, boolean isGroup, byte groupId) {
        byte[] access_payload = new byte[200];

        if (!isGroup) {
            short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_GET, null, (short) 0);
            if (packet_len > 0) {
                MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
            }
        } else {
            GenGroupControlPacket(groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_GET, null, (short) 0);
        }
    }

    /**
     * Shared send path for unit and group requests. For unit frames, a 4-byte dstAddr uses the
     * virtual send call and a 6-byte one the Bluetooth call; null or any other length is dropped
     * without notice. Group frames ignore dstAddr and unit_mask and are built and sent by
     * GenGroupControlPacket.
     */
    public void SendPacket(byte[] dstAddr, short unit_mask, short opcode, byte[] payload, int payload_len, boolean isGroup, int groupId) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];

        if (!isGroup) {
            if (dstAddr == null) {
                return;
            } else if ((4 == dstAddr.length) || (PL_PROFILE_ADDRESS_PUBLIC_LEN == dstAddr.length)) {
                boolean isBtMac = (PL_PROFILE_ADDRESS_PUBLIC_LEN == dstAddr.length);

                short packet_len = GenUnitControlPacket(access_payload, unit_mask, CONTROL_MODE_UNIT, SOURCE_ADDRESS_VIRTUAL,
                        MeshService.own_vAddr, opcode, payload, (short)payload_len);
                if (packet_len > 0)
                {
                    if (packet_len > 0)
                    {
                        if (isBtMac) {
                            MeshService.getInstance().API_send_btmac_profile_data(dstAddr, access_payload, packet_len);
                        } else {
                            MeshService.getInstance().API_send_profile_data(dstAddr, access_payload, packet_len);
                        }
                    }
                }
            }
        } else {
            // Narrowing keeps the low 8 bits of groupId, so 300 becomes 44, and negative ints wrap
            // the same way.
            GenGroupControlPacket((byte)groupId, ACK_TYPE_NONE, SOURCE_ADDRESS_VIRTUAL,
                    MeshService.own_vAddr, opcode, payload, (short)payload_len);
        }
    }

    /**
     * Builds and sends a group frame in its own buffer and returns nothing, so callers cannot tell
     * whether it was sent. Layout with a virtual source: byte 0 left at zero, mode 1, group id 2,
     * ack 3, source type 4, address 5-8, opcode 9-10, payload from 11. A source type other than
     * VIRTUAL or PUBLIC copies no address.
     */
    public void GenGroupControlPacket(byte group_id, byte ack_type, byte srcAddrType, byte[] srcAddr, short opcode, byte[] payload, short payload_len) {
        byte[] access_payload = new byte[MAX_PACKET_LEN];

        short i = 1;
        access_payload[i++] = CONTROL_MODE_GROUP;
        access_payload[i++] = group_id;
        access_payload[i++] = ack_type;
        access_payload[i++] = srcAddrType;
        if (SOURCE_ADDRESS_VIRTUAL == srcAddrType) {
            System.arraycopy(srcAddr, 0, access_payload, i, PL_PROFILE_ADDRESS_VIRTUAL_LEN);
            i += PL_PROFILE_ADDRESS_VIRTUAL_LEN;
        } else if (SOURCE_ADDRESS_PUBLIC == srcAddrType) {
            System.arraycopy(srcAddr, 0, access_payload, i, PL_PROFILE_ADDRESS_PUBLIC_LEN);
            i += PL_PROFILE_ADDRESS_PUBLIC_LEN;
        }
        Util.short2byte(opcode, access_payload, i);
        i += 2;

        // With a virtual source i is 11 here, so payload_len up to 189 fits. A payload of 190
        // would make 201 bytes, and the method returns without sending.
        if ((i + payload_len) > MAX_PACKET_LEN) {
            return;
        }
        // payload may be null only when payload_len is zero or less, because it is read only
        // inside this branch.
        if (payload_len > 0) {
            System.arraycopy(payload, 0, access_payload, i, payload_len);
            i += payload_len;
        }
        // The destination is always MeshService.broadcast_addr through the virtual-address send
        // call, and the third argument is the count of bytes actually filled.
        MeshService.getInstance().API_send_profile_data(MeshService.broadcast_addr, access_payload, i);
    }

    /**
     * Fills the caller's buffer with a unit frame and returns its length, or 0 when the payload
     * would push it past MAX_PACKET_LEN. Every caller here passes CONTROL_MODE_UNIT (value 0) as
     * ack_type, so the header ack byte is 0 and the opcode alone carries the acknowledgement
     * choice.
     */
    public short GenUnitControlPacket(byte[] access_payload, short unit_mask, byte ack_type, byte srcAddrType, byte[] srcAddr, short opcode, byte[] payload, short payload_len) {
        // Index 0 is skipped, so it keeps whatever the buffer held, which is 0 for the freshly
        // allocated arrays every caller passes in.
        short i = 1;

        // the control mode byte is followed by the unit mask
        access_payload[i++] = CONTROL_MODE_UNIT;
        Util.short2byte(unit_mask, access_payload, i);
        i += 2;

        // Offsets with a virtual source: ack 4, source type 5, address 6-9, opcode 10-11, payload
        // from 12. A public source moves the opcode to 12-13 and the payload to 14.
        access_payload[i++] = ack_type;
        access_payload[i++] = srcAddrType;
        if (SOURCE_ADDRESS_VIRTUAL == srcAddrType) {
            System.arraycopy(srcAddr, 0, access_payload, i, PL_PROFILE_ADDRESS_VIRTUAL_LEN);
            i += PL_PROFILE_ADDRESS_VIRTUAL_LEN;
        } else if (SOURCE_ADDRESS_PUBLIC == srcAddrType) {
            System.arraycopy(srcAddr, 0, access_payload, i, PL_PROFILE_ADDRESS_PUBLIC_LEN);
            i += PL_PROFILE_ADDRESS_PUBLIC_LEN;
        }
        Util.short2byte(opcode, access_payload, i);
        i += 2;

        // With i at 12, a 188-byte payload returns 200 and a 189-byte one returns 0. Every caller
        // treats 0 as send nothing.
        if ((i + payload_len) > MAX_PACKET_LEN) {
            return 0;
        }
        if (payload_len > 0) {
            System.arraycopy(payload, 0, access_payload, i, payload_len);
            i += payload_len;
        }

        return i;
    }

    /**
     * Parses the shared tail of app-specific ping replies and returns the offset just past it, or
     * -1 on a length error. The tail is: mask length, unitNum bitmaps, a device name as length
     * plus bytes, then a group version list as a count followed by 3-byte entries. Callers treat a
     * negative result as stop without listing the device.
     */
    public short pingStatusPreHandler(PacketSource packetSrc, short offset, byte[] message, short message_len, DeviceBean deviceBean) {
        short i = offset;
        if ((message_len - i) < 1) {
            return -1;
        }
        byte mask_len = message[i++];

        // mask_len is a signed byte, so values above 127 read as negative and are rejected. A zero
        // mask_len passes and clears every unit's groupList without adding anything.
        if ((mask_len < 0) || ((message_len - i) < deviceBean.unitNum * mask_len)) {
            LogUtil.e(TAG, "ping mask len err " + mask_len);
            return -1;
        }

        // unitInfoList was built by pingStatusHandler with exactly unitNum entries, so get(unit_i)
        // stays in range here.
        for (int unit_i = 0; unit_i < deviceBean.unitNum; unit_i++) {
            DeviceBean.UnitInfo unitInfo = deviceBean.unitInfoList.get(unit_i);
            byte[] unit_groupFlags = new byte[mask_len];
            System.arraycopy(message, i, unit_groupFlags, 0, unit_groupFlags.length);
            i += unit_groupFlags.length;

            unitInfo.groupList.clear();
            for (int ii = 0; ii < mask_len*8; ii++)
            {
                // Bit ii%8 of byte ii/8 marks group ii. With mask_len 2 and bytes {0x05, 0x80},
                // bits 0 and 2 of the first byte and bit 7 of the second give groups 0, 2 and 15.
                if ((unit_groupFlags[ii / 8] & (1 << (ii % 8))) != 0)
                {
                    unitInfo.groupList.add(ii);
                }
            }
        }

        if ((message_len - i) < 1) {
            return -1;
        }
        byte device_name_len = message[i++];

        // The name is taken only when its length is positive and fits in what remains; otherwise
        // setDeviceName is not called and the bean keeps its initial name.
        if ((0 < device_name_len) && ((message_len - i) >= device_name_len)) {
            byte[] device_name = new byte[device_name_len];
            System.arraycopy(message, i, device_name, 0, device_name_len);
            i += device_name_len;

            deviceBean.setDeviceName(Util.FromUtf8(device_name));
        }

        if ((message_len - i) < 1) {
            return -1;
        }
        int group_ver_len = message[i++]&0xFF;
        // Entries are 3 bytes: a group id and a 2-byte name version. If fewer than count times 3
        // bytes remain, the whole list is skipped. Each entry is passed to
        // GroupNameManagement.pingRespGroupNameCheck with the sender's virtual address as hex and
        // its Bluetooth address string.
        if ((message_len - i) >= (group_ver_len*3)) {
            for (int ii = 0; ii < group_ver_len; ii++) {
                int group_id = message[i ++] & 0xFF;
                int group_name_ver = Util.byte2short(message, i) & 0xFFFF;
                i += 2;

                GroupNameManagement.getInstance().pingRespGroupNameCheck(group_id, group_name_ver, Util.byte2HexStr(deviceBean.vAddr), deviceBean.btAddrStr);
            }
        }
        return i;
    }

    /**
     * Publishes a parsed ping reply by changing the list returned by API_get_list. Any entry with
     * the same btAddrStr is removed, the new bean is appended, and the list is sorted, which
     * Collections.sort allows only because DeviceBean is Comparable.
     */
    public void pingStatusAfterHandler(DeviceBean deviceBean) {
        for (int j = 0; j < (MeshService.getInstance().API_get_list()).size(); j++) {
            if (MeshService.getInstance().API_get_list().get(j).getBtAddrStr().equals(deviceBean.btAddrStr)) {
                MeshService.getInstance().API_get_list().remove(j);
            }
        }

        MeshService.getInstance().API_get_list().add(deviceBean);
        Collections.sort(MeshService.getInstance().API_get_list());
        // This is an equality test, so the group name update starts once the listed device count
        // equals API_get_dev_num, and again on each later ping reply while the two counts stay
        // equal.
        if(MeshService.getInstance().API_get_list().size() == MeshService.getInstance().API_get_dev_num()) {
            GroupNameManagement.getInstance().startGroupNameUpdate();
        }
    }

    /**
     * Appends a SensorSetting with onoff false and sensitivity 0 to the first unit's sensorList.
     * The caller must make sure unitInfoList is not empty.
     */
    void addInitSensor (DeviceBean devicebean, int unitIndex, byte property) {
        DeviceBean.SensorSetting ss = new DeviceBean.SensorSetting();

        ss.property = property;
        ss.onoff = false;
        ss.sensitivity = 0;

        devicebean.unitInfoList.get(0).sensorList.add(ss);
    }

    /**
     * Parses the J2 ping tail after the shared prefix. It adds motion then luminance sensors to
     * unit 0, reads function state for LEVEL or CTL, two sensor on/off bytes, an optional 4-byte
     * block (adc flag, motion sensitivity, autoMode), and optional step1Time and step2Time. Then
     * it logs and publishes the bean.
     */
    public void pingStatusJ2Handler(PacketSource packetSrc, short offset, byte[] message, short message_len, DeviceBean deviceBean) {
        short i = pingStatusPreHandler(packetSrc, offset, message, message_len, deviceBean);
        // Returning here leaves the device out of the list altogether, because pingStatusHandler
        // returns straight after calling this method.
        if ((i < 0) || deviceBean.unitInfoList.isEmpty()) {
            return;
        }

        // Appending in this order is what places motion at sensorList index 0 and luminance at
        // index 1, the positions the SENSOR_SETTING_STATUS branch later writes to.
        addInitSensor(deviceBean, 0, SENSOR_PROPERTY_MOTION);
        addInitSensor(deviceBean, 0, SENSOR_PROPERTY_LUMINANCE);

        DeviceBean.UnitInfo unitInfo = deviceBean.unitInfoList.get(0);
        unitInfo.functionId = Util.byte2short(message, i)&0xFFFF;
        i += 2;
        // Only LEVEL and CTL carry state here; any other function id consumes no state bytes, and
        // the next bytes are read as the sensor flags.
        if (PL_PROFILE_FUNCTION_ID_LEVEL == unitInfo.functionId) {
            unitInfo.level = (int)Util.byte2short(message, i)&0xFFFF;
            i += 2;
            unitInfo.onoff = (unitInfo.level != 0);
        } else if (PL_PROFILE_FUNCTION_ID_CTL == unitInfo.functionId) {
            unitInfo.ctl.lightness = (int) Util.byte2short(message, i) & 0xFFFF;
            i += 2;
            unitInfo.ctl.temperature = (int) Util.byte2short(message, i) & 0xFFFF;
            i += 2;
            unitInfo.ctl.deltaUv = (int) Util.byte2short(message, i) & 0xFFFF;
            i += 2;
            unitInfo.onoff = (unitInfo.ctl.lightness != 0);
        }

        // After the two appends the list holds at least 2 entries, so from this method the first
        // branch is taken and each flag is true only for a byte equal to 1.
        if (unitInfo.sensorList.size() >= 2) {
            unitInfo.sensorList.get(0).onoff = message[i++] == 1;
            unitInfo.sensorList.get(1).onoff = message[i++] == 1;
        } else {
            i += 2;
        }

        // Each optional block is read only when at least 4 bytes remain before message_len, so a
        // reply that ends early keeps the UnitInfo defaults for those fields.
        if ((message_len-i) >= 4) {
            unitInfo.isOnoffSensorAdc = message[i++];
            if (unitInfo.sensorList.size() >= 1) {
                unitInfo.sensorList.get(0).sensitivity = (int) Util.byte2short(message, i) & 0xFFFF;
            }
            i += 2;
            unitInfo.autoMode = message[i++];
        }

        if ((message_len-i) >= 4) {
            unitInfo.step1Time = (int) Util.byte2short(message, i) & 0xFFFF;
            i += 2;
            unitInfo.step2Time = (int) Util.byte2short(message, i) & 0xFFFF;
        }

        deviceBean.printj2();
        pingStatusAfterHandler(deviceBean);
    }

    /**
     * Parses a 16-byte product key after the shared prefix, and treats any bytes after it as a
     * version string. Both lengths are measured against message.length rather than message_len.
     * The result is stored as the text "PRO_KEY:<key> MCU_ver:<ver>" in vendorData before
     * publishing.
     */
    public void pingStatusTuyaHandler(PacketSource packetSrc, short offset, byte[] message, short message_len, DeviceBean deviceBean) {
        short i = pingStatusPreHandler(packetSrc, offset, message, message_len, deviceBean);
        if (i < 0) {
            return;
        }

        if ((message.length - i) >= 16)
        {
            String pro_key = Util.FromUtf8(message, i, i + 16);
            i += 16;

            String mcu_ver = (message.length - i) > 0 ? Util.FromUtf8(message, i, message.length) : "";

            deviceBean.vendorData = "PRO_KEY:" + pro_key + " MCU_ver:" + mcu_ver;
        }
        pingStatusAfterHandler(deviceBean);
    }

    /**
     * Reads one work-mode byte after the shared prefix and stores a matching label in vendorData;
     * values other than 0, 1 and 2 get the fallback label. No byte left, or a failed prefix, means
     * the device is not added.
     */
    public void pingStatusJiechangHandler(PacketSource packetSrc, short offset, byte[] message, short message_len, DeviceBean deviceBean) {
        short i = pingStatusPreHandler(packetSrc, offset, message, message_len, deviceBean);
        if ((i < 0) || ((message_len - i) < 1)) {
            return;
        }

        byte work_mode = message[i];
        if (work_mode == 0) {
            deviceBean.vendorData = "Normal";
        } else if (1 == work_mode) {
            deviceBean.vendorData = "Gateway";
        } else if (2 == work_mode) {
            deviceBean.vendorData = "Gateway_T";
        } else {
            deviceBean.vendorData = "Unkonwn";
        }
        pingStatusAfterHandler(deviceBean);
    }

    /**
     * Handles PING_STATUS. It reads a fixed 15-byte header into a new DeviceBean with unitNum
     * empty UnitInfo entries, hands the rest to an app-specific handler for three known app ids,
     * and otherwise parses a generic tail itself. It then replaces any entry with the same
     * Bluetooth address in the device list.
     */
    public void pingStatusHandler(PacketSource packetSrc, short offset, byte[] message, short message_len) {
        String ver;
        short app_id;
        int i = offset;

        DeviceBean deviceBean = new DeviceBean();

        // Milliseconds elapsed since MeshService.startTime, which is stored as the device's rtt.
        deviceBean.rtt = System.currentTimeMillis() - MeshService.startTime;

        // vAddr is copied only for a virtual source; for other sources it stays as DeviceBean
        // initialises it, and the group name check later passes that value in hex.
        if (SOURCE_ADDRESS_VIRTUAL == packetSrc.addrType) {
            System.arraycopy(packetSrc.addrData, 0, deviceBean.vAddr, 0, PL_PROFILE_ADDRESS_VIRTUAL_LEN);
        }

        // The 15 fixed bytes are appId 2, version major 1, version minor 1, companyId 2, productId
        // 2, Bluetooth address 6 and unit count 1. A shorter reply is logged and dropped before
        // the list is touched.
        if ((message_len - i) < (8 + PL_PROFILE_ADDRESS_PUBLIC_LEN + 1)) {
            LogUtil.e(TAG, "ping status len err " + (message_len - i));
            return;
        }

        deviceBean.appId = Util.byte2short(message, i);
        app_id = deviceBean.appId;
        i += 2;
        deviceBean.versionMajor = message[i++];
        deviceBean.versionMinor = message[i++];
        // Version text joins the unsigned app id with major and minor. App id 0x0012 with major 1
        // and minor 3 gives "18.1.3".
        ver = ((int)app_id&0xFFFF) + "." + (deviceBean.versionMajor&0xFF) + "." + (deviceBean.versionMinor&0xFF);
        deviceBean.ver = ver;
        deviceBean.companyId = Util.byte2short(message, i);
        i += 2;
        deviceBean.productId = Util.byte2short(message, i);
        i += 2;
        // For app id 0x0088 or 0x001D, the productId from the reply is replaced by the app id
        // itself.
        if (((int)app_id&0xFFFF) == 0x0088) {
            deviceBean.productId = 0x0088;
        }

        if (((int)app_id&0xFFFF) == 0x001D) {
            deviceBean.productId = 0x001D;
        }
        deviceBean.btAddrStr = Util.byte2BtAddr(message, i, i + PL_PROFILE_ADDRESS_PUBLIC_LEN);
        i += PL_PROFILE_ADDRESS_PUBLIC_LEN;

        // unitNum is a signed byte, so 0 or a negative value leaves unitInfoList empty, and the
        // per-unit loops below do nothing.
        deviceBean.unitNum = message[i++];
        deviceBean.unitInfoList.clear();
        for (int ii = 0; ii < deviceBean.unitNum; ii++) {
            DeviceBean.UnitInfo unitInfo = new DeviceBean.UnitInfo();

            deviceBean.unitInfoList.add(unitInfo);
        }

        // The three app-specific handlers parse the remainder and publish the bean themselves,
        // which is why each branch returns instead of falling through to the generic parse.
        if (Util.APP_ID_J2_LIGHT == deviceBean.appId) {
            pingStatusJ2Handler(packetSrc, (short)i, message, message_len, deviceBean);
            return;
        } else if (Util.APP_ID_TUYA == deviceBean.appId) {
            pingStatusTuyaHandler(packetSrc, (short)i, message, message_len, deviceBean);
            return;
        } else if (Util.APP_ID_JIECHANG == deviceBean.appId) {
            pingStatusJiechangHandler(packetSrc, (short)i, message, message_len, deviceBean);
            return;
        }

        // A missing or zero mask length skips the bitmaps, function state, name and group versions
        // together. The bean is still published below with just the header fields.
        byte mask_len = ((message_len - i) > 0) ? message[i++] : 0;
        if (mask_len > 0) {
            // If the bitmaps do not fit they are skipped, but parsing goes on at the same offset,
            // so the next bytes are read as function state.
            if ((message_len - i) >= deviceBean.unitNum * mask_len) {
                for (int unit_i = 0; unit_i < deviceBean.unitNum; unit_i++) {
                    DeviceBean.UnitInfo unitInfo = deviceBean.unitInfoList.get(unit_i);
                    byte[] unit_groupFlags = new byte[mask_len];
                    System.arraycopy(message, i, unit_groupFlags, 0, unit_groupFlags.length);
                    i += unit_groupFlags.length;

                    unitInfo.groupList.clear();
                    for (int ii = 0; ii < mask_len*8; ii++)
                    {
                        if ((unit_groupFlags[ii / 8] & (1 << (ii % 8))) != 0)
                        {
                            unitInfo.groupList.add(ii);
                        }
                    }
                }
            }


            // Each unit is a 2-byte function id plus its state: 1 byte for ONOFF, 2 for LEVEL, 6
            // for CTL or HSL. A unit with fewer than 2 bytes left keeps its defaults, and the loop
            // moves on.
            for (int unit_i = 0; unit_i < deviceBean.unitNum; unit_i++) {
                if ((message_len - i) < 2)  {
                    continue;
                }

                DeviceBean.UnitInfo unitInfo = deviceBean.unitInfoList.get(unit_i);

                unitInfo.functionId = Util.byte2short(message, i) & 0xFFFF;
                i += 2;
                if (PL_PROFILE_FUNCTION_ID_ONOFF == unitInfo.functionId)
                {
                    unitInfo.onoff = (message[i++] != 0);
                }
                else if (PL_PROFILE_FUNCTION_ID_LEVEL == unitInfo.functionId) {
                    unitInfo.level = (int)Util.byte2short(message, i)&0xFFFF;
                    i += 2;
                    unitInfo.onoff = (unitInfo.level != 0);
                } else if (PL_PROFILE_FUNCTION_ID_CTL == unitInfo.functionId) {
                    unitInfo.ctl.lightness = (int)Util.byte2short(message, i)&0xFFFF;
                    i += 2;
                    unitInfo.ctl.temperature = (int)Util.byte2short(message, i)&0xFFFF;
                    i += 2;
                    unitInfo.ctl.deltaUv = (int)Util.byte2short(message, i)&0xFFFF;
                    i += 2;
                    unitInfo.onoff = (unitInfo.ctl.lightness != 0);
                } else if (PL_PROFILE_FUNCTION_ID_HSL == unitInfo.functionId) {
                    unitInfo.hsl.lightness = (int)Util.byte2short(message, i)&0xFFFF;
                    i += 2;
                    unitInfo.hsl.hue = (int)Util.byte2short(message, i)&0xFFFF;
                    i += 2;
                    unitInfo.hsl.saturation = (int)Util.byte2short(message, i)&0xFFFF;
                    i += 2;
                    unitInfo.onoff = (unitInfo.hsl.lightness != 0);
                }

            }
            // The name and group version list are optional here; each is read only if a length
            // byte is present, using the same rules as pingStatusPreHandler.
            byte device_name_len = 0;
            if ((message_len - i) > 0)
                device_name_len = message[i++];
            if ((0 < device_name_len) && ((message_len - i) >= device_name_len)) {
                byte[] device_name = new byte[device_name_len];
                System.arraycopy(message, i, device_name, 0, device_name_len);
                i += device_name_len;

                deviceBean.setDeviceName(Util.FromUtf8(device_name));
            }

            int group_ver_len = 0;
            if ((message_len - i) > 0)
                group_ver_len = message[i++]&0xFF;
            if ((message_len - i) >= (group_ver_len*3)) {
                for (int ii = 0; ii < group_ver_len; ii++) {
                    int group_id = message[i ++] & 0xFF;
                    int group_name_ver = Util.byte2short(message, i) & 0xFFFF;
                    i += 2;

                    GroupNameManagement.getInstance().pingRespGroupNameCheck(group_id, group_name_ver, Util.byte2HexStr(deviceBean.vAddr), deviceBean.btAddrStr);
                }
            }
        }
        deviceBean.print();

        // Same replacement and group-update logic as pingStatusAfterHandler, repeated inline for
        // the generic path.
        for (int j = 0; j < (MeshService.getInstance().API_get_list()).size(); j++) {
            if (MeshService.getInstance().API_get_list().get(j).getBtAddrStr().equals(deviceBean.btAddrStr)) {
                MeshService.getInstance().API_get_list().remove(j);
            }
        }

        MeshService.getInstance().API_get_list().add(deviceBean);
        Collections.sort(MeshService.getInstance().API_get_list());
        if(MeshService.getInstance().API_get_list().size() == MeshService.getInstance().API_get_dev_num()) {
            GroupNameManagement.getInstance().startGroupNameUpdate();
        }
    }

    /**
     * Dispatches one unit-addressed message by the opcode at offset. message_len is the total
     * frame length, so checks like message_len - i count the bytes left after absolute position i.
     * deviceBean is looked up by virtual or Bluetooth address and may be null; branches that write
     * state check it first.
     */
    public void FuncMsgHandler(PacketSource packetSrc, short offset, byte[] message, short message_len, boolean isBroadcast) {
        short opcode;
        int i = offset;

        opcode = Util.byte2short(message, i);
        i += 2;

        DeviceBean deviceBean;

        if (SOURCE_ADDRESS_VIRTUAL == packetSrc.addrType) {
            deviceBean = MeshService.getInstance().API_get_device_by_vaddr(packetSrc.addrData);
        } else {
            deviceBean = MeshService.getInstance().API_get_device_by_mac(packetSrc.addrData);
        }

        // Vendor payloads run from after the opcode to the end of the array (message.length), not
        // to message_len. Math.max keeps the copy length from going negative.
        if (((int)opcode&0xFFFF) >= ((int)PL_PROFILE_CORE_OP_VENDOR_START&0xFFFF)){
            LogUtil.d(TAG, "vendor :0x" + Integer.toHexString(((int)opcode&0xFFFF)) + ", data:" + Util.byte2HexStr(message, i, message.length));
            if(MeshService.getInstance().mCallback != null) {
                byte[] payload = new byte[Math.max(message.length - i, 0)];
                System.arraycopy(message, i, payload, 0, payload.length);
                MeshService.getInstance().mCallback.onVendorDataReceived(packetSrc.addrType, packetSrc.addrData, opcode, payload);
            }
        } else if (PL_PROFILE_CORE_OP_CONFIG_COMPOS_DATA_STATUS == opcode) {     // config unit response
            // A composition reply from a device not yet in the list is ignored, since there is no
            // UnitInfo to fill.
            if (deviceBean == null) {
                return;
            }
            // Layout: a unit count, then for each unit a function count and that many 2-byte
            // function ids. Units beyond the cached unitInfoList are skipped, and a unit's list
            // stops early when fewer than 2 bytes remain.
            int unit_num = message[i++];
            for (int ii = 0; ii < unit_num; ii++) {
                if ((deviceBean.unitInfoList.size() <= ii)) {
                    continue;
                }

                DeviceBean.UnitInfo unitInfo = deviceBean.unitInfoList.get(ii);
                if ((message_len - i) < 1) {
                    break;
                }
                byte function_num = message[i++];
                unitInfo.functionList.clear();
                for (int jj = 0; jj < function_num; jj++) {
                    if ((message_len - i) < 2) {
                        break;
                    }
                    int functionId = (int)Util.byte2short(message, i)&0xFFFF;

                    unitInfo.functionList.add(functionId);
                    i += 2;
                }
            }

            // Registers the device with AppIdAttributesManagement only after every unit's
            // functionList has been refilled.
            AppIdAttributesManagement.getInstance().add(deviceBean);
        }else if (PL_PROFILE_CORE_OP_CONFIG_PING_STATUS == opcode) {
            // After the ping reply is parsed, the UI is told through a broadcast action and
            // through onMeshStatusChanged(8, ""). Both fire even when parsing dropped the reply.
            pingStatusHandler(packetSrc, (short)i, message, message_len);
            MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.UPDATE_DEVICE_LIST", "");
            if(MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");
        } else if (PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS_BY_GROUPID == opcode) {
            // Layout: unit id, group id, 2-byte unit mask. Bit n of the mask adds the group to
            // unit n, and a clear bit removes it. With mask 0x0005 and three units, units 0 and 2
            // gain the group and unit 1 loses it.
            byte unit_id = message[i++];
            int group_id = message[i++]&0xFF;
            short group_mask = Util.byte2short(message, i);
            i += 2;
            LogUtil.d(TAG, "groupId:" + group_id + ", unitMask:" + group_mask);

            if (deviceBean != null) {
                for (int ii = 0; ii < deviceBean.unitNum; ii ++) {
                    if ((group_mask & (1 << ii)) != 0) {
                        if (!deviceBean.unitInfoList.get(ii).groupList.contains(group_id)) {
                            deviceBean.unitInfoList.get(ii).groupList.add(group_id);
                            LogUtil.d(TAG, "add to unit:" + ii  + ", " + deviceBean.unitInfoList.get(ii).groupList.toString());
                        }
                    } else {
                        int id = deviceBean.unitInfoList.get(ii).groupList.indexOf(group_id);
                        if (-1 != id) {
                            // group_id is an int, so groupList.remove(group_id) would pick the
                            // remove-by-position overload. indexOf finds the position first, so
                            // the matching value is removed.
                            deviceBean.unitInfoList.get(ii).groupList.remove(id);
                        }
                    }
                }
            }
            if(MeshService.getInstance().mCallback != null && packetSrc.addrType != SOURCE_ADDRESS_NONE) {
                LogUtil.d(TAG, "onGroupStatus");
                MeshService.getInstance().mCallback.onGroupStatus(packetSrc.addrType, packetSrc.addrData, unit_id, (byte)group_id, deviceBean);
            }

        } else if (PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS == opcode) {
            // The reply must have exactly 32 bytes after the opcode: a 256-bit bitmap that
            // replaces the groupList of unit packetSrc.unitIndex. Any other length is ignored.
            if ((deviceBean != null) && (deviceBean.unitInfoList.size() > packetSrc.unitIndex)) {
                if (32 != (message_len - i)) {
                    return;
                }

                deviceBean.unitInfoList.get(packetSrc.unitIndex).groupList.clear();
                for (int ii = 0; ii < 256; ii++)
                {
                    if ((message[ii / 8 + i] & (1 << (ii % 8))) != 0)
                    {
                        deviceBean.unitInfoList.get(packetSrc.unitIndex).groupList.add(ii);
                    }
                }
                if(MeshService.getInstance().mCallback != null) {
                    LogUtil.d(TAG, "onGroupStatus# ");
                    MeshService.getInstance().mCallback.onGroupStatus(packetSrc.addrType, packetSrc.addrData, (byte)0, (byte)0, deviceBean);
                }
            }
        } else if (PL_PROFILE_CORE_OP_ONOFF_SET == opcode || PL_PROFILE_CORE_OP_ONOFF_SET_UNACK == opcode || PL_PROFILE_CORE_OP_ONOFF_SET_ACKALL == opcode) {
            // An overheard ONOFF_SET changes the cache only when it was broadcast, and then sets
            // every unit of every device to the same value. The callback fires in either case.
            List<DeviceBean> deviceBeanList = MeshService.getInstance().API_get_list();

            LogUtil.d(TAG, "all ONOFF_SET " + isBroadcast);

            if (isBroadcast) {
                for (int j = 0; j < deviceBeanList.size(); j++) {
                    for (int ii = 0; ii < deviceBeanList.get(j).unitInfoList.size(); ii++) {
                        deviceBeanList.get(j).unitInfoList.get(ii).onoff = message[i] != 0;
                    }
                }
            }

            if(MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onOnoffStatus(packetSrc.addrType, packetSrc.addrData, packetSrc.unitIndex, message[i]);
        } else if (PL_PROFILE_CORE_OP_ONOFF_STATUS == opcode) {
            // Sets the reporting unit's onoff. If more than 2 bytes follow, it reads a function id
            // and, when enough bytes remain, that function's level, CTL or HSL values, also
            // changing the unit's functionId.
            byte onoff = message[i++];

            LogUtil.d(TAG, "onoff status:" + onoff);
            if ((deviceBean != null) && (deviceBean.unitInfoList.size() > packetSrc.unitIndex)) {
                deviceBean.unitInfoList.get(packetSrc.unitIndex).onoff = (onoff != 0);
                if ((message_len - i) > 2)
                {
                    int functionId = Util.byte2short(message, i) & 0xFFFF;

                    i += 2;
                    if (PL_PROFILE_FUNCTION_ID_LEVEL == functionId && (message_len - i) >= 2)
                    {
                        deviceBean.unitInfoList.get(packetSrc.unitIndex).functionId = PL_PROFILE_FUNCTION_ID_LEVEL;
                        short level = Util.byte2short(message, i);
                        deviceBean.unitInfoList.get(packetSrc.unitIndex).level = level&0xFFFF;
                    }
                    else if (PL_PROFILE_FUNCTION_ID_CTL== functionId && (message_len - i) >= 6)
                    {
                        deviceBean.unitInfoList.get(packetSrc.unitIndex).functionId = PL_PROFILE_FUNCTION_ID_CTL;
                        deviceBean.unitInfoList.get(packetSrc.unitIndex).ctl.lightness = Util.byte2short(message, i)&0xFFFF;
                        i += 2;
                        deviceBean.unitInfoList.get(packetSrc.unitIndex).ctl.temperature = Util.byte2short(message, i)&0xFFFF;
                        i += 2;
                        deviceBean.unitInfoList.get(packetSrc.unitIndex).ctl.deltaUv = Util.byte2short(message, i)&0xFFFF;
                        i += 2;
                    }
                    else if (PL_PROFILE_FUNCTION_ID_HSL== functionId && (message_len - i) >= 6)
                    {
                        deviceBean.unitInfoList.get(packetSrc.unitIndex).functionId = PL_PROFILE_FUNCTION_ID_HSL;
                        deviceBean.unitInfoList.get(packetSrc.unitIndex).hsl.lightness = Util.byte2short(message, i)&0xFFFF;
                        i += 2;
                        deviceBean.unitInfoList.get(packetSrc.unitIndex).hsl.hue = Util.byte2short(message, i)&0xFFFF;
                        i += 2;
                        deviceBean.unitInfoList.get(packetSrc.unitIndex).hsl.saturation = Util.byte2short(message, i)&0xFFFF;
                        i += 2;
                    }
                }
            }
            if(MeshService.getInstance().mCallback != null && packetSrc.addrType != SOURCE_ADDRESS_NONE)
                MeshService.getInstance().mCallback.onOnoffStatus(packetSrc.addrType, packetSrc.addrData, packetSrc.unitIndex, onoff);
        } else if (PL_PROFILE_CORE_OP_ONOFF_TOGGLE == opcode || PL_PROFILE_CORE_OP_ONOFF_TOGGLE_UNACK == opcode || PL_PROFILE_CORE_OP_ONOFF_TOGGLE_ACKALL == opcode) {
            // A broadcast toggle flips every cached unit. The callback reports 0 as the value
            // because a toggle carries none.
            List<DeviceBean> deviceBeanList = MeshService.getInstance().API_get_list();

            if (isBroadcast) {
                for (int j = 0; j < deviceBeanList.size(); j++) {
                    for (int ii = 0; ii < deviceBeanList.get(j).unitInfoList.size(); ii++) {
                        deviceBeanList.get(j).unitInfoList.get(ii).onoff = !deviceBeanList.get(j).unitInfoList.get(ii).onoff;
                    }
                }
            }

            if(MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onOnoffStatus(packetSrc.addrType, packetSrc.addrData, packetSrc.unitIndex, (byte)0);
        } else if (PL_PROFILE_CORE_OP_LEVEL_STATUS == opcode) {
            // Stores the level unsigned, sets functionId to LEVEL and marks the unit on when the
            // level is not zero. For J2 devices a trailing byte, if present, is stored as
            // autoMode.
            short level = Util.byte2short(message, i);
            i += 2;
            int level_ = level&0xFFFF;

            LogUtil.d(TAG, "level status:" + level_);
            if ((deviceBean != null) && (deviceBean.unitInfoList.size() > packetSrc.unitIndex)) {
                deviceBean.unitInfoList.get(packetSrc.unitIndex).functionId = PL_PROFILE_FUNCTION_ID_LEVEL;
                deviceBean.unitInfoList.get(packetSrc.unitIndex).level = level_;
                deviceBean.unitInfoList.get(packetSrc.unitIndex).onoff = (level != 0);
                if (((message_len - i) > 0) && (deviceBean.appId == Util.APP_ID_J2_LIGHT)) {
                    deviceBean.unitInfoList.get(packetSrc.unitIndex).autoMode = message[i];
                    LogUtil.d(TAG, "J2 auto " + message[i]);
                }
            }
            if(MeshService.getInstance().mCallback != null && packetSrc.addrType != SOURCE_ADDRESS_NONE)
                MeshService.getInstance().mCallback.onLevelStatus(packetSrc.addrType, packetSrc.addrData, packetSrc.unitIndex, level);
        } else if (PL_PROFILE_CORE_OP_LEVEL_SET == opcode || PL_PROFILE_CORE_OP_LEVEL_SET_UNACK == opcode || PL_PROFILE_CORE_OP_LEVEL_SET_ACKALL == opcode) {
            // When broadcast, the level is copied into level, ctl.lightness and hsl.lightness of
            // every unit, and onoff follows it. Devices whose appId is -3837 are left unchanged.
            List<DeviceBean> deviceBeanList = MeshService.getInstance().API_get_list();
            short level = Util.byte2short(message, i);

            if (isBroadcast) {
                for (int j = 0; j < deviceBeanList.size(); j++) {
                    if (-3837 == deviceBeanList.get(j).appId) {
                        continue;
                    }
                    for (int ii = 0; ii < deviceBeanList.get(j).unitInfoList.size(); ii++) {
                        deviceBeanList.get(j).unitInfoList.get(ii).level = level&0xFFFF;
                        deviceBeanList.get(j).unitInfoList.get(ii).ctl.lightness = level&0xFFFF;
                        deviceBeanList.get(j).unitInfoList.get(ii).hsl.lightness = level&0xFFFF;
                        deviceBeanList.get(j).unitInfoList.get(ii).onoff = (level != 0);
                    }
                }
            }

            if(MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onLevelStatus(packetSrc.addrType, packetSrc.addrData, packetSrc.unitIndex, level);
        } else if (PL_PROFILE_CORE_OP_CTL_STATUS == opcode) {
            // Three 2-byte fields: lightness, temperature and deltaUv. They are stored unsigned,
            // and onoff is derived from lightness. The callback receives the raw signed shorts.
            short lightness = Util.byte2short(message, i);
            i += 2;
            short temperature = Util.byte2short(message, i);
            i += 2;
            short deltaUv = Util.byte2short(message, i);
            i += 2;

            if ((deviceBean != null) && (deviceBean.unitInfoList.size() > packetSrc.unitIndex)) {
                deviceBean.unitInfoList.get(packetSrc.unitIndex).functionId = PL_PROFILE_FUNCTION_ID_CTL;
                deviceBean.unitInfoList.get(packetSrc.unitIndex).ctl.lightness = lightness&0xFFFF;
                deviceBean.unitInfoList.get(packetSrc.unitIndex).ctl.temperature = temperature&0xFFFF;
                deviceBean.unitInfoList.get(packetSrc.unitIndex).ctl.deltaUv = deltaUv&0xFFFF;
                deviceBean.unitInfoList.get(packetSrc.unitIndex).onoff = (lightness != 0);
                if (((message_len - i) > 0) && (deviceBean.appId == Util.APP_ID_J2_LIGHT)) {
                    deviceBean.unitInfoList.get(packetSrc.unitIndex).autoMode = message[i];
                    LogUtil.d(TAG, "J2 auto " + message[i]);
                }
            }
            LogUtil.d(TAG, "ctl lightness:" + (lightness&0xFFFF) + ",temperature:" + (temperature&0xFFFF) + ",delta_uv:" + (deltaUv&0xFFFF));
            if(MeshService.getInstance().mCallback != null && packetSrc.addrType != SOURCE_ADDRESS_NONE)
                MeshService.getInstance().mCallback.onCTLStatus(packetSrc.addrType, packetSrc.addrData, packetSrc.unitIndex, lightness, temperature, deltaUv);
        } else if (PL_PROFILE_CORE_OP_HSL_STATUS == opcode) {
            // Same pattern as CTL_STATUS with hue and saturation. The callback receives signed
            // shorts, while the cache stores them masked to 0 to 65535.
            short lightness = Util.byte2short(message, i);
            i += 2;
            short hue = Util.byte2short(message, i);
            i += 2;
            short saturation = Util.byte2short(message, i);

            if ((deviceBean != null) && (deviceBean.unitInfoList.size() > packetSrc.unitIndex)) {
                deviceBean.unitInfoList.get(packetSrc.unitIndex).functionId = PL_PROFILE_FUNCTION_ID_HSL;
                deviceBean.unitInfoList.get(packetSrc.unitIndex).hsl.lightness = lightness&0xFFFF;
                deviceBean.unitInfoList.get(packetSrc.unitIndex).hsl.hue = hue&0xFFFF;
                deviceBean.unitInfoList.get(packetSrc.unitIndex).hsl.saturation = saturation&0xFFFF;
                deviceBean.unitInfoList.get(packetSrc.unitIndex).onoff = (lightness != 0);
            }
            LogUtil.d(TAG, "hsl lightness:" + (lightness&0xFFFF) + ",hue:" + (hue&0xFFFF) + ",saturation:" + (saturation&0xFFFF));
            if(MeshService.getInstance().mCallback != null && packetSrc.addrType != SOURCE_ADDRESS_NONE)
                MeshService.getInstance().mCallback.onHSLStatus(packetSrc.addrType, packetSrc.addrData, packetSrc.unitIndex, lightness, hue, saturation);
        } else if (PL_PROFILE_CORE_OP_SCENE_STATUS == opcode) {
            // Status and scene id come first. If more than 2 bytes follow, a function id and its
            // state update the unit the same way ONOFF_STATUS does, each case requiring its full
            // state length.
            byte scene_status = message[i++];
            byte scene_id = message[i++];

            LogUtil.d(TAG, "scene status:" + scene_status);
            if ((deviceBean != null) && (deviceBean.unitInfoList.size() > packetSrc.unitIndex) && ((message_len - i) > 2))
            {
                int functionId = Util.byte2short(message, i) & 0xFFFF;

                i += 2;

                int payload_len = (message_len - i);

                LogUtil.d(TAG, "scene status functionId:" + functionId + " " + payload_len);
                if ((PL_PROFILE_FUNCTION_ID_ONOFF == functionId) && (payload_len >= 1))
                {
                    deviceBean.unitInfoList.get(packetSrc.unitIndex).onoff = (message[i] != 0);
                }
                else if ((PL_PROFILE_FUNCTION_ID_LEVEL == functionId) && (payload_len >= 2))
                {
                    short level = Util.byte2short(message, i);

                    LogUtil.d(TAG, "scene status set level:"  + functionId);

                    deviceBean.unitInfoList.get(packetSrc.unitIndex).functionId = PL_PROFILE_FUNCTION_ID_LEVEL;
                    deviceBean.unitInfoList.get(packetSrc.unitIndex).level = level&0xFFFF;
                    deviceBean.unitInfoList.get(packetSrc.unitIndex).onoff = (level != 0);
                }
                else if ((PL_PROFILE_FUNCTION_ID_CTL == functionId) && (payload_len >= 6))
                {
                    deviceBean.unitInfoList.get(packetSrc.unitIndex).functionId = PL_PROFILE_FUNCTION_ID_CTL;
                    deviceBean.unitInfoList.get(packetSrc.unitIndex).ctl.lightness = Util.byte2short(message, i)&0xFFFF;
                    deviceBean.unitInfoList.get(packetSrc.unitIndex).onoff = (deviceBean.unitInfoList.get(packetSrc.unitIndex).ctl.lightness != 0);
                    i += 2;
                    deviceBean.unitInfoList.get(packetSrc.unitIndex).ctl.temperature = Util.byte2short(message, i)&0xFFFF;
                    i += 2;
                    deviceBean.unitInfoList.get(packetSrc.unitIndex).ctl.deltaUv = Util.byte2short(message, i)&0xFFFF;
                }
                else if ((PL_PROFILE_FUNCTION_ID_HSL == functionId) && (payload_len >= 6))
                {
                    deviceBean.unitInfoList.get(packetSrc.unitIndex).functionId = PL_PROFILE_FUNCTION_ID_HSL;
                    deviceBean.unitInfoList.get(packetSrc.unitIndex).hsl.lightness = Util.byte2short(message, i)&0xFFFF;
                    deviceBean.unitInfoList.get(packetSrc.unitIndex).onoff = (deviceBean.unitInfoList.get(packetSrc.unitIndex).hsl.lightness != 0);
                    i += 2;
                    deviceBean.unitInfoList.get(packetSrc.unitIndex).hsl.hue = Util.byte2short(message, i)&0xFFFF;
                    i += 2;
                    deviceBean.unitInfoList.get(packetSrc.unitIndex).hsl.saturation = Util.byte2short(message, i)&0xFFFF;
                }
            }
            if(MeshService.getInstance().mCallback != null && packetSrc.addrType != SOURCE_ADDRESS_NONE)
                MeshService.getInstance().mCallback.onSceneRecallStatus(packetSrc.addrType, packetSrc.addrData, packetSrc.unitIndex, scene_status, scene_id);
        } else if (PL_PROFILE_CORE_OP_SCENE_REGISTER_STATUS == opcode) {
            // Only status 0 with at least 32 further bytes becomes a list of set bit positions,
            // from 0 to 255; otherwise an empty list is reported alongside the status.
            byte scene_status = message[i++];

            List<Integer> sceneList = new ArrayList<>();
            if ((scene_status == 0x00) && ((message_len - i) >= 32))
            {
                for (int ii = 0; ii < 256; ii++)
                {
                    if ((message[ii / 8 + i] & (1 << (ii % 8))) != 0)
                    {
                        sceneList.add(ii);
                    }
                }
            }

            LogUtil.d(TAG, "scene reg status:" + scene_status + ", sceneList:" + sceneList.toString());
            if(MeshService.getInstance().mCallback != null && packetSrc.addrType != SOURCE_ADDRESS_NONE) {
                MeshService.getInstance().mCallback.onSceneRegStatus(packetSrc.addrType, packetSrc.addrData, packetSrc.unitIndex, scene_status, sceneList);
            }
        } else if (PL_PROFILE_CORE_OP_SCENE_STORE_STATUS == opcode) {
            // Reports store and delete results as status plus scene id, without touching the
            // cache.
            byte scene_status = message[i++];
            byte scene_id = message[i];

            LogUtil.d(TAG, "scene store status:" + scene_status);
            if(MeshService.getInstance().mCallback != null && packetSrc.addrType != SOURCE_ADDRESS_NONE) {
                MeshService.getInstance().mCallback.onSceneRegStoreStatus(packetSrc.addrType, packetSrc.addrData, packetSrc.unitIndex, scene_status, scene_id);
            }
        } else if (PL_PROFILE_CORE_OP_SCENE_DELETE_STATUS == opcode) {
            byte scene_status = message[i++];
            byte scene_id = message[i];

            LogUtil.d(TAG, "scene delete status:" + scene_status);
            if(MeshService.getInstance().mCallback != null && packetSrc.addrType != SOURCE_ADDRESS_NONE) {
                MeshService.getInstance().mCallback.onSceneRegDeleteStatus(packetSrc.addrType, packetSrc.addrData, packetSrc.unitIndex, scene_status, scene_id);
            }
        } else if (PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_STATUS == opcode) {
            byte status = message[i];

            LogUtil.d(TAG, "exit ok:" + status);

            if(MeshService.getInstance().mCallback != null && packetSrc.addrType != SOURCE_ADDRESS_NONE)
                MeshService.getInstance().mCallback.onDeviceExited(packetSrc.addrType, packetSrc.addrData, status);
        } else if (PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_STATUS == opcode) {
            byte status = message[i];

            LogUtil.d(TAG, "delete_status:" + status);
            if(MeshService.getInstance().mCallback != null && packetSrc.addrType != SOURCE_ADDRESS_NONE)
                MeshService.getInstance().mCallback.onDeviceDeleted(packetSrc.addrType, packetSrc.addrData, status);
        } else if (PL_PROFILE_CORE_OP_CONFIG_REBOOT_STATUS == opcode) {
            byte status = message[i];

            LogUtil.d(TAG, "reboot_status:" + status);
            if(MeshService.getInstance().mCallback != null && packetSrc.addrType != SOURCE_ADDRESS_NONE)
                MeshService.getInstance().mCallback.onDeviceRebooted(packetSrc.addrType, packetSrc.addrData, status);
        } else if (PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_STATUS == opcode) {
            // Everything after the status byte, up to message_len, is taken as the UTF-8 name.
            // Math.max turns a too-short frame into an empty name instead of a negative array
            // size.
            byte status = message[i++];
            byte[] meshNameBytes = new byte[Math.max(message_len - i, 0)];

            System.arraycopy(message, i, meshNameBytes, 0, meshNameBytes.length);

            LogUtil.d(TAG, "mesh name_status:" + status + ", name:" + Util.FromUtf8(meshNameBytes));

            if(deviceBean != null)
                deviceBean.meshName = Util.FromUtf8(meshNameBytes);

            if(MeshService.getInstance().mCallback != null && packetSrc.addrType != SOURCE_ADDRESS_NONE)
                MeshService.getInstance().mCallback.onMeshNameChanged(packetSrc.addrType, packetSrc.addrData, status, Util.FromUtf8(meshNameBytes));
        } else if (PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_STATUS == opcode) {
            byte status = message[i++];
            byte[] device_name = new byte[Math.max(message_len - i, 0)];

            System.arraycopy(message, i, device_name, 0, device_name.length);

            LogUtil.d(TAG, "device name_status:" + status + ", device_name:" + Util.FromUtf8(device_name));

            if(deviceBean != null)
                deviceBean.setDeviceName(Util.FromUtf8(device_name));

            if(MeshService.getInstance().mCallback != null && packetSrc.addrType != SOURCE_ADDRESS_NONE)
                MeshService.getInstance().mCallback.onDeviceNameChanged(packetSrc.addrType, packetSrc.addrData, status, Util.FromUtf8(device_name));
        } else if (PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_STATUS == opcode) {
            // Only status 0 carries version and name. The name is used only when the bytes left
            // equal its declared length exactly, and otherwise the callback gets an empty string.
            byte status = message[i++];
            int group_id = message[i++]&0xFF;
            int group_name_ver = 0;
            byte[] group_name = null;
            int group_name_len = 0;

            if (status == 0x00)
            {
                group_name_ver = (int)Util.byte2short(message, i)&0xFFFF;
                i += 2;

                group_name_len = (message[i++]&0xFF);

                if (message_len - i == group_name_len)
                {
                    group_name = new byte[group_name_len];

                    System.arraycopy(message, i, group_name, 0, group_name.length);

                    LogUtil.d(TAG, "group name_status:" + status + ", group id: " + group_id + ", ver:" + group_name_ver + ", group_name:" + Util.FromUtf8(group_name));

                    GroupNameManagement.getInstance().onGroupNameChanged(group_id, group_name_ver, Util.FromUtf8(group_name));
                }
            }

            if(MeshService.getInstance().mCallback != null && packetSrc.addrType != SOURCE_ADDRESS_NONE) {
                MeshService.getInstance().mCallback.onGroupNameChanged(packetSrc.addrType, packetSrc.addrData, status, group_id, group_name == null ? "" : Util.FromUtf8(group_name));
            }
        } else if (PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_STATUS == opcode) {
            // A reply with fewer than 4 bytes after the status is dropped without any callback.
            byte status = message[i++];

            if (4 <= (message_len - i)) {
                short min = Util.byte2short(message, i);
                i += 2;
                short max = Util.byte2short(message, i);

                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onLightnessRangeChanged(packetSrc.addrType, packetSrc.addrData, status, min, max);
                }
            }
        } else if (PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_STATUS == opcode) {
            // Entries are 7 bytes: channel then a 6-byte address. A remaining length of 14 gives
            // two entries, while 10 is logged and dropped without a callback.
            byte status = message[i++];

            final int PL_PACKET_CHANNEL_CONFIG_ENTRY_LEN = 7;
            int len = message_len - i;

            if (len % PL_PACKET_CHANNEL_CONFIG_ENTRY_LEN != 0) {
                LogUtil.e(TAG, "CHANNEL status len err " + len);
                return;
            }

            int num = len / PL_PACKET_CHANNEL_CONFIG_ENTRY_LEN;

            ArrayList<ChannelConfigParameter> channelConfigParameterList = new ArrayList<>();

            for (int ii = 0; ii < num; ii++)
            {
                ChannelConfigParameter cp = new ChannelConfigParameter();

                cp.channel = message[i++];
                System.arraycopy(message, i, cp.btAddr, 0, cp.btAddr.length);
                i += cp.btAddr.length;
                channelConfigParameterList.add(cp);
                LogUtil.d(TAG, ii + ", channel " + cp.channel  + ", addr " + Util.byte2HexStr(cp.btAddr));
            }

            if(MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onChannelConfigStatus(packetSrc.addrType, packetSrc.addrData, status&0xFFFF, channelConfigParameterList);
            }
        } else if (PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_STATUS == opcode) {
            Util.byte2int(message, i);
        } else if (PL_PROFILE_CORE_OP_SCHEDULE_STATUS == opcode) {
            // The status byte is passed on as is, with no cache change.
            byte status = message[i];

            if(MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onScheduleStatus(packetSrc.addrType, packetSrc.addrData, status);
            }
        } else if (PL_PROFILE_CORE_OP_SCHEDULE_LIST == opcode) {
            // Entries are 28 bytes, at the offsets scheduleSet uses minus one, since there is no
            // index byte: onoff 0, type 1, year 3-4, month 5, day 6, hour 7, minute 8, dayOfWeek
            // 10, control type 11, target 12-18, action 19, action parameters 20-25, transition
            // 26-27.
            final int PL_PACKET_SCHEDULE_ENTRY_LEN = 28;

            int len = message_len - i;

            if (len % PL_PACKET_SCHEDULE_ENTRY_LEN != 0) {
                LogUtil.e(TAG, "SCHEDULE_LIST len err " + len);
                return;
            }

            int num = len / PL_PACKET_SCHEDULE_ENTRY_LEN;

            ArrayList<ScheduleParameter> scheduleParameterList = new ArrayList<>();

            for (int ii = 0; ii < num; ii++)
            {
                ScheduleParameter sp = new ScheduleParameter();
                int entryOffset = i + ii * PL_PACKET_SCHEDULE_ENTRY_LEN;

                sp.onoff = message[entryOffset];
                sp.scheduleType = message[entryOffset+1];

                sp.year = Util.byte2short(message, entryOffset+3);

                sp.month = message[entryOffset+5];
                sp.day = message[entryOffset+6];
                sp.hour = message[entryOffset+7];
                sp.minute = message[entryOffset+8];

                sp.dayOfWeek = message[entryOffset+10];

                sp.controlTargetType = message[entryOffset+11];
                System.arraycopy(message, entryOffset+12, sp.controlTarget, 0, sp.controlTarget.length);

                sp.action = message[entryOffset+19];
                System.arraycopy(message, entryOffset+20, sp.actionPara, 0, sp.actionPara.length);
                // Transition time occupies the last two bytes of the entry, at offsets 26 and 27.
                sp.actionTransitionTIme = Util.byte2short(message, entryOffset+20+6);

                scheduleParameterList.add(sp);
                LogUtil.d(TAG, ii + ", onoff " + sp.onoff + ", schedule_type " + sp.scheduleType + ", dayofweek:" + Integer.toHexString(sp.dayOfWeek&0xFF)  + ", date" + scheduleParameterList.get(ii).year + "-" + scheduleParameterList.get(ii).month + "-" + scheduleParameterList.get(ii).day + ", time:" + sp.hour + ":"  + sp.minute);
                LogUtil.d(TAG, "control_type " + sp.controlTargetType  + ", target:" + Util.byte2HexStr(sp.controlTarget) + ", action:" + sp.action + " "  + Util.byte2HexStr(sp.actionPara) + ", transition:" + scheduleParameterList.get(ii).actionTransitionTIme);
            }

            if(MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onScheduleList(packetSrc.addrType, packetSrc.addrData, scheduleParameterList);
            }
        } else if (PL_PROFILE_CORE_OP_SENSOR_SETTING_STATUS == opcode) {
            // Reads property, on/off and 2-byte sensitivity after the status byte. For J2 devices
            // whose first unit has at least two sensors, motion updates sensor 0's flag and
            // sensitivity, and luminance updates only sensor 1's flag.
            byte status = message[i++];

            int len = message_len - i;

            if (len >= 1) {
                byte sp_property  = message[i++];
                byte sp_onoff  = message[i++];
                short sp_sensitivity  = Util.byte2short(message, i);

                if (deviceBean != null) {
                    /* 兼容J2 */
                    if (Util.APP_ID_J2_LIGHT == deviceBean.appId) {
                        if (deviceBean.unitInfoList.get(0).sensorList.size() >= 2) {
                            if (SENSOR_PROPERTY_MOTION == sp_property) {
                                deviceBean.unitInfoList.get(0).sensorList.get(0).onoff = sp_onoff != 0;
                                deviceBean.unitInfoList.get(0).sensorList.get(0).sensitivity = (int)sp_sensitivity&0xFFFF;
                            } else if (SENSOR_PROPERTY_LUMINANCE == sp_property){
                                deviceBean.unitInfoList.get(0).sensorList.get(1).onoff = sp_onoff != 0;
                            }
                        }
                    }
                }

                if(MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onSensorSettingChanged(packetSrc.addrType, packetSrc.addrData, status, sp_property, sp_onoff, sp_sensitivity);
                }
            }
        } else if (PL_PROFILE_CORE_OP_TIME_STATUS == opcode) {
            // A 1-byte body reports just a status with zero date fields, and 9 or more bytes
            // report status, 2-byte year and six single-byte fields; lengths 2 to 8 produce no
            // callback. Arguments are evaluated left to right, so the i++ in the first makes the
            // rest read after the status. The month is passed as its byte value plus one.
            int len = message_len - i;

            LogUtil.d(TAG, "PL_PROFILE_CORE_OP_TIME_STATUS " + len);

            if(MeshService.getInstance().mCallback != null) {
                if (1 == len) {
                    MeshService.getInstance().mCallback.onTimeStatus(packetSrc.addrType, packetSrc.addrData, message[i], 0,0,0,0,0,0,0);
                } else if (9 <= len)  {
                    MeshService.getInstance().mCallback.onTimeStatus(packetSrc.addrType, packetSrc.addrData, message[i++], Util.byte2short(message, i), message[i+2]+1, message[i+3], message[i+4], message[i+5], message[i+6], message[i+7]);
                }
            }
        } else if (PL_PROFILE_CORE_OP_ASTRO_STATUS == opcode) {
            // An empty body reports zero city, running flag and coordinates. Otherwise city,
            // running flag and two floats are read, matching the 10-byte layout of astroSet.
            byte status = message[i++];
            int len = message_len - i;
            byte city_id = 0;
            byte running_enable = 0;
            float lat = 0, lng = 0;

            if (len == 0) {
                if(MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onAstroStatus(packetSrc.addrType, packetSrc.addrData, status, city_id, running_enable, lat, lng);
                }
                return;
            }

            city_id = message[i++];
            running_enable = message[i++];
            lat = Util.byte2float(message, i);
            i += 4;
            lng = Util.byte2float(message, i);

            LogUtil.d(TAG, "astro status " + city_id + ", " + running_enable + ", " + lat + ", " + lng + ", ");

            if(MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onAstroStatus(packetSrc.addrType, packetSrc.addrData, status, city_id, running_enable, lat, lng);
            }
        } else if (PL_PROFILE_CORE_OP_ASTRO_REG_STATUS == opcode) {
            // With nothing after the status, the callback gets a null list. Otherwise a signed
            // count byte is read, and each 11-byte entry is added only while that many bytes
            // remain, so a short frame yields fewer clocks than the count.
            List<DeviceBean.AstroClock> clockList = new ArrayList<>();
            byte status = message[i++];
            int len = message_len - i;

            if (len == 0) {
                if(MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onAstroRegStatus(packetSrc.addrType, packetSrc.addrData, status, null);
                }
                return;
            }
            byte num = message[i++];

            for (int j = 0; j < num; j++) {
                DeviceBean.AstroClock astroClock = new DeviceBean.AstroClock();

                if (message_len - i >= (1+2+2+6)) {
                    astroClock.index = message[i++];
                    astroClock.offsetMinute = Util.byte2short(message, i);
                    i += 2;
                    astroClock.funcId = Util.byte2short(message, i);
                    i += 2;
                    System.arraycopy(message, i, astroClock.funcPara, 0, 6);
                    i += 6;
                    clockList.add(astroClock);
                }
            }

            if(MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onAstroRegStatus(packetSrc.addrType, packetSrc.addrData, status, clockList);
            }
        } else if (PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_STATUS == opcode) {
            // targetMode defaults to 1 and target to null, which is what an empty body reports.
            // Bodies of 1 to 7 bytes produce no callback.
            byte status = message[i++];
            byte[] target = null;
            byte targetMode = 1;
            int len = message_len - i;

            if (len == 0) {
                if(MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onClientControlTargetStatus(packetSrc.addrType, packetSrc.addrData, status, targetMode, target);
                }
                return;
            }

            if (8 <= len) {
                targetMode = message[i++];
                target = new byte[7];
                System.arraycopy(message, i, target, 0, target.length);

                LogUtil.d(TAG, "CONTROL_TARGET_STATUS " + targetMode + ", " + Util.byte2HexStr(target));

                if(MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onClientControlTargetStatus(packetSrc.addrType, packetSrc.addrData, status, targetMode, target);
                }
            }
        } else {
            LogUtil.d(TAG, "unknow op 0x" + Integer.toHexString(((int)opcode&0xFFFF)));
        }
    }

    /**
     * Entry point for one received frame. dstAddr is the whole frame buffer and dataByteLen its
     * length. Control data starts at offset 6, or after an extra 6-byte address and a channel byte
     * for public frames. The first control byte is the control mode, which selects unit, group or
     * channel parsing.
     */
    public void funcDataHandler(byte addrType,  byte[] dstAddr, short dataByteLen, boolean isBroadcast) {
        byte reservedPara;
        int offset = addrType == DST_ADDRESS_TYPE_PUBLIC ? 6 + PL_PROFILE_ADDRESS_PUBLIC_LEN : 6;

        /* filter channel */
        if (DST_ADDRESS_TYPE_PUBLIC == addrType)
        {
            if (!Util.byte_equal(MeshService.broadcast_mac_addr, dstAddr, 6, 6)) {
                LogUtil.d(TAG, "public not broadcast ");
                return;
            }
            // Public frames are accepted only when Util.byte_equal matches
            // MeshService.broadcast_mac_addr and the byte at offset 12 equals 32. Anything else is
            // logged and dropped.
            if (32 != dstAddr[offset]) {
                LogUtil.d(TAG, "public channel fail " + dstAddr[offset]);
                return;
            }
            offset++;
        }

        int i = offset;
        reservedPara = dstAddr[i++];
        PacketSource packetSrc = new PacketSource();
        if (reservedPara == CONTROL_MODE_UNIT) {
            // unit mask, not used here
            Util.byte2short(dstAddr, i);
            i+=2;
            // Unit layout after the 2-byte mask: unit index, source type, then 4 or 6 address
            // bytes copied into packetSrc. FuncMsgHandler then receives the offset of the opcode.
            packetSrc.unitIndex = dstAddr[i++];
            packetSrc.addrType = dstAddr[i++];

            if (SOURCE_ADDRESS_VIRTUAL == packetSrc.addrType)
            {
                System.arraycopy(dstAddr, i, packetSrc.addrData, 0, PL_PROFILE_ADDRESS_VIRTUAL_LEN);
                i+= PL_PROFILE_ADDRESS_VIRTUAL_LEN;
                FuncMsgHandler(packetSrc, (short)i, dstAddr, dataByteLen, isBroadcast);
            }
            else if (SOURCE_ADDRESS_PUBLIC == packetSrc.addrType)
            {
                System.arraycopy(dstAddr, i, packetSrc.addrData, 0, PL_PROFILE_ADDRESS_PUBLIC_LEN);
                i+=PL_PROFILE_ADDRESS_PUBLIC_LEN;
                FuncMsgHandler(packetSrc, (short)i, dstAddr, dataByteLen, isBroadcast);
            }
            else
            {
                LogUtil.d(TAG, "packetSrc addrType err: " + packetSrc.addrType);
            }
        }
        else if (reservedPara == CONTROL_MODE_GROUP) {
            List<Integer> groups = new ArrayList<>();
            byte group_id;
            // Group layout: count, that many group ids, unit index, source type, source address,
            // opcode. The length check requires room for the ids plus the two single bytes, so 3
            // groups need at least 5 bytes after the count.
            int group_num = dstAddr[i++]&0xFF;
            if ((dataByteLen - i) < group_num + 2) {
                LogUtil.e(TAG, "group num err " + group_num);
                return;
            }
            for (int ii = 0; ii < group_num; ii++) {
                group_id = dstAddr[i++];
                groups.add(group_id & 0xFF);
            }

            packetSrc.unitIndex = dstAddr[i++];
            packetSrc.addrType = dstAddr[i++];

            // The source address is skipped, not copied, so packetSrc.addrData keeps its initial
            // contents for group messages. An unknown source type skips nothing, and
            // GroupMsgHandler is still called.
            if (packetSrc.addrType == SOURCE_ADDRESS_VIRTUAL)
            {
                i += PL_PROFILE_ADDRESS_VIRTUAL_LEN;
            }
            else if (packetSrc.addrType == SOURCE_ADDRESS_PUBLIC)
            {
                i += PL_PROFILE_ADDRESS_PUBLIC_LEN;
            }
            else {
                LogUtil.e(TAG, "group packetSrc addrType err: " + packetSrc.addrType);
            }
            GroupMsgHandler(packetSrc, groups, (short)i, dstAddr, dataByteLen);
        }
        else if (reservedPara == CONTROL_MODE_CHANNEL) {
            // Channel layout: count, channel bytes, unit index, source type, then a 6-byte
            // address. Only the last channel byte is kept, and frames whose source is not public
            // are dropped.
            ChannelConfigParameter cp = new ChannelConfigParameter();
            int channel_num = dstAddr[i++];
            if ((channel_num < 0) || ((dataByteLen - i) < channel_num + 2 + cp.btAddr.length)) {
                LogUtil.e(TAG, "channel num err " + channel_num);
                return;
            }
            for(int ii = 0; ii < channel_num; ii++) {
                cp.channel = dstAddr[i++];
            }
            packetSrc.unitIndex = dstAddr[i++];
            packetSrc.addrType = dstAddr[i++];

            if (packetSrc.addrType != SOURCE_ADDRESS_PUBLIC) {
                return;
            }

            System.arraycopy(dstAddr, i, cp.btAddr, 0, cp.btAddr.length);

            LogUtil.d(TAG, cp.channel + " channel addr " + Util.byte2BtAddr(cp.btAddr, 0, cp.btAddr.length));
            if(MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onChannelMsgReceived(Util.byte2BtAddr(cp.btAddr, 0, cp.btAddr.length), cp.channel);
            }
        }
    }
    /**
     * Handles group-addressed messages. Vendor opcodes go to onVendorDataReceived, and ONOFF_SET,
     * ONOFF_TOGGLE and LEVEL_SET change every cached unit whose groupList holds any of the listed
     * groups. Other opcodes are only logged.
     */
    public void GroupMsgHandler(PacketSource packetSrc, List<Integer> groups,  short offset, byte[] message, short message_len) {
        short opcode;
        int i = offset;

        opcode = Util.byte2short(message, i);
        i += 2;

        if (((int)opcode&0xFFFF) >= ((int)PL_PROFILE_CORE_OP_VENDOR_START&0xFFFF)){
            if(MeshService.getInstance().mCallback != null) {
                byte[] payload = new byte[Math.max(message.length - i, 0)];
                System.arraycopy(message, i, payload, 0, payload.length);
                MeshService.getInstance().mCallback.onVendorDataReceived(packetSrc.addrType, packetSrc.addrData, opcode, payload);
            }
        } else if (PL_PROFILE_CORE_OP_ONOFF_SET == opcode || PL_PROFILE_CORE_OP_ONOFF_SET_UNACK == opcode || PL_PROFILE_CORE_OP_ONOFF_SET_ACKALL == opcode) {
            List<DeviceBean> deviceBeanList = MeshService.getInstance().API_get_list();

            for (int k = 0; k < groups.size(); k++) {
                for (int j = 0; j < deviceBeanList.size(); j++) {
                    for (int ii = 0; ii < deviceBeanList.get(j).unitInfoList.size(); ii++) {
                        if (deviceBeanList.get(j).unitInfoList.get(ii).groupList.contains(groups.get(k))) {
                            deviceBeanList.get(j).unitInfoList.get(ii).onoff = message[i] != 0;
                        }
                    }
                }
            }

            if(MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onOnoffStatus(packetSrc.addrType, packetSrc.addrData, packetSrc.unitIndex, message[i]);
        } else if (PL_PROFILE_CORE_OP_ONOFF_TOGGLE == opcode || PL_PROFILE_CORE_OP_ONOFF_TOGGLE_UNACK == opcode || PL_PROFILE_CORE_OP_ONOFF_TOGGLE_ACKALL == opcode) {
            List<DeviceBean> deviceBeanList = MeshService.getInstance().API_get_list();

            for (int k = 0; k < groups.size(); k++) {
                for (int j = 0; j < deviceBeanList.size(); j++) {
                    for (int ii = 0; ii < deviceBeanList.get(j).unitInfoList.size(); ii++) {
                        if (deviceBeanList.get(j).unitInfoList.get(ii).groupList.contains(groups.get(k))) {
                            deviceBeanList.get(j).unitInfoList.get(ii).onoff = !deviceBeanList.get(j).unitInfoList.get(ii).onoff;
                        }
                    }
                }
            }

            if(MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onOnoffStatus(packetSrc.addrType, packetSrc.addrData, packetSrc.unitIndex, (byte)0);
        } else if (PL_PROFILE_CORE_OP_LEVEL_SET == opcode || PL_PROFILE_CORE_OP_LEVEL_SET_UNACK == opcode || PL_PROFILE_CORE_OP_LEVEL_SET_ACKALL == opcode) {
            List<DeviceBean> deviceBeanList = MeshService.getInstance().API_get_list();
            // Level is masked to 0 to 65535 and then copied into level, ctl.lightness and
            // hsl.lightness, with onoff set when it is not zero. Devices whose appId is -3837 are
            // left unchanged.
            int level = Util.byte2short(message, i)&0xFFFF;

            for (int k = 0; k < groups.size(); k++) {
                for (int j = 0; j < deviceBeanList.size(); j++) {
                    if (-3837 == deviceBeanList.get(j).appId) {
                        continue;
                    }
                    for (int ii = 0; ii < deviceBeanList.get(j).unitInfoList.size(); ii++) {
                        if (deviceBeanList.get(j).unitInfoList.get(ii).groupList.contains(groups.get(k))) {
                            deviceBeanList.get(j).unitInfoList.get(ii).level = level;
                            deviceBeanList.get(j).unitInfoList.get(ii).ctl.lightness = level;
                            deviceBeanList.get(j).unitInfoList.get(ii).hsl.lightness = level;
                            deviceBeanList.get(j).unitInfoList.get(ii).onoff = (level != 0);
                        }
                    }
                }
            }

            if(MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onLevelStatus(packetSrc.addrType, packetSrc.addrData, packetSrc.unitIndex, (short)level);
        } else {
            LogUtil.d(TAG, "group msg unHandled");
        }
    }

    /**
     * Lists the set bit positions of a unit mask, lowest first: 0x0005 gives [0, 2]. The short is
     * promoted to int before the test, and only bits 0 to 15 are checked, so 0x8000 gives [15].
     */
    public List<Integer> getUnitControlList(short unit_mask) {
        List<Integer> unitList = new ArrayList<>();

        for (int i = 0; i < 16; i++) {
            if ((unit_mask & (1 << i)) != 0) {
                unitList.add(i);
            }
        }
        return unitList;
    }

    /**
     * Flips cached onoff flags without sending anything. In unit mode a 4-byte broadcast address
     * flips every unit of every device, and any other address flips the listed units of the device
     * found by virtual address. In group mode, units holds group ids. The callback fires with
     * SOURCE_ADDRESS_NONE so listeners can tell it came from a local change.
     */
    public void localOnoffToggle(byte[] dstAddr, int controlMode, List<Integer> units) {
        if (controlMode == CONTROL_MODE_UNIT)
        {
            if (Util.byte_equal(dstAddr, MeshService.broadcast_addr, 0, 4)) {
                List<DeviceBean> deviceBeanList = MeshService.getInstance().API_get_list();

                for (int j = 0; j < deviceBeanList.size(); j++) {
                    for (int ii = 0; ii < deviceBeanList.get(j).unitInfoList.size(); ii++) {
                        deviceBeanList.get(j).unitInfoList.get(ii).onoff = !deviceBeanList.get(j).unitInfoList.get(ii).onoff;
                    }
                }
            } else {
                DeviceBean deviceBean = MeshService.getInstance().API_get_device_by_vaddr(dstAddr);

                if (deviceBean != null) {
                    LogUtil.w(TAG, "localOnoffSet " + units);
                    for (int ii = 0; ii < units.size(); ii++) {
                        // Unit numbers beyond the device's unitInfoList are ignored instead of
                        // throwing.
                        if (deviceBean.unitInfoList.size() > units.get(ii)) {
                            deviceBean.unitInfoList.get(units.get(ii)).onoff = !deviceBean.unitInfoList.get(units.get(ii)).onoff;
                        }
                    }
                } else {
                    LogUtil.w(TAG, "localOnoffSet devicebean not found " + Util.byte2HexStr(dstAddr));
                }
            }
        }
        else if (controlMode == CONTROL_MODE_GROUP)
        {
            List<DeviceBean> deviceBeanList = MeshService.getInstance().API_get_list();
            for (int k = 0; k < units.size(); k++) {
                for (int j = 0; j < deviceBeanList.size(); j++) {
                    for (int ii = 0; ii < deviceBeanList.get(j).unitInfoList.size(); ii++) {
                        if (deviceBeanList.get(j).unitInfoList.get(ii).groupList.contains(units.get(k))) {
                            deviceBeanList.get(j).unitInfoList.get(ii).onoff = !deviceBeanList.get(j).unitInfoList.get(ii).onoff;
                        }
                    }
                }
            }
        }

        if(MeshService.getInstance().mCallback != null)
            MeshService.getInstance().mCallback.onOnoffStatus(SOURCE_ADDRESS_NONE, null, (byte)0, (byte)0);

    }

    /**
     * Same routing as localOnoffToggle, but every matched unit gets onoff set to whether the byte
     * is non-zero. The callback echoes that byte.
     */
    public void localOnoffSet(byte[] dstAddr, int controlMode, List<Integer> units, byte onoff) {
        if (controlMode == CONTROL_MODE_UNIT)
        {
            if (Util.byte_equal(dstAddr, MeshService.broadcast_addr, 0, 4)) {
                List<DeviceBean> deviceBeanList = MeshService.getInstance().API_get_list();

                for (int j = 0; j < deviceBeanList.size(); j++) {
                    for (int ii = 0; ii < deviceBeanList.get(j).unitInfoList.size(); ii++) {
                        deviceBeanList.get(j).unitInfoList.get(ii).onoff = onoff != 0;
                    }
                }
            } else {
                DeviceBean deviceBean = MeshService.getInstance().API_get_device_by_vaddr(dstAddr);

                if (deviceBean != null) {
                    LogUtil.w(TAG, "localOnoffSet " + units);
                    for (int ii = 0; ii < units.size(); ii++) {
                        if (deviceBean.unitInfoList.size() > units.get(ii)) {
                            deviceBean.unitInfoList.get(units.get(ii)).onoff = onoff != 0;
                        }
                    }
                } else {
                    LogUtil.w(TAG, "localOnoffSet devicebean not found " + Util.byte2HexStr(dstAddr));
                }
            }
        }
        else if (controlMode == CONTROL_MODE_GROUP)
        {
            List<DeviceBean> deviceBeanList = MeshService.getInstance().API_get_list();
            for (int k = 0; k < units.size(); k++) {
                for (int j = 0; j < deviceBeanList.size(); j++) {
                    for (int ii = 0; ii < deviceBeanList.get(j).unitInfoList.size(); ii++) {
                        if (deviceBeanList.get(j).unitInfoList.get(ii).groupList.contains(units.get(k))) {
                            deviceBeanList.get(j).unitInfoList.get(ii).onoff = onoff != 0;
                        }
                    }
                }
            }
        }

        if(MeshService.getInstance().mCallback != null)
            MeshService.getInstance().mCallback.onOnoffStatus(SOURCE_ADDRESS_NONE, null, (byte)0, onoff);

    }

    /**
     * Writes level into level, ctl.lightness and hsl.lightness of matched units and sets onoff
     * when it is not zero, routed like localOnoffSet. Devices whose appId is -3837 or -3833 are
     * never changed, and with isOnly, J2 devices with productId 2 or 3 are also left alone.
     */
    public void localLevelSet(byte[] dstAddr, int controlMode, List<Integer> units, int level, boolean isOnly) {
        if (controlMode == CONTROL_MODE_UNIT)
        {
            if (Util.byte_equal(dstAddr, MeshService.broadcast_addr, 0, 4)) {
                List<DeviceBean> deviceBeanList = MeshService.getInstance().API_get_list();

                for (int j = 0; j < deviceBeanList.size(); j++) {
                    if ((-3837 == deviceBeanList.get(j).appId) || (-3833 == deviceBeanList.get(j).appId)) {
                        continue;
                    }
                    if (isOnly && ((2 == deviceBeanList.get(j).productId) || (3 == deviceBeanList.get(j).productId)) && (Util.APP_ID_J2_LIGHT == deviceBeanList.get(j).appId)) {
                        continue;
                    }
                    for (int ii = 0; ii < deviceBeanList.get(j).unitInfoList.size(); ii++) {
                        deviceBeanList.get(j).unitInfoList.get(ii).level = level;
                        deviceBeanList.get(j).unitInfoList.get(ii).ctl.lightness = level;
                        deviceBeanList.get(j).unitInfoList.get(ii).hsl.lightness = level;
                        deviceBeanList.get(j).unitInfoList.get(ii).onoff = (level != 0);
                    }
                }
            } else {
                DeviceBean deviceBean = MeshService.getInstance().API_get_device_by_vaddr(dstAddr);

                if (deviceBean != null) {
                    LogUtil.w(TAG, isOnly + "localLevelSet " + units + ", " + deviceBean.appId + " " + deviceBean.productId + " " + (Util.APP_ID_J2_LIGHT == deviceBean.appId));
                    for (int ii = 0; ii < units.size(); ii++) {
                        // Breaking out of the units loop skips this device completely, which has
                        // the same effect as the continue used in the list-wide branches.
                        if ((-3837 == deviceBean.appId) || (-3833 == deviceBean.appId)) {
                            break;
                        }
                        if (isOnly && ((2 == deviceBean.productId) || (3 == deviceBean.productId)) && (Util.APP_ID_J2_LIGHT == deviceBean.appId)) {
                            break;
                        }
                        if (deviceBean.unitInfoList.size() > units.get(ii)) {
                            deviceBean.unitInfoList.get(units.get(ii)).level = level;
                            deviceBean.unitInfoList.get(units.get(ii)).ctl.lightness = level;
                            deviceBean.unitInfoList.get(units.get(ii)).hsl.lightness = level;
                            deviceBean.unitInfoList.get(units.get(ii)).onoff = (level != 0);
                        }
                    }
                } else {
                    LogUtil.w(TAG, "localOnoffSet devicebean not found " + Util.byte2HexStr(dstAddr));
                }
            }
        }
        else if (controlMode == CONTROL_MODE_GROUP)
        {
            List<DeviceBean> deviceBeanList = MeshService.getInstance().API_get_list();
            for (int k = 0; k < units.size(); k++) {
                for (int j = 0; j < deviceBeanList.size(); j++) {
                    if ((-3837 == deviceBeanList.get(j).appId) || (-3833 == deviceBeanList.get(j).appId)) {
                        continue;
                    }
                    if (isOnly && ((2 == deviceBeanList.get(j).productId) || (3 == deviceBeanList.get(j).productId)) && (Util.APP_ID_J2_LIGHT == deviceBeanList.get(j).appId)) {
                        continue;
                    }
                    for (int ii = 0; ii < deviceBeanList.get(j).unitInfoList.size(); ii++) {
                        if (deviceBeanList.get(j).unitInfoList.get(ii).groupList.contains(units.get(k))) {
                            deviceBeanList.get(j).unitInfoList.get(ii).level = level;
                            deviceBeanList.get(j).unitInfoList.get(ii).ctl.lightness = level;
                            deviceBeanList.get(j).unitInfoList.get(ii).hsl.lightness = level;
                            deviceBeanList.get(j).unitInfoList.get(ii).onoff = (level != 0);
                        }
                    }
                }
            }
        }

        if(MeshService.getInstance().mCallback != null)
            MeshService.getInstance().mCallback.onLevelStatus(SOURCE_ADDRESS_NONE, null, (byte)0, (short)level);

    }

    /**
     * Describes where a received frame came from, filled by funcDataHandler. addrData is 6 bytes
     * so it can hold either address kind; a virtual source fills only its first 4 bytes.
     */
    public static class PacketSource {
        byte unitIndex;
        byte addrType;
        byte[] addrData = new byte[6];

        void print() {
            LogUtil.d(TAG, "PacketSource unit:" + unitIndex + ", addrType: " + addrType + ", addr:" + Util.byte2HexStr(addrData));
        }
    }

    /**
     * One channel entry as parsed from CHANNEL_CONFIG_STATUS replies and from channel-mode frames.
     * btAddr is sized to the 6 bytes copied in both places.
     */
    public static class ChannelConfigParameter {
        public byte channel;
        public byte[] btAddr = new byte[6];
    }

    /**
     * One schedule entry as decoded from a 28-byte SCHEDULE_LIST record in FuncMsgHandler. Each
     * field corresponds to a fixed offset within that record.
     */
    public static class ScheduleParameter {
        public byte onoff;
        public byte scheduleType;
        public short year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;
        public byte dayOfWeek;
        public byte controlTargetType;
        /**
         * Seven-byte arrays for the target and six for the action parameters, matching the exact
         * copy lengths used by the SCHEDULE_LIST parser.
         */
        public byte[] controlTarget = new byte[7];
        public byte action;
        public byte[] actionPara = new byte[6];
        public short actionTransitionTIme;
    }
}
