/*
 * Receives connection, service discovery, notify, write and error events for a remote device,
 * identified by its MAC address string.
 */
package jp.co.elrelin.smt.remote03.func.ble;

public interface GattCallback {
	void onGattDisconnected(String macAdress);

	void onGattConnected(String macAdress);

	void onGattServiceDiscovered(String macAdress);

	void onGattDataNotify(String macAdress, byte[] data,int eventType);

	void onGattDataWriter(String macAdress, byte[] data,int eventType);

	void onGattErrorCode(String macAdress, int gattStatus, int connectionState);
}
