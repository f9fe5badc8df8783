/*
 * Static helpers and shared constants covering hex and Bluetooth-address text in both byte orders,
 * little-endian packing of shorts, ints, floats and five-byte times into caller-supplied arrays,
 * and UTF-8 conversion. The advertisement parsers walk raw scan-record bytes as a sequence of
 * length, type and data structures. They use skipAdData to step past structures they do not want,
 * and byte_equal to compare payload prefixes with the fixed byte arrays declared here. The log
 * level fields are mutable static state behind small getters and setters, and the integer
 * constants are codes shared with callers.
 */
package com.ralrirex.connectedmesh.lib.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class Util
{
    public static final String TAG = "Util";
    /**
     * Starts at DBG_LEVEL_NONE, so file logging is off until the field is changed; the reference
     * to a constant declared further down works because it is a compile-time constant.
     */
    public static int g_filelog_level = Util.DBG_LEVEL_NONE;
    public static int g_logcat_level = Util.DBG_LEVEL_DBG;

    /**
     * Levels rise with severity from 0 to 3, and DBG_LEVEL_NONE is the highest value.
     */
    public static final int DBG_LEVEL_DBG = 0;
    public static final int DBG_LEVEL_WARN = 1;
    public static final int DBG_LEVEL_ERR = 2;
    public static final int DBG_LEVEL_NONE = 3;

    public static final int DEFAULT_CENTRAL_JOIN_TIMEOUT = 3000;
    public static final int ADDITION_CENTRAL_JOIN_TIMEOUT = 5000;

    public static final int PRODUCT_ID_NOT_FOUND = 0;

    public static final byte BTN_FUNC_DEFAULT = 0;
    public static final byte BTN_FUNC_ON = 1;
    public static final byte BTN_FUNC_OFF = 2;
    public static final byte BTN_FUNC_ONOFF_TOGGLE = 3;
    public static final byte BTN_FUNC_LEVEL_DELTA = 4;
    public static final byte BTN_FUNC_LEVEL_TOGGLE = 5;
    public static final byte BTN_FUNC_SCENE = 6;
    /**
     * One more than the highest function code, which is 6.
     */
    public static final byte BTN_FUNC_MAX = 7;

    public static final int PL_JOIN_MODE_CENTRAL = 0;
    public static final int PL_JOIN_MODE_PERIPHERAL = 1;

    public static final int PL_BLE_STATUS_CONNECTED = 0;
    public static final int PL_BLE_STATUS_DISCONNECTED = 1;
    public static final int PL_BLE_STATUS_READY = 2;
    public static final int PL_BLE_STATUS_CHAR_ERR = 3;
    public static final int PL_BLE_STATUS_ENABLE_NOTIFY_ERR = 4;
    public static final int PL_BLE_STATUS_RECONNECTING = 5;
    public static final int PL_BLE_STATUS_CONNECTION_FAIL = 6;

    public static final int PL_BLE_SCAN_TYPE_NULL = 0;
    public static final int PL_BLE_SCAN_TYPE_HOMEID = 1;
    public static final int PL_BLE_SCAN_TYPE_CONNECTABLE = 2;
    public static final int PL_BLE_SCAN_TYPE_DISCOVERABLE = 3;
    public static final int PL_BLE_SCAN_TYPE_HOMEID_DEV = 4;
    public static final int PL_BLE_SCAN_TYPE_HOMEID_SHARE_SEND = 5;
    public static final int PL_BLE_SCAN_TYPE_HOMEID_SHARE_RECV = 6;


    public static final UUID UUID_CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SERVICE = UUID.fromString("9e5d1e47-5c13-43a0-8635-82adffc0386f");
    public static final UUID UUID_WRITE = UUID.fromString("9e5d1e47-5c13-43a0-8635-82adffc1386f");
    public static final UUID UUID_NOTIFY = UUID.fromString("9e5d1e47-5c13-43a0-8635-82adffc2386f");

    public static final short APP_ID_TUYA = (short) 0xf105;
    public static final short APP_ID_J2_LIGHT = (short) 0xf106;
    public static final short APP_ID_J2_SW = (short) 0xf107;
    public static final short APP_ID_UPOWER_UART = (short) 0xf109;
    public static final short APP_ID_SKL = (short) 0xf100;
    public static final short APP_ID_JIECHANG = (short) 0xf10d;
    public static final short APP_ID_INSONA_SW = (short) 0xf103;

    public static final short TUAYA_OP = 1;
    public static final short VENDOR_OP_J2 = 2;
    public static final short VENDOR_OP_UPOWER = 3;
    public static final short VENDOR_OP_JIECHANG = 4;

    public static final short PID_J2_LIGHT_LEVEL_WITHOUT_LUMINANCE_SENSOR = 0;
    public static final short PID_J2_LIGHT_LEVEL_WITH_LUMINANCE_SENSOR = 1;
    public static final short PID_J2_LIGHT_CTL_WITHOUT_LUMINANCE_SENSOR = 2;
    public static final short PID_J2_LIGHT_CTL_WITH_LUMINANCE_SENSOR = 3;

    public static int PL_OK = 0;
    public static int PL_BT_ERR = 1;
    public static int PL_BT_ALREADY_CONNECTED = 2;
    public static int PL_INTERNAL_ERR = 3;
    public static int PL_INPUT_ERR = 4;
    public static int PL_MESH_NOT_JOINED = 5;

    /**
     * Prefix tables compared against advertisement payloads; isMeshConnectable compares only the
     * first four bytes of mesh_unconnectable, while the other two parsers compare five and four
     * bytes.
     */
    static byte mesh_unconnectable[] = { (byte) 0xff, (byte) 0xff, (byte)0xC0, (byte)0xff, (byte)0x02 };
    static byte mouselet_discoverable[] = { (byte) 0xff, (byte) 0xff, (byte)0xC0, (byte)0xff, (byte)0x09 };
    static byte mouselet_sync[] = { (byte) 0xff, (byte) 0xff, (byte)0xC0, (byte)0xff};



    /**
     * Each byte is masked to 0..255 and zero-padded to two lowercase digits, so {0x0A, 0xFF} gives
     * "0aff"; null or empty input returns null, not an empty string.
     */
    public static String byte2HexStr(byte[] b) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        if (b == null || b.length <= 0)
            return null;
        for (int n = 0; n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0xff);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
        }
        return sb.toString();
    }

    /**
     * Same digits as byte2HexStr in array order, with a colon between bytes but not after the
     * last: {0x11, 0x22, 0x33} gives "11:22:33"; null or empty input gives null.
     */
    public static String byte2Btaddr(byte[] b) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        if (b == null || b.length <= 0)
            return null;
        for (int n = 0; n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0xff);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
            if (n != b.length -1)
                sb.append(":");
        }
        return sb.toString();
    }

    /**
     * Lowercase pairs each followed by a space, including after the last byte, so {0x0A, 0xFF}
     * gives "0a ff ".
     */
    public static String byte2HexStr_haspace(byte[] b) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        if (b == null || b.length <= 0)
            return null;
        for (int n = 0; n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0xff);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Covers indices start to end-1 with no bounds check; the result is upper-cased and trim
     * removes the trailing space, giving "0A FF" for the same bytes, and start >= end yields an
     * empty string.
     */
    public static String byte2HexStr_haspace(byte[] b, int start, int end) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        for (int n = start; n < end; n++) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
            sb.append(" ");
        }
        return sb.toString().toUpperCase().trim();
    }

    /**
     * Spaces and colons are removed and letters upper-cased, so "0a:1b" and "0A 1B" both give
     * {0x0A, 0x1B}; with an odd digit count the last digit is dropped. Null or empty input returns
     * a new six-byte array of zeros, not null.
     */
    public static byte[] hexStringToBytes(String hexString)
    {
        if ((hexString == null) || (hexString.equals(""))) {
            return new byte[6];
        }
        hexString = hexString.replace(" ", "");
        hexString = hexString.replace(":", "");
        hexString = hexString.toUpperCase();

        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++)
        {
            int pos = i * 2;
            // The first digit of each pair becomes the high nibble, so 'A' then '1' gives 0xA1.
            d[i] = (byte)(charToByte(hexChars[pos]) << 4 | charToByte(hexChars[(pos + 1)]));
        }
        return d;
    }

    /**
     * Parses like hexStringToBytes but fills from the end, reversing byte order: "0A1B" gives
     * {0x1B, 0x0A}. Null or empty input returns null here.
     */
    public static byte[] hexStringToBytesInv(String hexString)
    {
        if ((hexString == null) || (hexString.equals(""))) {
            return null;
        }
        hexString = hexString.replace(" ", "");
        hexString = hexString.replace(":", "");
        hexString = hexString.toUpperCase();

        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++)
        {
            int pos = i * 2;
            d[(length - i - 1)] = (byte)(charToByte(hexChars[pos]) << 4 | charToByte(hexChars[(pos + 1)]));
        }
        return d;
    }


    /**
     * Upper-case digits for indices start to end-1 with no separators, so trim has nothing to
     * remove.
     */
    public static String byte2HexStr(byte[] b, int start, int end) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        for (int n = start; n < end; n++) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
        }
        return sb.toString().toUpperCase().trim();
    }

    /**
     * Walks from end-1 down to start, so {0x01, 0x02, 0x03} with start 0 and end 3 gives "030201",
     * the text form of a little-endian field.
     */
    public static String byte2HexStrInv(byte[] b, int start, int end) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        for (int n = end-1; n >=start ; n--) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
        }
        return sb.toString().toUpperCase().trim();
    }

    /**
     * Reversed order like byte2HexStrInv, but lowercase with colons between bytes: {0x11, 0x22,
     * 0x33} with start 0 and end 3 gives "33:22:11".
     */
    public static String byte2BtAddr(byte[] b, int start, int end) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        for (int n = end-1; n >=start ; n--) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
            if (n != start)
                sb.append(":");
        }
        return sb.toString();
    }

    /**
     * The index of an upper-case hex digit in the digit string is its value; callers upper-case
     * their input first because lowercase letters are not found.
     */
    private static byte charToByte(char c) {
        return (byte)"0123456789ABCDEF".indexOf(c);
    }

    /**
     * Compares a[0..len) with b[b_start..b_start+len); both arrays must be long enough, and len 0
     * returns true.
     */
    public static boolean byte_equal(byte[] a, byte[] b, int b_start, int len)
    {
        for (int i = 0; i < len; i++){
            if (a[i] != b[i + b_start])
                return false;
        }
        return true;
    }

    /**
     * Little-endian: b[start]=0x34 and b[start+1]=0x12 give 0x1234, and values with the top bit
     * set come back negative as a short.
     */
    public static short byte2short(byte[] b, int start) {
        return (short) ((b[start + 1] & 0xff) << 8 | b[start]  & 0xff);
    }

    /**
     * Writes the low byte first, the inverse of byte2short.
     */
    public static void short2byte (short s, byte[] b, int start)
    {
        b[start + 0] = (byte) (s >> 0);
        b[start + 1] = (byte) (s >> 8);
    }

    /**
     * Little-endian over four bytes: 0x12345678 writes 78 56 34 12 from start.
     */
    public static void int2byte (int s, byte[] b, int start)
    {
        b[start + 0] = (byte) (s >> 0);
        b[start + 1] = (byte) (s >> 8);
        b[start + 2] = (byte) (s >> 16);
        b[start + 3] = (byte) (s >> 24);
    }

    /**
     * Stores the IEEE 754 bit pattern little-endian, so byte2float at the same offset reads back
     * the same value.
     */
    public static void float2byte (float f, byte[] b, int start)
    {
        int x = Float.floatToIntBits(f);
        for (int i = 0; i < 4; i++)
            b [start + i] = (byte)(x >> (i * 8));
    }

    public static float byte2float (byte[] b, int start)
    {
        return Float.intBitsToFloat (Util.byte2int (b, start));
    }

    /**
     * Little-endian read of res[0..3]; shifting res[2] to the top and then >>> 8 keeps only bits
     * 16-23 with no sign extension from that byte. Bytes 78 56 34 12 give 0x12345678.
     */
    public static int byte2int(byte[] res)
    {
        int targets = (res[0] & 0xff) | ((res[1] << 8) & 0xff00) |
                ((res[2] << 24) >>> 8) | (res[3] << 24);
        return targets;
    }

    /**
     * Same assembly as the one-argument version, starting at b[start]; byte2float and getProducID
     * rely on it.
     */
    public static int byte2int(byte[] b, int start)
    {
        return (b[start] & 0xff) | ((b[start + 1] << 8) & 0xff00) | ((b[start + 2] << 24) >>> 8) | (b[start + 3] << 24);
    }

    /**
     * Stores the low 40 bits of l little-endian in five bytes, and higher bits are dropped.
     */
    public static void long2byte_time (long l, byte[] v_time, int start)
    {
        v_time [start] = (byte)l;
        v_time [start + 1] = (byte)(l >> 8);
        v_time [start + 2] = (byte)(l >> 16);
        v_time [start + 3] = (byte)(l >> 24);
        v_time [start + 4] = (byte)(l >> 32);
    }

    /**
     * True when the first four bytes match; both arrays need at least four elements.
     */
    public static boolean compareVAddr(byte[] a, byte[] b) {
        for (int i=0; i<4; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Maps a 16-bit level to a percentage by dividing by 655: 0 gives 0, 0xffff gives 100, and
     * 1..654 give 1 so a nonzero level never reads as 0. For example 32768 / 655 gives 50.
     */
    public static int plLevel2Percent(int level) {
        if (0 == level) return 0;

        if (0xffff == level) return 100;

        if (level < 655) return 1;

        return level/655;
    }


    public static int get_filelog_level ()
    {
        return g_filelog_level;
    }

    public static void set_logcat_level (int level) {g_logcat_level = level;}

    public static int get_logcat_level () {return g_logcat_level ;}

    /**
     * Catches InterruptedException and prints it, so an interrupt just ends the wait early and the
     * caller carries on.
     */
    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Called with the position just after the type byte; it skips ad_len-1 bytes, the data part,
     * because the length counts the type byte. It returns false when too few bytes remain, which
     * ends each caller's loop.
     */
    private static boolean skipAdData (ByteBuffer buffer, int ad_len)
    {
        int skip = (byte) (ad_len - 1);
        if (skip > buffer.remaining())
            return false;
        if (skip > 0)
            buffer.position (buffer.position() + skip);
        return true;
    }

    /**
     * Walks the structures looking for one with type byte 0xff and length 11 or 26 whose data
     * starts with the first four bytes of mesh_unconnectable. It returns whether the four bytes at
     * data offset 5 equal v_addr's first four. The loop needs more than two bytes left to read
     * length and type, and a zero length ends parsing.
     */
    public static boolean isMeshConnectable (byte[] bytes, byte[] v_addr)
    {
        ByteBuffer buffer = ByteBuffer.wrap (bytes).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2)
        {
            int ad_len = (int) buffer.get ();
            if (ad_len == 0)
                break;
            int ad_type = (int) buffer.get ();

            if (ad_type == (int) (byte) 0xff && (ad_len == 11 || ad_len == 26))
            {
                if (buffer.remaining() < ad_len - 1)
                    break;
                // Sized for the longest accepted structure, 25 data bytes.
                byte[] ad_data = new byte[26];
                buffer.get (ad_data, 0, ad_len - 1);
                if (byte_equal (ad_data, mesh_unconnectable, 0, 4))
                {
                    // Each length has its own marker checks at offset 4 and at offset 9 or 20;
                    // once either set matches the method returns, so later structures are not
                    // examined.
                    if (ad_len == 11 && ad_data [4] == 1 && ad_data [9] == -95)
                    {
                        byte[] v_addr_b = new byte [4];
                        System.arraycopy (ad_data, 5, v_addr_b, 0, 4);
                        if (byte_equal (v_addr_b, v_addr, 0, 4))
                            return true;
                        else return false;
                    }
                    else if (ad_len == 26 && ad_data [4] == 2 && ad_data [20] == -95)
                    {
                        byte[] v_addr_b = new byte [4];
                        System.arraycopy (ad_data, 5, v_addr_b, 0, 4);
                        if (byte_equal (v_addr_b, v_addr, 0, 4))
                            return true;
                        else return false;
                    }
                }
                // Rewinds over the data just read so skipAdData can step past it from the same
                // starting point it uses for other structures.
                buffer.position(buffer.position() - (ad_len - 1));
            }
            if (!skipAdData (buffer, ad_len))
                break;
        }
        return false;
    }

    /**
     * Only the first structure with type 0xff and length 16 is judged: true if its first five data
     * bytes equal mouselet_discoverable, false otherwise, with no further search.
     */
    public static boolean is_device_discoverable (byte[] bytes)
    {
        ByteBuffer buffer = ByteBuffer.wrap (bytes).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2)
        {
            int ad_len = (int) buffer.get ();
            if (ad_len == 0)
                break;
            int ad_type = (int) buffer.get ();

            if (ad_type == (int) (byte) 0xff && ad_len == 16)
            {
                if (buffer.remaining() < 5)
                    break;
                byte[] ad_data = new byte[5];
                buffer.get (ad_data, 0, 5);
                if (byte_equal (ad_data, mouselet_discoverable, 0, 5))
                    return true;
                else return false;
            }

            if (!skipAdData (buffer, ad_len))
                break;
        }
        return false;
    }

    /**
     * From a type-0xff, length-17 structure whose data starts with mouselet_sync and has 12 at
     * offset 4, returns data bytes 7..14 as 16 upper-case hex characters. find_homeid selects
     * which of the two little-endian values at offset 5 is accepted, and an empty string means
     * nothing matched.
     */
    public static String isShareAdvFromRemoteControl (byte[] bytes, boolean find_homeid)
    {
        ByteBuffer buffer = ByteBuffer.wrap (bytes).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2)
        {
            int ad_len = (int) buffer.get ();
            if (ad_len == 0)
                break;
            int ad_type = (int) buffer.get ();

            if (ad_type == (int) (byte) 0xff && ad_len == 17)
            {
                if (buffer.remaining() < 16)
                    break;
                byte[] ad_data = new byte [16];
                buffer.get (ad_data, 0, 16);
                // When the prefix does not match, the method returns an empty string at once
                // instead of looking at later structures.
                if (byte_equal (ad_data, mouselet_sync, 0, 4))
                {
                    if (ad_data [4] == 12)  //length
                    {
                        short vendor = Util.byte2short (ad_data, 5);
                        if (vendor == (short) 0xFAF0 && find_homeid)
                        {
                            LogUtil.w (TAG, "found homeid " + Util.byte2HexStr (ad_data, 7, 15));
                            return Util.byte2HexStr (ad_data, 7, 15);
                        }
                        else if (vendor == (short) 0xFAF1 && !find_homeid)
                        {
                            LogUtil.w (TAG, "found receive ok, homeid " + Util.byte2HexStr (ad_data, 7, 15));
                            return Util.byte2HexStr (ad_data, 7, 15);
                        }
                    }
                }
                else return "";
            }

            if (!skipAdData (buffer, ad_len))
                break;
        }
        return "";
    }
    /**
     * Reads the little-endian int at data offset 11..14 of the first type-0xff, length-16
     * structure, provided its first five data bytes equal mouselet_discoverable; otherwise it
     * returns 0, the same value as PRODUCT_ID_NOT_FOUND.
     */
    public static int getProducID (byte[] bytes)
    {
        ByteBuffer buffer = ByteBuffer.wrap (bytes).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2)
        {
            int ad_len = (int) buffer.get ();
            if (ad_len == 0)
                break;
            int ad_type = (int) buffer.get ();

            if (ad_type == (int) (byte) 0xff && ad_len == 16)
            {
                if (buffer.remaining() < 15)
                    break;
                byte[] ad_data = new byte[16];
                buffer.get (ad_data, 0, 15);
                if (byte_equal (ad_data, mouselet_discoverable, 0, 5))
                    return Util.byte2int(ad_data, 11);
                else return 0;
            }
            if (!skipAdData (buffer, ad_len))
                break;
        }
        return 0;
    }


    /**
     * Decodes as UTF-8; if the checked exception is thrown the empty string is returned, though
     * every Java platform supports UTF-8.
     */
    public static String FromUtf8 (byte[] data)
    {
        String String_res = "";
        try
        {
            String_res = new String (data, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return String_res;
    }

    /**
     * Copies data[start..end) before decoding, so end must not be less than start.
     */
    public static String FromUtf8 (byte[] data, int start, int end)
    {
        int len = end - start;
        byte[] b = new byte [len];
        System.arraycopy (data, start, b, 0, len);
        return FromUtf8 (b);
    }

    /**
     * Returns the UTF-8 bytes of data, or null if the encoding lookup throws.
     */
    public static byte[] toUtf8 (String data)
    {
        byte[] res_byte = null;
        try
        {
            res_byte = data.getBytes ("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return res_byte;
    }

}
