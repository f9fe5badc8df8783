/*
 * Static helpers for Bluetooth byte handling: hex text rendering of byte arrays, little-endian int
 * conversion, comparison of four-byte virtual addresses, parsing of MAC and loose hex strings into
 * bytes, and a random device id kept in SharedPreferences.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class BleUtil {
    public static final String TAG = "BleUtil";
    private static final boolean DEBUG = false;
    private static final boolean TXRX_DEBUG = false;

    public static final int BTADDR_NORMAL_LEN = 17;

    /**
     * Null or empty input returns null, not an empty string; each byte becomes two lowercase
     * digits and a space, so {0x0A, 0xFF} gives "0a ff ".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    /**
     * Bytes are written last to first with colons between them and none at the end: {0x01, 0x02}
     * gives "02:01".
     */
    public static String bytesToHexStringInv2(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = src.length-1; i >= 0; i--) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
            if (i > 0)
                stringBuilder.append(":");
        }
        return stringBuilder.toString();
    }


    /**
     * Little-endian order: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
     */
    public static byte[] int2byte(int res) {
        byte[] targets = new byte[4];
        targets[0] = (byte) (res & 0xff);// 最
        targets[1] = (byte) ((res >> 8) & 0xff);// 次
        targets[2] = (byte) ((res >> 16) & 0xff);// 次高
        targets[3] = (byte) (res >>> 24);// 最高,无符号右移。
        return targets;
    }

    /**
     * byte[]转int
     */
    public static int byte2int(byte[] res) {
        // 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000

        int targets = (res[0] & 0xff) | ((res[1] << 8) & 0xff00) // | 表示安位或
                | ((res[2] << 24) >>> 8) | (res[3] << 24);
        // Inverse of int2byte and needs at least four bytes: {0x78, 0x56, 0x34, 0x12} gives
        // 0x12345678.
        return targets;
    }

    /**
     * Only the first four bytes are compared, so both arrays need at least four.
     */
    public static boolean compareVAddr(byte[] arg0, byte[] arg1){
        for (int i = 0; i < 4; i++) {
            if (arg0[i] != arg1[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mac地址のStringをbyte[6]にまとめる
     */
    public static void getBtAddr(String btaddrstr, byte[] btaddr) {

        byte[] cbData = btaddrstr.getBytes();

        // Only a 17-character string is parsed, and any other length leaves btaddr untouched. The
        // separators are converted too, but their positions are never read.
        if (BTADDR_NORMAL_LEN == btaddrstr.length()) {
            for (int i = 0; i < cbData.length; i++) {
                // 小写字母
                if (cbData[i] >= 97) {
                    cbData[i] = (byte) (cbData[i] - 97 + 10);
                } else {
                    // 大写字母
                    if (cbData[i] >= 65) {
                        cbData[i] = (byte) (cbData[i] - 65 + 10);
                    } else {
                        // 数値
                        if (cbData[i] >= 48) {
                            cbData[i] = (byte) (cbData[i] - 48);
                        }
                    }
                }
            }

            // Byte order is reversed, so "01:23:45:67:89:AB" gives btaddr {0xAB, 0x89, 0x67, 0x45,
            // 0x23, 0x01}; btaddr needs six slots.
            btaddr[5] = (byte) ((cbData[0] << 4) | cbData[1]);
            btaddr[4] = (byte) ((cbData[3] << 4) | cbData[4]);
            btaddr[3] = (byte) ((cbData[6] << 4) | cbData[7]);
            btaddr[2] = (byte) ((cbData[9] << 4) | cbData[10]);
            btaddr[1] = (byte) ((cbData[12] << 4) | cbData[13]);
            btaddr[0] = (byte) ((cbData[15] << 4) | cbData[16]);
        }
    }

    /**
     * 文字列をバイナリに変換
     */
    public static byte[] strToHexByte(String str) {

        byte[] buf;
        byte[] buf2;
        if (str.length() == 0)
            return null;
        buf = str.getBytes();
        // Non-hex characters such as spaces are dropped first, and a string with no hex digit
        // returns null.
        int len = adjustSendData(buf);
        if (0 == len) {
            return null;
        }
        // Slot 0 stays zero and pairs start at index 1, and an odd last digit is dropped: "0A 1b"
        // gives {0x00, 0x0A, 0x1B}, and "ABC" gives {0x00, 0xAB}.
        buf2 = new byte[(len) / 2 + 1];

        for (int i = 0; i < len; i++) {
            // 小写字母
            if (buf[i] >= 97) {
                buf[i] = (byte) (buf[i] - 97 + 10);
            } else {
                // 大写字母
                if (buf[i] >= 65) {
                    buf[i] = (byte) (buf[i] - 65 + 10);
                } else {
                    // 数値
                    if (buf[i] >= 48) {
                        buf[i] = (byte) (buf[i] - 48);
                    }
                }
            }
        }

        for (int i = 0; i < ((len) / 2); i++) {
            buf2[i + 1] = (byte) ((buf[i * 2] << 4) | buf[i * 2 + 1]);
        }
        return buf2;
    }

    public static boolean isDataOk(byte value) {
        // Accepts ASCII 0-9, A-F and a-f.
        if (((value >= 48) && (value <= 57)) || ((value >= 65) && (value <= 70)) || ((value >= 97) && (value <= 102))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 有効なデータをbufに修正
     */
    public static int adjustSendData(byte[] buf) {
        // Moves the hex characters to the front of buf in place and returns their count; bytes
        // past that count keep their old values.
        int pos = 0;
        if (0 == buf.length) {
            return 0;
        }

        for (int i = 0; i < buf.length; i++) {
            if (isDataOk(buf[i])) {
                buf[pos]  = buf[i];
                pos++;
            }
        }
        return pos;
    }

    public static String getBTMac(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ID", Context.MODE_PRIVATE);
        String mac = sp.getString("mac", "");
        // A stored id is reused, so a new one is generated only while the preference is empty.
        if (!mac.equals("")) {
            return mac;
        } else {
            StringBuilder mac_v = new StringBuilder();
            // Positions 2, 5, 8, 11 and 14 get ':' and the rest get random lowercase hex digits,
            // giving the form xx:xx:xx:xx:xx:xx.
            for (int i = 0; i < 17; i++) {
                if ((i + 1) % 3 == 0) {
                    mac_v.append(":");
                } else {
                    mac_v.append(Integer.toHexString(new Random().nextInt(16)));
                }
            }
            mac = mac_v.toString();
            sp.edit().putString("mac", mac).apply();
            return mac;
        }
    }
}
