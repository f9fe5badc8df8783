/*
 * Drives a screen that finds BLE sensors, registers them to the home and then sends them setup
 * requests by advertising. Scan results go to onDeviceFound, which connects to each new device
 * that is not already registered. Connector callbacks then enable notifications and request the
 * product code, and each device that notifies is added to the list SensorLoginAdapter shows.
 * Tapping a row calls connectDev, which after one second runs loginSensor to register with the
 * stored home id and password and keep the sensor in the shared bean field. The finish button
 * queues advertising jobs built from that bean, and the sequence's completion job returns to
 * MainController; progress dialogs are bounded by 30-second and 5-second timeouts.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import jp.co.elrelin.smt.meshlog.MeshLog;
import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.act.sensor.JobSquenceSchedule;
import jp.co.elrelin.smt.remote03.act.sensor.JobSquenceSchedule2;
import jp.co.elrelin.smt.remote03.act.sensor.SensorAdvertiser;
import jp.co.elrelin.smt.remote03.act.sensor.SensorConnector;
import jp.co.elrelin.smt.remote03.act.sensor.SensorProfile;
import jp.co.elrelin.smt.remote03.act.sensor.SensorReceiver;
import jp.co.elrelin.smt.remote03.act.sensor.SensorScanner;
import jp.co.elrelin.smt.remote03.act.sensor.Settings;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

public class SensorLoginActivity extends Activity {



    /**
     * Spinner dialog for the connect, login and finish steps; showProgressDialog creates it lazily
     * and dismissProgressDialog sets it back to null, so null means no such dialog is open.
     */
    ProgressDialog mDialog;
    /**
     * Separate dialog reached only through showLoadingProgress2, showProgressDialog2 and
     * hideProgress; it stays null until showLoadingProgress2 creates it.
     */
    public ProgressDialog mCustomProgressDialog;
    /**
     * Seventeen is six two-digit hex pairs plus five separators, as in AA:BB:CC:DD:EE:FF.
     */
    private static final int BTADDR_NORMAL_LEN = 17;/*本地蓝牙地址的长度*/
    public static final String TAG = "SensorLoginActivity";
    private List<SensorBean> list;
    private ListView lv_sensor;
    private SensorLoginAdapter adapter;
    private SensorScanner mScannner;
    /**
     * Devices seen by the current scan; used to ignore repeated scan results, and cleared when a
     * login fails so the next scan can connect them again.
     */
    List<BluetoothDevice> mFoundDevices = new ArrayList<>();
    private Handler mHandler = new Handler();
    private  SensorAdvertiser mSensorAdvertiser;
    private SensorReceiver mSensorReceiver;
    /**
     * Devices that have sent a notification; this is the list the adapter shows.
     */
    List<BluetoothDevice> mSensors = new ArrayList<>();
    /**
     * Connectors keyed by MAC address string; loginSensor and controlSensorLight look devices up
     * here, and onDestroy disconnects every entry.
     */
    Map<String , SensorConnector> mConnectorMap = new HashMap<>();
    /**
     * Connector last used by loginSensor; the finish button disconnects it before advertising
     * starts.
     */
    private SensorConnector conn ;
    private Handler handler = new Handler();
    /**
     * Any message reaching this handler, in practice the what=1 that connectDev sends after 30
     * seconds, closes a still-open dialog with a failure toast; loginSensor cancels it with
     * removeMessages(1) when it completes.
     */
    private Handler timerOutHandler =  new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mDialog!=null&&  mDialog.isShowing()){
                dismissProgressDialog();
                Toast.makeText(SensorLoginActivity.this, getResources().getString(R.string.st_sensorLoginAct), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Timeout for the finish sequence: the finish button posts it for 30 seconds and the
     * sequence's completion job removes it; unlike timerOutHandler it does not check whether the
     * dialog is showing.
     */
    Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            dismissProgressDialog();
            Toast.makeText(SensorLoginActivity.this, getResources().getString(R.string.st_sensorLoginAct), Toast.LENGTH_LONG).show();
        }
    };

    private SensorScanner.Listener mScannerListener =new SensorScanner.Listener() {
        @Override
        public void onDeviceFound(BluetoothDevice device) {

            LogUtil.e(TAG, "==@@## isMouseletDevice:   MAC : " + device.getAddress());
            // BluetoothDevice equality is by address, so the same sensor reported again during a
            // scan is skipped here.
            if (!mFoundDevices.contains(device) ) {
                MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] onDeviceFound device=[" + device.getAddress() + "]");
                mFoundDevices.add(device);
                // Devices already in the app-wide registered list are not connected again; only
                // new ones go through connectDevice.
                boolean ishave= false;
                List<SensorBean> beans =   LightApp.getInstance().getSensorBeanList();
                for (SensorBean sensorBean: beans) {
                    if (device.getAddress().equals(sensorBean.getMac())){
                        ishave = true;
                    }
                }
                if (!ishave){
                    connectDevice(device);
                }
            }
        }

        @Override
        public void onSensorANS(byte[] result) {
            // Byte 8 selects the answer type, and byte 7 is compared with each bean's request
            // value to find which sensor the answer belongs to.
            byte servicOptionType = (byte) (result[8]&0x00ff);
            switch (servicOptionType){
                // A 0x8c answer with a non-zero byte 9 marks both light and sensor as on; a zero
                // byte 9 leaves the bean unchanged.
                case (byte) 0x8c:

                    List<SensorBean> beans =   LightApp.getInstance().getSensorBeanList();
                    for (SensorBean sensorBean: beans) {
                        if (sensorBean.getRequest() == (result[7]&0x00ff)){
                            if (result[9] != 0x00){
                                sensorBean.setpLight_onoff(1);
                                sensorBean.setpSensor_onoff(0x01);
                            }

                        }
                    }
                    break;
                // A 0x8a answer copies the sensor state from byte 9 and the alert state from byte
                // 12 as raw signed bytes, plus the time from bytes 10 and 11.
                case (byte) 0x8a:


                    beans =   LightApp.getInstance().getSensorBeanList();
                    for (SensorBean sensorBean: beans) {


                            if (sensorBean.getRequest() == (result[7]&0x00ff) ){
                            sensorBean.setpSensor_onoff(result[9]);
                            sensorBean.setpSensor_alert_onoff(result[12]);
                            // Time is big-endian with bytes 10 and 11. Both bytes are masked, so
                            // 0x01,0x2C gives 256+44=300 and 0x00,0xC8 gives 200.
                            sensorBean.setpSensor_time((result[11]&0xff)+(result[10]&0xff)*256);
                        }
                    }
                    break;
                // Any other answer type is ignored.
                default:
                    break;
            }
        }


    };




    private void initBle() {
        LogUtil.e(TAG,"initBle");
        // Scanner, advertiser and receiver are all created before the Bluetooth check, so the
        // click handlers that use them still have objects when scanning is skipped.
        mScannner = new SensorScanner(this, mScannerListener);
        mSensorAdvertiser = new SensorAdvertiser(this);
        mSensorReceiver = new SensorReceiver(this, new SensorReceiver.Listener() {
            @Override
            public void onScanResult(byte[] result) {
                // The receiver callback only logs the raw bytes as hex.
                String resultStr =  SensorReceiver.byte2HexStr(result);
                LogUtil.d(TAG, "[SENSOR] result:" + resultStr);
            }
        });
        // Home id and password come from shared preferences with fixed defaults; the home id must
        // parse as an int, since loginSensor and the queue builders call Integer.parseInt on it.
        Settings.HOMEID = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("HOMEID", "1111");
        Settings.PASSWORD = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("PASSWORD", "9999");
        // With Bluetooth off the screen stays open but never scans, so the list stays empty.
        if (!Constant.isBleSwitchOnOff) {
            Toast.makeText(this, "Bluetooth is off, please turn on Bluetooth!", Toast.LENGTH_SHORT).show();
            return;
        }
        mScannner.startScan();
    }

    private void initView() {
        list = new ArrayList<>();
        lv_sensor = (ListView) findViewById(R.id.lv_sensor_login);
        adapter = new SensorLoginAdapter(this, R.layout.item_sensor_login);
        lv_sensor.setAdapter(adapter);
        LinearLayout ll_cancel = (LinearLayout) findViewById(R.id.ll_cancel);
        ll_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView txt_finish =(TextView) findViewById(R.id.txt_finish);
        txt_finish.setVisibility(View.VISIBLE);
        txt_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scanning and the login connection are ended before the advertising sequence
                // starts.
                mScannner.stopScan();
                if (conn != null){
                    conn.disconnect();
                }
                // This flag is set here and cleared again in onDestroy.
                LightApp.isSensorLogging = true;
                showProgressDialog();
                // If the sequence never completes, timeOutRunnable closes the dialog and shows the
                // failure toast after 30 seconds.
                handler.postDelayed(timeOutRunnable,30000);
                try {

                    // Uses the bean chosen by the last successful loginSensor. Any exception while
                    // building the queue or starting the schedule is only logged, which leaves the
                    // dialog open until the 30-second timeout.
                    ArrayBlockingQueue<JobSquenceSchedule2.SeqJob> queue = getSensorDataQueue(bean);
                    JobSquenceSchedule2 jobSquenceSchedule = new JobSquenceSchedule2(SensorLoginActivity.this,mSensorAdvertiser,mSensorReceiver,
                            queue, new JobSquenceSchedule2.SeqJob() {
                        @Override
                        public void doJob() {
                            SensorLoginActivity.this.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {

                                        handler.removeCallbacks(timeOutRunnable);
                                            dismissProgressDialog();
                                            MainController.isNeedCloseMenu =true;
                                            Intent intent = new Intent(SensorLoginActivity.this, MainController.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();

                                            LightApp.isSensorLogging = true;
                                        }
                                    }
                            );
                        }

                        @Override
                        public boolean needScan() {
                            return false;
                        }
                    });
                    jobSquenceSchedule.start();
                } catch (Exception e) {
                    LogUtil.e(TAG, "" + e.toString());
                }
            }
        });
    }

    public ArrayBlockingQueue<JobSquenceSchedule2.SeqJob> getSensorDataQueue(SensorBean bean)  {

        // Capacity 20 leaves room for the two jobs added here; add would throw
        // IllegalStateException on a full queue.
        ArrayBlockingQueue<JobSquenceSchedule2.SeqJob> q = new ArrayBlockingQueue<JobSquenceSchedule2.SeqJob>(20);


            // The home id is parsed as decimal text, so a non-numeric preference throws
            // NumberFormatException out of this method.
            final  byte[] homeid = BleUtil.int2byte(Integer.parseInt(Settings.HOMEID ));
            LogUtil.e(TAG, "homeid -- " + homeid);
            final byte[] Boss_MACAdr = new byte[6];

            // getBtAddr stores the bytes in reverse order, and a MAC of the wrong length leaves
            // all six bytes zero.
            getBtAddr(bean.getMac() , Boss_MACAdr);
            final byte[] finalBoss_MACAdr = Boss_MACAdr;
            q.add(new JobSquenceSchedule2.SeqJob() {
                @Override
                public void doJob() {
                    MeshLog.d(TAG, "[Sensor] doJob getSM_PSENSOR_ONOFF_REQ.");
                    SensorLoginActivity.this.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    AdvertiseData sm_PSENSOR_ONOFF_REQ = SensorProfile.getSM_PSENSOR_ONOFF_REQ(homeid,finalBoss_MACAdr);
                                    // The request value is set to SensorProfile.STATICSEQ before
                                    // advertising, because onSensorANS matches answers to beans by
                                    // comparing this value with byte 7.
                                    SensorLoginActivity.this.bean.setRequest(SensorProfile.STATICSEQ);
                                    mSensorAdvertiser.startAdvertising(sm_PSENSOR_ONOFF_REQ);
                                }
                            }
                    );
                }

                @Override
                public boolean needScan() {
                    return true;
                }
            });

            // Queued second, so in FIFO order it follows the on/off request; it asks for the link
            // on/off state with the same home id and MAC.
            q.add(new JobSquenceSchedule2.SeqJob() {
                @Override
                public void doJob() {
                    MeshLog.d(TAG, "[Sensor] doJob getSM_PSENSOR_LINK_ONOFF_REQ.");
                    SensorLoginActivity.this.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    AdvertiseData sm_PSENSOR_LINK_ONOFF_REQ = SensorProfile.getSM_PSENSOR_LINK_ONOFF_REQ(homeid,finalBoss_MACAdr);
                                    SensorLoginActivity.this.bean.setRequest(SensorProfile.STATICSEQ);
                                    mSensorAdvertiser.startAdvertising(sm_PSENSOR_LINK_ONOFF_REQ);
                                }
                            }
                    );
                }

                @Override
                public boolean needScan() {
                    return true;
                }
            });
            return q;
    }


    /**
     * Parses a colon-separated MAC into six bytes in reverse order: for "AA:BB:CC:DD:EE:01",
     * btaddr[5] becomes 0xAA and btaddr[0] becomes 0x01.
     */
    public static void getBtAddr(String btaddr_str,byte[] btaddr) {
        int i = 0;

        // Any other length returns without writing, so the caller's array keeps what it held,
        // which is all zeros for a fresh array.
        if(BTADDR_NORMAL_LEN != btaddr_str.length()){
            return;
        }

        byte []btaddr_byte = btaddr_str.getBytes();
        // Each hex character, upper or lower case, becomes its 0 to 15 value in place; separators
        // are converted too, but positions 2, 5, 8, 11 and 14 are never read below.
        for(i=0;i<btaddr_byte.length;i++){

            if (btaddr_byte[i] >= 'a'){
                btaddr_byte[i] = (byte)(btaddr_byte[i] - (byte)'a'+ 0x0A);
            }
            else if (btaddr_byte[i] >= 'A'){
                btaddr_byte[i] = (byte)(btaddr_byte[i] - (byte)'A'+ 0x0A);
            } else if (btaddr_byte[i] >= '0') {
                btaddr_byte[i] = (byte)(btaddr_byte[i] - (byte)'0');
            }
        }

        // Each pair is high nibble then low nibble: 'A','B' gives 0x0A<<4 | 0x0B = 0xAB.
        btaddr[5] = (byte)(btaddr_byte[0] << 4 | btaddr_byte[1]);
        btaddr[4] = (byte)(btaddr_byte[3] << 4 | btaddr_byte[4]);
        btaddr[3] = (byte)(btaddr_byte[6] << 4 | btaddr_byte[7]);
        btaddr[2] = (byte)(btaddr_byte[9] << 4 | btaddr_byte[10]);
        btaddr[1] = (byte)(btaddr_byte[12] << 4 | btaddr_byte[13]);
        btaddr[0] = (byte)(btaddr_byte[15] << 4 | btaddr_byte[16]);

    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_login);

        // initView runs first so the adapter exists before scan and connector callbacks update it.
        initView();
       initBle();
    }

    public void connectDev(BluetoothDevice device){
        MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] connectDev device=[" + device.getAddress() + "]");
        // Shows the dialog, waits one second before logging in, and arms the 30-second what=1
        // message that timerOutHandler turns into a failure toast if the dialog is still open.
        showProgressDialog();

        timerOutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loginSensor(device);
            }
        },1000 );
        timerOutHandler.sendEmptyMessageDelayed(1, 30000);

    }
/**
 * Sensor chosen by the last successful login and read by the finish button to build the
 * advertising jobs; it stays null until a login succeeds.
 */
SensorBean bean;
    private void loginSensor(BluetoothDevice dev) {
        SensorLoginActivity.this.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d(TAG, "[SENSOR] add");
                        // Looks up the connector stored by connectDevice; if there is none, only
                        // an error is logged and the dialog waits for the 30-second timeout.
                        conn = mConnectorMap.get(dev.getAddress());
                        if (conn != null) {

                            LogUtil.d("111111111111aaaa", Settings.HOMEID + "------" + "****");
                            // Registers with the home id as four little-endian bytes and the
                            // password as default-charset bytes; for home id 300 (0x12C) the bytes
                            // are 0x2C, 0x01, 0x00, 0x00.
                            boolean flag_configure =conn.requestRegister(int2byte(Integer.parseInt(Settings.HOMEID)), Settings.PASSWORD.getBytes());

                            if (flag_configure){
                                boolean is_need_add= true;
                                // A sensor already stored under this MAC is reused with its link
                                // value reset to 0; otherwise a new bean is created, saved to
                                // preferences and added to the app-wide list.
                                List<SensorBean>  beans = FileSpUtils.getInstance(getApplicationContext()).getSensorInfo();
                                for (SensorBean bean_sp:beans) {
                                    if (bean_sp.getMac().equals(dev.getAddress())){
                                        is_need_add = false;
                                        bean_sp.setSensor_link(0);
                                        bean = bean_sp;
                                    }
                                }

                                if (is_need_add) {
                                    bean = new SensorBean();
                                    bean.setMac(dev.getAddress());
                                    // Only an empty name gets the fixed default; a null name takes
                                    // the else branch and is stored as null.
                                    if ("".equalsIgnoreCase(dev.getName())){
                                        bean.setName("OPM4-1FD-BM");
                                    }else {
                                        bean.setName(dev.getName());

                                    }
                                    LogUtil.e(TAG,"Sensor Login : name -- "+ bean.getName() +"  mac -- "+bean.getMac());
                                    FileSpUtils.getInstance(getApplicationContext()).insertSensor(bean);
                                    LightApp.getInstance().getSensorBeanList().add(bean);
                                }
                            }

                            // The outcome appears five seconds later as a success or failure
                            // toast. On failure the found list is cleared, the adapter emptied and
                            // scanning restarted so onDeviceFound accepts the sensor again. Either
                            // way the dialog closes and the 30-second message is cancelled.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LightApp.sensor_flag = true;
                                    Toast toast = Toast.makeText(SensorLoginActivity.this, flag_configure?getResources().getString(R.string.st_sensorLoginAct2):getResources().getString(R.string.st_sensorLoginAct), Toast.LENGTH_LONG);
                                    toast.show();
                                    if (!flag_configure){
                                        mFoundDevices.clear();
                                        adapter.setData(mFoundDevices);
                                        mScannner.startScan();
                                    }
                                        dismissProgressDialog();
                                        timerOutHandler.removeMessages(1);
                                }
                            },5000);
                        } else {
                            LogUtil.e(TAG,"[SENSOR] conn err");
                        }
                    }
                }
        );
    }

    /**
     * Synchronized, so overlapping scan callbacks create connectors one at a time; a second call
     * for the same address replaces the map entry.
     */
    private synchronized void connectDevice(final BluetoothDevice device) {
        SensorConnector connector = new SensorConnector(this, device, new SensorConnector.Listener() {
            @Override
            public void onConnected(final SensorConnector con) {
                LogUtil.d(TAG,"onConnected +++device:" + device.getAddress());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mScannner.stopScan();
                        con.enableNotification();
                    }
                });
            }

            @Override
            public void onNotificationEnabled(final SensorConnector connector) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d(TAG,"onNotificationEnabled");
                        connector.requestProductCode();
                    }
                });
            }

            @Override
            public void onDisconnected(BluetoothDevice dev) {
                LogUtil.d(TAG,"onDisconnected +++device:" + dev.getAddress()+" ("+String.valueOf(device)+")");
                if(mSensors.contains(dev)){
                    mSensors.remove(dev);
                }
                if(mFoundDevices.contains(dev)){
                    mFoundDevices.remove(dev);
                }
            }

            @Override
            public void onNotify(BluetoothDevice dev, SensorProfile.ID_PERIPHERAL peripheral) {
                LogUtil.d(TAG,"[S]onNotify +++device:" + dev.getAddress()+" ("+String.valueOf(device)+")");
                final BluetoothDevice bt = dev;
                SensorLoginActivity.this.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Each device is listed once; its first notification also hides
                                // the custom progress dialog and cancels stop_runnable.
                                if (!mSensors.contains(bt)) {
                                    mSensors.add(bt);
                                    adapter.setData(mSensors);
                                    hideProgress();
                                   handler.removeCallbacks(stop_runnable);
                                }
                            }
                        }
                );

            }
        });
        // Stored before connect so the entry already exists when callbacks or a row tap look it
        // up.
        mConnectorMap.put(device.getAddress(),connector);
        connector.connect();
    }

    /**
     * Number convert byte[]
     * @param n int
     * @return  byte[]
     */
    public static byte[] int2byte(int n){
        // Little-endian layout: n = 300 (0x12C) gives 0x2C, 0x01, 0x00, 0x00.
        byte[] b = new byte[4];
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[3] = (byte) (n >>> 24);
        return b;
    }

    private void showProgressDialog() {
        // Built once and reused until dismissProgressDialog clears it; repeated calls just show it
        // again.
        if (mDialog == null){
            LogUtil.e(TAG,"showProgressDialog: ========================");
            mDialog = new ProgressDialog(this);
            mDialog.setMessage(getResources().getString(R.string.send));
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setIndeterminate(false);
            mDialog.setProgress(0);
            mDialog.setCancelable(false);
        }
        mDialog.show();
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Width is set after show to 90 percent of the screen width, e.g. 972 px on a 1080 px
        // screen.
        lp.width = ScreenUtils.getScreenSize(this)[0] * 9 / 10;
        dialogWindow.setAttributes(lp);
    }

    private void dismissProgressDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            // Nulling the field lets the timeout handler's check and the next show see that no
            // dialog is open.
            mDialog = null;
        }
    }

    private Handler nHandler = new Handler();

    Runnable stop_runnable = new Runnable() {
        @Override
        public void run() {
            hideProgress();
        }
    };
    public  void hideProgress() {
        if (mCustomProgressDialog !=null)
            mCustomProgressDialog.dismiss();
    }

    public void showProgressDialog2() {
        // Does nothing until showLoadingProgress2 has created the dialog.
        if (mCustomProgressDialog == null) {
            return;
        }
        mCustomProgressDialog.setCancelable(false);
        mCustomProgressDialog.show();
        Window dialogWindow = mCustomProgressDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ScreenUtils.getScreenSize(this)[0] * 9 / 10;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Replaces any earlier custom dialog with a new one carrying msg and shows it at 90 percent
     * width.
     */
    public void showLoadingProgress2(Context context, String msg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_progress_dialog, null);
        mCustomProgressDialog = new ProgressDialog(context);
        mCustomProgressDialog.setMessage(msg);
        showProgressDialog2();
    }


    /**
     * Stops scanning, then sends a light on or off request over the stored connection for mac; an
     * unknown mac does nothing further.
     */
    public void controlSensorLight(final boolean isLightOn ,String mac) {
        mScannner.stopScan();
        final SensorConnector connector = mConnectorMap.get(mac);
        if (connector != null) {
            showProgressDialog();
            // The dialog closes after five seconds whether or not the sensor answers.
            timerOutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            }, 5000);
            if (isLightOn) {
                connector.requestLightOn();
            } else {
                connector.requestLightOff();
            }
        }
    }

    /**
     * Builds a one-job queue for JobSquenceSchedule that advertises a light on or off command for
     * mac, using the BleUtil helpers rather than this class's own.
     */
    public ArrayBlockingQueue<JobSquenceSchedule.SeqJob> getWorkLightONOffQueue(String   mac , final boolean isLightOn)  {
        final byte[] Boss_MACAdr = new byte[6];
        BleUtil.getBtAddr(mac , Boss_MACAdr);

        ArrayBlockingQueue<JobSquenceSchedule.SeqJob> q = new ArrayBlockingQueue<JobSquenceSchedule.SeqJob>(10);

        final byte[] homeid = BleUtil.int2byte(Integer.parseInt(Settings.HOMEID ));

        q.add(new JobSquenceSchedule.SeqJob() {
            @Override
            public void doJob() {
                LogUtil.d(TAG, "[Sensor] doJob SM_BRIGHT_LIGHT2_ON0FF.");
                SensorLoginActivity.this.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                AdvertiseData advDat = SensorProfile.getSM_BRIGHT_LIGHT2_ON0FF(homeid, Boss_MACAdr, isLightOn);
                                mSensorAdvertiser.startAdvertising(advDat);
                            }
                        }
                );
            }

            @Override
            public boolean needScan() {
                return false;
            }
        });
        return q;
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mScannner != null){
            mScannner.stopScan();
        }
        for (SensorConnector connector : mConnectorMap.values()) {
            if (connector != null) {
                connector.disconnect();
            }
        }
        LightApp.isSensorLogging = false;
    }
}
