/*
 * Checks Util's conversions between hex text and bytes, and between numbers and little-endian
 * bytes, by writing a value and then reading it back or comparing it with the expected bytes.
 */
package com.ralrirex.connectedmesh.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The hex and byte conversions that every mesh frame rests on. */
public class UtilTest {

    @Test
    public void hexStringsAndMacsRoundTrip() {
        // Colons and spaces are skipped and hex digits of either case are read, so the twelve
        // digits give six bytes.
        byte[] mac = Util.hexStringToBytes("F0:AC:d7 01:02:ff");
        assertArrayEquals(new byte[]{(byte) 0xF0, (byte) 0xAC, (byte) 0xD7, 1, 2, (byte) 0xFF}, mac);
        assertEquals("f0acd70102ff", Util.byte2HexStr(mac));
        assertEquals("F0 AC D7", Util.byte2HexStr_haspace(mac, 0, 3));
        // byte2BtAddr writes the bytes from last to first, in lower case and separated by colons.
        assertEquals("ff:02:01:d7:ac:f0", Util.byte2BtAddr(mac, 0, 6));
        assertArrayEquals(new byte[]{2, 1}, Util.hexStringToBytesInv("01:02"));
        assertEquals("0201", Util.byte2HexStrInv(new byte[]{1, 2}, 0, 2));
        // An empty string still gives a six-byte array of zeros, while an empty array gives null
        // from byte2HexStr.
        assertArrayEquals(new byte[6], Util.hexStringToBytes(""));
        assertNull(Util.byte2HexStr(new byte[0]));
    }

    @Test
    public void numbersAreLittleEndian() {
        byte[] b = new byte[8];
        Util.int2byte(0x12345678, b, 1);
        // 0x12345678 written at offset 1 lands as 78 56 34 12, lowest byte first, and leaves the
        // other bytes zero.
        assertArrayEquals(new byte[]{0, 0x78, 0x56, 0x34, 0x12, 0, 0, 0}, b);
        assertEquals(0x12345678, Util.byte2int(b, 1));
        Util.int2byte(-2, b, 0);
        assertEquals(-2, Util.byte2int(b));
        Util.short2byte((short) 0xBEEF, b, 4);
        assertEquals((short) 0xBEEF, Util.byte2short(b, 4));
        Util.float2byte(-1.5f, b, 2);
        assertEquals(-1.5f, Util.byte2float(b, 2), 0f);
        // A level of 32768 gives 50, while a level of 1 gives 1 rather than 0.
        assertEquals(50, Util.plLevel2Percent(32768));
        assertEquals(1, Util.plLevel2Percent(1));
        assertEquals(0, Util.plLevel2Percent(0));
    }
}
