/*
 * Lists the other known sensors so the current one can be linked to them. The current sensor is
 * identified by the "mac" extra, and "pos" is passed on to SensorToLightAct when OK is pressed.
 * onCreate also builds a BLE advertiser, a receiver that only logs scan results as hex, and a
 * scanner with empty callbacks. controlLight uses these to send a light on/off advertisement as a
 * one-job JobSquenceSchedule, and the adapter or other callers can call showToast.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import jp.co.elrelin.smt.meshlog.MeshLog;
import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.sensor.JobSquenceSchedule;
import jp.co.elrelin.smt.remote03.act.sensor.SensorAdvertiser;
import jp.co.elrelin.smt.remote03.act.sensor.SensorProfile;
import jp.co.elrelin.smt.remote03.act.sensor.SensorReceiver;
import jp.co.elrelin.smt.remote03.act.sensor.SensorScanner;
import jp.co.elrelin.smt.remote03.act.sensor.Settings;
import jp.co.elrelin.smt.remote03.guide.BleUtil;
import jp.co.elrelin.smt.remote03.guide.SensorBean;
import jp.co.elrelin.smt.remote03.guide.SensorLinkAdapter;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

public class SensorLinkAct extends Activity {
    private String TAG = "SensorLinkAct";
    private ListView lv_sensor;
    private TextView tv_cancel;
    private TextView tv_ok;
    private String mac;
    private SensorLinkAdapter adapter;
    private int pos = 0;
    private List<SensorBean> list = new ArrayList<>();
    private SensorAdvertiser mSensorAdvertiser;
    private SensorReceiver mSensorReceiver;
    private SensorScanner sensorScanner;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sensor_link);
        Intent intent = getIntent();
        // mac must be present; initView calls mac.equals on it for every sensor.
        mac = intent.getStringExtra("mac");
        pos = intent.getIntExtra("pos",0);
        initView();
        mSensorAdvertiser = new SensorAdvertiser(this);
        mSensorReceiver = new SensorReceiver(this, new SensorReceiver.Listener() {


            @Override
            public void onScanResult(final byte[] bytes) {

                String bytes_string = SensorReceiver.byte2HexStr(bytes);
                LogUtil.d(TAG, "[SENSOR] result:" + bytes_string);
            }
        });
        sensorScanner = new SensorScanner(this, new SensorScanner.Listener() {
            @Override
            public void onDeviceFound(final BluetoothDevice bluetoothDevice) {

            }

            @Override
            public void onSensorANS(byte[] bytes) {

            }
        });
    }

    private void initView(){
        lv_sensor = findViewById(R.id.lv_sensor_link);
        tv_cancel = findViewById(R.id.tv_sensor_link_cancel);
        tv_ok = findViewById(R.id.tv_sensor_link_ok);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // OK does not save a selection itself; it hands pos to SensorToLightAct and
                    // closes this screen.
                    Intent intent = new Intent(SensorLinkAct.this, SensorToLightAct.class);
                    intent.putExtra("pos",pos);
                    startActivity(intent);
                    finish();

            }
        });
        adapter = new SensorLinkAdapter(this,R.layout.item_sensor_link);
        lv_sensor.setAdapter(adapter);
        // Every sensor except the current one is shown, with its flag taken from getSensor_link()
        // == 1. The current sensor is marked as linked but left out of the list.
        for (SensorBean sensorBean:LightApp.getInstance().getSensorBeanList()){
            LogUtil.e(TAG, "initView: " + sensorBean.getMac() + "  " + mac);
            if (!mac.equals(sensorBean.getMac())){
                if (sensorBean.getSensor_link() == 1){
                    sensorBean.setSensor_link_flag(true);
                } else {
                    sensorBean.setSensor_link_flag(false);
                }
                list.add(sensorBean);
            }else {
                sensorBean.setSensor_link_flag(true);
            }
        }
        adapter.setData(list);
        adapter.initDate(list);
    }

    public void controlLight(boolean flag, SensorBean sensorBean) {
        // Builds the job queue first, then hands it to the scheduler with a final job whose only
        // effect is a log line on the UI thread.
        ArrayBlockingQueue<JobSquenceSchedule.SeqJob> workLightONOffQueue = getWorkLightONOffQueue(sensorBean, flag);
        JobSquenceSchedule sender1sc = new JobSquenceSchedule(this, mSensorAdvertiser, sensorScanner, workLightONOffQueue, new JobSquenceSchedule.SeqJob() {
            @Override
            public boolean needScan() {
                return false;
            }

            @Override
            public void doJob() {
                SensorLinkAct.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.e(TAG, "[Sensor] doJob getWorkLightONOffQueue  complted.");
                    }
                });
            }
        });
        sender1sc.start();
    }

    public ArrayBlockingQueue<JobSquenceSchedule.SeqJob> getWorkLightONOffQueue(SensorBean sensorBean, boolean power) {
        // The sensor's MAC string is parsed into these 6 bytes, which go into the advertisement.
        final byte[] finalMac = new byte[6];
        BleUtil.getBtAddr(sensorBean.getMac(), finalMac);
        // Capacity 10, but only one job is added here.
        ArrayBlockingQueue<JobSquenceSchedule.SeqJob> job = new ArrayBlockingQueue<>(10);
        // Settings.HOMEID must be a decimal integer string, or Integer.parseInt throws
        // NumberFormatException.
        final byte[] homeid = BleUtil.int2byte(Integer.parseInt(Settings.HOMEID));

        job.add(new JobSquenceSchedule.SeqJob() {
            // Returns false, presumably so the scheduler does not scan for this job.
            @Override
            public boolean needScan() {
                return false;
            }
            @Override
            public void doJob() {
                MeshLog.d(TAG, "[Sensor] doJob SM_BRIGHT_LIGHT2_ON0FF.");
                // The advertisement is built and started on the UI thread; power selects on or off
                // in the SM_BRIGHT_LIGHT2_ON0FF payload.
                SensorLinkAct.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdvertiseData advertiserData1 = SensorProfile.getSM_BRIGHT_LIGHT2_ON0FF(homeid, finalMac, power);
                        mSensorAdvertiser.startAdvertising(advertiserData1);
                    }
                });
            }
        });

        return job;
    }




    public void showToast(){
        // Tells the user that the fixture already has a link setting.
        Toast.makeText(this,"連動設定済の器具です",Toast.LENGTH_SHORT).show();
    }
}
