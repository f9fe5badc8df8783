/*
 * Answers capability and naming questions about mesh lighting devices from two kinds of
 * identifier. The IsSupported methods read a 16-bit device code and a version code, either from an
 * advertised byte array or from a code plus a dotted version string, and compare the version with
 * a per-device threshold from the long block of private constants; an unknown device, a short
 * array or an unparseable string yields false. The other methods take a small product code (0x01
 * to 0x91 in the name tables) and map it to an English or Japanese display name, to integer
 * category keys, or to yes/no group tests. getLightName2 adds one version-dependent rename for
 * product 0x01 on top of getLightName. Every member is static and every field is final, so calls
 * need no particular order.
 */
package jp.co.elrelin.smt.remote03.utils;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.guide.BleUtil;
import jp.co.elrelin.smt.remote03.guide.LightBean;

/**
 * Holds only static members and declares no constructor, so Java supplies a default public one;
 * none of the methods below needs an instance or touches one.
 */
public class UtilDeviceFW {

    /**
     * Log tag passed as the first argument to each LogUtil call in this class, so the error lines
     * from the length guards, the debug line from IsSupportedPSensor and the verbose line from
     * getLightName can all be filtered under one tag.
     */
    private static final String TAG = "UtilDeviceFW";

    private static final boolean FM_VERSION_CHECK = true;

    /**
     * Exposed as a public constant for other classes; the name lookups in this class return an
     * empty string, not this value, when a product code has no entry.
     */
    public static final String PRODUCTNAME_UNKNOWN = "UNKNOWN";

    /**
     * Pattern for the block that follows: each device-code constant X has an
     * X_BIT_SUPPORTED_VERSION threshold for IsSupportedGrpBit and usually a P-sensor threshold for
     * IsSupportedPSensor. Version codes are major * 1000 + minor, so 1003 means major 1, minor 3,
     * and the comparisons use >=, so the threshold version itself counts as supported. Small codes
     * such as 74 and large ones such as 20307 share one int space; the byte reader can produce any
     * value from 0 to 65535.
     */
    private static final int BT_DONGLE = 74;
    /**
     * A threshold of 99999 is met only when major * 1000 + minor reaches 99999. From the byte
     * array this needs a major byte of at least 100 (100 * 1000 + 0 = 100000), because a minor
     * byte tops out at 255. BT_DONGLE therefore answers false to both checks for any version whose
     * major byte is below 100.
     */
    private static final int BT_DONGLE_BIT_SUPPORTED_VERSION = 99999;
    private static final int BT_DONGLE_P_SENSOR_SUPPORTED_VERSION = 99999;
    private static final int CCT = 20307;
    /**
     * Worked example for CCT: version bytes 3 and 6 give 3 * 1000 + 6 = 3006 and pass this
     * group-bit check, while 3 and 5 give 3005 and fail. Its P-sensor threshold further down is
     * 4004, so a CCT device at 3006 up to 4003 supports group bits but not the P-sensor.
     */
    private static final int CCT_BIT_SUPPORTED_VERSION = 3006;
    /**
     * The codes numbered in the 2118x to 2122x range, such as this one, are paired with thresholds
     * of 1000, so any version from major 1, minor 0 upward passes. In the group-bit check only the
     * byte-array overload lists these FW-numbered codes, and IsSupportedPSensor lists none of
     * them.
     */
    private static final int CCT_FW21181 = 21181;
    private static final int CCT_FW21181_BIT_SUPPORTED_VERSION = 1000;
    private static final int CCT_FW21181_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 1000;
    private static final int CCT_FW21191 = 21191;
    private static final int CCT_FW21191_BIT_SUPPORTED_VERSION = 1000;
    private static final int CCT_FW21191_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 1000;
    private static final int CCT_FW21193 = 21193;
    private static final int CCT_FW21193_BIT_SUPPORTED_VERSION = 1000;
    private static final int CCT_FW21193_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 1000;
    private static final int CCT_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 4004;
    /**
     * The value 29 equals 0x1D, the product code that getLightName names as a communication
     * interface and that isInterface accepts. In the support checks it is compared as a device
     * code read from bytes 16 and 17, and both of its thresholds are 99999.
     */
    private static final int COMMUNICATION_INTERFACE = 29;
    private static final int COMMUNICATION_INTERFACE_BIT_SUPPORTED_VERSION = 99999;
    private static final int COMMUNICATION_INTERFACE_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 99999;
    /**
     * This device code is separate from the product codes 0x5F, 0x72 and 0x73 that
     * IsCONTROLLABLE_AREA_LIGHT tests. The support checks compare against 21222, which arrives in
     * the advertisement as high byte 0x52 and low byte 0xE6 (82 * 256 + 230 = 21222).
     */
    private static final int CONTROLLABLE_AREA_LIGHT = 21222;
    private static final int CONTROLLABLE_AREA_LIGHT_BIT_SUPPORTED_VERSION = 1000;
    private static final int CONTROLLABLE_AREA_LIGHT_P_SENSOR_SUPPORTED_VERSION = 1000;
    private static final int DONGLE_CCT = 68;
    private static final int DONGLE_CCT_BIT_SUPPORTED_VERSION = 99999;
    private static final int DONGLE_CCT_P_SENSOR_SUPPORTED_VERSION = 99999;
    private static final int DONGLE_RGB = 69;
    private static final int DONGLE_RGB_BIT_SUPPORTED_VERSION = 99999;
    private static final int DONGLE_RGB_P_SENSOR_SUPPORTED_VERSION = 99999;
    private static final int DOWNLIGHT_100W = 21;
    private static final int DOWNLIGHT_100W_BIT_SUPPORTED_VERSION = 1003;
    private static final int DOWNLIGHT_100W_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int DOWNLIGHT_60W = 20;
    private static final int DOWNLIGHT_60W_BIT_SUPPORTED_VERSION = 1003;
    private static final int DOWNLIGHT_60W_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    /**
     * The C1000 to C2500 downlights and C1500 to C3000 spotlights need 1006 (major 1, minor 6) for
     * group bits and 2000 for the P-sensor, so firmware 1.6 to 1.999 has the first feature without
     * the second.
     */
    private static final int DOWNLIGHT_C1000 = 34;
    private static final int DOWNLIGHT_C1000_BIT_SUPPORTED_VERSION = 1006;
    private static final int DOWNLIGHT_C1000_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int DOWNLIGHT_C1500 = 35;
    private static final int DOWNLIGHT_C1500_BIT_SUPPORTED_VERSION = 1006;
    private static final int DOWNLIGHT_C1500_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int DOWNLIGHT_C2500 = 36;
    private static final int DOWNLIGHT_C2500_BIT_SUPPORTED_VERSION = 1006;
    private static final int DOWNLIGHT_C2500_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    /**
     * DOWN_FHT42W, the TUMBLER codes, the EMERGENCY_CEILING codes and the DRIVEN_DOWN codes appear
     * only in the byte-array IsSupportedGrpBit. The string overload and IsSupportedPSensor have no
     * case for them and return false whatever the version.
     */
    private static final int DOWN_FHT42W = 97;
    private static final int DOWN_FHT42W_BIT_SUPPORTED_VERSION = 1000;
    private static final int DOWN_FHT42W_P_SENSOR_SUPPORTED_VERSION = 1000;
    private static final int DOWN_LIGHT_C4000 = 49;
    private static final int DOWN_LIGHT_C4000_BIT_SUPPORTED_VERSION = 1000;
    private static final int DOWN_LIGHT_C4000_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int DOWN_LIGHT_C7000 = 51;
    private static final int DOWN_LIGHT_C7000_BIT_SUPPORTED_VERSION = 1000;
    private static final int DOWN_LIGHT_C7000_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int DOWN_LIGHT_COB_C1500 = 56;
    private static final int DOWN_LIGHT_COB_C1500_BIT_SUPPORTED_VERSION = 1000;
    private static final int DOWN_LIGHT_COB_C1500_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int DOWN_LIGHT_COB_C2500 = 57;
    private static final int DOWN_LIGHT_COB_C2500_BIT_SUPPORTED_VERSION = 1000;
    private static final int DOWN_LIGHT_COB_C2500_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int DOWN_LIGHT_LN_100W_ONE = 53;
    private static final int DOWN_LIGHT_LN_100W_ONE_BIT_SUPPORTED_VERSION = 1008;
    private static final int DOWN_LIGHT_LN_100W_ONE_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int DOWN_LIGHT_LN_60W_ONE = 52;
    private static final int DOWN_LIGHT_LN_60W_ONE_BIT_SUPPORTED_VERSION = 1008;
    private static final int DOWN_LIGHT_LN_60W_ONE_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int DRIVEN_DOWN_C2000 = 89;
    private static final int DRIVEN_DOWN_C2000_BIT_SUPPORTED_VERSION = 1000;
    private static final int DRIVEN_DOWN_C2000_P_SENSOR_SUPPORTED_VERSION = 1000;
    private static final int DRIVEN_DOWN_LN_C2000 = 88;
    private static final int DRIVEN_DOWN_LN_C2000_BIT_SUPPORTED_VERSION = 1000;
    private static final int DRIVEN_DOWN_LN_C2000_P_SENSOR_SUPPORTED_VERSION = 1000;
    private static final int DRIVEN_SPOT_C2000 = 71;
    /**
     * With a threshold of 0 the byte-array check passes for every version, because a version code
     * built from two masked bytes is never negative. The string overload can still return false
     * here if the middle field is negative: "1.-1.0" parses to -1 * 1000 + 0 = -1000.
     */
    private static final int DRIVEN_SPOT_C2000_BIT_SUPPORTED_VERSION = 0;
    private static final int DRIVEN_SPOT_C2000_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int DRIVEN_SPOT_LN_C2000 = 70;
    /**
     * A threshold of 16 is met by any major of 1 or more (1 * 1000 + 0 = 1000 already exceeds it)
     * and, for major 0, only by minor 16 or above. Version bytes 0 and 15 give 15 and fail; 0 and
     * 16 pass.
     */
    private static final int DRIVEN_SPOT_LN_C2000_BIT_SUPPORTED_VERSION = 16;
    private static final int DRIVEN_SPOT_LN_C2000_P_SENSOR_SUPPORTED_VERSION = 2000;
    /**
     * The four emergency ceiling codes run from 99 to 102 and carry 1000 for both thresholds; only
     * the byte-array IsSupportedGrpBit compares against them.
     */
    private static final int EMERGENCY_CEILING_10 = 101;
    private static final int EMERGENCY_CEILING_10_BIT_SUPPORTED_VERSION = 1000;
    private static final int EMERGENCY_CEILING_10_P_SENSOR_SUPPORTED_VERSION = 1000;
    private static final int EMERGENCY_CEILING_12 = 102;
    private static final int EMERGENCY_CEILING_12_BIT_SUPPORTED_VERSION = 1000;
    private static final int EMERGENCY_CEILING_12_P_SENSOR_SUPPORTED_VERSION = 1000;
    private static final int EMERGENCY_CEILING_6 = 99;
    private static final int EMERGENCY_CEILING_6_BIT_SUPPORTED_VERSION = 1000;
    private static final int EMERGENCY_CEILING_6_P_SENSOR_SUPPORTED_VERSION = 1000;
    private static final int EMERGENCY_CEILING_8 = 100;
    private static final int EMERGENCY_CEILING_8_BIT_SUPPORTED_VERSION = 1000;
    private static final int EMERGENCY_CEILING_8_P_SENSOR_SUPPORTED_VERSION = 1000;
    /**
     * FHT24 and FHT32 need 1008 (major 1, minor 8) for group bits and 2000 for the P-sensor.
     * Version bytes 1 and 7 give 1007 and fail the first check.
     */
    private static final int FHT24 = 46;
    private static final int FHT24_BIT_SUPPORTED_VERSION = 1008;
    private static final int FHT24_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int FHT32 = 47;
    private static final int FHT32_BIT_SUPPORTED_VERSION = 1008;
    private static final int FHT32_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    /**
     * FLAT_FAN and CONTROLLABLE_AREA_LIGHT are among the few high codes that both
     * IsSupportedGrpBit overloads list. With a threshold of 1001, version 1.1 passes and 1.0
     * fails; CONTROLLABLE_AREA_LIGHT already passes at 1.0.
     */
    private static final int FLAT_FAN = 21221;
    private static final int FLAT_FAN_BIT_SUPPORTED_VERSION = 1001;
    private static final int FLAT_FAN_P_SENSOR_SUPPORTED_VERSION = 1001;
    private static final int FLAT_PLATE_FW20332 = 20332;
    private static final int FLAT_PLATE_FW20332_BIT_SUPPORTED_VERSION = 1000;
    private static final int FLAT_PLATE_FW20332_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 1000;
    private static final int FLAT_PLATE_FW20334 = 20334;
    private static final int FLAT_PLATE_FW20334_BIT_SUPPORTED_VERSION = 1000;
    private static final int FLAT_PLATE_FW20334_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 1000;
    private static final int FLAT_PLATE_FW21184 = 21184;
    private static final int FLAT_PLATE_FW21184_BIT_SUPPORTED_VERSION = 1000;
    private static final int FLAT_PLATE_FW21184_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 1000;
    private static final int FLAT_PLATE_WT_NIGHT_LIGHT_500MM = 43;
    private static final int FLAT_PLATE_WT_NIGHT_LIGHT_500MM_BIT_SUPPORTED_VERSION = 1008;
    private static final int FLAT_PLATE_WT_NIGHT_LIGHT_500MM_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int HIGH_DESIGN_RGB_12 = 25;
    private static final int HIGH_DESIGN_RGB_12_BIT_SUPPORTED_VERSION = 1003;
    private static final int HIGH_DESIGN_RGB_12_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int HIGH_DESIGN_RGB_8 = 24;
    private static final int HIGH_DESIGN_RGB_8_BIT_SUPPORTED_VERSION = 1003;
    private static final int HIGH_DESIGN_RGB_8_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int HIGH_DESIGN_SEALING_12 = 23;
    private static final int HIGH_DESIGN_SEALING_12_BIT_SUPPORTED_VERSION = 1003;
    private static final int HIGH_DESIGN_SEALING_12_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int HIGH_DESIGN_SEALING_8 = 22;
    private static final int HIGH_DESIGN_SEALING_8_BIT_SUPPORTED_VERSION = 1003;
    private static final int HIGH_DESIGN_SEALING_8_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    /**
     * HOME_EMERGENCY_DOWN is one of the FW-numbered codes checked only by the byte-array group-bit
     * method, where any version from 1.0 on is accepted.
     */
    private static final int HOME_EMERGENCY_DOWN = 21190;
    private static final int HOME_EMERGENCY_DOWN_BIT_SUPPORTED_VERSION = 1000;
    private static final int HOME_EMERGENCY_DOWN_P_SENSOR_SUPPORTED_VERSION = 1000;
    /**
     * The sensor and interface codes 27 to 30, and RC919 further down, carry 99999 for every
     * threshold, so the checks answer false for them unless the major byte reaches 100.
     */
    private static final int HUMAN_SENSOR = 28;
    private static final int HUMAN_SENSOR_BIT_SUPPORTED_VERSION = 99999;
    private static final int HUMAN_SENSOR_FOR_POUCH = 30;
    private static final int HUMAN_SENSOR_FOR_POUCH_BIT_SUPPORTED_VERSION = 99999;
    private static final int HUMAN_SENSOR_FOR_POUCH_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 99999;
    private static final int HUMAN_SENSOR_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 99999;
    private static final int ILLUMINANCE_SENSOR = 27;
    private static final int ILLUMINANCE_SENSOR_BIT_SUPPORTED_VERSION = 99999;
    private static final int ILLUMINANCE_SENSOR_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 99999;
    private static final int INDIRECT_LIGHTING_1200MM = 19;
    private static final int INDIRECT_LIGHTING_1200MM_BIT_SUPPORTED_VERSION = 1003;
    private static final int INDIRECT_LIGHTING_1200MM_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int INDIRECT_LIGHTING_600MM = 18;
    private static final int INDIRECT_LIGHTING_600MM_BIT_SUPPORTED_VERSION = 1003;
    private static final int INDIRECT_LIGHTING_600MM_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int LC611 = 11;
    private static final int LC611_BIT_SUPPORTED_VERSION = 1003;
    private static final int LC611_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int LC612 = 12;
    private static final int LC612_BIT_SUPPORTED_VERSION = 1003;
    private static final int LC612_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int LC613 = 13;
    private static final int LC613_BIT_SUPPORTED_VERSION = 1003;
    private static final int LC613_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int LC614 = 14;
    private static final int LC614_BIT_SUPPORTED_VERSION = 1003;
    private static final int LC614_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    /**
     * LC615 is the one code in the LC61x run with 99999 thresholds. IsSupportedPSensor lists it,
     * so an LC615 device reports no P-sensor support below major 100, while LC611 to LC614 pass at
     * 2000.
     */
    private static final int LC615 = 15;
    private static final int LC615_BIT_SUPPORTED_VERSION = 99999;
    private static final int LC615_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 99999;
    /**
     * Bit and P-sensor thresholds for this code are both 1002 (major 1, minor 2). The P-sensor
     * constant sits after the FW21185 entries, and both thresholds apply in IsSupportedGrpBit's
     * two overloads and in IsSupportedPSensor.
     */
    private static final int LEDLINE_COLOR_BLUETOOTH = 20349;
    private static final int LEDLINE_COLOR_BLUETOOTH_BIT_SUPPORTED_VERSION = 1002;
    private static final int LEDLINE_COLOR_BLUETOOTH_FW21185 = 21185;
    private static final int LEDLINE_COLOR_BLUETOOTH_FW21185_BIT_SUPPORTED_VERSION = 1000;
    private static final int LEDLINE_COLOR_BLUETOOTH_FW21185_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 1000;
    private static final int LEDLINE_COLOR_BLUETOOTH_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 1002;
    private static final int LEDSLIM_LN = 21189;
    private static final int LEDSLIM_LN_BIT_SUPPORTED_VERSION = 1001;
    private static final int LEDSLIM_LN_P_SENSOR_SUPPORTED_VERSION = 1001;
    /**
     * LED_LINE is the name the switches use for 20292. IsSupportedOta accepts it, group bits need
     * 3007 (major 3, minor 7) and the P-sensor needs 4000 (major 4, minor 0).
     * IsTYPE3_LED_LINE_0x01 also compares its deviceCode argument with this value.
     */
    private static final int LED_LINE = 20292;
    /**
     * LED_LINE_110W is one of the few 2xxxx codes listed in all three versioned checks, each with
     * a threshold of 1000.
     */
    private static final int LED_LINE_110W = 20350;
    private static final int LED_LINE_110W_BIT_SUPPORTED_VERSION = 1000;
    private static final int LED_LINE_110W_P_SENSOR_SUPPORTED_VERSION = 1000;
    /**
     * LED_LINE_20W appears only in the byte-array group-bit check; the string overload and the
     * P-sensor check return false for it.
     */
    private static final int LED_LINE_20W = 20351;
    private static final int LED_LINE_20W_BIT_SUPPORTED_VERSION = 1000;
    private static final int LED_LINE_20W_P_SENSOR_SUPPORTED_VERSION = 1000;
    private static final int LED_LINE_BIT_SUPPORTED_VERSION = 3007;
    private static final int LED_LINE_FW21186 = 21186;
    private static final int LED_LINE_FW21186_BIT_SUPPORTED_VERSION = 1000;
    private static final int LED_LINE_FW21186_P_SENSOR_SUPPORTED_VERSION = 1000;
    private static final int LED_LINE_FW21188 = 21188;
    private static final int LED_LINE_FW21188_BIT_SUPPORTED_VERSION = 1000;
    private static final int LED_LINE_FW21188_P_SENSOR_SUPPORTED_VERSION = 1000;
    private static final int LED_LINE_FW21220 = 21220;
    private static final int LED_LINE_FW21220_BIT_SUPPORTED_VERSION = 1000;
    private static final int LED_LINE_FW21220_P_SENSOR_SUPPORTED_VERSION = 1000;
    private static final int LED_LINE_P_SENSOR_SUPPORTED_VERSION = 4000;
    /**
     * Unlike the other thresholds this one is matched for equality, not as a minimum.
     * IsTYPE3_LED_LINE_0x01 is true only when major * 1000 + minor is exactly 5004, such as 5 and
     * 4; 5 and 5 give 5005 and do not match.
     */
    private static final int LED_LINE_TYPE3_BIT_VERSION = 5004;
    private static final int LED_SEALING_10 = 6;
    private static final int LED_SEALING_10_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_10_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_12 = 7;
    private static final int LED_SEALING_12_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_12_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_14 = 8;
    private static final int LED_SEALING_14_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_14_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    /**
     * The 2019 sealing series (64 to 67) needs 1000 for group bits and 2000 for the P-sensor. The
     * 2020 series from 75 onward needs 1003 and 2000.
     */
    private static final int LED_SEALING_2019_10 = 66;
    private static final int LED_SEALING_2019_10_BIT_SUPPORTED_VERSION = 1000;
    private static final int LED_SEALING_2019_10_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_2019_12 = 67;
    private static final int LED_SEALING_2019_12_BIT_SUPPORTED_VERSION = 1000;
    /**
     * IsSupportedPSensor reads this constant, under this exact name, for LED_SEALING_2019_12. Its
     * value of 2000 matches the other 2019 sealing P-sensor thresholds.
     */
    private static final int LED_SEALING_2019_12_P_SENSOR_SUPPORTED_VERSIO = 2000;
    private static final int LED_SEALING_2019_6 = 64;
    private static final int LED_SEALING_2019_6_BIT_SUPPORTED_VERSION = 1000;
    private static final int LED_SEALING_2019_6_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_2019_8 = 65;
    private static final int LED_SEALING_2019_8_BIT_SUPPORTED_VERSION = 1000;
    private static final int LED_SEALING_2019_8_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_2020_10 = 77;
    private static final int LED_SEALING_2020_10_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_2020_10_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_2020_12 = 78;
    private static final int LED_SEALING_2020_12_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_2020_12_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_2020_6 = 75;
    private static final int LED_SEALING_2020_6_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_2020_6_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_2020_8 = 76;
    private static final int LED_SEALING_2020_8_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_2020_8_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_2020_B_10 = 81;
    private static final int LED_SEALING_2020_B_10_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_2020_B_10_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_2020_B_12 = 82;
    private static final int LED_SEALING_2020_B_12_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_2020_B_12_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_2020_B_14 = 83;
    private static final int LED_SEALING_2020_B_14_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_2020_B_14_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_2020_B_6 = 79;
    private static final int LED_SEALING_2020_B_6_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_2020_B_6_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_2020_B_8 = 80;
    private static final int LED_SEALING_2020_B_8_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_2020_B_8_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_6 = 4;
    private static final int LED_SEALING_6_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_6_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_8 = 5;
    private static final int LED_SEALING_8_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_8_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_RGB_12 = 87;
    private static final int LED_SEALING_RGB_12_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_RGB_12_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_RGB_8 = 86;
    private static final int LED_SEALING_RGB_8_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_RGB_8_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_SPOT_14 = 85;
    private static final int LED_SEALING_SPOT_14_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_SPOT_14_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LED_SEALING_SPOT_8 = 84;
    private static final int LED_SEALING_SPOT_8_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SEALING_SPOT_8_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LED_SQUARE_450 = 26;
    private static final int LED_SQUARE_450_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SQUARE_450_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int LED_SQUARE_600 = 2;
    private static final int LED_SQUARE_600_BIT_SUPPORTED_VERSION = 1003;
    private static final int LED_SQUARE_600_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    // LED_TUBE and LED_LINE share the same device code
    private static final int LED_TUBE = 20292;
    /**
     * Because LED_TUBE equals LED_LINE, a switch can hold only one of the two as a case label. The
     * switches here use LED_LINE and its own thresholds, which hold the same 3007 and 4000 as
     * these LED_TUBE ones.
     */
    private static final int LED_TUBE_BIT_SUPPORTED_VERSION = 3007;
    private static final int LED_TUBE_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 4000;
    private static final int LIGHT_FOR_BT_DRIVER = 73;
    private static final int LIGHT_FOR_BT_DRIVER_BIT_SUPPORTED_VERSION = 1000;
    private static final int LIGHT_FOR_BT_DRIVER_FW21183 = 21183;
    private static final int LIGHT_FOR_BT_DRIVER_FW21183_BIT_SUPPORTED_VERSION = 1000;
    private static final int LIGHT_FOR_BT_DRIVER_FW21183_P_SENSOR_SUPPORTED_VERSION = 1000;
    private static final int LIGHT_FOR_BT_DRIVER_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int LIGHT_FOR_HIGH_CEILING = 72;
    private static final int LIGHT_FOR_HIGH_CEILING_BIT_SUPPORTED_VERSION = 1005;
    private static final int LIGHT_FOR_HIGH_CEILING_FW21180 = 21180;
    private static final int LIGHT_FOR_HIGH_CEILING_FW21180_BIT_SUPPORTED_VERSION = 1000;
    private static final int LIGHT_FOR_HIGH_CEILING_FW21180_P_SENSOR_SUPPORTED_VERSION = 1000;
    private static final int LIGHT_FOR_HIGH_CEILING_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int NEW_INDIRECT_LIGHT_1200MM = 42;
    private static final int NEW_INDIRECT_LIGHT_1200MM_BIT_SUPPORTED_VERSION = 1008;
    private static final int NEW_INDIRECT_LIGHT_1200MM_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int NEW_INDIRECT_LIGHT_1500MM = 62;
    private static final int NEW_INDIRECT_LIGHT_1500MM_BIT_SUPPORTED_VERSION = 1000;
    private static final int NEW_INDIRECT_LIGHT_1500MM_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int NEW_INDIRECT_LIGHT_300MM = 60;
    private static final int NEW_INDIRECT_LIGHT_300MM_BIT_SUPPORTED_VERSION = 1000;
    private static final int NEW_INDIRECT_LIGHT_300MM_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int NEW_INDIRECT_LIGHT_600MM = 41;
    private static final int NEW_INDIRECT_LIGHT_600MM_BIT_SUPPORTED_VERSION = 1008;
    private static final int NEW_INDIRECT_LIGHT_600MM_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int NEW_INDIRECT_LIGHT_900MM = 61;
    private static final int NEW_INDIRECT_LIGHT_900MM_BIT_SUPPORTED_VERSION = 1000;
    private static final int NEW_INDIRECT_LIGHT_900MM_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int NEW_INDIRECT_LIGHT_RGB_900MM = 63;
    /**
     * 1012 is major 1, minor 12, the highest minor among the 1xxx group-bit thresholds. Version
     * bytes 1 and 11 give 1011 and fail.
     */
    private static final int NEW_INDIRECT_LIGHT_RGB_900MM_BIT_SUPPORTED_VERSION = 1012;
    private static final int NEW_INDIRECT_LIGHT_RGB_900MM_P_SENSOR_SUPPORTED_VERSION = 2000;
    private static final int PHI450_LED_SEALING_10 = 37;
    private static final int PHI450_LED_SEALING_10_BIT_SUPPORTED_VERSION = 1005;
    private static final int PHI450_LED_SEALING_10_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int PHI450_LED_SEALING_12 = 38;
    private static final int PHI450_LED_SEALING_12_BIT_SUPPORTED_VERSION = 1005;
    private static final int PHI450_LED_SEALING_12_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int PHI450_LED_SEALING_6 = 9;
    private static final int PHI450_LED_SEALING_6_BIT_SUPPORTED_VERSION = 1003;
    private static final int PHI450_LED_SEALING_6_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int PHI450_LED_SEALING_8 = 10;
    private static final int PHI450_LED_SEALING_8_BIT_SUPPORTED_VERSION = 1003;
    private static final int PHI450_LED_SEALING_8_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int RC919 = 45;
    private static final int RC919_BIT_SUPPORTED_VERSION = 99999;
    private static final int RC919_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 99999;
    private static final int RGB = 20308;
    private static final int RGB_1200MM = 40;
    private static final int RGB_1200MM_BIT_SUPPORTED_VERSION = 1008;
    private static final int RGB_1200MM_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int RGB_600MM = 39;
    private static final int RGB_600MM_BIT_SUPPORTED_VERSION = 1008;
    private static final int RGB_600MM_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    /**
     * RGB needs 2005 for group bits and 3001 for the P-sensor. Its code 20308 is one above CCT's
     * 20307, so in the advertisement the low byte differs (0x54 against 0x53) while the high byte
     * 0x4F is shared.
     */
    private static final int RGB_BIT_SUPPORTED_VERSION = 2005;
    private static final int RGB_FW21182 = 21182;
    private static final int RGB_FW21182_BIT_SUPPORTED_VERSION = 1000;
    private static final int RGB_FW21182_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 1000;
    private static final int RGB_FW21192 = 21192;
    private static final int RGB_FW21192_BIT_SUPPORTED_VERSION = 1000;
    private static final int RGB_FW21192_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 1000;
    private static final int RGB_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 3001;
    private static final int SPOTLIGHT_C1500 = 31;
    private static final int SPOTLIGHT_C1500_BIT_SUPPORTED_VERSION = 1006;
    private static final int SPOTLIGHT_C1500_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int SPOTLIGHT_C2000 = 32;
    private static final int SPOTLIGHT_C2000_BIT_SUPPORTED_VERSION = 1006;
    private static final int SPOTLIGHT_C2000_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int SPOTLIGHT_C3000 = 33;
    private static final int SPOTLIGHT_C3000_BIT_SUPPORTED_VERSION = 1006;
    private static final int SPOTLIGHT_C3000_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int SPOT_LIGHT_C4000 = 48;
    private static final int SPOT_LIGHT_C4000_BIT_SUPPORTED_VERSION = 1000;
    private static final int SPOT_LIGHT_C4000_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int SPOT_LIGHT_C7000 = 50;
    private static final int SPOT_LIGHT_C7000_BIT_SUPPORTED_VERSION = 1000;
    private static final int SPOT_LIGHT_C7000_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int SPOT_LIGHT_COB_C1500 = 54;
    private static final int SPOT_LIGHT_COB_C1500_BIT_SUPPORTED_VERSION = 1000;
    private static final int SPOT_LIGHT_COB_C1500_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int SPOT_LIGHT_COB_C2500 = 55;
    private static final int SPOT_LIGHT_COB_C2500_BIT_SUPPORTED_VERSION = 1000;
    private static final int SPOT_LIGHT_COB_C2500_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int SPOT_LIGHT_LN_COLOR_100W = 44;
    private static final int SPOT_LIGHT_LN_COLOR_100W_BIT_SUPPORTED_VERSION = 1008;
    private static final int SPOT_LIGHT_LN_COLOR_100W_P_SENSOR_SUPPORTED_SUPPORTED_VERSION = 2000;
    private static final int TUMBLER_DOWN_DIFF_LOC_LN_C1000 = 92;
    private static final int TUMBLER_DOWN_DIFF_LOC_LN_C1000_BIT_SUPPORTED_VERSION = 1001;
    private static final int TUMBLER_DOWN_DIFF_LOC_LN_C1000_P_SENSOR_SUPPORTED_VERSION = 1001;
    private static final int TUMBLER_DOWN_DIFF_LOC_LN_C2500 = 91;
    private static final int TUMBLER_DOWN_DIFF_LOC_LN_C2500_BIT_SUPPORTED_VERSION = 1001;
    private static final int TUMBLER_DOWN_DIFF_LOC_LN_C2500_P_SENSOR_SUPPORTED_VERSION = 1001;
    private static final int TUMBLER_SPOT_LN_C1000 = 94;
    private static final int TUMBLER_SPOT_LN_C1000_BIT_SUPPORTED_VERSION = 1001;
    private static final int TUMBLER_SPOT_LN_C1000_P_SENSOR_SUPPORTED_VERSION = 1001;
    private static final int TUMBLER_SPOT_LN_C2500 = 93;
    private static final int TUMBLER_SPOT_LN_C2500_BIT_SUPPORTED_VERSION = 1000;
    private static final int TUMBLER_SPOT_LN_C2500_P_SENSOR_SUPPORTED_VERSION = 1000;


    /**
     * Checks from the advertised raw data whether the device firmware supports group bits.
     * Bytes 16-17 hold the device code (little endian), bytes 18-19 the version (major * 1000 + minor).
     */
    public static boolean IsSupportedGrpBit(byte[] bs) {
        // Indexes 16 to 19 are read below, so any array shorter than 20 bytes is rejected with
        // false after its hex dump is logged. A null array is not guarded and throws
        // NullPointerException at bs.length.
        if (bs.length < 20) {
            LogUtil.e(TAG,
                    "IsSupportedGrpBit:ERROR: Length is less than 20. Row = [" + BleUtil.bytesToHexString(bs) + "]");
            return false;
        }
        // Each byte is masked with 0xff before use because Java bytes are signed: a raw 0xE6 would
        // otherwise widen to -26 and set the upper bits. Since << and & bind tighter than |, this
        // is (b17 << 8) | b16; with byte 16 = 0x53 and byte 17 = 0x4F it yields 0x4F53 = 20307,
        // the CCT code.
        int deviceCode = (bs[17] & 0xff) << 8 | bs[16] & 0xff;
        // Ranges from 0 to 255255. Because the minor byte never exceeds 255, two different byte
        // pairs can never give the same code; for example, bytes 3 and 6 give 3006.
        int versionCode = (bs[18] & 0xff) * 1000 + (bs[19] & 0xff);
        // Each case returns at once, so the first matching device code decides. A code with no
        // case, including anything from unknown hardware, falls to the default and returns false
        // whatever its version.
        switch (deviceCode) {
            case CCT:
                return versionCode >= CCT_BIT_SUPPORTED_VERSION;
            case RGB:
                return versionCode >= RGB_BIT_SUPPORTED_VERSION;
            case LED_SQUARE_600:
                return versionCode >= LED_SQUARE_600_BIT_SUPPORTED_VERSION;
            case LED_SEALING_6:
                return versionCode >= LED_SEALING_6_BIT_SUPPORTED_VERSION;
            case LED_SEALING_8:
                return versionCode >= LED_SEALING_8_BIT_SUPPORTED_VERSION;
            case LED_SEALING_10:
                return versionCode >= LED_SEALING_10_BIT_SUPPORTED_VERSION;
            case LED_SEALING_12:
                return versionCode >= LED_SEALING_12_BIT_SUPPORTED_VERSION;
            case LED_SEALING_14:
                return versionCode >= LED_SEALING_14_BIT_SUPPORTED_VERSION;
            case PHI450_LED_SEALING_6:
                return versionCode >= PHI450_LED_SEALING_6_BIT_SUPPORTED_VERSION;
            case PHI450_LED_SEALING_8:
                return versionCode >= PHI450_LED_SEALING_8_BIT_SUPPORTED_VERSION;
            case LC611:
                return versionCode >= LC611_BIT_SUPPORTED_VERSION;
            case LC612:
                return versionCode >= LC612_BIT_SUPPORTED_VERSION;
            case LC613:
                return versionCode >= LC613_BIT_SUPPORTED_VERSION;
            case LC614:
                return versionCode >= LC614_BIT_SUPPORTED_VERSION;
            case INDIRECT_LIGHTING_600MM:
                return versionCode >= INDIRECT_LIGHTING_600MM_BIT_SUPPORTED_VERSION;
            case INDIRECT_LIGHTING_1200MM:
                return versionCode >= INDIRECT_LIGHTING_1200MM_BIT_SUPPORTED_VERSION;
            case DOWNLIGHT_60W:
                return versionCode >= DOWNLIGHT_60W_BIT_SUPPORTED_VERSION;
            case DOWNLIGHT_100W:
                return versionCode >= DOWNLIGHT_100W_BIT_SUPPORTED_VERSION;
            case HIGH_DESIGN_SEALING_8:
                return versionCode >= HIGH_DESIGN_SEALING_8_BIT_SUPPORTED_VERSION;
            case HIGH_DESIGN_SEALING_12:
                return versionCode >= HIGH_DESIGN_SEALING_12_BIT_SUPPORTED_VERSION;
            case HIGH_DESIGN_RGB_8:
                return versionCode >= HIGH_DESIGN_RGB_8_BIT_SUPPORTED_VERSION;
            case HIGH_DESIGN_RGB_12:
                return versionCode >= HIGH_DESIGN_RGB_12_BIT_SUPPORTED_VERSION;
            case LED_SQUARE_450:
                return versionCode >= LED_SQUARE_450_BIT_SUPPORTED_VERSION;
            case ILLUMINANCE_SENSOR:
                return versionCode >= ILLUMINANCE_SENSOR_BIT_SUPPORTED_VERSION;
            case HUMAN_SENSOR:
                return versionCode >= HUMAN_SENSOR_BIT_SUPPORTED_VERSION;
            case COMMUNICATION_INTERFACE:
                return versionCode >= COMMUNICATION_INTERFACE_BIT_SUPPORTED_VERSION;
            case HUMAN_SENSOR_FOR_POUCH:
                return versionCode >= HUMAN_SENSOR_FOR_POUCH_BIT_SUPPORTED_VERSION;
            case SPOTLIGHT_C1500:
                return versionCode >= SPOTLIGHT_C1500_BIT_SUPPORTED_VERSION;
            case SPOTLIGHT_C2000:
                return versionCode >= SPOTLIGHT_C2000_BIT_SUPPORTED_VERSION;
            case SPOTLIGHT_C3000:
                return versionCode >= SPOTLIGHT_C3000_BIT_SUPPORTED_VERSION;
            case DOWNLIGHT_C1000:
                return versionCode >= DOWNLIGHT_C1000_BIT_SUPPORTED_VERSION;
            case DOWNLIGHT_C1500:
                return versionCode >= DOWNLIGHT_C1500_BIT_SUPPORTED_VERSION;
            case DOWNLIGHT_C2500:
                return versionCode >= DOWNLIGHT_C2500_BIT_SUPPORTED_VERSION;
            case PHI450_LED_SEALING_10:
                return versionCode >= PHI450_LED_SEALING_10_BIT_SUPPORTED_VERSION;
            case PHI450_LED_SEALING_12:
                return versionCode >= PHI450_LED_SEALING_12_BIT_SUPPORTED_VERSION;
            case RGB_600MM:
                return versionCode >= RGB_600MM_BIT_SUPPORTED_VERSION;
            case RGB_1200MM:
                return versionCode >= RGB_1200MM_BIT_SUPPORTED_VERSION;
            case NEW_INDIRECT_LIGHT_600MM:
                return versionCode >= NEW_INDIRECT_LIGHT_600MM_BIT_SUPPORTED_VERSION;
            case NEW_INDIRECT_LIGHT_1200MM:
                return versionCode >= NEW_INDIRECT_LIGHT_1200MM_BIT_SUPPORTED_VERSION;
            case FLAT_PLATE_WT_NIGHT_LIGHT_500MM:
                return versionCode >= FLAT_PLATE_WT_NIGHT_LIGHT_500MM_BIT_SUPPORTED_VERSION;
            case SPOT_LIGHT_LN_COLOR_100W:
                return versionCode >= SPOT_LIGHT_LN_COLOR_100W_BIT_SUPPORTED_VERSION;
            case RC919:
                return versionCode >= RC919_BIT_SUPPORTED_VERSION;
            case FHT24:
                return versionCode >= FHT24_BIT_SUPPORTED_VERSION;
            case FHT32:
                return versionCode >= FHT32_BIT_SUPPORTED_VERSION;
            case SPOT_LIGHT_C4000:
                return versionCode >= SPOT_LIGHT_C4000_BIT_SUPPORTED_VERSION;
            case DOWN_LIGHT_C4000:
                return versionCode >= DOWN_LIGHT_C4000_BIT_SUPPORTED_VERSION;
            case SPOT_LIGHT_C7000:
                return versionCode >= SPOT_LIGHT_C7000_BIT_SUPPORTED_VERSION;
            case DOWN_LIGHT_C7000:
                return versionCode >= DOWN_LIGHT_C7000_BIT_SUPPORTED_VERSION;
            case DOWN_LIGHT_LN_60W_ONE:
                return versionCode >= DOWN_LIGHT_LN_60W_ONE_BIT_SUPPORTED_VERSION;
            case DOWN_LIGHT_LN_100W_ONE:
                return versionCode >= DOWN_LIGHT_LN_100W_ONE_BIT_SUPPORTED_VERSION;
            case SPOT_LIGHT_COB_C1500:
                return versionCode >= SPOT_LIGHT_COB_C1500_BIT_SUPPORTED_VERSION;
            case SPOT_LIGHT_COB_C2500:
                return versionCode >= SPOT_LIGHT_COB_C2500_BIT_SUPPORTED_VERSION;
            case DOWN_LIGHT_COB_C1500:
                return versionCode >= DOWN_LIGHT_COB_C1500_BIT_SUPPORTED_VERSION;
            case DOWN_LIGHT_COB_C2500:
                return versionCode >= DOWN_LIGHT_COB_C2500_BIT_SUPPORTED_VERSION;
            case NEW_INDIRECT_LIGHT_300MM:
                return versionCode >= NEW_INDIRECT_LIGHT_300MM_BIT_SUPPORTED_VERSION;
            case NEW_INDIRECT_LIGHT_900MM:
                return versionCode >= NEW_INDIRECT_LIGHT_900MM_BIT_SUPPORTED_VERSION;
            case NEW_INDIRECT_LIGHT_1500MM:
                return versionCode >= NEW_INDIRECT_LIGHT_1500MM_BIT_SUPPORTED_VERSION;
            case NEW_INDIRECT_LIGHT_RGB_900MM:
                return versionCode >= NEW_INDIRECT_LIGHT_RGB_900MM_BIT_SUPPORTED_VERSION;
            case LED_SEALING_2019_6:
                return versionCode >= LED_SEALING_2019_6_BIT_SUPPORTED_VERSION;
            case LED_SEALING_2019_8:
                return versionCode >= LED_SEALING_2019_8_BIT_SUPPORTED_VERSION;
            case LED_SEALING_2019_10:
                return versionCode >= LED_SEALING_2019_10_BIT_SUPPORTED_VERSION;
            case LED_SEALING_2019_12:
                return versionCode >= LED_SEALING_2019_12_BIT_SUPPORTED_VERSION;
            case DONGLE_CCT:
                return versionCode >= DONGLE_CCT_BIT_SUPPORTED_VERSION;
            case DONGLE_RGB:
                return versionCode >= DONGLE_RGB_BIT_SUPPORTED_VERSION;
            // The two driven spot codes have the smallest thresholds in this switch, 16 and 0, so
            // nearly every version passes here even though their P-sensor thresholds are 2000.
            case DRIVEN_SPOT_LN_C2000:
                return versionCode >= DRIVEN_SPOT_LN_C2000_BIT_SUPPORTED_VERSION;
            case DRIVEN_SPOT_C2000:
                return versionCode >= DRIVEN_SPOT_C2000_BIT_SUPPORTED_VERSION;
            case LIGHT_FOR_HIGH_CEILING:
                return versionCode >= LIGHT_FOR_HIGH_CEILING_BIT_SUPPORTED_VERSION;
            case LIGHT_FOR_BT_DRIVER:
                return versionCode >= LIGHT_FOR_BT_DRIVER_BIT_SUPPORTED_VERSION;
            case BT_DONGLE:
                return versionCode >= BT_DONGLE_BIT_SUPPORTED_VERSION;
            case LED_SEALING_2020_6:
                return versionCode >= LED_SEALING_2020_6_BIT_SUPPORTED_VERSION;
            case LED_SEALING_2020_8:
                return versionCode >= LED_SEALING_2020_8_BIT_SUPPORTED_VERSION;
            case LED_SEALING_2020_10:
                return versionCode >= LED_SEALING_2020_10_BIT_SUPPORTED_VERSION;
            case LED_SEALING_2020_12:
                return versionCode >= LED_SEALING_2020_12_BIT_SUPPORTED_VERSION;
            case LED_SEALING_2020_B_6:
                return versionCode >= LED_SEALING_2020_B_6_BIT_SUPPORTED_VERSION;
            case LED_SEALING_2020_B_8:
                return versionCode >= LED_SEALING_2020_B_8_BIT_SUPPORTED_VERSION;
            case LED_SEALING_2020_B_10:
                return versionCode >= LED_SEALING_2020_B_10_BIT_SUPPORTED_VERSION;
            case LED_SEALING_2020_B_12:
                return versionCode >= LED_SEALING_2020_B_12_BIT_SUPPORTED_VERSION;
            case LED_SEALING_2020_B_14:
                return versionCode >= LED_SEALING_2020_B_14_BIT_SUPPORTED_VERSION;
            case LED_SEALING_SPOT_8:
                return versionCode >= LED_SEALING_SPOT_8_BIT_SUPPORTED_VERSION;
            case LED_SEALING_SPOT_14:
                return versionCode >= LED_SEALING_SPOT_14_BIT_SUPPORTED_VERSION;
            case LED_SEALING_RGB_8:
                return versionCode >= LED_SEALING_RGB_8_BIT_SUPPORTED_VERSION;
            case LED_SEALING_RGB_12:
                return versionCode >= LED_SEALING_RGB_12_BIT_SUPPORTED_VERSION;
            case DRIVEN_DOWN_LN_C2000:
                return versionCode >= DRIVEN_DOWN_LN_C2000_BIT_SUPPORTED_VERSION;
            case DRIVEN_DOWN_C2000:
                return versionCode >= DRIVEN_DOWN_C2000_BIT_SUPPORTED_VERSION;
            case TUMBLER_DOWN_DIFF_LOC_LN_C2500:
                return versionCode >= TUMBLER_DOWN_DIFF_LOC_LN_C2500_BIT_SUPPORTED_VERSION;
            case TUMBLER_DOWN_DIFF_LOC_LN_C1000:
                return versionCode >= TUMBLER_DOWN_DIFF_LOC_LN_C1000_BIT_SUPPORTED_VERSION;
            case TUMBLER_SPOT_LN_C2500:
                return versionCode >= TUMBLER_SPOT_LN_C2500_BIT_SUPPORTED_VERSION;
            case TUMBLER_SPOT_LN_C1000:
                return versionCode >= TUMBLER_SPOT_LN_C1000_BIT_SUPPORTED_VERSION;
            case DOWN_FHT42W:
                return versionCode >= DOWN_FHT42W_BIT_SUPPORTED_VERSION;
            case EMERGENCY_CEILING_6:
                return versionCode >= EMERGENCY_CEILING_6_BIT_SUPPORTED_VERSION;
            case EMERGENCY_CEILING_8:
                return versionCode >= EMERGENCY_CEILING_8_BIT_SUPPORTED_VERSION;
            case EMERGENCY_CEILING_10:
                return versionCode >= EMERGENCY_CEILING_10_BIT_SUPPORTED_VERSION;
            case EMERGENCY_CEILING_12:
                return versionCode >= EMERGENCY_CEILING_12_BIT_SUPPORTED_VERSION;
            // This case also answers for LED_TUBE devices, which advertise the same 20292.
            case LED_LINE:
                return versionCode >= LED_LINE_BIT_SUPPORTED_VERSION;
            case FLAT_PLATE_FW20332:
                return versionCode >= FLAT_PLATE_FW20332_BIT_SUPPORTED_VERSION;
            case FLAT_PLATE_FW20334:
                return versionCode >= FLAT_PLATE_FW20334_BIT_SUPPORTED_VERSION;
            case LEDLINE_COLOR_BLUETOOTH:
                return versionCode >= LEDLINE_COLOR_BLUETOOTH_BIT_SUPPORTED_VERSION;
            case LED_LINE_110W:
                return versionCode >= LED_LINE_110W_BIT_SUPPORTED_VERSION;
            case LED_LINE_20W:
                return versionCode >= LED_LINE_20W_BIT_SUPPORTED_VERSION;
            case LIGHT_FOR_HIGH_CEILING_FW21180:
                return versionCode >= LIGHT_FOR_HIGH_CEILING_FW21180_BIT_SUPPORTED_VERSION;
            case CCT_FW21181:
                return versionCode >= CCT_FW21181_BIT_SUPPORTED_VERSION;
            case RGB_FW21182:
                return versionCode >= RGB_FW21182_BIT_SUPPORTED_VERSION;
            case LIGHT_FOR_BT_DRIVER_FW21183:
                return versionCode >= LIGHT_FOR_BT_DRIVER_FW21183_BIT_SUPPORTED_VERSION;
            case FLAT_PLATE_FW21184:
                return versionCode >= FLAT_PLATE_FW21184_BIT_SUPPORTED_VERSION;
            case LEDLINE_COLOR_BLUETOOTH_FW21185:
                return versionCode >= LEDLINE_COLOR_BLUETOOTH_FW21185_BIT_SUPPORTED_VERSION;
            case LED_LINE_FW21186:
                return versionCode >= LED_LINE_FW21186_BIT_SUPPORTED_VERSION;
            case LED_LINE_FW21188:
                return versionCode >= LED_LINE_FW21188_BIT_SUPPORTED_VERSION;
            case LEDSLIM_LN:
                return versionCode >= LEDSLIM_LN_BIT_SUPPORTED_VERSION;
            case HOME_EMERGENCY_DOWN:
                return versionCode >= HOME_EMERGENCY_DOWN_BIT_SUPPORTED_VERSION;
            case CCT_FW21191:
                return versionCode >= CCT_FW21191_BIT_SUPPORTED_VERSION;
            case RGB_FW21192:
                return versionCode >= RGB_FW21192_BIT_SUPPORTED_VERSION;
            case CCT_FW21193:
                return versionCode >= CCT_FW21193_BIT_SUPPORTED_VERSION;
            case LED_LINE_FW21220:
                return versionCode >= LED_LINE_FW21220_BIT_SUPPORTED_VERSION;
            case FLAT_FAN:
                return versionCode >= FLAT_FAN_BIT_SUPPORTED_VERSION;
            case CONTROLLABLE_AREA_LIGHT:
                return versionCode >= CONTROLLABLE_AREA_LIGHT_BIT_SUPPORTED_VERSION;
            default:
                return false;
        }
    }

    /**
     * Checks from a version string "x.major.minor" whether the device firmware supports group bits.
     */
    public static boolean IsSupportedGrpBit(int productCode, String version) {
        // The split and both parses sit inside the try, so a null version, fewer than three dotted
        // fields or a non-numeric field all end in the catch and return false instead of throwing.
        try {
            // The regex \\. splits on literal dots. Only parts[1] and parts[2] are used: for
            // "1.3.6" the leading 1 is ignored and versionCode = 3 * 1000 + 6 = 3006. Any fields
            // after the third are ignored too.
            String[] parts = version.split("\\.");
            // Integer multiplication wraps silently, so a middle field above 2147483 overflows int
            // and the comparison runs on the wrapped, possibly negative, value. Minor fields of
            // 1000 or more are allowed here, unlike in the byte reader.
            int versionCode = Integer.parseInt(parts[1]) * 1000 + Integer.parseInt(parts[2]);
            // productCode is compared with the same device-code constants as the byte-array
            // overload (CCT is 20307 here too), but this switch lists fewer codes. LED_LINE_20W,
            // the TUMBLER, EMERGENCY_CEILING and DRIVEN_DOWN codes, DOWN_FHT42W and the
            // FW-numbered codes have no case and return false.
            switch (productCode) {
                case LED_SQUARE_600:
                    return versionCode >= LED_SQUARE_600_BIT_SUPPORTED_VERSION;
                case LED_LINE:
                    return versionCode >= LED_LINE_BIT_SUPPORTED_VERSION;
                case CCT:
                    return versionCode >= CCT_BIT_SUPPORTED_VERSION;
                case RGB:
                    return versionCode >= RGB_BIT_SUPPORTED_VERSION;
                case LEDLINE_COLOR_BLUETOOTH:
                    return versionCode >= LEDLINE_COLOR_BLUETOOTH_BIT_SUPPORTED_VERSION;
                case LED_LINE_110W:
                    return versionCode >= LED_LINE_110W_BIT_SUPPORTED_VERSION;
                case FLAT_FAN:
                    return versionCode >= FLAT_FAN_BIT_SUPPORTED_VERSION;
                case CONTROLLABLE_AREA_LIGHT:
                    return versionCode >= CONTROLLABLE_AREA_LIGHT_BIT_SUPPORTED_VERSION;
                case LED_SEALING_6:
                    return versionCode >= LED_SEALING_6_BIT_SUPPORTED_VERSION;
                case LED_SEALING_8:
                    return versionCode >= LED_SEALING_8_BIT_SUPPORTED_VERSION;
                case LED_SEALING_10:
                    return versionCode >= LED_SEALING_10_BIT_SUPPORTED_VERSION;
                case LED_SEALING_12:
                    return versionCode >= LED_SEALING_12_BIT_SUPPORTED_VERSION;
                case LED_SEALING_14:
                    return versionCode >= LED_SEALING_14_BIT_SUPPORTED_VERSION;
                case PHI450_LED_SEALING_6:
                    return versionCode >= PHI450_LED_SEALING_6_BIT_SUPPORTED_VERSION;
                case PHI450_LED_SEALING_8:
                    return versionCode >= PHI450_LED_SEALING_8_BIT_SUPPORTED_VERSION;
                case LC611:
                    return versionCode >= LC611_BIT_SUPPORTED_VERSION;
                case LC612:
                    return versionCode >= LC612_BIT_SUPPORTED_VERSION;
                case LC613:
                    return versionCode >= LC613_BIT_SUPPORTED_VERSION;
                case LC614:
                    return versionCode >= LC614_BIT_SUPPORTED_VERSION;
                case INDIRECT_LIGHTING_600MM:
                    return versionCode >= INDIRECT_LIGHTING_600MM_BIT_SUPPORTED_VERSION;
                case INDIRECT_LIGHTING_1200MM:
                    return versionCode >= INDIRECT_LIGHTING_1200MM_BIT_SUPPORTED_VERSION;
                case DOWNLIGHT_60W:
                    return versionCode >= DOWNLIGHT_60W_BIT_SUPPORTED_VERSION;
                case DOWNLIGHT_100W:
                    return versionCode >= DOWNLIGHT_100W_BIT_SUPPORTED_VERSION;
                case HIGH_DESIGN_SEALING_8:
                    return versionCode >= HIGH_DESIGN_SEALING_8_BIT_SUPPORTED_VERSION;
                case HIGH_DESIGN_SEALING_12:
                    return versionCode >= HIGH_DESIGN_SEALING_12_BIT_SUPPORTED_VERSION;
                case HIGH_DESIGN_RGB_8:
                    return versionCode >= HIGH_DESIGN_RGB_8_BIT_SUPPORTED_VERSION;
                case HIGH_DESIGN_RGB_12:
                    return versionCode >= HIGH_DESIGN_RGB_12_BIT_SUPPORTED_VERSION;
                case LED_SQUARE_450:
                    return versionCode >= LED_SQUARE_450_BIT_SUPPORTED_VERSION;
                case ILLUMINANCE_SENSOR:
                    return versionCode >= ILLUMINANCE_SENSOR_BIT_SUPPORTED_VERSION;
                case HUMAN_SENSOR:
                    return versionCode >= HUMAN_SENSOR_BIT_SUPPORTED_VERSION;
                case COMMUNICATION_INTERFACE:
                    return versionCode >= COMMUNICATION_INTERFACE_BIT_SUPPORTED_VERSION;
                case HUMAN_SENSOR_FOR_POUCH:
                    return versionCode >= HUMAN_SENSOR_FOR_POUCH_BIT_SUPPORTED_VERSION;
                case SPOTLIGHT_C1500:
                    return versionCode >= SPOTLIGHT_C1500_BIT_SUPPORTED_VERSION;
                case SPOTLIGHT_C2000:
                    return versionCode >= SPOTLIGHT_C2000_BIT_SUPPORTED_VERSION;
                case SPOTLIGHT_C3000:
                    return versionCode >= SPOTLIGHT_C3000_BIT_SUPPORTED_VERSION;
                case DOWNLIGHT_C1000:
                    return versionCode >= DOWNLIGHT_C1000_BIT_SUPPORTED_VERSION;
                case DOWNLIGHT_C1500:
                    return versionCode >= DOWNLIGHT_C1500_BIT_SUPPORTED_VERSION;
                case DOWNLIGHT_C2500:
                    return versionCode >= DOWNLIGHT_C2500_BIT_SUPPORTED_VERSION;
                case PHI450_LED_SEALING_10:
                    return versionCode >= PHI450_LED_SEALING_10_BIT_SUPPORTED_VERSION;
                case PHI450_LED_SEALING_12:
                    return versionCode >= PHI450_LED_SEALING_12_BIT_SUPPORTED_VERSION;
                case RGB_600MM:
                    return versionCode >= RGB_600MM_BIT_SUPPORTED_VERSION;
                case RGB_1200MM:
                    return versionCode >= RGB_1200MM_BIT_SUPPORTED_VERSION;
                case NEW_INDIRECT_LIGHT_600MM:
                    return versionCode >= NEW_INDIRECT_LIGHT_600MM_BIT_SUPPORTED_VERSION;
                case NEW_INDIRECT_LIGHT_1200MM:
                    return versionCode >= NEW_INDIRECT_LIGHT_1200MM_BIT_SUPPORTED_VERSION;
                case FLAT_PLATE_WT_NIGHT_LIGHT_500MM:
                    return versionCode >= FLAT_PLATE_WT_NIGHT_LIGHT_500MM_BIT_SUPPORTED_VERSION;
                case SPOT_LIGHT_LN_COLOR_100W:
                    return versionCode >= SPOT_LIGHT_LN_COLOR_100W_BIT_SUPPORTED_VERSION;
                case RC919:
                    return versionCode >= RC919_BIT_SUPPORTED_VERSION;
                case FHT24:
                    return versionCode >= FHT24_BIT_SUPPORTED_VERSION;
                case FHT32:
                    return versionCode >= FHT32_BIT_SUPPORTED_VERSION;
                case SPOT_LIGHT_C4000:
                    return versionCode >= SPOT_LIGHT_C4000_BIT_SUPPORTED_VERSION;
                case DOWN_LIGHT_C4000:
                    return versionCode >= DOWN_LIGHT_C4000_BIT_SUPPORTED_VERSION;
                case SPOT_LIGHT_C7000:
                    return versionCode >= SPOT_LIGHT_C7000_BIT_SUPPORTED_VERSION;
                case DOWN_LIGHT_C7000:
                    return versionCode >= DOWN_LIGHT_C7000_BIT_SUPPORTED_VERSION;
                case DOWN_LIGHT_LN_60W_ONE:
                    return versionCode >= DOWN_LIGHT_LN_60W_ONE_BIT_SUPPORTED_VERSION;
                case DOWN_LIGHT_LN_100W_ONE:
                    return versionCode >= DOWN_LIGHT_LN_100W_ONE_BIT_SUPPORTED_VERSION;
                case SPOT_LIGHT_COB_C1500:
                    return versionCode >= SPOT_LIGHT_COB_C1500_BIT_SUPPORTED_VERSION;
                case SPOT_LIGHT_COB_C2500:
                    return versionCode >= SPOT_LIGHT_COB_C2500_BIT_SUPPORTED_VERSION;
                case DOWN_LIGHT_COB_C1500:
                    return versionCode >= DOWN_LIGHT_COB_C1500_BIT_SUPPORTED_VERSION;
                case DOWN_LIGHT_COB_C2500:
                    return versionCode >= DOWN_LIGHT_COB_C2500_BIT_SUPPORTED_VERSION;
                case NEW_INDIRECT_LIGHT_300MM:
                    return versionCode >= NEW_INDIRECT_LIGHT_300MM_BIT_SUPPORTED_VERSION;
                case NEW_INDIRECT_LIGHT_900MM:
                    return versionCode >= NEW_INDIRECT_LIGHT_900MM_BIT_SUPPORTED_VERSION;
                case NEW_INDIRECT_LIGHT_1500MM:
                    return versionCode >= NEW_INDIRECT_LIGHT_1500MM_BIT_SUPPORTED_VERSION;
                case NEW_INDIRECT_LIGHT_RGB_900MM:
                    return versionCode >= NEW_INDIRECT_LIGHT_RGB_900MM_BIT_SUPPORTED_VERSION;
                case LED_SEALING_2019_6:
                    return versionCode >= LED_SEALING_2019_6_BIT_SUPPORTED_VERSION;
                case LED_SEALING_2019_8:
                    return versionCode >= LED_SEALING_2019_8_BIT_SUPPORTED_VERSION;
                case LED_SEALING_2019_10:
                    return versionCode >= LED_SEALING_2019_10_BIT_SUPPORTED_VERSION;
                case LED_SEALING_2019_12:
                    return versionCode >= LED_SEALING_2019_12_BIT_SUPPORTED_VERSION;
                case DONGLE_CCT:
                    return versionCode >= DONGLE_CCT_BIT_SUPPORTED_VERSION;
                case DONGLE_RGB:
                    return versionCode >= DONGLE_RGB_BIT_SUPPORTED_VERSION;
                case DRIVEN_SPOT_LN_C2000:
                    return versionCode >= DRIVEN_SPOT_LN_C2000_BIT_SUPPORTED_VERSION;
                case DRIVEN_SPOT_C2000:
                    return versionCode >= DRIVEN_SPOT_C2000_BIT_SUPPORTED_VERSION;
                case LIGHT_FOR_HIGH_CEILING:
                    return versionCode >= LIGHT_FOR_HIGH_CEILING_BIT_SUPPORTED_VERSION;
                case LIGHT_FOR_BT_DRIVER:
                    return versionCode >= LIGHT_FOR_BT_DRIVER_BIT_SUPPORTED_VERSION;
                case BT_DONGLE:
                    return versionCode >= BT_DONGLE_BIT_SUPPORTED_VERSION;
                case LED_SEALING_2020_6:
                    return versionCode >= LED_SEALING_2020_6_BIT_SUPPORTED_VERSION;
                case LED_SEALING_2020_8:
                    return versionCode >= LED_SEALING_2020_8_BIT_SUPPORTED_VERSION;
                case LED_SEALING_2020_10:
                    return versionCode >= LED_SEALING_2020_10_BIT_SUPPORTED_VERSION;
                case LED_SEALING_2020_12:
                    return versionCode >= LED_SEALING_2020_12_BIT_SUPPORTED_VERSION;
                case LED_SEALING_2020_B_6:
                    return versionCode >= LED_SEALING_2020_B_6_BIT_SUPPORTED_VERSION;
                case LED_SEALING_2020_B_8:
                    return versionCode >= LED_SEALING_2020_B_8_BIT_SUPPORTED_VERSION;
                case LED_SEALING_2020_B_10:
                    return versionCode >= LED_SEALING_2020_B_10_BIT_SUPPORTED_VERSION;
                case LED_SEALING_2020_B_12:
                    return versionCode >= LED_SEALING_2020_B_12_BIT_SUPPORTED_VERSION;
                case LED_SEALING_2020_B_14:
                    return versionCode >= LED_SEALING_2020_B_14_BIT_SUPPORTED_VERSION;
                case LED_SEALING_SPOT_8:
                    return versionCode >= LED_SEALING_SPOT_8_BIT_SUPPORTED_VERSION;
                case LED_SEALING_SPOT_14:
                    return versionCode >= LED_SEALING_SPOT_14_BIT_SUPPORTED_VERSION;
                case LED_SEALING_RGB_8:
                    return versionCode >= LED_SEALING_RGB_8_BIT_SUPPORTED_VERSION;
                case LED_SEALING_RGB_12:
                    return versionCode >= LED_SEALING_RGB_12_BIT_SUPPORTED_VERSION;
                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decides by device code alone: version bytes 18 and 19 are never read, yet the array must
     * still be at least 20 bytes long to get past the guard. True only for 20292 (LED_LINE, and
     * therefore LED_TUBE), CCT (20307) and RGB (20308); a CCT_FW21181 device, for instance,
     * returns false.
     */
    public static boolean IsSupportedOta(byte[] bs) {
        if (bs.length < 20) {
            LogUtil.e(TAG, "IsSupportedOta:ERROR: Length is less than 20. Row = [" + BleUtil.bytesToHexString(bs) + "]");
            return false;
        }
        int deviceCode = (bs[17] & 0xff) << 8 | bs[16] & 0xff;
        return deviceCode == LED_LINE || deviceCode == CCT || deviceCode == RGB;
    }

    /**
     * Checks from the advertised raw data whether the device firmware supports the P-sensor.
     */
    public static boolean IsSupportedPSensor(byte[] bs) {
        // Same 20-byte guard as IsSupportedGrpBit. A rejected array gets only this error line,
        // because the return comes before the debug log below.
        if (bs.length < 20) {
            LogUtil.e(TAG,
                    "IsSupportedPSensor:ERROR: Length is less than 20. Row = [" + BleUtil.bytesToHexString(bs) + "]");
            return false;
        }
        int deviceCode = (bs[17] & 0xff) << 8 | bs[16] & 0xff;
        int versionCode = (bs[18] & 0xff) * 1000 + (bs[19] & 0xff);
        // Declared without a value. Every case and the default assign it before their break, which
        // Java's definite-assignment rule requires for the log and return that follow.
        boolean isSupported;
        // Unlike IsSupportedGrpBit, this switch breaks out rather than returning, so one debug
        // line covers every outcome. Its case list differs: LC615 is present, while FLAT_FAN,
        // CONTROLLABLE_AREA_LIGHT, LED_LINE_20W, the TUMBLER, EMERGENCY_CEILING and DRIVEN_DOWN
        // codes and the FW-numbered codes are absent and reach the default.
        switch (deviceCode) {
            case LED_SQUARE_600:
                isSupported = versionCode >= LED_SQUARE_600_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            // For 20292 the P-sensor needs 4000. Bytes 4 and 0 give 4000 and pass; bytes 3 and 9
            // give 3009, which already passes the 3007 group-bit check but fails here.
            case LED_LINE:
                isSupported = versionCode >= LED_LINE_P_SENSOR_SUPPORTED_VERSION;
                break;
            // CCT needs 4004 here against 3006 for group bits, so a CCT at version bytes 4 and 3
            // (4003) has group bits but no P-sensor.
            case CCT:
                isSupported = versionCode >= CCT_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case RGB:
                isSupported = versionCode >= RGB_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case LEDLINE_COLOR_BLUETOOTH:
                isSupported = versionCode >= LEDLINE_COLOR_BLUETOOTH_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case LED_LINE_110W:
                isSupported = versionCode >= LED_LINE_110W_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_6:
                isSupported = versionCode >= LED_SEALING_6_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case LED_SEALING_8:
                isSupported = versionCode >= LED_SEALING_8_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case LED_SEALING_10:
                isSupported = versionCode >= LED_SEALING_10_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case LED_SEALING_12:
                isSupported = versionCode >= LED_SEALING_12_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case LED_SEALING_14:
                isSupported = versionCode >= LED_SEALING_14_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case PHI450_LED_SEALING_6:
                isSupported = versionCode >= PHI450_LED_SEALING_6_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case PHI450_LED_SEALING_8:
                isSupported = versionCode >= PHI450_LED_SEALING_8_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case LC611:
                isSupported = versionCode >= LC611_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case LC612:
                isSupported = versionCode >= LC612_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case LC613:
                isSupported = versionCode >= LC613_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case LC614:
                isSupported = versionCode >= LC614_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case LC615:
                isSupported = versionCode >= LC615_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case INDIRECT_LIGHTING_600MM:
                isSupported = versionCode >= INDIRECT_LIGHTING_600MM_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case INDIRECT_LIGHTING_1200MM:
                isSupported = versionCode >= INDIRECT_LIGHTING_1200MM_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case DOWNLIGHT_60W:
                isSupported = versionCode >= DOWNLIGHT_60W_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case DOWNLIGHT_100W:
                isSupported = versionCode >= DOWNLIGHT_100W_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case HIGH_DESIGN_SEALING_8:
                isSupported = versionCode >= HIGH_DESIGN_SEALING_8_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case HIGH_DESIGN_SEALING_12:
                isSupported = versionCode >= HIGH_DESIGN_SEALING_12_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case HIGH_DESIGN_RGB_8:
                isSupported = versionCode >= HIGH_DESIGN_RGB_8_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case HIGH_DESIGN_RGB_12:
                isSupported = versionCode >= HIGH_DESIGN_RGB_12_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case LED_SQUARE_450:
                isSupported = versionCode >= LED_SQUARE_450_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case ILLUMINANCE_SENSOR:
                isSupported = versionCode >= ILLUMINANCE_SENSOR_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case HUMAN_SENSOR:
                isSupported = versionCode >= HUMAN_SENSOR_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case COMMUNICATION_INTERFACE:
                isSupported = versionCode >= COMMUNICATION_INTERFACE_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case HUMAN_SENSOR_FOR_POUCH:
                isSupported = versionCode >= HUMAN_SENSOR_FOR_POUCH_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case SPOTLIGHT_C1500:
                isSupported = versionCode >= SPOTLIGHT_C1500_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case SPOTLIGHT_C2000:
                isSupported = versionCode >= SPOTLIGHT_C2000_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case SPOTLIGHT_C3000:
                isSupported = versionCode >= SPOTLIGHT_C3000_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case DOWNLIGHT_C1000:
                isSupported = versionCode >= DOWNLIGHT_C1000_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case DOWNLIGHT_C1500:
                isSupported = versionCode >= DOWNLIGHT_C1500_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case DOWNLIGHT_C2500:
                isSupported = versionCode >= DOWNLIGHT_C2500_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case PHI450_LED_SEALING_10:
                isSupported = versionCode >= PHI450_LED_SEALING_10_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case PHI450_LED_SEALING_12:
                isSupported = versionCode >= PHI450_LED_SEALING_12_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case RGB_600MM:
                isSupported = versionCode >= RGB_600MM_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case RGB_1200MM:
                isSupported = versionCode >= RGB_1200MM_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case NEW_INDIRECT_LIGHT_600MM:
                isSupported = versionCode >= NEW_INDIRECT_LIGHT_600MM_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case NEW_INDIRECT_LIGHT_1200MM:
                isSupported = versionCode >= NEW_INDIRECT_LIGHT_1200MM_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case FLAT_PLATE_WT_NIGHT_LIGHT_500MM:
                isSupported = versionCode >= FLAT_PLATE_WT_NIGHT_LIGHT_500MM_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case SPOT_LIGHT_LN_COLOR_100W:
                isSupported = versionCode >= SPOT_LIGHT_LN_COLOR_100W_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case RC919:
                isSupported = versionCode >= RC919_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case FHT24:
                isSupported = versionCode >= FHT24_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case FHT32:
                isSupported = versionCode >= FHT32_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case SPOT_LIGHT_C4000:
                isSupported = versionCode >= SPOT_LIGHT_C4000_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case DOWN_LIGHT_C4000:
                isSupported = versionCode >= DOWN_LIGHT_C4000_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case SPOT_LIGHT_C7000:
                isSupported = versionCode >= SPOT_LIGHT_C7000_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case DOWN_LIGHT_C7000:
                isSupported = versionCode >= DOWN_LIGHT_C7000_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case DOWN_LIGHT_LN_60W_ONE:
                isSupported = versionCode >= DOWN_LIGHT_LN_60W_ONE_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case DOWN_LIGHT_LN_100W_ONE:
                isSupported = versionCode >= DOWN_LIGHT_LN_100W_ONE_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case SPOT_LIGHT_COB_C1500:
                isSupported = versionCode >= SPOT_LIGHT_COB_C1500_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case SPOT_LIGHT_COB_C2500:
                isSupported = versionCode >= SPOT_LIGHT_COB_C2500_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case DOWN_LIGHT_COB_C1500:
                isSupported = versionCode >= DOWN_LIGHT_COB_C1500_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case DOWN_LIGHT_COB_C2500:
                isSupported = versionCode >= DOWN_LIGHT_COB_C2500_P_SENSOR_SUPPORTED_SUPPORTED_VERSION;
                break;
            case NEW_INDIRECT_LIGHT_300MM:
                isSupported = versionCode >= NEW_INDIRECT_LIGHT_300MM_P_SENSOR_SUPPORTED_VERSION;
                break;
            case NEW_INDIRECT_LIGHT_900MM:
                isSupported = versionCode >= NEW_INDIRECT_LIGHT_900MM_P_SENSOR_SUPPORTED_VERSION;
                break;
            case NEW_INDIRECT_LIGHT_1500MM:
                isSupported = versionCode >= NEW_INDIRECT_LIGHT_1500MM_P_SENSOR_SUPPORTED_VERSION;
                break;
            case NEW_INDIRECT_LIGHT_RGB_900MM:
                isSupported = versionCode >= NEW_INDIRECT_LIGHT_RGB_900MM_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_2019_6:
                isSupported = versionCode >= LED_SEALING_2019_6_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_2019_8:
                isSupported = versionCode >= LED_SEALING_2019_8_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_2019_10:
                isSupported = versionCode >= LED_SEALING_2019_10_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_2019_12:
                isSupported = versionCode >= LED_SEALING_2019_12_P_SENSOR_SUPPORTED_VERSIO;
                break;
            case DONGLE_CCT:
                isSupported = versionCode >= DONGLE_CCT_P_SENSOR_SUPPORTED_VERSION;
                break;
            case DONGLE_RGB:
                isSupported = versionCode >= DONGLE_RGB_P_SENSOR_SUPPORTED_VERSION;
                break;
            // Both driven spot codes need 2000 here. Version 1.x therefore fails, even though
            // DRIVEN_SPOT_C2000 passes the group-bit check at any version.
            case DRIVEN_SPOT_LN_C2000:
                isSupported = versionCode >= DRIVEN_SPOT_LN_C2000_P_SENSOR_SUPPORTED_VERSION;
                break;
            case DRIVEN_SPOT_C2000:
                isSupported = versionCode >= DRIVEN_SPOT_C2000_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LIGHT_FOR_HIGH_CEILING:
                isSupported = versionCode >= LIGHT_FOR_HIGH_CEILING_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LIGHT_FOR_BT_DRIVER:
                isSupported = versionCode >= LIGHT_FOR_BT_DRIVER_P_SENSOR_SUPPORTED_VERSION;
                break;
            case BT_DONGLE:
                isSupported = versionCode >= BT_DONGLE_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_2020_6:
                isSupported = versionCode >= LED_SEALING_2020_6_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_2020_8:
                isSupported = versionCode >= LED_SEALING_2020_8_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_2020_10:
                isSupported = versionCode >= LED_SEALING_2020_10_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_2020_12:
                isSupported = versionCode >= LED_SEALING_2020_12_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_2020_B_6:
                isSupported = versionCode >= LED_SEALING_2020_B_6_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_2020_B_8:
                isSupported = versionCode >= LED_SEALING_2020_B_8_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_2020_B_10:
                isSupported = versionCode >= LED_SEALING_2020_B_10_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_2020_B_12:
                isSupported = versionCode >= LED_SEALING_2020_B_12_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_2020_B_14:
                isSupported = versionCode >= LED_SEALING_2020_B_14_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_SPOT_8:
                isSupported = versionCode >= LED_SEALING_SPOT_8_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_SPOT_14:
                isSupported = versionCode >= LED_SEALING_SPOT_14_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_RGB_8:
                isSupported = versionCode >= LED_SEALING_RGB_8_P_SENSOR_SUPPORTED_VERSION;
                break;
            case LED_SEALING_RGB_12:
                isSupported = versionCode >= LED_SEALING_RGB_12_P_SENSOR_SUPPORTED_VERSION;
                break;
            default:
                isSupported = false;
                break;
        }
        // Written at debug level with both computed codes and the full hex dump, on each call that
        // got past the length guard, so a P-sensor query on a valid array always leaves a trace
        // whichever way it is decided.
        LogUtil.d(TAG,
                "IsSupportedPSensor:isSupported=" + isSupported + " deviceCode= " + deviceCode + " versionCode="
                        + versionCode + " Raw=" + BleUtil.bytesToHexString(bs));
        return isSupported;
    }

    /**
     * Maps a product code to a display name. These codes (0x01 to 0x91) are a different numbering
     * from the 16-bit device codes of the support checks, though some low constants coincide, such
     * as LED_SQUARE_600 = 2 and 0x02 naming LED SQUARE 600mm. Any code outside the switch,
     * including negatives, returns the empty string, never null.
     */
    public static String getLightName(int productCode) {
        // Logged at verbose level on each call before the language branch, including calls that
        // come through either getLightName2 overload.
        LogUtil.v(TAG, "getLightName:productCd=[" + productCode + "]");
        // LightApp.isEnglishMode is read on each call, so switching the language at run time
        // changes later results with no reset needed here. Both branches switch on the same key
        // set, 0x01 through 0x91.
        if (LightApp.isEnglishMode) {
            switch (productCode) {
                // Several codes share a name: 0x04, 0x40, 0x4B and 0x4F all give "LED Ceiling
                // tatami mat 6", so a name cannot be mapped back to one code. Some strings also
                // carry a double space or a trailing space (0x3e, 0x47), which counts in any exact
                // string comparison.
                case 0x01:
                    return "LEDLINE Bluetooth";
                case 0x02:
                    return "LED SQUARE  600mm";
                case 0x03:
                    return "LED Tube";
                case 0x04:
                    return "LED Ceiling  tatami mat 6";
                case 0x05:
                    return "LED Ceiling  tatami mat 8";
                case 0x06:
                    return "LED Ceiling  tatami mat 10";
                case 0x07:
                    return "LED Ceiling  tatami mat 12";
                case 0x08:
                    return "LED Ceiling  tatami mat 14";
                case 0x09:
                    return "LED Ceiling  tatami mat 6 450mm";
                case 0x0A:
                    return "LED Ceiling  tatami mat 8 450mm";
                case 0x0B:
                    return "LC611";
                case 0x0C:
                    return "LC612";
                case 0x0D:
                    return "LC613";
                case 0x0E:
                    return "LC614";
                case 0x0F:
                    return "LC615";
                case 0x10:
                    return "CCT Bulb";
                case 0x11:
                    return "RGB Bulb";
                case 0x12:
                    return "Indirect light 600mm";
                case 0x13:
                    return "Indirect light 1200mm";
                case 0x14:
                    return "Down light 60W";
                case 0x15:
                    return "Down light 100W";
                case 0x16:
                    return "LED Ceiling w/t Side-SPOT tatami mat 8";
                case 0x17:
                    return "LED Ceiling w/t Side-SPOT tatami mat 12";
                case 0x18:
                    return "LED Ceiling w/t Side-RGB tatami mat 8";
                case 0x19:
                    return "LED Ceiling w/t Side-RGB tatami mat 12";
                case 0x1a:
                    return "LED SQUARE  450mm";
                case 0x1b:
                    return "Luminous Sensor";
                case 0x1c:
                    return "Human Sensor";
                case 0x1d:
                    return "Communication interface";
                case 0x1e:
                    return "Porch light with Sensor";
                case 0x1f:
                    return "Spot light C1500";
                case 0x20:
                    return "Spot light C2000";
                case 0x21:
                    return "Spot light C3000";
                case 0x22:
                    return "Down light C1000";
                case 0x23:
                    return "Down light C1500";
                case 0x24:
                    return "Down light C2500";
                case 0x25:
                    return "LED Ceiling  tatami mat 10 450mm";
                case 0x26:
                    return "LED Ceiling  tatami mat 12 450mm";
                case 0x27:
                    return "Indirect light RGB 600mm";
                case 0x28:
                    return "Indirect light RGB 1200mm";
                case 0x29:
                    return "Indirect light 600mm";
                case 0x2A:
                    return "Indirect light 1200mm";
                case 0x2B:
                    return "Flat plate light";
                case 0x2C:
                    return "Spot light LN color 100W";
                // The two tables are not always literal translations of each other: English gives
                // a descriptive name for 0x2D, while the Japanese branch returns the model string
                // RC919. The RC919 device constant is 45, which is also 0x2D.
                case 0x2D:
                    return "Stick Remote Controller";
                case 0x2E:
                    return "Down light FHT24W";
                case 0x2F:
                    return "Down light FHT32W";
                case 0x30:
                    return "Spot light C4000";
                case 0x31:
                    return "Down light C4000";
                case 0x32:
                    return "Spot light C7000";
                case 0x33:
                    return "Down light C7000";
                case 0x34:
                    return "Down light 60W";
                case 0x35:
                    return "Down light 100W";
                case 0x36:
                    return "Spot light COB C1000";
                case 0x37:
                    return "Spot light COB C2000";
                case 0x38:
                    return "Down light COB C1000";
                case 0x39:
                    return "Down light COB C2000";
                case 0x3a:
                    return "LEDLINE LN";
                case 0x3b:
                    return "LEDLINE 110W";
                case 0x3c:
                    return "Indirect light 300mm";
                case 0x3d:
                    return "Indirect light 900mm";
                case 0x3e:
                    return "Indirect light 1500mm ";
                case 0x3f:
                    return "Indirect light RGB 900mm";
                case 0x40:
                    return "LED Ceiling  tatami mat 6";
                case 0x41:
                    return "LED Ceiling  tatami mat 8";
                case 0x42:
                    return "LED Ceiling  tatami mat 10";
                case 0x43:
                    return "LED Ceiling  tatami mat 12";
                case 0x44:
                    return "Dongle CCT";
                case 0x45:
                    return "Dongle RGB";
                case 0x46:
                    return "Spot light driven C2000 LN";
                case 0x47:
                    return "Spot light driven C2000 ";
                case 0x48:
                    return "Light for high ceiling";
                case 0x49:
                    return "Bluetooth Driver";
                case 0x4a:
                    return "BT Dongle";
                case 0x4B:
                    return "LED Ceiling  tatami mat 6";
                case 0x4C:
                    return "LED Ceiling  tatami mat 8";
                case 0x4D:
                    return "LED Ceiling  tatami mat 10";
                case 0x4E:
                    return "LED Ceiling  tatami mat 12";
                case 0x4F:
                    return "LED Ceiling  tatami mat 6";
                case 0x50:
                    return "LED Ceiling  tatami mat 8";
                case 0x51:
                    return "LED Ceiling  tatami mat 10";
                case 0x52:
                    return "LED Ceiling  tatami mat 12";
                case 0x53:
                    return "LED Ceiling  tatami mat 14";
                case 0x54:
                    return "LED Ceiling w/t Side-SPOT tatami mat 8";
                case 0x55:
                    return "LED Ceiling w/t Side-SPOT tatami mat 12";
                case 0x56:
                    return "LED Ceiling w/t Side-RGB tatami mat 8";
                case 0x57:
                    return "LED Ceiling w/t Side-RGB tatami mat 12";
                case 0x58:
                    return "Down light driven C2000 LN";
                case 0x59:
                    return "Down light driven C2000 ";
                case 0x5A:
                    return "LEDSLIM LN";
                case 0x5B:
                    return "Tumbler Down Away LN C2500";
                case 0x5C:
                    return "Tumbler Down Away LN C1000";
                case 0x5D:
                    return "Tumbler Spot LN C2500";
                case 0x5E:
                    return "Tumbler Spot LN C1000";
                case 0x5F:
                    return "Controllable Area Light";
                case 0x60:
                    return "Flaf Fan Light";
                case 0x61:
                    return "Down Light FHT42W";
                case 0x62:
                    return "Voice Remote Controller ";
                case 0x63:
                    return "Emergency Ceiling Light tatami mat 6";
                case 0x64:
                    return "Emergency Ceiling Light tatami mat 8";
                case 0x65:
                    return "Emergency Ceiling Light tatami mat 10";
                case 0x66:
                    return "Emergency Ceiling Light tatami mat 12";
                case 0x67:
                    return "Power Failure Detector";
                case 0x68:
                    return "Interior Emergency Down Light";
                case 0x69:
                    return "RC925";
                case 0x6A:
                    return "TRC211";
                case 0x6B:
                    return "Flat fan O3";
                case 0x6C:
                    return "TRC223";
                case 0x6D:
                    return "Circadian Ceiling  tatami mat 10";
                case 0x6E:
                    return "Circadian Ceiling  tatami mat 8";
                case 0x6F:
                    return "High-end Chandelier tatami mat 8";
                case 0x70:
                    return "High-end Chandelier tatami mat 6";
                case 0x71:
                    return "LED Ceiling  tatami mat 14";
                case 0x72:
                    return "Switching Area Light 100W";
                case 0x73:
                    return "Switching Area Light 60W";
                case 0x74:
                    return "Small Motor Driven";
                case 0x75:
                    return "Circadian Flat Plate Light  tatami mat 12";
                case 0x76:
                    return "Circadian Flat Plate Light  tatami mat 8";
                case 0x77:
                    return "Circadian Flat Light Square";
                case 0x78:
                    return "Generation 5th Pendant tatami mat 12";
                case 0x79:
                    return "Generation 5th Pendant tatami mat 8";
                case 0x7A:
                    return "Ring Design Ceiling tatami mat 12";
                case 0x7B:
                    return "Ring Design Ceiling tatami mat 10";
                case 0x7C:
                    return "Ring Design Ceiling tatami mat 8";
                case 0x7D:
                    return "Ring Design Ceiling tatami mat 6";
                case 0x7E:
                    return "Ring Design Pendant tatami mat 12";
                case 0x7F:
                    return "Ring Design Pendant tatami mat 8";
                case 0x80:
                    return "Flat Plate w/t Indirect light ";
                case 0x81:
                    return "Remote Controller for Flat Plate w/t Indirect light";
                case 0x82:
                    return "Down light  Circadian 60W";
                case 0x83:
                    return "Down light  Circadian 100W";
                case 0x84:
                    return "Indirect light LN Circadian 600mm";
                case 0x85:
                    return "Indirect light LN Circadian 900mm";
                case 0x86:
                    return "Indirect light LN Circadian 1200mm";
                case 0x87:
                    return "Indirect light LN Circadian 1500mm";
                case 0x88:
                    return "New Communication Interface";
                case 0x89:
                    return "Down light w/t Indirect light";

                // 0x8A and 0x91 are the two codes isOnlyLightness accepts; getLightType groups
                // them under 2.
                case 0x8A:
                    return "ON/OFF Type PWM Unit";
                case 0x8B:
                    return "LEDLINE LN Circadian";
                case 0x8C:
                    return "CCT Bulb Circadian";
                case 0x8D:
                    return "Spot light LN color";
                case 0x8E:
                    return "LC632";
                case 0x8f:
                    return "LED Tube LN";
                case 0x90:
                    return "SOLID LINE Mini";
                case 0x91:
                    return "LEDLINE110W";
                // Codes below 0x01 or above 0x91 land here. Callers get "" rather than
                // PRODUCTNAME_UNKNOWN and must test for the empty string.
                default:
                    return "";
            }
        } else {
            // Japanese names for the same keys. Several carry trailing spaces, for example 0x3c to
            // 0x41. Case 0x8F is written in upper case where the English branch writes 0x8f; both
            // are the same int.
            switch (productCode) {
                case 0x01:
                    return "LEDLINE Bluetooth";
                case 0x02:
                    return "LEDスクエア □600";
                case 0x03:
                    return "LED Tube";
                case 0x04:
                    return "LEDシーリング 6畳";
                case 0x05:
                    return "LEDシーリング 8畳";
                case 0x06:
                    return "LEDシーリング 10畳";
                case 0x07:
                    return "LEDシーリング 12畳";
                case 0x08:
                    return "LEDシーリング 14畳";
                case 0x09:
                    return "φ450 LEDシーリング 6畳";
                case 0x0A:
                    return "φ450 LEDシーリング 8畳";
                case 0x0B:
                    return "LC611";
                case 0x0C:
                    return "LC612";
                case 0x0D:
                    return "LC613";
                case 0x0E:
                    return "LC614";
                case 0x0F:
                    return "LC615";
                case 0x10:
                    return "CCT電球";
                case 0x11:
                    return "RGB電球";
                case 0x12:
                    return "間接照明 600mm";
                case 0x13:
                    return "間接照明 1200mm";
                case 0x14:
                    return "ダウンライト60W";
                case 0x15:
                    return "ダウンライト100W";
                case 0x16:
                    return "ハイデザイン（間接光orスポット付）シーリング 8畳";
                case 0x17:
                    return "ハイデザイン（間接光orスポット付）シーリング 12畳";
                case 0x18:
                    return "ハイデザインRGB 8畳";
                case 0x19:
                    return "ハイデザインRGB 12畳";
                case 0x1a:
                    return "LEDスクエア □450";
                case 0x1b:
                    return "Bluetooth照度センサー";
                case 0x1c:
                    return "Bluetooth人感センサ\u2015";
                case 0x1d:
                    return "通信インターフェース";
                case 0x1e:
                    return "人感センサ（ポーチ用）";
                case 0x1f:
                    return "スポットライトC1500";
                case 0x20:
                    return "スポットライトC2000";
                case 0x21:
                    return "スポットライトC3000";
                case 0x22:
                    return "ダウンライトC1000";
                case 0x23:
                    return "ダウンライトC1500";
                case 0x24:
                    return "ダウンライトC2500";
                case 0x25:
                    return "φ450 LEDシーリング 10畳";
                case 0x26:
                    return "φ450 LEDシーリング 12畳";
                case 0x27:
                    return "RGB間接照明 600mm";
                case 0x28:
                    return "RGB間接照明 1200mm";
                case 0x29:
                    return "間接照明600mm";
                case 0x2A:
                    return "間接照明1200mm";
                case 0x2B:
                    return "フラットプレート";
                case 0x2C:
                    return "調光調色スポットライト100W";
                case 0x2D:
                    return "RC919";
                case 0x2E:
                    return "ダウンライト FHT24W";
                case 0x2F:
                    return "ダウンライト FHT32W";
                case 0x30:
                    return "C4000スポットライト";
                case 0x31:
                    return "C4000ダウンライト";
                case 0x32:
                    return "C7000スポットライト";
                case 0x33:
                    return "C7000ダウンライト";
                case 0x34:
                    return "調光調色ダウンライト 60W";
                case 0x35:
                    return "調光調色ダウンライト 100W";
                case 0x36:
                    return "調光調色COBスポットライト C1000";
                case 0x37:
                    return "調光調色COBスポットライト C2000";
                case 0x38:
                    return "調光調色COBダウンライト C1000";
                case 0x39:
                    return "調光調色COBダウンライト C2000";
                case 0x3a:
                    return "調光調色LEDLINE";
                case 0x3b:
                    return "LEDLINE 110Wタイプ";
                case 0x3c:
                    return "間接照明 300mm    ";
                case 0x3d:
                    return "間接照明 900mm    ";
                case 0x3e:
                    return "間接照明 1500mm   ";
                case 0x3f:
                    return "RGB間接照明 900mm ";
                case 0x40:
                    return "LEDシーリング 6畳 ";
                case 0x41:
                    return "LEDシーリング 8畳 ";
                case 0x42:
                    return "LEDシーリング 10畳";
                case 0x43:
                    return "LEDシーリング 12畳";
                case 0x44:
                    return "CCT向けドングル";
                case 0x45:
                    return "RGB向けドングル";
                case 0x46:
                    return "調色ドリブンスポット C2000";
                case 0x47:
                    return "ドリブンスポット C2000";
                case 0x48:
                    return "Bluetooth高天井器具";
                case 0x49:
                    return "Bluetoothドライバ";
                case 0x4a:
                    return "Bluetoothドングル";
                case 0x4B:
                    return "LEDシーリング 6畳";
                case 0x4C:
                    return "LEDシーリング 8畳";
                case 0x4D:
                    return "LEDシーリング 10畳";
                case 0x4E:
                    return "LEDシーリング 12畳";
                case 0x4F:
                    return "LEDシーリング 6畳";
                case 0x50:
                    return "LEDシーリング 8畳";
                case 0x51:
                    return "LEDシーリング 10畳";
                case 0x52:
                    return "LEDシーリング 12畳";
                case 0x53:
                    return "LEDシーリング 14畳";
                case 0x54:
                    return "スポット付LEDシーリング 8畳";
                case 0x55:
                    return "スポット付LEDシーリング 12畳";
                case 0x56:
                    return "RGB間接付LEDシーリング 8畳";
                case 0x57:
                    return "RGB間接付LEDシーリング 12畳";
                case 0x58:
                    return "調色ドリブンダウン C2000";
                case 0x59:
                    return "ドリブンダウン C2000";
                case 0x5A:
                    return "LEDSLIM（調光調色）";
                case 0x5B:
                    return "タンブラーダウン別置 調光調色 C2500";
                case 0x5C:
                    return "タンブラーダウン別置 調光調色 C1000";
                case 0x5D:
                    return "タンブラースポット 調光調色 C2500";
                case 0x5E:
                    return "タンブラースポット 調光調色 C1000";
                case 0x5F:
                    return "可変配光器具";
                case 0x60:
                    return "フラットファン";
                case 0x61:
                    return "ダウンライト FHT42Wタイプ";
                case 0x62:
                    return "音声リモコン";
                case 0x63:
                    return "非常灯シーリング6畳";
                case 0x64:
                    return "非常灯シーリング8畳";
                case 0x65:
                    return "非常灯シーリング10畳";
                case 0x66:
                    return "非常灯シーリング12畳";
                case 0x67:
                    return "停電検知装置";
                case 0x68:
                    return "住宅非常灯ダウンライト";
                case 0x69:
                    return "RC925";
                case 0x6A:
                    return "TRC211";
                case 0x6B:
                    return "フラットファンO3";
                case 0x6C:
                    return "TRC223";
                case 0x6D:
                    return "サーカディアンシーリング10畳用";
                case 0x6E:
                    return "サーカディアンシーリング8畳用";
                case 0x6F:
                    return "ハイエンドシャンデリア8畳用";
                case 0x70:
                    return "ハイエンドシャンデリア6畳";
                case 0x71:
                    return "LEDシーリング14畳用";
                case 0x72:
                    return "配光切替\u3000100W";
                case 0x73:
                    return "配光切替\u300060W";
                case 0x74:
                    return "小型モータードリブン";
                case 0x75:
                    return "サーカディアンフラットプレート12畳用";
                case 0x76:
                    return "サーカディアンフラットプレート8畳用";
                case 0x77:
                    return "サーカディアンフラットスクエア";
                case 0x78:
                    return "第5世代ペンダント12畳用";
                case 0x79:
                    return "第5世代ペンダント8畳用";
                case 0x7A:
                    return "リングデザインシーリング12畳用";
                case 0x7B:
                    return "リングデザインシーリング10畳用";
                case 0x7C:
                    return "リングデザインシーリング8畳用";
                case 0x7D:
                    return "リングデザインシーリング6畳用";
                case 0x7E:
                    return "リングデザインペンダント12畳用";
                case 0x7F:
                    return "リングデザインペンダント8畳用";
                case 0x80:
                    return "間接照明付フラットプレート";
                case 0x81:
                    return "間接フラットプレート用リモコン";
                case 0x82:
                    return "サーカディアンダウン 60W";
                case 0x83:
                    return "サーカディアンダウン 100W";
                case 0x84:
                    return "サーカディアン間接照明 調光調色  600mm";
                case 0x85:
                    return "サーカディアン間接照明 調光調色  900mm";
                case 0x86:
                    return "サーカディアン間接照明 調光調色 1200mm";
                case 0x87:
                    return "サーカディアン間接照明 調光調色 1500mm";
                case 0x88:
                    return "新通信インターフェース";
                case 0x89:
                    return "間接光付ダウンライト";

                case 0x8A:
                    return "ON/OFF型PWMユニット";
                case 0x8B:
                    return "サーカディアンLEDLINE";
                case 0x8C:
                    return "サーカディアン電球";
                case 0x8D:
                    return "調光調色スポットライト";
                case 0x8E:
                    return "LC632";
                case 0x8F:
                    return "調光調色LEDTUBE";
                case 0x90:
                    return "SOLID LINE Mini";
                case 0x91:
                    return "LEDLINE110W";
                default:
                    return "";
            }
        }
    }

    /**
     * Refines getLightName only for product 0x01. Every other id goes straight to getLightName,
     * but only after bean.ver has parsed into three integers; a version that cannot be parsed
     * reaches the catch and still ends in getLightName(productId), so the name is the same either
     * way. For 0x01 the result is the 0x3a name when IsTYPE3_LED_LINE_0x01 matches, otherwise the
     * fixed "LEDLINE Bluetooth".
     */
    public static String getLightName2(DeviceBean bean) {
        // Held as a short and widened to int without masking, so a negative value falls to
        // getLightName's default and yields "".
        short productId = bean.productId;
        try {
            // Needs at least three dotted fields: "1.2" throws ArrayIndexOutOfBoundsException at
            // parts[2], and a null ver throws NullPointerException at split; both are caught
            // below.
            String[] parts = bean.ver.split("\\.");
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            int patch = Integer.parseInt(parts[2]);
            if (productId != 0x01) {
                return getLightName(productId);
            }
            // The arguments fill IsTYPE3_LED_LINE_0x01(deviceCode, major, minor) in order, so the
            // first version field takes the deviceCode slot. ver "20292.5.4" matches (20292 equals
            // LED_LINE and 5 * 1000 + 4 = 5004) and returns the 0x3a name, while "3.5.4" does not
            // and returns "LEDLINE Bluetooth".
            if (IsTYPE3_LED_LINE_0x01(major, minor, patch)) {
                return getLightName(0x3a);
            }
            // This literal is the same in both languages and equals what getLightName(0x01)
            // returns in either table.
            return "LEDLINE Bluetooth";
        } catch (Exception e) {
            // Parse failures fall back to the plain lookup. For product 0x01 that is also "LEDLINE
            // Bluetooth", so the 0x3a name can only come from a fully parsed version.
            return getLightName(productId);
        }
    }

    /**
     * Makes the same decision as the DeviceBean overload, but reads the version through getVer()
     * and the id from product_id.
     */
    public static String getLightName2(LightBean bean) {
        // Masking with 0xff keeps only the low 8 bits, so a signed byte such as (byte) 0x8A, which
        // is -118, becomes 138 and matches case 0x8A instead of falling to the default. The
        // DeviceBean overload does no such masking.
        int productId = bean.product_id & 0xff;
        try {
            // If getVer() returns null or fewer than three fields, the catch below takes over, as
            // in the other overload.
            String[] parts = bean.getVer().split("\\.");
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            int patch = Integer.parseInt(parts[2]);
            if (productId != 0x01) {
                return getLightName(productId);
            }
            // The same argument order as in the DeviceBean overload applies: the first version
            // field is compared with LED_LINE, and the second and third must combine to 5004.
            if (IsTYPE3_LED_LINE_0x01(major, minor, patch)) {
                return getLightName(0x3a);
            }
            return "LEDLINE Bluetooth";
        } catch (Exception e) {
            return getLightName(productId);
        }
    }

    /**
     * Tests product codes, not the 21222 device code of the same name. 0x5F, 0x72 and 0x73 are the
     * codes getLightName names Controllable Area Light and the two Switching Area Light entries,
     * and getLightType puts 95, 114 and 115 together under 25.
     */
    public static boolean IsCONTROLLABLE_AREA_LIGHT(int productCode) {
        return productCode == 0x5F || productCode == 0x72 || productCode == 0x73;
    }

    /**
     * An equality test rather than a minimum: true only when deviceCode is 20292 and major * 1000
     * + minor is exactly 5004, such as 5 and 4; 5 and 5 give 5005 and fail. Because minor is an
     * unbounded int here, 4 and 1004 also give 5004 and match.
     */
    public static boolean IsTYPE3_LED_LINE_0x01(int deviceCode, int major, int minor) {
        return LED_LINE == deviceCode && LED_LINE_TYPE3_BIT_VERSION == major * 1000 + minor;
    }

    /**
     * Maps a product code, written here in decimal, to an integer category key; any code not
     * listed, including negatives and anything above 145 (0x91), returns 0. The keys line up with
     * the helpers below: the codes returning 5 are exactly those isCeilingLight accepts, 7 matches
     * isCeilingSideSpot, 6 matches isCeilingSideRGB, and 29 and 136 (0x1D, 0x88) returning 15 are
     * the isInterface codes.
     */
    public static int getLightType(int productCode) {
        switch (productCode) {
            case 1:
            case 2:
            case 3:
            case 11:
            case 26:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 48:
            case 49:
            case 50:
            case 51:
            case 59:
            case 72:
            // 138 is 0x8A and 145 is 0x91, the two codes isOnlyLightness accepts, both grouped
            // under 2 here.
            case 138:
            case 145:
                return 2;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 37:
            case 38:
            case 43:
            case 64:
            case 65:
            case 66:
            case 67:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 96:
            case 99:
            case 100:
            case 101:
            case 102:
            case 107:
            case 109:
            case 110:
            case 113:
            case 117:
            case 118:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 128:
                // This group is the decimal form of isCeilingLight's hex list; for example, 128 is
                // 0x80 and 96 is 0x60. Adding a ceiling code in one place but not the other makes
                // the two methods disagree for that code.
                return 5;
            case 12:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 41:
            case 42:
            case 44:
            case 46:
            case 47:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 60:
            case 61:
            case 62:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 97:
            case 104:
            case 111:
            case 112:
            case 119:
            case 126:
            case 127:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 137:
            case 139:
            case 140:
            case 141:
            case 143:
            case 144:
                return 3;
            case 13:
            case 142:
                // 13 (0x0D, named LC613) and 142 (0x8E, named LC632) share key 17.
                return 17;
            case 14:
                return 1;
            case 15:
                return 12;
            case 17:
            case 39:
            case 40:
            case 63:
                // 17 is 0x11, 39 and 40 are 0x27 and 0x28, and 63 is 0x3F: the codes to which
                // getLightName gives RGB bulb and RGB indirect-light names. isRGB does not accept
                // any of them.
                return 4;
            case 22:
            case 23:
            case 84:
            case 85:
                return 7;
            case 24:
            case 25:
            case 86:
            case 87:
                return 6;
            case 27:
                return 13;
            case 28:
                return 14;
            case 29:
            case 136:
                return 15;
            case 30:
                return 11;
            case 45:
            case 98:
            case 105:
            case 106:
            case 108:
            case 129:
                // 45 (0x2D), 98 (0x62), 105, 106, 108 and 129 (0x81) are codes whose getLightName
                // entries are remote controllers or model strings such as RC925 and TRC211.
                return 16;
            case 68:
                return 20;
            case 69:
                return 21;
            case 70:
            case 88:
            case 116:
                // The LN-named driven codes 70 (0x46) and 88 (0x58) share 19 with 116 (0x74),
                // while the plain driven codes 71 (0x47) and 89 (0x59) get 18 below.
                return 19;
            case 71:
            case 89:
                return 18;
            case 73:
                return 22;
            case 74:
                return 23;
            case 95:
            case 114:
            case 115:
                return 25;
            case 103:
                return 24;
            default:
                // Unlisted codes, such as 0x1B, 0x44 or 0x82 (130 is listed but 0x82 is 130...
                // only where absent from every group), fall here and get 0.
                return 0;
        }
    }

    /**
     * Takes the code as a signed byte, so case labels of 0x80 and above need a cast ((byte) 0x80
     * is -128), and a caller holding an int must cast it, which drops any bits above 0xFF. Returns
     * 1 for exactly the isCeilingLight set, 3 for the isCeilingSideSpot set, 4 for the
     * isCeilingSideRGB set, 5 only for 0x1D and 0 otherwise; unlike isInterface, 0x88 is not
     * mapped to 5 here.
     */
    public static int getProductType(byte productCode) {
        int type;
        switch (productCode) {
            case (byte) 0x80:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:
            case 0x09:
            case 0x0A:
            case 0x25:
            case 0x26:
            case 0x2B:
            case 0x40:
            case 0x41:
            case 0x42:
            case 0x43:
            case 0x4B:
            case 0x4C:
            case 0x4D:
            case 0x4E:
            case 0x4F:
            case 0x50:
            case 0x51:
            case 0x52:
            case 0x53:
            case 0x60:
            case 0x63:
            case 0x64:
            case 0x65:
            case 0x66:
            case 0x6B:
            case 0x6D:
            case 0x6E:
            case 0x71:
            case 0x75:
            case 0x76:
            case 0x78:
            case 0x79:
            case 0x7A:
            case 0x7B:
            case 0x7C:
            case 0x7D:
                type = 1;
                break;
            // Type 2 collects the other listed light codes. 0x81 and 0x8E to 0x91 are included,
            // while 0x82 to 0x8D are not and return 0. Codes that getLightName names as sensors or
            // dongles, such as 0x1B, 0x1C, 0x44 and 0x45, also return 0.
            case (byte) 0x81:
            case (byte) 0x8E:
            case (byte) 0x8F:
            case (byte) 0x90:
            case (byte) 0x91:
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x0B:
            case 0x0C:
            case 0x0D:
            case 0x0E:
            case 0x0F:
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x1A:
            case 0x1E:
            case 0x1F:
            case 0x20:
            case 0x21:
            case 0x22:
            case 0x23:
            case 0x24:
            case 0x27:
            case 0x28:
            case 0x29:
            case 0x2A:
            case 0x2C:
            case 0x2E:
            case 0x2F:
            case 0x30:
            case 0x31:
            case 0x32:
            case 0x33:
            case 0x34:
            case 0x35:
            case 0x36:
            case 0x37:
            case 0x38:
            case 0x39:
            case 0x3A:
            case 0x3B:
            case 0x3C:
            case 0x3D:
            case 0x3E:
            case 0x3F:
            case 0x46:
            case 0x47:
            case 0x48:
            case 0x49:
            case 0x58:
            case 0x59:
            case 0x5A:
            case 0x5B:
            case 0x5C:
            case 0x5D:
            case 0x5E:
            case 0x5F:
            case 0x61:
            case 0x68:
            case 0x6F:
            case 0x70:
            case 0x72:
            case 0x73:
            case 0x74:
            case 0x77:
            case 0x7E:
            case 0x7F:
                type = 2;
                break;
            case 0x16:
            case 0x17:
            case 0x54:
            case 0x55:
                type = 3;
                break;
            case 0x18:
            case 0x19:
            case 0x56:
            case 0x57:
                type = 4;
                break;
            case 0x1D:
                type = 5;
                break;
            default:
                type = 0;
                break;
        }
        return type;
    }

    /**
     * The byte cast on 0x80 is needed because the int literal 128 lies outside the byte range and
     * would not compile as a case of a byte switch. The set is the same as getProductType's type
     * 1, so for every byte isCeilingLight(c) equals getProductType(c) == 1.
     */
    public static boolean isCeilingLight(byte productCode) {
        switch (productCode) {
            case (byte) 0x80:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:
            case 0x09:
            case 0x0A:
            case 0x25:
            case 0x26:
            case 0x2B:
            case 0x40:
            case 0x41:
            case 0x42:
            case 0x43:
            case 0x4B:
            case 0x4C:
            case 0x4D:
            case 0x4E:
            case 0x4F:
            case 0x50:
            case 0x51:
            case 0x52:
            case 0x53:
            case 0x60:
            case 0x63:
            case 0x64:
            case 0x65:
            case 0x66:
            case 0x6B:
            case 0x6D:
            case 0x6E:
            case 0x71:
            case 0x75:
            case 0x76:
            case 0x78:
            case 0x79:
            case 0x7A:
            case 0x7B:
            case 0x7C:
            case 0x7D:
                return true;
            default:
                return false;
        }
    }

    /**
     * Accepts the same four codes as isCeilingSideRGB, so the two return identical results for any
     * byte. It does not accept 0x11, 0x27, 0x28 or 0x3F, the RGB bulb and indirect codes that
     * getLightType keys as 4.
     */
    public static boolean isRGB(byte productCode) {
        switch (productCode) {
            case 0x18:   // LED Ceiling w/t Side-RGB tatami mat 8
            case 0x19:   // LED Ceiling w/t Side-RGB tatami mat 12
            case 0x56:
            case 0x57:
                return true;
            default:
                return false;
        }
    }

    /**
     * Takes an int, unlike the byte-based helpers, so 0x88 needs no cast. A caller holding the
     * signed byte 0x88 (-120) must mask it with 0xff first, or it widens to -120 and does not
     * match.
     */
    public static boolean isInterface(int productCode) {
        switch (productCode) {
            case 0x1D:   // Communication interface
            case 0x88:   // New Communication Interface
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for 0x8A and 0x91, named ON/OFF Type PWM Unit and LEDLINE110W by getLightName.
     * Like isInterface it takes an int, so a signed byte must be masked first: (byte) 0x8A widens
     * to -118 and returns false.
     */
    public static boolean isOnlyLightness(int productCode) {
        return productCode == 0x8A || productCode == 0x91;
    }

    /**
     * Accepts the same four codes that getProductType maps to 3 and getLightType maps to 7 (22,
     * 23, 84 and 85 in decimal). 0x54 and 0x55 carry the same Side-SPOT names as 0x16 and 0x17.
     */
    public static boolean isCeilingSideSpot(byte productCode) {
        switch (productCode) {
            case 0x16:   // LED Ceiling w/t Side-SPOT tatami mat 8
            case 0x17:   // LED Ceiling w/t Side-SPOT tatami mat 12
            case 0x54:
            case 0x55:
                return true;
            default:
                return false;
        }
    }

    /**
     * Matches isRGB case for case. getProductType returns 4 and getLightType returns 6 for these
     * same codes.
     */
    public static boolean isCeilingSideRGB(byte productCode) {
        switch (productCode) {
            case 0x18:   // LED Ceiling w/t Side-RGB tatami mat 8
            case 0x19:   // LED Ceiling w/t Side-RGB tatami mat 12
            case 0x56:
            case 0x57:
                return true;
            default:
                return false;
        }
    }
}
