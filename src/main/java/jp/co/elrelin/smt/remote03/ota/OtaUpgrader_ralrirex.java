/*
 * One firmware upload runs over a single GATT link in a fixed order. connect opens the link,
 * service discovery finds the two OTA characteristics, and notifications are enabled on the
 * control one; only then is the listener told connected. The caller loads the file with
 * setPatchFileDescriptor and calls start, which sends START. The light's answer starts the chunk
 * loop, where each acknowledged data write sends the next chunk until END is sent and answered.
 * isRunning gates every step, mTimeout guards the waits for the START and END answers, and finish
 * is the single exit that reports to the Callback.
 */
package jp.co.elrelin.smt.remote03.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.zip.CRC32;

import jp.co.elrelin.smt.remote03.utils.LogUtil;

/**
 * GATT client that uploads a firmware file from assets/ota to one light that is in discover mode.
 *
 * The light's OTA service has a control characteristic (write, notify) and a data characteristic
 * (write):
 * - control START: 01, size (4 bytes LE), CRC-32 of the file (4 bytes LE); the light answers 01,
 *   status (0 = ready);
 * - data: offset (4 bytes LE) followed by at most 16 bytes of the file, one write at a time, each
 *   after the previous one is acknowledged;
 * - control END: 02; the light checks size and CRC and answers 02, status (0 = accepted), then
 *   restarts with the new firmware (the link drops);
 * - control ABORT: 03, no answer.
 * All listener and callback calls come on the main thread.
 */
public class OtaUpgrader_ralrirex {
    private static final String TAG = "OtaUpgrader";

    public static final UUID UUID_OTA_SERVICE = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_CONTROL = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_DATA = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte CMD_START = 0x01;
    public static final byte CMD_END = 0x02;
    public static final byte CMD_ABORT = 0x03;
    /**
     * With the 4-byte offset, a data packet is at most 20 bytes. That fits the 20-byte write
     * allowed by the default 23-byte ATT MTU, so no MTU request is needed.
     */
    public static final int CHUNK_SIZE = 16;

    /**
     * onFinish statuses: 9 (link lost during the upload) and 11 (no OTA service, the light is not
     * in discover mode) make the caller rescan; 10 is the user's abort.
     */
    public static final int STATUS_OK = 0;
    /**
     * Reported by start when no firmware was read.
     */
    public static final int STATUS_NO_FILE = 1;
    public static final int STATUS_DISCONNECTED = 9;
    public static final int STATUS_ABORTED = 10;
    public static final int STATUS_NO_SERVICE = 11;
    /**
     * Also reported when START or END gets no answer within RESPONSE_TIMEOUT (10 s).
     */
    public static final int STATUS_REJECTED = 12;
    /**
     * A write could not be queued, or a data write was acknowledged with a GATT error.
     */
    public static final int STATUS_WRITE_FAILED = 13;

    /**
     * How long the light may take to answer START or END.
     */
    private static final int RESPONSE_TIMEOUT = 10000;

    public interface Callback {
        /**
         * @param realSize bytes sent so far
         * @param precent  0..100
         */
        void onProgress(int realSize, long precent);

        void onFinish(int status);
    }

    public interface OtaUpgradeListener {
        void connected();

        void disconnected();

        /**
         * The GATT link could not be set up (GATT status, or -1 without Bluetooth).
         */
        void stateError(int status);
    }

    private final Context mContext;
    private final String mMac;
    private final Callback mCallback;
    /**
     * GATT callbacks, the timeout and every listener and Callback call run through this
     * main-thread handler. That keeps binder threads away from the state fields below.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OtaUpgradeListener mListener;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mControl;
    private BluetoothGattCharacteristic mData;
    /**
     * Holds the whole firmware in memory. It is null until setPatchFileDescriptor reads it
     * successfully.
     */
    private byte[] mPatch;
    /**
     * Counts the bytes the light has acknowledged, which is also the offset of the next chunk.
     */
    private int mSent;
    /**
     * Set only once notifications are set up, not at the GATT connect itself, so start cannot send
     * before answers can arrive.
     */
    private boolean isConnected;
    /**
     * True from start until finish. Late acknowledgements and answers are dropped while it is
     * false.
     */
    private boolean isRunning;

    public OtaUpgrader_ralrirex(Context context, String mac, Callback callback) {
        mContext = context;
        mMac = mac;
        mCallback = callback;
    }

    public void connect(OtaUpgradeListener listener) {
        mListener = listener;
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // checkBluetoothAddress accepts only the upper-case colon form, so a lower-case or
        // malformed MAC is reported as -1, the same as having no Bluetooth.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mMac)) {
            postStateError(-1);
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(mMac);
        LogUtil.d(TAG, "connect " + mMac);
        // autoConnect false makes one direct attempt, and TRANSPORT_LE forces LE on dual-mode
        // devices. The outcome arrives in onConnectionStateChange.
        mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        if (mGatt == null) {
            // The error is posted, so stateError always arrives after connect has returned, as it
            // does on the GATT path.
            postStateError(-1);
        }
    }

    /**
     * Reads the firmware file; the descriptor stays open for OtaBean, which keeps it.
     */
    public void setPatchFileDescriptor(AssetFileDescriptor fd, String fileName, AssetManager assetManager) {
        // Cleared first, so a failed read leaves no stale firmware and start then reports
        // STATUS_NO_FILE.
        mPatch = null;
        try (InputStream in = assetManager.open("ota/" + fileName)) {
            // The descriptor only sizes the buffer, and the bytes are read through assetManager
            // with the "ota/" prefix. An unknown length (-1) is clamped to 0, and the stream grows
            // as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(fd.getLength(), 0));
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            mPatch = out.toByteArray();
        } catch (IOException e) {
            LogUtil.e(TAG, "setPatchFileDescriptor: " + e.toString());
        }
    }

    public void start() {
        if (mPatch == null || mPatch.length == 0) {
            finish(STATUS_NO_FILE);
            return;
        }
        // mControl is null until service discovery has found it, so this also rejects a start made
        // before connected.
        if (!isConnected || mControl == null) {
            finish(STATUS_DISCONNECTED);
            return;
        }
        CRC32 crc = new CRC32();
        crc.update(mPatch);
        byte[] size = le(mPatch.length);
        // The CRC is an unsigned 32-bit value held in a long; the int cast keeps its low 32 bits,
        // which is all le writes. For a 1000-byte file, size becomes E8 03 00 00.
        byte[] sum = le((int) crc.getValue());
        byte[] cmd = new byte[]{CMD_START, size[0], size[1], size[2], size[3], sum[0], sum[1], sum[2], sum[3]};
        // Resetting the count lets a second start after a finish begin again at offset 0.
        mSent = 0;
        // isRunning is set before the write so the answer is accepted; if the write fails, finish
        // clears it again.
        isRunning = true;
        if (!write(mControl, cmd)) {
            finish(STATUS_WRITE_FAILED);
            return;
        }
        // The timer runs only once START is queued. The light's answer or finish cancels it.
        mHandler.postDelayed(mTimeout, RESPONSE_TIMEOUT);
    }

    /**
     * Aborts a running upload; onFinish reports STATUS_ABORTED.
     */
    public void stop() {
        // A no-op when nothing runs, so there is no STATUS_ABORTED after a finish has already been
        // reported.
        if (!isRunning) {
            return;
        }
        if (isConnected && mControl != null) {
            // The write's result is ignored because the abort is reported either way; the light
            // does not answer ABORT.
            write(mControl, new byte[]{CMD_ABORT});
        }
        finish(STATUS_ABORTED);
    }

    public void bleClose() {
        // The flags are cleared and the timer removed, but no onFinish is reported here.
        isRunning = false;
        isConnected = false;
        mHandler.removeCallbacks(mTimeout);
        if (mGatt != null) {
            mGatt.disconnect();
            // After close, no more callbacks come for this link. Setting mGatt to null makes any
            // runnable still queued return at its gatt check.
            mGatt.close();
            mGatt = null;
        }
    }

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            LogUtil.e(TAG, "no answer from the light");
            // No answer counts as a refusal, so the caller sees STATUS_REJECTED.
            finish(STATUS_REJECTED);
        }
    };

    private void finish(final int status) {
        // Clearing isRunning makes later acknowledgements, answers and a disconnect ignore this
        // upload, so one upload gets only one onFinish from those paths.
        isRunning = false;
        mHandler.removeCallbacks(mTimeout);
        // onFinish is posted, not called, so the caller never receives it inside start, stop or a
        // callback step.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onFinish(status);
            }
        });
    }

    private void postStateError(final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.stateError(status);
            }
        });
    }

    private void sendNextChunk() {
        if (!isRunning) {
            return;
        }
        // All bytes are acknowledged, so END is sent and the light's answer decides the result.
        if (mSent >= mPatch.length) {
            if (!write(mControl, new byte[]{CMD_END})) {
                finish(STATUS_WRITE_FAILED);
                return;
            }
            mHandler.postDelayed(mTimeout, RESPONSE_TIMEOUT);
            return;
        }
        // For a 1000-byte file with mSent 992, n = min(16, 8) = 8. The packet is then 12 bytes: E0
        // 03 00 00 followed by file bytes 992..999.
        int n = Math.min(CHUNK_SIZE, mPatch.length - mSent);
        byte[] packet = new byte[4 + n];
        System.arraycopy(le(mSent), 0, packet, 0, 4);
        System.arraycopy(mPatch, mSent, packet, 4, n);
        // A queued write waits for onCharacteristicWrite before the next chunk, because Android
        // allows only one GATT operation in flight at a time.
        if (!write(mData, packet)) {
            finish(STATUS_WRITE_FAILED);
        }
    }

    /**
     * A data write was acknowledged: report progress and send the next part.
     */
    private void onChunkWritten(boolean ok) {
        if (!isRunning) {
            return;
        }
        if (!ok) {
            finish(STATUS_WRITE_FAILED);
            return;
        }
        // The count advances by the same amount sendNextChunk sent. For example, 992 + 16 is
        // capped to 1000 for a 1000-byte file.
        mSent = Math.min(mSent + CHUNK_SIZE, mPatch.length);
        // Multiplying as a long keeps large files from overflowing int. 1000 * 100 / 1000 gives
        // 100.
        mCallback.onProgress(mSent, mSent * 100L / mPatch.length);
        sendNextChunk();
    }

    private void onControlAnswer(byte[] value) {
        // Answers shorter than 2 bytes are ignored, and the timer keeps running for them.
        if (!isRunning || value == null || value.length < 2) {
            return;
        }
        // Any answer of 2 bytes or more cancels the wait, before its opcode and status are
        // checked.
        mHandler.removeCallbacks(mTimeout);
        // A non-zero status refuses START or END. Either way the upload ends as rejected.
        if (value[1] != 0) {
            LogUtil.e(TAG, "light refused command " + value[0] + " status " + value[1]);
            finish(STATUS_REJECTED);
        } else if (value[0] == CMD_START) {
            sendNextChunk();
        } else if (value[0] == CMD_END) {
            finish(STATUS_OK);
        }
    }

    @SuppressWarnings("deprecation")
    private boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (mGatt == null || characteristic == null) {
            return false;
        }
        // Write with response, so every data write gets an onCharacteristicWrite, which drives the
        // chunk loop.
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        // From Android 13, writeCharacteristic takes the value and returns a status code. Older
        // versions take the value from the characteristic and return a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return mGatt.writeCharacteristic(characteristic, value, writeType) == BluetoothGatt.GATT_SUCCESS;
        }
        characteristic.setWriteType(writeType);
        characteristic.setValue(value);
        return mGatt.writeCharacteristic(characteristic);
    }

    @SuppressWarnings("deprecation")
    private void enableNotification() {
        // This enables delivery on the phone's side only. The descriptor write below asks the
        // light to send notifications.
        mGatt.setCharacteristicNotification(mControl, true);
        BluetoothGattDescriptor descriptor = mControl.getDescriptor(UUID_CLIENT_CONFIGURATION);
        boolean written;
        if (descriptor == null) {
            written = false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            written = mGatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    == BluetoothGatt.GATT_SUCCESS;
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            written = mGatt.writeDescriptor(descriptor);
        }
        // Without a configuration descriptor to write, the link is ready as it is.
        if (!written) {
            onReady();
        }
    }

    private void onReady() {
        // The guard makes connected fire once, even if both the descriptor path and the fallback
        // reach here.
        if (!isConnected) {
            isConnected = true;
            mListener.connected();
        }
    }

    /**
     * GATT calls arrive on a binder thread; each is handed to the main thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "onConnectionStateChange status " + status + " state " + newState);
                    // Callbacks from a link that was closed or replaced are dropped.
                    if (gatt != mGatt) {
                        return;
                    }
                    // The characteristics are looked up only after a successful connect, in
                    // onServicesDiscovered.
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        // wasConnected tells a link lost after ready, reported as disconnected,
                        // from a failure during setup, reported as stateError with the GATT
                        // status. A clean drop before ready with a success status gets no listener
                        // call.
                        boolean wasConnected = isConnected;
                        isConnected = false;
                        // A drop mid-upload ends it as STATUS_DISCONNECTED, which the caller
                        // answers by rescanning.
                        if (isRunning) {
                            finish(STATUS_DISCONNECTED);
                        }
                        if (wasConnected) {
                            mListener.disconnected();
                        } else if (status != BluetoothGatt.GATT_SUCCESS) {
                            mListener.stateError(status);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mGatt) {
                        return;
                    }
                    // The discovery status is not checked. A missing service leaves the
                    // characteristics null and ends in STATUS_NO_SERVICE.
                    BluetoothGattService service = gatt.getService(UUID_OTA_SERVICE);
                    if (service != null) {
                        mControl = service.getCharacteristic(UUID_OTA_CONTROL);
                        mData = service.getCharacteristic(UUID_OTA_DATA);
                    }
                    if (mControl == null || mData == null) {
                        // This is reported through onFinish even though start has not been called.
                        finish(STATUS_NO_SERVICE);
                        return;
                    }
                    enableNotification();
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Any completed descriptor write marks the link ready, whatever its status.
                    onReady();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Control writes are answered by notifications, so only data writes drive the loop.
            // The filter runs on the binder thread, before anything is posted.
            if (!UUID_OTA_DATA.equals(characteristic.getUuid())) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onChunkWritten(status == BluetoothGatt.GATT_SUCCESS);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Each Android version delivers a notification through one of these two overloads, so
            // both forward to onChanged.
            onChanged(characteristic, value);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onChanged(characteristic, characteristic.getValue());
        }

        private void onChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
            if (!UUID_OTA_CONTROL.equals(characteristic.getUuid()) || value == null) {
                return;
            }
            // The copy is made because the array may be reused by later notifications before the
            // posted runnable reads it.
            final byte[] copy = value.clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onControlAnswer(copy);
                }
            });
        }
    };

    private static byte[] le(int n) {
        // Least significant byte first: le(1000) gives E8 03 00 00. The byte casts drop higher
        // bits, so >> and >>> give the same last byte.
        return new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >>> 24)};
    }
}
