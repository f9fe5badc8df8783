/*
 * attach installs an interceptor on the light's device, so it must run before the app connects;
 * every GATT connection opened after that is rewired to the stub. A write goes to the stub OTA
 * light, and its reply comes back as the app's write callback followed by a notification on the
 * control characteristic. A restart reply schedules a disconnect on the main looper. advertise
 * adds one scan result per call.
 */
package jp.co.elrelin.smt.remote03.ota;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import jp.co.elrelin.smt.remote03.StandInGattCallback;

import jp.co.elrelin.smt.stubs.device.StubLight;
import jp.co.elrelin.smt.stubs.device.StubOtaLight;

/**
 * Test glue: puts a StubOtaLight behind Robolectric's LE scanner and GATT client, so that the
 * app's scan finds the light in discover mode and each GATT write reaches it as it would over
 * the air; its answers come back as notifications, and its restart as a dropped link.
 */
final class OtaGattLink {
    private OtaGattLink() {
    }

    static void attach(final StubLight light, final StubOtaLight ota) {
        // Runs for each connection the app opens to the light's device.
        shadowOf(light.device).setGattConnectionInterceptor(gatt -> {
            final ShadowBluetoothGatt shadow = shadowOf(gatt);
            // The app's own callback is kept, so every event the link raises is delivered to it.
            final BluetoothGattCallback app = shadow.getGattCallback();
            final BluetoothGattCharacteristic control = ota.getService().getCharacteristic(StubOtaLight.CONTROL);
            final Handler main = new Handler(Looper.getMainLooper());
            // The stub's service is made discoverable and notifications on the control
            // characteristic are allowed, so the app's discovery and notify setup succeed.
            shadow.addDiscoverableService(ota.getService());
            shadow.allowCharacteristicNotification(control);
            shadow.setGattCallback(new StandInGattCallback(app) {
                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    // The stub handles the written uuid and value first; its reply, if any, is
                    // sent only after the app has its write callback, so the write and then the
                    // notification arrive in that order.
                    byte[] reply = ota.onWrite(c.getUuid(), c.getValue());
                    app.onCharacteristicWrite(g, c, status);
                    if (reply != null) {
                        app.onCharacteristicChanged(g, control, reply);
                    }
                    // A reply starting with 0x02, once the stub has marked itself restarted, calls
                    // restart on the stub and drops the link 500 ms later on the main looper.
                    if (reply != null && reply[0] == 0x02 && ota.isRestarted()) {
                        main.postDelayed(() -> {
                            ota.restart();
                            app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                        }, 500);
                    }
                }
            });
            // Connecting is posted rather than done inside the interceptor, and happens only while
            // the stub is advertising.
            main.post(() -> {
                if (ota.isAdvertising()) {
                    gatt.connect();
                }
            });
        });
    }

    /* the light's advert, seen by the next scan while it is in discover mode */
    static void advertise(StubLight light, StubOtaLight ota) {
        // Nothing is added when the stub is not advertising, so a scan then finds nothing; -50 is
        // the signal strength given to the result.
        if (ota.isAdvertising()) {
            shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                    .addScanResult(new ScanResult(light.device, null, -50, System.nanoTime()));
        }
    }
}
