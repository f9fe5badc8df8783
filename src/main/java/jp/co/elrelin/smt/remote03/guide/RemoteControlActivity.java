/*
 * Scans for Bluetooth LE advertisements that carry a home ID and a four-character password, shows
 * the pair, and passes it on to the login screen. The start button and a delayed restart runnable
 * drive scanLeDevice, which starts or stops the platform scanner and keeps mScanning in step. Each
 * scan result is handled on the UI thread. It first tries the layout read by
 * getHomeIdAndPwdFromIos from the hex form of the record, then a fixed byte marker in the raw
 * record. Both paths pad and check the values and store them in strId and strPwd. The next button
 * saves that pair and copies it into MeshService's static fields before moving on.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshService;

import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.Utils;
import jp.co.elrelin.smt.remote10.R;

public class RemoteControlActivity extends Activity {

    private static final String TAG = "Remote";
    private BluetoothAdapter mBTAdapter;

    private Button bt_back,bt_start,bt_next;
    private TextView tv;
    private ImageView iv;
    /**
     * Mirrors whether startScan was last called through scanLeDevice; the start button and the
     * restart runnable read it to decide whether to stop first.
     */
    private boolean mScanning;
    /**
     * Created during construction on the main thread, so the restart runnable runs on the main
     * looper.
     */
    private Handler mHandler = new Handler();
    private boolean flag = false;
    private BluetoothManager ble_manager;
    private MeshService mMesh;
    String pwd_str;

    private BluetoothLeScanner mScanner;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_remote_control);
        //机型为SC-02H时，需要调用
        if(Utils.getSystemModel().equals("SC-02H")) {
            // Runs only when the device model reports SC-02H; the matching unHoldMesh runs in
            // onDestroy for the same model.
            if (MainController.getInstance() != null) {
                MainController.getInstance().holdMesh();
            }
        }
        ble_manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBTAdapter = ble_manager.getAdapter();
        // The scanner can be null here when Bluetooth is off; scanLeDevice fetches it again before
        // use.
        mScanner = mBTAdapter.getBluetoothLeScanner();
        initView();
        SysApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending restart and stops the scan so the callback stops firing into a
        // destroyed activity.
        mHandler.removeCallbacks(runnable);
        scanLeDevice(false);
        //机型为SC-02H时，需要调用
        if(Utils.getSystemModel().equals("SC-02H")) {
            if (MainController.getInstance() != null) {
                MainController.getInstance().unHoldMesh();
            }
        }
    }

    @Override
    public void onBackPressed() {
        LogUtil.d(TAG, "onBackPressed");
        super.onBackPressed();
    }

    private void initView(){
        bt_back = (Button) findViewById(R.id.bt_rc_back);
        bt_start = (Button) findViewById(R.id.bt_rc_start);
        bt_next = (Button) findViewById(R.id.bt_rc_next);
        tv = (TextView) findViewById(R.id.bt_id);
        iv = (ImageView) findViewById(R.id.imge2);
        iv.setImageDrawable(getResources().getDrawable(R.drawable.remocon));
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the pair shown last. strId and strPwd start as "0000" and are replaced
                // only by a result that passes checkIdPwd.
                FileSpUtils.getInstance(RemoteControlActivity.this)
                        .commitSp("HOMEID", strId);
                FileSpUtils.getInstance(RemoteControlActivity.this)
                        .commitSp("PASSWORD", strPwd);
                // The padded ID is parsed as decimal, so "0012" becomes 12 before BleUtil converts
                // it. The password goes in as the bytes of its characters in the platform default
                // charset.
                MeshService.homeid = BleUtil.int2byte(Integer.parseInt(strId));
                MeshService.pwd = strPwd.getBytes();
                LogUtil.d(TAG, "pwd length: " + MeshService.pwd.length);
                Intent intent = new Intent(RemoteControlActivity.this, LightLoginBeginActivity.class);
                startActivity(intent);
                // Finishing leads to onDestroy, which stops the scan and drops any pending
                // restart.
                finish();
            }
        });
        bt_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A running scan is stopped before it is started again, so the same callback is
                // restarted rather than started a second time.
                if(!mScanning) {
                    scanLeDevice(true);
                    Toast.makeText(RemoteControlActivity.this,getResources()
                            .getString(R.string.st_remoteControlAct), Toast.LENGTH_LONG).show();
                }else {
                    scanLeDevice(false);
                    scanLeDevice(true);
                    Toast.makeText(RemoteControlActivity.this,getResources()
                            .getString(R.string.st_remoteControlAct), Toast.LENGTH_LONG).show();
                }
                // Arms a restart in five seconds. The first scan result removes it, so the restart
                // only happens when nothing arrives in time. removeCallbacks drops every pending
                // copy, including ones posted by repeated clicks.
                mHandler.postDelayed(runnable, 5000);
            }
        });
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "bt_back");
                flag = false;
                // Stops scanning before finishing; onDestroy stops it again and clears the pending
                // restart.
                scanLeDevice(false);
                finish();
            }
        });

    }

    /**
     * Restart task posted by the start button. It stops a running scan and starts it again, or
     * starts one if none is running.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!mScanning) {
                scanLeDevice(true);
            } else {
                scanLeDevice(false);
                scanLeDevice(true);
            }
        }
    };

    /**
     * Acts only while Constant.isBleSwitchOnOff is set. Otherwise it just shows a toast and leaves
     * mScanning unchanged.
     */
    private void scanLeDevice(final boolean enable) {
        if(Constant.isBleSwitchOnOff) {
            if (mScanner == null) {
                mScanner = mBTAdapter.getBluetoothLeScanner();
            }
            if(enable) {
                mScanning = true;
                mScanner.startScan(scanCallback);
            }else {
                mScanning = false;
                mScanner.stopScan(scanCallback);
            }
            // Asks the framework to rebuild the options menu after the scanning state changes.
            invalidateOptionsMenu();
        }else {
            Toast.makeText(RemoteControlActivity.this,"Bluetooth is off, please turn on Bluetooth!",Toast.LENGTH_SHORT).show();
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            final byte[] scanRecord = result.getScanRecord().getBytes();
            final BluetoothDevice device = result.getDevice();
            // Work moves to the UI thread because it updates views and mHandler; the record and
            // device are captured as finals first.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any result cancels the pending restart, even one that yields no ID.
                    mHandler.removeCallbacks(runnable);
                    if(scanRecord != null) {
                        LogUtil.e(TAG," scanRecord -- " + BleUtil.bytesToHexString(scanRecord));
                        String strScanRecord = BleUtil.bytesToHexString(scanRecord);
                        LogUtil.e(TAG," device.getName() -- " + device.getName());
                        // The first path needs a named device and at least 20 space-separated hex
                        // tokens. When getUUIDFromIOS returns a non-empty array, the marker search
                        // below is skipped, whether or not checkIdPwd accepts the values.
                        if(device.getName() != null) {
                            String[] split = strScanRecord.split(" ");
                            if(split.length >= 20) {
                                String[] reverseIOS = BleUtil.getUUIDFromIOS(split);
                                if(reverseIOS.length != 0) {
                                    getHomeIdAndPwdFromIos(reverseIOS);
                                    return;
                                }
                            }
                        }
                        //判断是不是mouselet设备,获取设备的ID和pwd
                        String[] ids = getHomeIdPassword(scanRecord);
                        // null means no marker was found, or the record ended too soon after it.
                        if(ids == null) {
                            return;
                        }
                        if(ids.length == 2) {
                            // Padding only lengthens short values; for example, "12" becomes
                            // "0012".
                            String id = addZero(ids[0]);
                            String pwd = addZero(ids[1]);

                            // Values longer than four characters fail here and leave strId/strPwd
                            // holding the last values shown.
                            if(checkIdPwd(id, pwd)) {
                                strId = id;
                                strPwd = pwd;
                                // The label shows both parts run together; for example, ID 0012
                                // and password ab34 give "ID: 0012ab34".
                                mReceivedHomeID = strId+strPwd;
                                tv.setText("ID: "+mReceivedHomeID);
                                bt_next.setVisibility(View.VISIBLE);
                                // Stops scanning once a valid pair is shown, so later
                                // advertisements do not replace it until the user starts again.
                                scanLeDevice(false);
                            }
                        }

                    }else {
                        Log.d(TAG," the device isn't mouselet device");
                    }

                }
            });
        }

    };

    //Home ID and password, each padded to four digits
    private String mReceivedHomeID = "";
    String strId = "0000";
    String strPwd = "0000";
    /**
     * Builds the ID from elements 5 to 8 read as one hexadecimal number. The password is built
     * from elements 4, 3, 2 and 1, in that order, each with its first character dropped; for
     * example, elements 1 to 4 of "31","32","33","34" give "4321".
     */
    private void getHomeIdAndPwdFromIos( String[] reverseIOS) {
        String id2;
        String pwd2;
        String hexId = reverseIOS[5]+reverseIOS[6]+reverseIOS[7]+reverseIOS[8];
        // Leading zeros are stripped. An all-zero value is mapped to "0" because stripping it
        // would leave an empty string that parseInt rejects. For example, "000004D2" becomes
        // "4D2", which parses to 1234.
        String substring = "00000000".equals(hexId)?"0":hexId.replaceAll("^(0+)", "");
        int id3 = Integer.parseInt(substring, 16);
        id2 = id3+"";
        pwd2 = reverseIOS[4].substring(1)+reverseIOS[3].substring(1)+reverseIOS[2].substring(1)+reverseIOS[1].substring(1);
        id2 = addZero(id2);
        pwd2 = addZero(pwd2);
        if(checkIdPwd(id2, pwd2)) {
            strId = id2;
            strPwd = pwd2;
            mReceivedHomeID = strId+strPwd;
            tv.setText("ID: "+mReceivedHomeID);
            bt_next.setVisibility(View.VISIBLE);
            flag = false;
            mScanner.stopScan(scanCallback);
        }
    }

    /**
     * Searches the raw record for a fixed five-byte marker and reads four ID bytes and four
     * password bytes right after it. With the marker at offset 3, index is 5, the ID comes from
     * bytes 8 to 11 and the password from bytes 12 to 15, so the record needs at least 16 bytes. A
     * shorter record, or one with no marker, returns null.
     */
    private String[] getHomeIdPassword(byte[] device_data) {
        int index = -1;
        // The loop bound keeps all five marker bytes inside the array.
        for (int i = 0; i + 4 < device_data.length; i++) {
            if ((device_data[i] == (byte) 0xC0) && (device_data[i + 1] == (byte) 0xFF)
                    && (device_data[i + 2] == 0x0C) && (device_data[i + 3] == (byte) 0xF0)
                    && (device_data[i + 4] == (byte) 0xFA)) {
                // index points at the marker's third byte, so index+3 is the first byte after the
                // marker.
                index = i + 2;
                break;
            }
        }
        if(index == -1 || index + 10 >= device_data.length) {
            return null;
        }
        byte[] id = new byte[4];
        id[0] = device_data[index+3];
        id[1] = device_data[index+4];
        id[2] = device_data[index+5];
        id[3] = device_data[index+6];
        char[] pswChar = new char[4];
        // Each byte becomes one char on its own, so the password string is always four chars long.
        pswChar[0] = (char) device_data[index+7];
        pswChar[1] = (char) device_data[index+8];
        pswChar[2] = (char) device_data[index+9];
        pswChar[3] = (char) device_data[index+10];
        String[] homeId_Pass = new String[2];
        // The number from BleUtil.byte2int is written as plain decimal, which can be shorter or
        // longer than four digits.
        homeId_Pass[0] = String.valueOf(BleUtil.byte2int(id));
        homeId_Pass[1] = String.valueOf(pswChar);
        return homeId_Pass;
    }

    /**
     * Left-pads with zeros up to four characters; for example, "7" becomes "0007". Strings of four
     * or more characters are returned unchanged.
     */
    private String addZero(String id) {
        if(id.length() < 4) {
            StringBuffer stringBuffer = new StringBuffer();
            for(int i=0; i<(4-id.length());i++) {
                stringBuffer.append("0");
            }
            return stringBuffer.append(id).toString();
        }
        return id;
    }

    /**
     * Accepts the pair only when both are exactly four characters long; their content is not
     * checked, so "00ab" passes.
     */
    private boolean checkIdPwd(String strId,String strPwd) {
        if(strId.length() != 4 ) {
            LogUtil.e(TAG,"Error ! homeid lenfth error. length :"+strId.length());
            return false;
        }
        if(strPwd.length() != 4 ) {
            LogUtil.e(TAG,"Error ! password lenfth error. length :"+strPwd.length());
            return false;
        }
        return true;
    }
}
