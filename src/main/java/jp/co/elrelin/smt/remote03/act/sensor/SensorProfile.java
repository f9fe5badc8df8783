/*
 * Builds the BLE advertisements that configure and drive sensor and light devices, and parses a
 * 10-byte peripheral identification frame. Each getSM_* method fills a small payload whose first
 * byte is a fixed code for that message, followed in most cases by the six-byte target MAC and
 * then mode and value bytes, and passes it to createAdvertiseData. That method checks the home ID
 * and MAC, puts a 14-byte header carrying the home ID, MAC and a rolling sequence number from the
 * shared STATICSEQ counter in front of the payload, and wraps the whole frame as manufacturer
 * data. The overloads that take a SensorBean read their values from it, and the colour paths also
 * store the chosen value in SensorLightControlAct.rgb_sensor.
 */
package jp.co.elrelin.smt.remote03.act.sensor;

import android.bluetooth.le.AdvertiseData;

import java.nio.ByteBuffer;
import java.util.UUID;

import jp.co.elrelin.smt.meshlog.MeshLog;
import jp.co.elrelin.smt.remote03.act.module.SensorLightControlAct;
import jp.co.elrelin.smt.remote03.guide.BleUtil;
import jp.co.elrelin.smt.remote03.guide.SensorBean;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.Utils;

public class SensorProfile {
    public static final String TAG = SensorProfile.class.getSimpleName();

    /**
     * The four ids are 16-bit values placed in the Bluetooth base UUID, and only the last digit of
     * the first group differs between them.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHAR_WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHAR_NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHAR_WRITE_HP = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");

    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, which a central
     * writes to turn notifications or indications on for a characteristic.
     */
    public static final UUID UUID_CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte[] ENABLE_NOTIFICATION_VALUE = new byte[]{
            0x03, 0x00,
    };

    public static final byte[] SM_ID_CENTRAL = new byte[]{
            0x02,
    };

    public static final byte[] SM_BRIGHT_LIGHT_MAIN_ON = new byte[]{
            (byte) 0xC0, 0x00, 0x37, 0x37, 0x00, 0x00, 0x00, 0x00,
    };
    public static final byte[] SM_BRIGHT_LIGHT_MAIN_OFF = new byte[]{
            (byte) 0xC0, 0x00, 0x32, 0x32, 0x00, 0x00, 0x00, 0x00,
    };

    /**
     * Sequence counter shared by every frame createAdvertiseData builds. It is pre-incremented, so
     * the first frame carries 1. As a signed byte it wraps from 127 to -128 (0x80) and from -1
     * (0xFF) back to 0, so it repeats every 256 frames.
     */
    public static byte STATICSEQ = 0;

    /**
     * Peripheral ID
     */
    public static class ID_PERIPHERAL {
        /**
         * Required first byte of any frame that init accepts.
         */
        public static final byte RECEIVE_PRODUCT_CODE = (byte) 0x80;

        /**
         * Set by init from frame bytes 1–6 and 7–8; macStr and pcStr hold the same bytes as spaced
         * uppercase hex.
         */
        public byte[] mac = new byte[6];
        public byte[] productCode = new byte[2];
        public String macStr = "";
        public String pcStr = "";
        /**
         * init never sets this, so it stays 0 unless a caller assigns it.
         */
        public byte mode = 0;

        /**
         * Returns a parsed instance, or null when init rejects the bytes, so callers need only a
         * null check.
         */
        public static ID_PERIPHERAL create(byte[] value) {
            ID_PERIPHERAL result = new ID_PERIPHERAL();
            if (result.init(value)) {
                return result;
            }
            return null;
        }

        /**
         * Accepts only a non-null array of exactly 10 bytes whose byte 0 is 0x80; byte 9 is never
         * read. On rejection it returns false before writing any field, so a reused instance keeps
         * its earlier values.
         */
        public boolean init(byte[] value) {
            if (value == null) {
                return false;
            }
            if (value.length != 10) {
                return false;
            }
            // length OK.
            if (value[0] != RECEIVE_PRODUCT_CODE) {
                return false;
            }
            // head OK.

            System.arraycopy(value, 1, mac, 0, 6);
            System.arraycopy(value, 7, productCode, 0, 2);
            macStr = byte2HexStr(mac);
            pcStr = byte2HexStr(productCode);
            return true;
        }

        /**
         * Masking with 0xFF stops sign extension, so (byte) 0xC0 becomes "c0" rather than
         * "ffffffc0". Single digits are zero-padded, each byte is followed by a space that trim
         * removes at the end, and the result is upper-cased, e.g. {0x0A, 0xC0} gives "0A C0". An
         * empty array gives "" and a null array throws.
         */
        public static String byte2HexStr(byte[] b) {
            StringBuilder ret = new StringBuilder("");
            for (int i = 0; i < b.length; i++) {
                String hex = Integer.toHexString(b[i] & 0xFF);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
                ret.append(hex).append(" ");
            }
            return ret.toString().toUpperCase().trim();
        }
    }

    /**
     * Create service advertise data.
     *
     * @param bSendHomeID id
     * @param macBuffer the mac address
     * @param data app data
     * @return mesh advertising data
     */
    public static AdvertiseData createAdvertiseData(byte[] bSendHomeID, byte[] macBuffer, byte[] data) {
        // Header size: three fixed bytes C0 FF 10, four home ID bytes, six MAC bytes and one
        // sequence byte; a 10-byte payload therefore makes a 24-byte frame.
        final int scGeneralMeshFrameLen = 14;
        // Each check logs and returns null, so every getSM_* method also returns null for a bad
        // home ID or MAC. The MAC must be exactly 6 bytes here even where a payload builder copies
        // only five of them.
        if ((null == bSendHomeID) || (bSendHomeID.length != 4)) {
            LogUtil.e(TAG, "[SENSOR] createAdvertiseData homeid err.");
            return null;
        }
        if ((null == macBuffer) || (macBuffer.length != 6)) {
            LogUtil.e(TAG, "[SENSOR] createAdvertiseData sensorMac err.");
            return null;
        }
        // An empty payload passes and yields a 14-byte header-only frame.
        if (null == data) {
            LogUtil.e(TAG, "[SENSOR] createAdvertiseData udata err.");
            return null;
        }

        byte[] uart_data = new byte[scGeneralMeshFrameLen + data.length];

        int index = 0;

        uart_data[index++] = (byte) 0xC0;
        uart_data[index++] = (byte) 0xFF;
        uart_data[index++] = (byte) 0x10;
        // HomeID
        uart_data[index++] = bSendHomeID[0];
        uart_data[index++] = bSendHomeID[1];
        uart_data[index++] = bSendHomeID[2];
        uart_data[index++] = bSendHomeID[3];
        // App Own MAC
        uart_data[index++] = macBuffer[0];
        uart_data[index++] = macBuffer[1];
        uart_data[index++] = macBuffer[2];
        uart_data[index++] = macBuffer[3];
        uart_data[index++] = macBuffer[4];
        uart_data[index++] = macBuffer[5];

        // The counter is updated before the write, so the byte in the frame equals STATICSEQ
        // afterwards.
        uart_data[index] = ++STATICSEQ;
        index += 1;

        // The payload starts at offset 14, right after the sequence byte.
        System.arraycopy(data, 0, uart_data, index, data.length);

        // Create the AdvertiseData object
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        // The frame goes in as manufacturer-specific data under company id 0; when advertising,
        // the platform puts the AD length, type 0xFF and the two id bytes in front of it.
        dataBuilder.addManufacturerData(0, uart_data);
        AdvertiseData advertiseData = dataBuilder.build();
        LogUtil.d(TAG, "[SENSOR] createAdvertiseData: " + byte2HexStr(uart_data));
        MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] createAdvertiseData data=[" + BleUtil.bytesToHexString(uart_data) + "]");

        return advertiseData;
    }

    /**
     * Same formatting as ID_PERIPHERAL.byte2HexStr; used here to log each built frame.
     */
    public static String byte2HexStr(byte[] b) {
        StringBuilder ret = new StringBuilder("");
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret.append(hex).append(" ");
        }
        return ret.toString().toUpperCase().trim();
    }

    /*
     * PIRセンサ検出
     */
    public static AdvertiseData getSM_PSENSOR_IN(byte[] sendHomeId, byte[] sensorMac, byte[] id) {
        LogUtil.i(TAG, "[SENSOR] SM_PSENSOR_IN");
        byte[] udata = new byte[10];
        udata[0] = (byte) 0xa5;
        udata[1] = sensorMac[0];
        udata[2] = sensorMac[1];
        udata[3] = sensorMac[2];
        udata[4] = sensorMac[3];
        udata[5] = sensorMac[4];
        udata[6] = id[0];
        udata[7] = id[1];
        udata[8] = id[2];
        udata[9] = id[3];
        LogUtil.e(TAG, "getSM_PSENSOR_IN: data -- " + BleUtil.bytesToHexString(udata));
        return createAdvertiseData(sendHomeId, sensorMac, udata);
    }

    /*
     * 赤外線センサ検出
     */
    public static AdvertiseData getSM_PSENSOR_OUT(byte[] sendHomeId, byte[] sensorMac, byte[] id) {
        LogUtil.i(TAG, "[SENSOR] SM_PSENSOR_OUT");
        byte[] udata = new byte[10];
        udata[0] = (byte) 0xa6;
        udata[1] = sensorMac[0];
        udata[2] = sensorMac[1];
        udata[3] = sensorMac[2];
        udata[4] = sensorMac[3];
        udata[5] = sensorMac[4];
        udata[6] = id[0];
        udata[7] = id[1];
        udata[8] = id[2];
        udata[9] = id[3];
        return createAdvertiseData(sendHomeId, sensorMac, udata);
    }

    /*
     * PIRセンサ反応通知
     */
    public static AdvertiseData getSM_PSENSOR_ON(byte[] sendHomeId, byte[] sensorMac) {
        LogUtil.i(TAG, "[SENSOR] SM_PSENSOR_ON");
        byte[] udata = new byte[10];
        udata[0] = (byte) 0x84;
        udata[1] = sensorMac[0];
        udata[2] = sensorMac[1];
        udata[3] = sensorMac[2];
        udata[4] = sensorMac[3];
        udata[5] = sensorMac[4];
        udata[6] = sensorMac[5];
        udata[7] = 0x01;
        udata[8] = (byte) Settings.DURATION_SENSOR_ON;
        udata[9] = 0x00;
        return createAdvertiseData(sendHomeId, sensorMac, udata);
    }

    /*
     * PIRセンサ反応解除通知
     */
    public static AdvertiseData getSM_PSENSOR_OFF(byte[] sendHomeId, byte[] sensorMac) {
        LogUtil.i(TAG, "[SENSOR] SM_PSENSOR_OFF");
        byte[] udata = new byte[10];
        udata[0] = (byte) 0x84;
        udata[1] = sensorMac[0];
        udata[2] = sensorMac[1];
        udata[3] = sensorMac[2];
        udata[4] = sensorMac[3];
        udata[5] = sensorMac[4];
        udata[6] = sensorMac[5];
        udata[7] = 0x01;
        udata[8] = (byte) Settings.DURATION_SENSOR_ON_RELEASE;
        udata[9] = 0x00;
        return createAdvertiseData(sendHomeId, sensorMac, udata);
    }

    /*
     * 変数フェードアウト開始リンク設定
     */
    public static AdvertiseData getSM_PSENSOR_LINK_ONOFF(byte[] sendHomeId, byte[] sensorMac) {
        LogUtil.i(TAG, "[SENSOR] SM_PSENSOR_LINK_ONOFF");
        byte[] udata = new byte[10];
        udata[0] = (byte) 0x85;
        udata[1] = sensorMac[0];
        udata[2] = sensorMac[1];
        udata[3] = sensorMac[2];
        udata[4] = sensorMac[3];
        udata[5] = sensorMac[4];
        udata[6] = sensorMac[5];
        udata[7] = 0x01;
        udata[8] = (byte) Settings.MAPX_INTERLOCK_WORK;
        udata[9] = (byte) Settings.MAPY_INTERLOCK_WORK;
        return createAdvertiseData(sendHomeId, sensorMac, udata);
    }

    /*
     * 変数フェードアウト完了リンク設定
     */
    public static AdvertiseData getSM_PSENSOR_LINK_ONOFF2(byte[] sendHomeId, byte[] sensorMac) {
        LogUtil.i(TAG, "[SENSOR] SM_PSENSOR_LINK_ONOFF2");
        byte[] udata = new byte[10];
        udata[0] = (byte) 0x86;
        udata[1] = sensorMac[0];
        udata[2] = sensorMac[1];
        udata[3] = sensorMac[2];
        udata[4] = sensorMac[3];
        udata[5] = sensorMac[4];
        udata[6] = sensorMac[5];
        udata[7] = 0x01;
        udata[8] = (byte) Settings.MAPX_INTERLOCK_IDLE;
        udata[9] = (byte) Settings.MAPY_INTERLOCK_IDLE;
        return createAdvertiseData(sendHomeId, sensorMac, udata);
    }

    /*
     * Slaveリンク設定
     */
    public static AdvertiseData getSM_PSENSOR_LINK_ONOFF3(byte[] sendHomeId, byte[] sensorMac) {
        LogUtil.i(TAG, "[SENSOR] SM_PSENSOR_LINK_ONOFF3");
        byte[] udata = new byte[9];
        udata[0] = (byte) 0x8d;
        udata[1] = sensorMac[0];
        udata[2] = sensorMac[1];
        udata[3] = sensorMac[2];
        udata[4] = sensorMac[3];
        udata[5] = sensorMac[4];
        udata[6] = sensorMac[5];
        udata[7] = (byte) Settings.DURATION_INTERLOCK;
        udata[8] = 0x00;
        return createAdvertiseData(sendHomeId, sensorMac, udata);
    }

    /*
     * 変数フェードアウト完了リンク解除
     */
    public static AdvertiseData getSM_PSENSOR_LINK_ONOFF_OFF(byte[] sendHomeId, byte[] sensorMac) {
        LogUtil.i(TAG, "[SENSOR] SM_PSENSOR_LINK_ONOFF_OFF");
        byte[] udata = new byte[10];
        udata[0] = (byte) 0x85;
        udata[1] = sensorMac[0];
        udata[2] = sensorMac[1];
        udata[3] = sensorMac[2];
        udata[4] = sensorMac[3];
        udata[5] = sensorMac[4];
        udata[6] = sensorMac[5];
        udata[7] = 0x0;
        udata[8] = 0x0;
        udata[9] = 0x0;
        return createAdvertiseData(sendHomeId, sensorMac, udata);
    }

    /*
     * PIRセンサ設定情報要求
     */
    public static AdvertiseData getSM_PSENSOR_ONOFF_REQ(byte[] sendHomeId, byte[] sensorMac) {
        LogUtil.e(TAG, "[SENSOR] getSM_PSENSOR_ONOFF_REQ");
        byte[] udata = new byte[10];
        udata[0] = (byte) 0x89;
        udata[1] = sensorMac[0];
        udata[2] = sensorMac[1];
        udata[3] = sensorMac[2];
        udata[4] = sensorMac[3];
        udata[5] = sensorMac[4];
        udata[6] = sensorMac[5];
        udata[7] = 0x0;
        udata[8] = 0x0;
        udata[9] = 0x0;
        return createAdvertiseData(sendHomeId, sensorMac, udata);
    }

    /*
     * Slaveリンク設定情報要求
     */
    public static AdvertiseData getSM_PSENSOR_LINK_ONOFF_REQ(byte[] sendHomeId, byte[] sensorMac) {
        LogUtil.e(TAG, "[SENSOR] getSM_PSENSOR_LINK_ONOFF_REQ");
        byte[] udata = new byte[10];
        udata[0] = (byte) 0x8b;
        udata[1] = sensorMac[0];
        udata[2] = sensorMac[1];
        udata[3] = sensorMac[2];
        udata[4] = sensorMac[3];
        udata[5] = sensorMac[4];
        udata[6] = sensorMac[5];
        udata[7] = 0x0;
        udata[8] = 0x0;
        udata[9] = 0x0;
        return createAdvertiseData(sendHomeId, sensorMac, udata);
    }

    /*
     * ビーコン開始通知
     */
    public static AdvertiseData getSM_REQ_PSENSOR(byte[] sendHomeId, byte[] sensorMac) {
        LogUtil.i(TAG, "[SENSOR] getSM_REQ_PSENSOR");
        byte[] udata = new byte[10];
        udata[0] = (byte) 0xa9;
        udata[1] = sensorMac[0];
        udata[2] = sensorMac[1];
        udata[3] = sensorMac[2];
        udata[4] = sensorMac[3];
        udata[5] = sensorMac[4];
        udata[6] = sensorMac[5];
        udata[7] = 0x0;
        udata[8] = 0x0;
        udata[9] = 0x0;
        return createAdvertiseData(sendHomeId, sensorMac, udata);
    }

    /*
     * PIRセンサ動作時フェード制御ON/OFF設定
     */
    public static AdvertiseData getSM_PSENSOR_ONOFF(byte[] sendHomeId, byte[] sensorMac,
                                                    SensorBean pSensorBean, boolean isValid) {
        LogUtil.i(TAG, "[SENSOR] SM_PSENSOR_ONOFF");
        byte[] udata = new byte[10];
        udata[0] = (byte) 0x84;
        udata[1] = sensorMac[0];
        udata[2] = sensorMac[1];
        udata[3] = sensorMac[2];
        udata[4] = sensorMac[3];
        udata[5] = sensorMac[4];
        udata[6] = sensorMac[5];
        // Byte 7 is 0x09 when the alert flag is 1 and 0x01 for any other value. A false isValid
        // then replaces either choice with 0x00.
        if (pSensorBean.getpSensor_alert_onoff() == 1) {
            udata[7] = 0x09;
        } else {
            udata[7] = 0x01;
        }
        if (!isValid) {
            udata[7] = 0x00;
        }
        LogUtil.e(TAG, "getSM_PSENSOR_ONOFF : data[7] " + udata[7]);
        // Bytes 8 and 9 are the first two bytes that BleUtil.int2byte returns for pSensor_time, in
        // the order that helper gives them.
        byte[] time = BleUtil.int2byte(pSensorBean.getpSensor_time());
        udata[8] = time[0];
        udata[9] = time[1];
        LogUtil.e(TAG, "getSM_PSENSOR_ONOFF: " + BleUtil.bytesToHexString(udata));
        return createAdvertiseData(sendHomeId, sensorMac, udata);
    }

	/*
	 * Slave点灯色・状態制御ON/OFF
	 */
    public static AdvertiseData getSM_PSENSOR_LINK_ONOFF(byte[] sendHomeId, byte[] sensorMac,
                                                         SensorBean pSensorBean, boolean isValid) {
        LogUtil.i(TAG, "[SENSOR] SM_PSENSOR_LINK_ONOFF");
        byte[] udata = new byte[10];
        udata[0] = (byte) 0x85;
        udata[1] = sensorMac[0];
        udata[2] = sensorMac[1];
        udata[3] = sensorMac[2];
        udata[4] = sensorMac[3];
        udata[5] = sensorMac[4];
        udata[6] = sensorMac[5];

        // Bit 0 is always set, 0x04 is added for light type 1 and 0x08 for alert 1: 0/0 gives
        // 0x01, 1/0 gives 0x05, 0/1 gives 0x09, 1/1 gives 0x0d. If either value is outside 0 and
        // 1, no branch matches and byte 7 stays at the array default 0.
        if (pSensorBean.getpLight_light_type() == 0 && pSensorBean.getpLight_alert_onoff() == 0) {
            udata[7] = 0x01;
        }
        if (pSensorBean.getpLight_light_type() == 1 && pSensorBean.getpLight_alert_onoff() == 0) {
            udata[7] = 0x05;
        }
        if (pSensorBean.getpLight_light_type() == 0 && pSensorBean.getpLight_alert_onoff() == 1) {
            udata[7] = 0x09;
        }
        if (pSensorBean.getpLight_light_type() == 1 && pSensorBean.getpLight_alert_onoff() == 1) {
            udata[7] = 0x0d;
        }

        // Runs after the table, so an invalid setting sends 0x00 whatever the bean holds.
        if (!isValid) {
            udata[7] = 0x00;
        }
        LogUtil.e(TAG, "getSM_PSENSOR_LINK_ONOFF: data[7] " + udata[7]);

        // Type 0 sends run X and Y as raw low bytes. Every other type, not only 1, takes the
        // colour lookup below.
        if (pSensorBean.getpLight_light_type() == 0) {
            udata[8] = (byte) pSensorBean.getpLight_run_light_x();
            udata[9] = (byte) pSensorBean.getpLight_run_light_y();
        } else {
            // Run X is the key into Utils.colorMap, and the looked-up value replaces both X and Y.
            int valueXY_int = Utils.colorMap.get(pSensorBean.getpLight_run_light_x());
            LogUtil.e(TAG, "getSM_PSENSOR_LINK_ONOFF: run_light_x " + pSensorBean.getpLight_run_light_x() + "  valueXY_int " + valueXY_int);
            // Whichever of this method and getSM_PSENSOR_LINK_ONOFF2 last takes its colour path
            // decides what this static holds.
            SensorLightControlAct.rgb_sensor = valueXY_int;
            // RGB sub mode in the upper bits
            byte[] maindata = fromInt(0x5000 | valueXY_int);

            // fromInt is big-endian, so index 3 is the lowest byte and index 2 the next: the low
            // 16 bits go out low byte first. E.g. 0x0123 | 0x5000 = 0x5123 gives bytes 8–9 = 0x23
            // 0x51. Bits above 16 are dropped, and any bits the colour value has in the 0x5000
            // positions merge with them.
            udata[8] = maindata[3];
            udata[9] = maindata[2];

            LogUtil.e(TAG, "getSM_PSENSOR_LINK_ONOFF: data[8] " + udata[8] + "  data[9] " + udata[9]);

        }

        LogUtil.e(TAG, "getSM_PSENSOR_LINK_ONOFF: " + BleUtil.bytesToHexString(udata));
        return createAdvertiseData(sendHomeId, sensorMac, udata);
    }

    /****
     * 点灯制御ON到達時の点灯色・状態制御
     */
    public static AdvertiseData getSM_PSENSOR_LINK_ONOFF2(byte[] sendHomeId, byte[] sensorMac,
                                                          SensorBean pSensorBean, boolean isValid) {
        LogUtil.i(TAG, "[SENSOR] SM_PSENSOR_LINK_ONOFF2");
        byte[] udata = new byte[10];
        udata[0] = (byte) 0x86;
        udata[1] = sensorMac[0];
        udata[2] = sensorMac[1];
        udata[3] = sensorMac[2];
        udata[4] = sensorMac[3];
        udata[5] = sensorMac[4];
        udata[6] = sensorMac[5];

        byte alertOnOff = 0x00;
        byte wait_light_type = 0x00;

        // Unlike the run-light overload, each flag here is only tested for 1, so any other value
        // counts as 0.
        if (pSensorBean.getpLight_wait_light_type() == 1) {
            wait_light_type = 0x02;
        } else {
            wait_light_type = 0x00;
        }

        if (pSensorBean.getpLight_alert_onoff() == 1) {
            alertOnOff = 0x08;
        } else {
            alertOnOff = 0x00;
        }

        // Bit 0 is always set, with 0x08 for alert and 0x02 for wait type 1; e.g. alert 1 with
        // type 1 gives 0x0b, and alert 0 with type 0 gives 0x01.
        udata[7] = (byte) (0x01 | alertOnOff | wait_light_type);

        if (!isValid) {
            udata[7] = 0x00;
        }
        LogUtil.e(TAG, "getSM_PSENSOR_LINK_ONOFF2: data[7] " + udata[7] + "  X -- " + pSensorBean.getpLight_wait_light_x() + " y -- " + pSensorBean.getpLight_wait_light_y());
        // Same split as the run-light overload, but with wait X and Y: type 0 sends them raw, and
        // any other type looks up wait X in Utils.colorMap.
        if (pSensorBean.getpLight_wait_light_type() == 0) {
            udata[8] = (byte) pSensorBean.getpLight_wait_light_x();
            udata[9] = (byte) pSensorBean.getpLight_wait_light_y();
        } else {
            int valueXY_int = Utils.colorMap.get(pSensorBean.getpLight_wait_light_x());
            LogUtil.e(TAG, "getSM_PSENSOR_LINK_ONOFF2: wait_light_x " + pSensorBean.getpLight_wait_light_x() + "  valueXY_int " + valueXY_int);
            // Also overwrites the shared SensorLightControlAct.rgb_sensor.
            SensorLightControlAct.rgb_sensor = valueXY_int;
            // RGB sub mode in the upper bits
            byte[] maindata = fromInt(0x5000 | valueXY_int);

            // Same low-byte-first packing of the low 16 bits as in getSM_PSENSOR_LINK_ONOFF.
            udata[8] = maindata[3];
            udata[9] = maindata[2];
            LogUtil.e(TAG, "getSM_PSENSOR_LINK_ONOFF2: data[8] " + udata[8] + "  data[9] " + udata[9]);

        }

        LogUtil.e(TAG, "SM_PSENSOR_LINK_ONOFF2: " + BleUtil.bytesToHexString(udata));

        return createAdvertiseData(sendHomeId, sensorMac, udata);
    }

    /**
     * Big-endian, which is ByteBuffer's default order: 0x5123 gives {0x00, 0x00, 0x51, 0x23}.
     */
    public static byte[] fromInt(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /****
     * pirセンサbluetoothではSlave設定
     */
    public static AdvertiseData getSM_PSENSOR_LINK_ONOFF3(byte[] sendHomeId, byte[] sensorMac, SensorBean pSensorBean) {
        LogUtil.i(TAG, "[SENSOR] SM_PSENSOR_LINK_ONOFF3");
        byte paramsMsg = (byte) 0x8d;
        byte[] macMsg = sensorMac;  //macAddress
        byte[] timeMsg;
        // Times above 600 are replaced with 60, not capped at 600: 700 sends 60 and 600 sends 600.
        // Values at or below 600, negatives included, pass unchanged.
        if (pSensorBean.getpLight_time() > 600) {
            timeMsg = BleUtil.int2byte(60);
        } else {
            timeMsg = BleUtil.int2byte(pSensorBean.getpLight_time());
        }  //TimeSelect -> hex

        LogUtil.e(TAG, "getSM_PSENSOR_ONOFF: time " + timeMsg[0] + "  --  " + timeMsg[1] + "  --  " + timeMsg[2] + "  --  " + timeMsg[3]);

        // Nine bytes in the same layout as the settings-based getSM_PSENSOR_LINK_ONOFF3, with the
        // first two time bytes in place of the duration and zero byte. macMsg is the caller's
        // array itself.
        byte[] maindata = new byte[]{
                paramsMsg, macMsg[0], macMsg[1], macMsg[2],
                macMsg[3], macMsg[4], macMsg[5], timeMsg[0], timeMsg[1]

        };

        LogUtil.e(TAG, "SM_PSENSOR_LINK_ONOFF3: " + BleUtil.bytesToHexString(maindata));

        return createAdvertiseData(sendHomeId, sensorMac, maindata);
    }

    /**
     * Nine bytes: code 0xa8 followed by the six MAC bytes. A sensorMac shorter than six bytes
     * throws here, before createAdvertiseData checks it.
     */
    public static AdvertiseData getSM_BRIGHT_LIGHT2_ON0FF(byte[] sendHomeId, byte[] sensorMac, boolean isOn) {
        LogUtil.i(TAG, "[SENSOR] SM_BRIGHT_LIGHT2");
        final int udata_len = 9;
        byte[] udata = new byte[udata_len];

        udata[0] = (byte) 0xa8;
        udata[1] = sensorMac[0];
        udata[2] = sensorMac[1];
        udata[3] = sensorMac[2];
        udata[4] = sensorMac[3];
        udata[5] = sensorMac[4];
        udata[6] = sensorMac[5];

        // Both value bytes always match; they are the same on/off pair found in bytes 2–3 of
        // SM_BRIGHT_LIGHT_MAIN_ON and SM_BRIGHT_LIGHT_MAIN_OFF.
        if (isOn) {
            udata[7] = 0x37;
            udata[8] = 0x37;
        } else {
            udata[7] = 0x32;
            udata[8] = 0x32;
        }
        LogUtil.e(TAG, "SM_BRIGHT_LIGHT2: " + BleUtil.bytesToHexString(udata));
        return createAdvertiseData(sendHomeId, sensorMac, udata);
    }
}
