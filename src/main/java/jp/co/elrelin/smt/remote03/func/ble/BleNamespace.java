/*
 * Maps Bluetooth LE service and characteristic identifiers to short four-digit names. The static
 * block fills the lookup table before any method runs, keying the two characteristics by their
 * full 128-bit form. toUuidFunctionName looks a string up there, and otherwise cuts the 16-bit
 * part out of it.
 */
package jp.co.elrelin.smt.remote03.func.ble;

import java.util.HashMap;

public final class BleNamespace {

	private static final HashMap<String, String> uuids_map = new HashMap<String, String>();

	static {
		uuids_map.put("FFB0", "FFB0");
		uuids_map.put("FFA0", "FFA0");

		// Keys are the lowercase strings toUuid128StringFormat builds: 0xFFB2 gives
		// "0000ffb2-0000-1000-8000-00805f9b34fb". Lookups need an exact, case-sensitive match.
		uuids_map.put(toUuid128StringFormat(Characteristics.WRITER_CHARACTERISTIC), "FFB2");
		uuids_map.put(toUuid128StringFormat(Characteristics.NOTIFY_CHARACTERISTIC), "FFA3");
	}

	public static final class Services {

		/**
		 * 蓝牙Notify通道
		 */
		public static final int NOTIFY_SERVICE = 0xFFA0;

		/**
		 * 蓝牙Write通道
		 */
		public static final int WRITER_SERVICE = 0xFFB0;
	}

	public static final class Characteristics {
		public static final int WRITER_CHARACTERISTIC = 0xFFB2;
		public static final int NOTIFY_CHARACTERISTIC = 0xFFA3;
	}

	public static String toUuidFunctionName(String uuid) {
		String id = uuids_map.get(uuid);
		// On a miss this returns characters 4 to 8, the 16-bit part; a uuid shorter
		// than 8 characters throws instead.
		return id != null ? id : uuid.substring(4, 8);
	}

	public static String toUuid128StringFormat(int uuid16) {
		return "0000" + Integer.toHexString(uuid16) + "-0000-1000-8000-00805f9b34fb";
	}

	public static String toUuid16StringFormat(int uuid16) {
		return Integer.toHexString(uuid16);
	}
}
