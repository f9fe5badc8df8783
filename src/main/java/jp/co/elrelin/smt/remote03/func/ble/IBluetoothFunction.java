/*
 * Defines the operations of a Bluetooth LE link layer addressed by MAC string, together with the
 * broadcast actions and extras keys that carry its events to GattCallbackReceiver.
 */
package jp.co.elrelin.smt.remote03.func.ble;

public interface IBluetoothFunction {

	/**
	 * Action strings are matched exactly by GattCallbackReceiver. The connection-state action
	 * covers both connect and disconnect.
	 */
	String ACTION_GATT_CONNECTION_STATE = "com.light.action.GATT_CONNECTION_STATE";
	String ACTION_GATT_SERVICE_DISCOVERED = "com.light.action.GATT_SERVICE_DISCOVERED";
	String ACTION_GATT_DATA_NOTIFY = "com.light.action.GATT_DATA_NOTIFY";
	String ACTION_GATT_ERROR_CODE  = "com.light.action.GATT_ERROR_CODE";
	String ACTION_GATT_DATA_SENDER = "com.light.action.GATT_DATA_SENDER";

	/**
	 * Extras keys. The connection-state key is read for both the state action and the error
	 * action.
	 */
	String BUNDLE_KEY_MAC_ADDRESS = "mac-address";
	String BUNDLE_KEY_CONNECTION_STATE = "gatt-connection-state";
	String BUNDLE_KEY_BLUETOOTH_GATTSTATUS ="gatt-status";
	
	String BUNDLE_KEY_CHARACTERISTIC_PROPERTIES = "char-properties";
	String BUNDLE_KEY_CHARACTERISTIC_DATA = "char-data";
	
	boolean enable();

	String getLocalAddress();

	boolean isEnabled();

	void create(int address);

	void quit();

	boolean disable();

	void connect(String macAddress);
	
	void discovery(String macAddress);

	boolean enableNotify(String macAddress);

	void read(String macAddress);

	void write(String macAddress, byte[] data);

	void disconnect(String macAddress);

	void close(String macAddress);

	void disconnectAll();

	void closeAll();
}
