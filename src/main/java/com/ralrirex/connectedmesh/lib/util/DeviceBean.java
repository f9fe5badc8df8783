/*
 * Holds the state the app keeps for one mesh device: identity and addresses, per-unit group
 * membership and function values, signal figures and the LC615 mode fields. Callers fill the
 * public fields directly or through the setters. update_group_version and sync_lc615_mode derive
 * fields from raw reply bytes, and update_group_version also writes the shared
 * MeshService.group_all_old flag. print and printj2 log a one-line summary built from unit 0, and
 * beans sort by their Bluetooth address string.
 */
package com.ralrirex.connectedmesh.lib.util;

import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class DeviceBean implements Comparable<DeviceBean> {

    /**
     * Per-unit data; functionId picks which value field print reports: 2 is onoff, 3 is level, 4
     * is ctl, 5 is hsl, and anything else is logged as vendor.
     */
    public static class UnitInfo {
        public List<Integer> groupList = new ArrayList<>();
        public List<Integer> functionList = new ArrayList<>();
        public List<SensorSetting> sensorList = new ArrayList<>();
        public int functionId = 0;
        public boolean onoff = false;
        public int level = 0;
        public CTL ctl = new CTL();
        public HSL hsl = new HSL();
        public int autoMode = 0;
        public int isOnoffSensorAdc = 0;
        public int step1Time = 0;
        public int step2Time = 0;
    }

    public static class CTL {
        public int lightness;
        public int temperature;
        public int deltaUv;
    }

    public static class HSL {
        public int lightness;
        public int hue;
        public int saturation;
    }

    /**
     * One sensor entry; getSensorOnoff and getSensorSensitivity look entries up by property.
     */
    public static class SensorSetting {
        public byte property;
        public boolean onoff;
        public int sensitivity;
    }

    public static class AstroClock {
        public int index;
        public int funcId;
        public byte[] funcPara = new byte[6];
        public int offsetMinute;
    }

    public String ver;
    public short appId;
    public short companyId = 0;
    public int groupId = 0;
    public short productId = 0;
    /**
     * Number of units; GroupNameManagement.addEmpty walks unitInfoList up to this count, so
     * unitInfoList must hold at least unitNum entries.
     */
    public byte unitNum = 0;
    /**
     * Four-byte virtual address; print logs it as hex through Util.byte2HexStr.
     */
    public byte[] vAddr = new byte[4];
    public List<UnitInfo> unitInfoList = new ArrayList<>();
    public boolean state = false;
    public long rtt = 0;
    public int rssi;
    public int setting_rssi = 0;
    public List<String> child_rssi_list = new ArrayList<>();

    public String deviceName;
    public String btAddrStr;
    public String meshName;
    public String vendorData;
    public String mlibVer;
    public String signStatus;
    public short version_product;
    public int product_type = 0;
    public boolean group_new = false;
    private int type;
    public byte versionMajor;
    public byte versionMinor;
    public int side_flag = 0;
    public int[] rgb = {255, 0, 35, 70};

    public boolean reply_group = false;
    private String group_name = "";
    private String Lc615_mode;
    private String Lc615_mode_A;
    private String Lc615_mode_B;
    private String Lc615_mode_C;
    private String Lc615_mode_D;

    /**
     * Rebuilt by sync_lc615_mode as [A, B, C, D]. getList_LC615_mode hands out this same list, so
     * callers see its contents change on the next sync.
     */
    private List<String> list_LC615_mode = new ArrayList<>();

    public List<String> getList_LC615_mode() {
        return list_LC615_mode;
    }

    public String getLc615_mode() {
        return Lc615_mode;
    }

    public void setLc615_mode(String lc615_mode) {
        this.Lc615_mode = lc615_mode;
    }

    public String getLc615_mode_A() {
        return Lc615_mode_A;
    }

    public void setLc615_mode_A(String lc615_mode_A) {
        this.Lc615_mode_A = lc615_mode_A;
    }

    public String getLc615_mode_B() {
        return Lc615_mode_B;
    }

    public void setLc615_mode_B(String lc615_mode_B) {
        this.Lc615_mode_B = lc615_mode_B;
    }

    public String getLc615_mode_C() {
        return Lc615_mode_C;
    }

    public void setLc615_mode_C(String lc615_mode_C) {
        this.Lc615_mode_C = lc615_mode_C;
    }

    public String getLc615_mode_D() {
        return Lc615_mode_D;
    }

    public void setLc615_mode_D(String lc615_mode_D) {
        this.Lc615_mode_D = lc615_mode_D;
    }

    public String getGroup_name() {
        return this.group_name;
    }

    public void setGroup_name(String name) {
        this.group_name = name;
    }

    public int getgroupId() {
        return groupId;
    }

    public void setgroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Updates the product version and marks devices that support the new group handling.
     **/
    public void update_group_version(byte versionProductMSB, byte versionProductLSB, byte versionMajor,
                                     byte versionMinor) {
        // Masking each byte with 0xff stops sign extension: MSB 0x4f and LSB 0x54 give 0x4f54, and
        // an MSB of 0x80 gives 0x8000 rather than a negative int.
        int ver = ((versionProductMSB & 0xff) << 8) | (versionProductLSB & 0xff);
        // The cast keeps the low 16 bits, so values from 0x8000 up read as negative shorts; the
        // version checks below use the int ver instead.
        version_product = (short) ver;
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
        // Major and minor are compared as a version pair, so 0x4f53 at 4.0 qualifies as newer than
        // 3.4. A qualifying device sets the shared MeshService.group_all_old to false,
        // and nothing here sets it back to true.
        if ((ver == 0x4f53 && (versionMajor > 3 || (versionMajor == 3 && versionMinor >= 4))) ||
                (ver == 0x4f54 && (versionMajor > 2 || (versionMajor == 2 && versionMinor >= 6)))) {
            // group_new is only ever set to true here, so a later call reporting an older version
            // leaves it true.
            this.group_new = true;
            MeshService.group_all_old = false;
        }
    }

    public void sync_lc615_mode(byte mode) {
        // Adding 0x100 forces a nine-digit binary string whose first digit is then dropped, which
        // keeps leading zeros. Mode 0xB4 gives 436, "110110100", then "10110100", so A="10",
        // B="11", C="01" and D="00"; mode 5 gives "00000101". The 0xff mask first turns negative
        // bytes into 128 to 255.
        String binaryStr = Integer.toBinaryString((mode & 0xff) + 0x100).substring(1);
        this.Lc615_mode_A = binaryStr.substring(0, 2);
        this.Lc615_mode_B = binaryStr.substring(2, 4);
        this.Lc615_mode_C = binaryStr.substring(4, 6);
        this.Lc615_mode_D = binaryStr.substring(6, 8);

        // The list holds the four modes of the latest report only.
        list_LC615_mode.clear();
        list_LC615_mode.add(this.Lc615_mode_A);
        list_LC615_mode.add(this.Lc615_mode_B);
        list_LC615_mode.add(this.Lc615_mode_C);
        list_LC615_mode.add(this.Lc615_mode_D);
    }

    public void print() {
        String unit_str = "", function_str = "";
        boolean onoff_yes = true;

        // Each pass overwrites unit_str, so only the last unit's groups reach the log; an empty
        // list leaves it empty.
        for (int i = 0; i < unitInfoList.size(); i++) {
            if (unitInfoList.size() > 0)
                unit_str = "unit:" + i + " group:" + unitInfoList.get(i).groupList.toString();
        }

        // Reads unit 0 without a check, so unitInfoList must hold at least one entry before print
        // is called.
        if (unitInfoList.get(0).functionId == 2) {
            onoff_yes = unitInfoList.get(0).onoff;
            function_str = "onoff:" + (onoff_yes ? "on" : "off");
        } else if (unitInfoList.get(0).functionId == 3) {
            function_str = "level:" + unitInfoList.get(0).level;
        } else if (unitInfoList.get(0).functionId == 4) {
            function_str = "ctl. " + unitInfoList.get(0).ctl.lightness + ", " + unitInfoList.get(0).ctl.temperature + ", " + unitInfoList.get(0).ctl.deltaUv;
        } else if (unitInfoList.get(0).functionId == 5) {
            function_str = "hsl. " + unitInfoList.get(0).hsl.lightness + ", " + unitInfoList.get(0).hsl.hue + ", " + unitInfoList.get(0).hsl.saturation;
        } else {
            function_str = "vendor.";
        }

        LogUtil.d(TAG, "ver:" + ver + ", pid: " + productId + ", btAddrStr: " + btAddrStr + ", vAddr:" + Util.byte2HexStr(vAddr) + unit_str + " " + function_str);
    }

    /**
     * Variant of print for the J2 log tag. It knows only functions 3 and 4, so on/off and HSL are
     * logged as vendor. It also appends unit 0's sensor entries and its auto-mode and step timing
     * fields, and needs the same non-empty unitInfoList.
     */
    public void printj2() {
        String unit_str = "", function_str = "", sensor_str = ", Sensor ";

        for (int i = 0; i < unitInfoList.size(); i++) {
            if (unitInfoList.size() > 0)
                unit_str = "unit:" + i + " group:" + unitInfoList.get(i).groupList.toString();
        }

        if (unitInfoList.get(0).functionId == 3) {
            function_str = "level:" + unitInfoList.get(0).level;
        } else if (unitInfoList.get(0).functionId == 4) {
            function_str = "ctl. " + unitInfoList.get(0).ctl.lightness + ", " + unitInfoList.get(0).ctl.temperature + ", " + unitInfoList.get(0).ctl.deltaUv;
        } else {
            function_str = "vendor.";
        }
        // Example: two sensors append "(Property 1, onoff true, Sensitivity 50)(Property 2, ...)"
        // after ", Sensor ". With no sensors the prefix is logged alone. property is a byte, so
        // values above 127 print as negative numbers.
        if (unitInfoList.get(0).sensorList.size() > 0) {
            for (int i = 0; i < unitInfoList.get(0).sensorList.size(); i++) {
                sensor_str += "(Property " + unitInfoList.get(0).sensorList.get(i).property + ", onoff " + unitInfoList.get(0).sensorList.get(i).onoff + ", Sensitivity " + unitInfoList.get(0).sensorList.get(i).sensitivity + ")";
            }
        }
        LogUtil.d("J2 " + TAG, "ver:" + ver + ", pid:" + productId + ", btAddrStr: " + btAddrStr + ", vAddr:" + Util.byte2HexStr(vAddr) + unit_str + " " + function_str + sensor_str + ", isOnoffSensorAdc:" + unitInfoList.get(0).isOnoffSensorAdc + ", auto:" + unitInfoList.get(0).autoMode + ", step1 " + unitInfoList.get(0).step1Time + ", step2 " + unitInfoList.get(0).step2Time);
    }

    /**
     * Searches unit 0's sensor list only. The first entry whose property equals sensor_property
     * wins, and false is returned when the list is empty or nothing matches.
     */
    public boolean getSensorOnoff(byte sensor_property, int unitIndex) {
        for (int i = 0; i < unitInfoList.get(0).sensorList.size(); i++) {
            if (sensor_property == unitInfoList.get(0).sensorList.get(i).property) {
                return unitInfoList.get(0).sensorList.get(i).onoff;
            }
        }
        return false;
    }

    /**
     * Same search as getSensorOnoff. It returns 0 when nothing matches, which a caller cannot tell
     * apart from a stored sensitivity of 0.
     */
    public int getSensorSensitivity(byte sensor_property, int unitIndex) {
        for (int i = 0; i < unitInfoList.get(0).sensorList.size(); i++) {
            if (sensor_property == unitInfoList.get(0).sensorList.get(i).property) {
                return unitInfoList.get(0).sensorList.get(i).sensitivity;
            }
        }
        return 0;
    }

    public byte[] getvAddr() {
        return vAddr;
    }

    public void setvAddr(byte[] vAddr) {
        this.vAddr = vAddr;
    }

    public long getRtt() {
        return rtt;
    }

    public void setRtt(long rtt) {
        this.rtt = rtt;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getBtAddrStr() {
        return btAddrStr;
    }

    public void setBtAddrStr(String btAddrStr) {
        this.btAddrStr = btAddrStr;
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    @Override
    public int compareTo(DeviceBean o) {
        // Orders beans lexicographically by Bluetooth address string. Both beans need a non-null
        // btAddrStr, or String.compareTo throws NullPointerException.
        return this.getBtAddrStr().compareTo(o.getBtAddrStr());
    }

    /**
     * Log tag for print; printj2 logs under "J2 " followed by this tag.
     */
    private static final String TAG = "DeviceBean";

    @Override
    public String toString() {
        // Leaves out the unit list, the signal values and the LC615 modes, and shows vAddr as
        // signed decimal bytes rather than hex.
        return "DeviceBean{" +
                "ver='" + ver + '\'' +
                ", appId=" + appId +
                ", groupId=" + groupId +
                ", versionMajor=" + versionMajor +
                ", versionMinor=" + versionMinor +
                ", companyId=" + companyId +
                ", productId=" + productId +
                ", vAddr=" + Arrays.toString(vAddr) +
                ", btAddrStr='" + btAddrStr + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", meshName='" + meshName + '\'' +
                ", vendorData='" + vendorData + '\'' +
                ", state=" + state +
                ", child_rssi_list=" + child_rssi_list +
                ", mlibVer='" + mlibVer + '\'' +
                ", signStatus='" + signStatus + '\'' +
                ", version_product=" + version_product +
                ", product_type=" + product_type +
                ", group_new=" + group_new +
                ", side_flag=" + side_flag +
                ", group_name='" + group_name + '\'' +
                '}';
    }
}
