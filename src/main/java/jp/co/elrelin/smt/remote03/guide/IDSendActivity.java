/*
 * Reads the stored HOMEID and PASSWORD, shows them joined as the ID, and on a press broadcasts
 * them in an 11-byte iBeacon payload through MeshCommon. Sending ends through stopSend, either
 * from the back button or from a timeout 50 seconds after the start. mIsSending and the send
 * button's enabled state track whether a broadcast is running.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshCommon;

import jp.co.elrelin.smt.remote03.guide.custom.views.ScaleButton;
import jp.co.elrelin.smt.remote03.guide.custom.views.ScaleTextView;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;

public class IDSendActivity extends Activity {

    private String mHomeIDStr, mPasswordStr;

    private Handler mHandler = new Handler();

    private boolean mIsSending;

    private ScaleButton mSendIDBtn;

    private View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stopping only while sending avoids a stop toast and an advertise stop when nothing
            // was started.
            if (mIsSending)
                stopSend();
            IDSendActivity.this.finish();
        }
    };

    private View.OnClickListener mSendIDClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The payload holds a fixed header in bytes 0–1, the home ID from int2byte of its
            // decimal value in bytes 2–5, the password's character bytes in 6–9, and the value 1
            // in byte 10. For example, password "5678" fills bytes 6–9 with 0x35 0x36 0x37 0x38.
            byte[] homeIdByte = BleUtil.int2byte(Integer.parseInt(mHomeIDStr));
            byte[] passwordByte = mPasswordStr.getBytes();

            byte[] data = new byte[11];
            data[0] = (byte) 0xF0;
            data[1] = (byte) 0xFA;

            System.arraycopy(homeIdByte, 0, data, 2, 4);
            // Copies up to 4 bytes; a stored password shorter than 4 bytes leaves the
            // remaining password bytes as zero.
            System.arraycopy(passwordByte, 0, data, 6, Math.min(passwordByte.length, 4));
            data[10] = 1;

            MeshCommon.getInstance().startIBeaconAdvertise(data, (byte) 12);

            mSendIDBtn.setEnabled(false);
            mIsSending = true;

            // Ends advertising after 50000 ms unless the user stops it first.
            mHandler.postDelayed(mTimeoutRunnable, 50000);

            Toast.makeText(getApplicationContext(),"送信開始しました",Toast.LENGTH_SHORT).show();
        }
    };

    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopSend();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_send);

        ScaleButton mBackBtn = (ScaleButton) findViewById(R.id.btn_back);
        mBackBtn.setOnClickListener(mBackClickListener);

        mHomeIDStr = FileSpUtils.getInstance(this).getStrRecordFromSP("HOMEID", "");
        mPasswordStr = FileSpUtils.getInstance(this).getStrRecordFromSP("PASSWORD", "");

        ScaleTextView mIDTv = (ScaleTextView) findViewById(R.id.tv_id);
        mIDTv.setText(String.format("ID:%s", mHomeIDStr + mPasswordStr));

        mSendIDBtn = (ScaleButton) findViewById(R.id.btn_id_send);
        // Sending is offered only when both values are stored; if either is empty the button stays
        // disabled and gets no listener.
        if (!mHomeIDStr.equals("") && !mPasswordStr.equals("")) {
            mSendIDBtn.setEnabled(true);
            mSendIDBtn.setOnClickListener(mSendIDClickListener);
        } else
            mSendIDBtn.setEnabled(false);

        mIsSending = false;
    }

    private synchronized void stopSend() {
        mIsSending = false;
        mSendIDBtn.setEnabled(true);

        MeshCommon.getInstance().stopAdvertise();

        Toast.makeText(getApplicationContext(),"送信停止しました。",Toast.LENGTH_SHORT).show();

        // Removing the pending timeout means a manual stop is not followed by a second stop call
        // later.
        mHandler.removeCallbacks(mTimeoutRunnable);
    }

}
