/*
 * Turns broadcast intents back into GattCallback calls. onReceive reads the MAC address from the
 * extras, then picks the callback by the intent's action. It pulls the data, properties, state or
 * status values stored under the keys IBluetoothFunction defines, and passes them on with the
 * address.
 */
package jp.co.elrelin.smt.remote03.func.ble;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class GattCallbackReceiver extends BroadcastReceiver {
	private GattCallback mGattCallback;
	
	public GattCallbackReceiver(GattCallback gattCallback) {
		mGattCallback = gattCallback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String extrasAction = intent.getAction();
		// The extras bundle is read before the action is checked, so every intent delivered here
		// must carry extras, even one whose action matches no branch.
		Bundle extras = intent.getExtras();
		String macAddress = extras.getString(IBluetoothFunction.BUNDLE_KEY_MAC_ADDRESS);

		if (IBluetoothFunction.ACTION_GATT_CONNECTION_STATE.equals(extrasAction)) {
			switch (extras.getInt(IBluetoothFunction.BUNDLE_KEY_CONNECTION_STATE)) {
				case BluetoothGatt.STATE_CONNECTED:
					mGattCallback.onGattConnected(macAddress);
					break;
				case BluetoothGatt.STATE_DISCONNECTED:
					mGattCallback.onGattDisconnected(macAddress);
					break;
				// Other connection states, such as connecting or disconnecting, are ignored.
				default:
					break;
			}
		} else if (IBluetoothFunction.ACTION_GATT_SERVICE_DISCOVERED.equals(extrasAction)) {
			mGattCallback.onGattServiceDiscovered(macAddress);
		} else if (IBluetoothFunction.ACTION_GATT_DATA_NOTIFY.equals(extrasAction)) {
			// The characteristic's properties are passed on as the callback's eventType. A missing
			// key yields 0, and a missing data array yields null.
			int properties = extras.getInt(IBluetoothFunction.BUNDLE_KEY_CHARACTERISTIC_PROPERTIES);
			byte[] data = extras.getByteArray(IBluetoothFunction.BUNDLE_KEY_CHARACTERISTIC_DATA);
			mGattCallback.onGattDataNotify(macAddress, data,properties);
		}else if(IBluetoothFunction.ACTION_GATT_DATA_SENDER.equals(extrasAction)){
			int  properties = extras.getInt(IBluetoothFunction.BUNDLE_KEY_CHARACTERISTIC_PROPERTIES);
			byte[] data = extras.getByteArray(IBluetoothFunction.BUNDLE_KEY_CHARACTERISTIC_DATA);
			mGattCallback.onGattDataWriter(macAddress, data,properties);
		} else if(IBluetoothFunction.ACTION_GATT_ERROR_CODE.equals(extrasAction)){
			// Both values fall back to 0 when their key is missing.
			int connectionState = extras.getInt(IBluetoothFunction.BUNDLE_KEY_CONNECTION_STATE);
			int gattStatus = extras.getInt(IBluetoothFunction.BUNDLE_KEY_BLUETOOTH_GATTSTATUS);
			mGattCallback.onGattErrorCode(macAddress, gattStatus,connectionState);
		}
	}
}
