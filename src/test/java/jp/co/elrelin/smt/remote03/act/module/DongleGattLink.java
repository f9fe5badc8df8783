/*
 * Connects the app to a StubDongle through Robolectric's GATT client. When the app opens a GATT
 * connection to the dongle's device, the interceptor gives the shadow the dongle's service and
 * notify characteristic, wraps the app's callback and posts the connect. Each characteristic write
 * then goes to the dongle, and its replies come back as notifications. attach must run before the
 * app connects.
 */
package jp.co.elrelin.smt.remote03.act.module;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import jp.co.elrelin.smt.remote03.StandInGattCallback;

import jp.co.elrelin.smt.stubs.device.StubDongle;

/**
 * Test glue: puts a StubDongle behind Robolectric's LE scanner and GATT client. The app's GATT
 * connection to it connects, each write reaches the dongle as over the air, and its answers come
 * back on the main thread as notifications.
 */
final class DongleGattLink {
    private DongleGattLink() {
    }

    static void attach(final StubDongle dongle) {
        shadowOf(dongle.device).setGattConnectionInterceptor(gatt -> {
            final ShadowBluetoothGatt shadow = shadowOf(gatt);
            final BluetoothGattCallback app = shadow.getGattCallback();
            final Handler main = new Handler(Looper.getMainLooper());
            shadow.addDiscoverableService(dongle.getService());
            shadow.allowCharacteristicNotification(dongle.notifyCharacteristic());
            shadow.setGattCallback(new StandInGattCallback(app) {
                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    // Replies are posted, so they always arrive after the write callback below has
                    // run. A write that yields no replies sends no notification.
                    for (final byte[] reply : dongle.onWrite(c.getValue())) {
                        main.post(() -> {
                            BluetoothGattCharacteristic notify = dongle.notifyCharacteristic();
                            // The notify characteristic is shared, so its value is set just before
                            // each delivery rather than when the reply is queued.
                            notify.setValue(reply);
                            app.onCharacteristicChanged(g, notify);
                        });
                    }
                    app.onCharacteristicWrite(g, c, status);
                }
            });
            // The connect is posted rather than called, so the interceptor returns before any
            // connection event starts.
            main.post(gatt::connect);
        });
    }

    /* the dongle's advert, seen by every scan running */
    static void advertise(StubDongle dongle) {
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            // Only scans registered at this moment get the advert, so callers repeat it, as the
            // dongle login test does on every round.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, dongle.onAir());
        }
    }
}
