/*
 * Converts between hex or MAC-address text and byte arrays, and between ints and four-byte arrays,
 * and checks received frames against fixed patterns. The text parsers share one step: each ASCII
 * hex digit is turned into its value in place, then pairs are combined as high and low nibble.
 * Every method is static and uses only its arguments; several write into an array the caller
 * supplies.
 */
package jp.co.elrelin.smt.remote03.guide;

import java.util.Arrays;

import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class BleUtil {

	public static final String TAG = "BleUtil";
	/**
	 * Six two-digit groups plus five colons: 6*2+5 = 17.
	 */
	public static final int BTADDR_NORMAL_LEN = 17;

	/**
	 * 判断输入的MAC地址是否合法。
	 * @param origBuf  数据格式是:XX:XX:XX:XX:XX:XX
	 * @return true 合法 false 不合法
	 */
	public static boolean isBTAddrOK(byte[] origBuf) {
		int nLen = origBuf.length;

		// Only length and colon placement are tested. Positions 2, 5, 8, 11 and 14 must be colons,
		// and a count of exactly five rules out colons anywhere else.
		if (BTADDR_NORMAL_LEN != nLen) {
			return false;
		} else {
			if (':' != origBuf[2] || ':' != origBuf[5] || ':' != origBuf[8]|| ':' != origBuf[11] || ':' != origBuf[14]) {
				return false;
			}
            int nNum = 0;
            for (int i =0;i<origBuf.length;i++){
                if (':' == origBuf[i]){
                    nNum++;
                }
            }
            if (5 != nNum){
                return false;
            }
			return true;
		}
	}

	/**
	 * 将字符串型的Mac地址转化为6位的byte[]（倒序存放） 其中TT:TT:TT:TT:TT:TT的第一组存入dest_BD[5]
	 * @param org_str  数据格式是:XX:XX:XX:XX:XX:XX
	 * @param dest_BD  用于存放转化结果
	 */
	public static void getBtAddr(String org_str, byte[] dest_BD) {
		// A string of any other length returns with dest_BD unchanged. dest_BD must hold at least
		// six bytes.
		if (BTADDR_NORMAL_LEN != org_str.length()) {
			return;
		}
		byte[] byteBufTmp = org_str.getBytes();
		// Turns each digit into its value, e.g. 'b' becomes 11 and '7' becomes 7. Colons are
		// converted too, but their positions are never read.
		for (int i = 0; i < byteBufTmp.length; i++) {
			if (byteBufTmp[i] >= 'a') {
				byteBufTmp[i] -= 'a' - 10;
			} else if (byteBufTmp[i] >= 'A') {
				byteBufTmp[i] -= 'A' - 10;
			} else if (byteBufTmp[i] >= '0') {
				byteBufTmp[i] -= '0';
			}
		}
		// The first group goes to the last byte: "AB:CD:EF:01:23:45" yields dest_BD
		// {0x45,0x23,0x01,0xEF,0xCD,0xAB}.
		dest_BD[5] = (byte) ((byteBufTmp[0] << 4) | (byteBufTmp[1]));
		dest_BD[4] = (byte) ((byteBufTmp[3] << 4) | (byteBufTmp[4]));
		dest_BD[3] = (byte) ((byteBufTmp[6] << 4) | (byteBufTmp[7]));
		dest_BD[2] = (byte) ((byteBufTmp[9] << 4) | (byteBufTmp[10]));
		dest_BD[1] = (byte) ((byteBufTmp[12] << 4) | (byteBufTmp[13]));
		dest_BD[0] = (byte) ((byteBufTmp[15] << 4) | (byteBufTmp[16]));

	}

	// {0xBB,0x1A,0x23,0x77,0x2A,0x56} 转化 “BB 1A 23 77 2A 56”
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		// Null or empty input returns null rather than an empty string.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				// Pads single-digit values, so 0x0A becomes "0A", not "A".
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
			stringBuilder.append(" ");
		}
		// trim drops the space appended after the last byte.
		return stringBuilder.toString().toUpperCase().trim();
	}

	// {0xBB,0x1A,0x23,0x77,0x2A,0x56} 转化为“bb1a23772a56”
	public static String bytesToHexStringNospace(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0)
			return null;
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2)
				stringBuilder.append(0);
			stringBuilder.append(hv);
		}
		// Output stays lowercase, unlike bytesToHexString.
		return stringBuilder.toString();

	}
	// {0xBB,0x1A,0x23,0x77,0x2A,0x56} 转化为“56 2a 77 23 1a bb”
	// 先倒序再操作
	public static String bytesToHexStringInv1(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0)
            return null;
        for (int i = src.length-1; i >= 0; i--) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2)
                stringBuilder.append(0);
            stringBuilder.append(hv);
            // The separator goes only between bytes, so no trailing space needs trimming.
            if(i > 0){
                stringBuilder.append(" ");
            }
        }
        return stringBuilder.toString();
    }
    // {0xBB,0x1A,0x23,0x77,0x2A,0x56} 转化为“56:2a:77:23:1a:bb”
    // 先倒序再操作
    public static String bytesToHexStringInv2(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0)
            return null;
        for (int i = src.length-1; i >= 0; i--) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2)
                stringBuilder.append(0);
            stringBuilder.append(hv);
            // Same layout as bytesToHexStringInv1 but with colons, giving MAC-style text from a
            // reversed array.
            if(i > 0){
                stringBuilder.append(":");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 将十六进制字符串转化为byte[]，可使用空格分隔如:BB 1A 23 77 2A 56；结果的首字节保留为0
     * @param str 表示将要被转化的字符串
     */
    public static byte[] strToHexByte(String str) {
        if (0 == str.length()) {
            LogUtil.d(TAG,"~~~ strToFixByte str is null");
            return null;
        }

        byte[] byteBufTmp = str.getBytes();
        // adjustSendData moves the hex digits to the front of byteBufTmp and returns how many
        // there are. The loops below use only that prefix.
        int len = adjustSendData(byteBufTmp);

        if (0 == len) {
            LogUtil.d(TAG,"~~~ strToFixByte len is 0");
            return null;
        }

        // One spare zero byte leads the result. With an odd digit count the last digit is dropped:
        // "ABC" gives len 3 and {0x00, 0xAB}.
        byte[] rtnBytes = new byte[len/2+1];
        for (int i = 0; i < len; i++) {
            if (byteBufTmp[i] >= 'a') {
                byteBufTmp[i] -= 'a' - 10;
            } else if (byteBufTmp[i] >= 'A') {
                byteBufTmp[i] -= 'A' - 10;
            } else if (byteBufTmp[i] >= '0') {
                byteBufTmp[i] -= '0';
            }
        }

        for (int i = 0,j = 0; i < len/2; i++,j++) {
            rtnBytes[j+1] = (byte) ((byteBufTmp[2*i] << 4) | (byteBufTmp[2*i+1]));
        }
        return rtnBytes;
    }

	/**
	 * 将4位十六进制字符串型的UUID如:7231 转化为2个byte，存入offset
	 * @param str 表示将要被转化的字符串
	 */
	public static void getUuid(String str, byte[] offset) {
		byte[] byteBufTmp = str.getBytes();
		byte[] temp = new byte[4];

		for (int i = 0; i < byteBufTmp.length; i++) {
			if (byteBufTmp[i] >= 'a') {
				byteBufTmp[i] -= 'a' - 10;
			} else if (byteBufTmp[i] >= 'A') {
				byteBufTmp[i] -= 'A' - 10;
			} else if (byteBufTmp[i] >= '0') {
				byteBufTmp[i] -= '0';
			}
		}

		// str must be at most four characters, or arraycopy throws. Shorter input leaves the rest
		// of temp zero. "7231" gives offset {0x72, 0x31}.
		System.arraycopy(byteBufTmp, 0, temp, 0, byteBufTmp.length);
		offset[0] = (byte) ((temp[0] << 4) | (temp[1]));
		offset[1] = (byte) ((temp[2] << 4) | (temp[3]));

	}

	private static byte charToByte(char c) {

		// Returns the digit's position, or -1 for anything outside 0-9 and A-F.
		return (byte) "0123456789ABCDEF".indexOf(c);

	}

	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		// Uppercasing first lets lowercase digits match the table in charToByte.
		hexString = hexString.toUpperCase();
		// An odd length drops the last character: "1a2" gives {0x1A}.
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	// 整数转为byte数组，高位在前
	public static byte[] int2byteInv(int n) {
		// Big-endian: 0x12345678 gives {0x12,0x34,0x56,0x78}.
		byte[] b = new byte[4];
		b[3] = (byte) (n & 0xff);
		b[2] = (byte) (n >> 8 & 0xff);
		b[1] = (byte) (n >> 16 & 0xff);
		b[0] = (byte) (n >>> 24);
		return b;
	}

	public static byte[] int2byte(int n) {
		// Little-endian: 0x12345678 gives {0x78,0x56,0x34,0x12}. byte2int reverses it.
		byte[] b = new byte[4];
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		b[2] = (byte) (n >> 16 & 0xff);
		b[3] = (byte) (n >>> 24);
		return b;
	}

	/**
	 * Reads res[0..3] little-endian, the inverse of int2byte. The masks and the unsigned shift
	 * keep each byte's sign bits out of the other positions, while the top byte needs none.
	 * {0x78,0x56,0x34,0x12} gives 0x12345678.
	 */
	public static int byte2int(byte[] res) {
		// 一个byte数据左移24位变成0xVV000000，再右移8位变成0x00VV0000

		int targets = (res[0] & 0xff) | ((res[1] << 8) & 0xff00) // |表示或运算 两个数对应位有一个为1时，结果位就为1
				| ((res[2] << 24) >>> 8) | (res[3] << 24);
		return targets;
	}

	/**
	 * Same computation as byte2int.
	 */
	public static int byte2int2(byte[] res) {
		// 一个byte数据左移24位变成0xVV000000，再右移8位变成0x00VV0000

		int targets = (res[0] & 0xff) | ((res[1] << 8) & 0xff00)// | 表示按位或
				| ((res[2] << 24) >>> 8) | (res[3] << 24);
		return targets;
	}

	/**
	 * 比较两个VID的前4个字节是否相同
	 * @param VID1 参与比较的第一个对象
	 * @param VID2	参与比较的第二个对象
	 * @return true:相同
	 * 			false：不相同
	 */
	public static boolean compareVAddr(byte[] VID1, byte[] VID2) {
		if (VID1.length < 2 || VID2.length < 2) {
			return false;
		}
		int i;
		// Compares indexes 0 to 3 pair by pair and stops at the first difference.
		for (i = 0; i < 4; i++) {
			if (VID1[i] == VID2[i]) {
				continue;
			} else {
				return false;
			}
		}
		return true;
	}

	// 判断数据是否为十六进制的数字或大小写字母
	public static boolean isDataOk(byte value) {
		if ((value >= '0') && (value <= '9')) {
			return true;
		} else if ((value >= 'A') && (value <= 'F')) {
			return true;
		} else if ((value >= 'a') && (value <= 'f')) {
			return true;
		}

		return false;
	}

	// 整理要发送的数据，只保留十六进制字符并左对齐，返回有效长度
	public static int adjustSendData(byte[] sourceBuf) {
		int len = sourceBuf.length;
		int destLen = 0;

		if (0 == len) {
			return 0;
		}

		// Compacts in place: each hex digit moves down to index destLen, and bytes past the
		// returned length keep their old values. "BB 1A" becomes "BB1AA" with 4 returned.
		for (int i = 0; i < sourceBuf.length; i++) {
			if (isDataOk(sourceBuf[i])) {
				sourceBuf[destLen] = sourceBuf[i];
				destLen++;
			}
		}

		return destLen;
	}

	/**
	 * 判断APP接收到单播中是否是PWM状态
	 * @param origBuf 接收到的源数据
	 * @return true 合法 false 不合法
	 */
	public static boolean isPWMStatusOK(byte[] origBuf) {
		int nLen = origBuf.length;

		// The frame must be 0x12 (18) bytes long with bytes 1 to 6 all 0xFF. Masking with 0xFF is
		// needed because Java bytes are signed, so 0xFF reads as -1. Byte 0 and bytes from 7 on
		// are not checked.
		if ((0x12 != nLen) || (0xFF != (origBuf[1] & 0xFF)) || (0xFF != (origBuf[2] & 0xFF)) || (0xFF != (origBuf[3] & 0xFF)) || (0xFF != (origBuf[4] & 0xFF))
				|| (0xFF != (origBuf[5] & 0xFF)) || (0xFF != (origBuf[6] & 0xFF))) {
			return false;
		} else {
			return true;
		}

	}

	// 在字符串数组中查找与iBeaconHead匹配的16项，未找到时返回空数组
	public static String[] getUUIDFromIOS(String[] orgStrs) {
		// 用来匹配是否为iBeacon的数据帧，"XX"表示任意值；包含短地址0xFA, 0xF0
		String[] iBeaconHead = { "00", "XX", "XX", "XX", "XX", "00", "00", "XX", "XX", "FA", "F0", "0C", "FF", "C0", "FF", "FF", };
		int nTable_Len = iBeaconHead.length;
		String[] rtnStrs = {};
		int max_nIdx = orgStrs.length;

		for (int nIdx = 0; nIdx < max_nIdx; ++nIdx) {
			// Stops when fewer than 16 entries remain from nIdx, as no full match can start there.
			if ((max_nIdx - nIdx - nTable_Len) < 0) {
				return rtnStrs;
			} else {
				// 查找'00'作为起始位置
				if (orgStrs[nIdx].equals(iBeaconHead[0])) {
					String[] tmpStrs = Arrays.copyOfRange(orgStrs, nIdx, nIdx + nTable_Len);
					// "XX" positions accept any value. The last pattern entry is "FF", so reaching
					// j == 15 means all 16 entries matched, and the 16-entry slice is returned.
					// With no match the result is an empty array, never null.
					for (int j = 0; j < nTable_Len; ++j) {
						String strTable = iBeaconHead[j];
						if (strTable.equals("XX")) {
							continue;
						} else if (strTable.equals(tmpStrs[j])) {
							if (j == 15) {
								rtnStrs = tmpStrs;
								return rtnStrs;
							}
						} else {
							// 非iBeacon广播不处理
							break;
						}
					}
				}

			}
		}
		return rtnStrs;

	}

}
