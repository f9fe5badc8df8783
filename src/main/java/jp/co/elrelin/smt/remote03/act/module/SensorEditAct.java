/*
 * Screen that lists the sensors held in LightApp's shared list and lets the user delete one,
 * switch a sensor's light state by BLE advertising, or move on to sensor setup or sensor login. A
 * delete goes through deleteSensor, which records the MAC and posts a message. The handler then
 * builds a confirmation dialog, and on confirm it removes the entry from FileSpUtils storage and
 * from the shared list, then refreshes the adapter. lightOnOFF builds a one-job queue that
 * advertises a SensorProfile packet and runs it through JobSquenceSchedule with an extra job that
 * hides the progress dialog. onRestart reconnects the mesh when needed, and meshConnected closes
 * that "Connecting..." dialog.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.BaseActivity;
import jp.co.elrelin.smt.remote03.act.sensor.JobSquenceSchedule;
import jp.co.elrelin.smt.remote03.act.sensor.SensorAdvertiser;
import jp.co.elrelin.smt.remote03.act.sensor.SensorLoginBeginAct;
import jp.co.elrelin.smt.remote03.act.sensor.SensorProfile;
import jp.co.elrelin.smt.remote03.act.sensor.SensorReceiver;
import jp.co.elrelin.smt.remote03.act.sensor.SensorScanner;
import jp.co.elrelin.smt.remote03.act.sensor.Settings;
import jp.co.elrelin.smt.remote03.guide.BleUtil;
import jp.co.elrelin.smt.remote03.guide.SensorBean;
import jp.co.elrelin.smt.remote03.guide.SensorEditAdapter;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

public class SensorEditAct extends BaseActivity implements View.OnClickListener {
    private ListView listView;
    private SensorEditAdapter adapter;
    private List<SensorBean> list;
    public ProgressDialog mCustomProgressDialog;
    private SensorScanner sensorScanner;
    private SensorAdvertiser mSensorAdvertiser;
    private SensorReceiver mSensorReceiver;
    /**
     * MAC of the sensor awaiting delete confirmation, set by deleteSensor and read only when the
     * user confirms, so a second deleteSensor call before confirming changes which sensor gets
     * removed.
     */
    private String delete_mac;

    private TextView txt_sensor_set;
    private TextView txt_sensor_login;
    private TextView txt_sensor_cancel;
    private TextView txt_sensor_save;
    // Shows the delete confirmation dialog for delete_mac
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            View view = LayoutInflater.from(SensorEditAct.this).inflate(R.layout.dialog_sensor_delete, null);
            TextView tv_dialog_sensor_delete_sure = view.findViewById(R.id.tv_dialog_sensor_delete_sure);
            TextView tv_dialog_sensor_delete_cancel = view.findViewById(R.id.tv_dialog_sensor_delete_cancel);
            AlertDialog.Builder builder = new AlertDialog.Builder(SensorEditAct.this);
            builder.setView(view);
            final Dialog dialog = builder.create();

            tv_dialog_sensor_delete_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            tv_dialog_sensor_delete_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storage is touched only when a MAC was recorded; with a null delete_mac the
                    // equals check below never matches, so position stays -1 and the shared list
                    // is left unchanged.
                    if (delete_mac != null) {
                        FileSpUtils.getInstance(SensorEditAct.this).deleteSensorInfo(delete_mac);
                    }
                    SensorBean sensorBean = new SensorBean();
                    int position = -1;
                    // The loop keeps the last matching index, so if the list holds the same MAC
                    // twice only the last entry is removed.
                    for (int i = 0; i < LightApp.getInstance().getSensorBeanList().size(); i++) {
                        if (LightApp.getInstance().getSensorBeanList().get(i).getMac().equals(delete_mac)) {
                            position = i;
                        }
                    }
                    if (position != -1) {
                        LightApp.getInstance().getSensorBeanList().remove(position);
                    }
                    // The adapter is given the shared list again so the ListView reflects the
                    // removal; list and LightApp's list refer to the same object.
                    list = LightApp.getInstance().getSensorBeanList();
                    adapter.setData(list);
                    dialog.dismiss();
                }
            });
            dialog.show();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // The width is set to 90% of the screen width after show(); for example, a 1080 px
            // wide screen gives 1080 * 9 / 10 = 972 px.
            params.width = ScreenUtils.getScreenSize(SensorEditAct.this)[0] * 9 / 10;
            window.setAttributes(params);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_edit);

        //取得センサーAdvertiser
        mSensorAdvertiser = new SensorAdvertiser(this);
        // The receiver's listener only logs each scan result as a hex string.
        mSensorReceiver = new SensorReceiver(this, new SensorReceiver.Listener(){

            @Override
            public void onScanResult(byte[] buf) {
                LogUtil.d("==", "[SENSOR] result:"+SensorReceiver.byte2HexStr(buf));
            }
        });
        initView();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reconnecting happens only when sensor_flag is false and the mesh service reports no
        // connection; the dialog shown here stays open until meshConnected dismisses it.
        if(MainController.sensor_flag == false) {
            if (MeshService.connection_st == false) {
                showDialog(SensorEditAct.this, "Connecting...");
                connectBleMesh();
            }
        }
    }

    @Override
    public void meshConnected() {
        dismissDialog();
    }

    private void initView() {
        list = LightApp.getInstance().getSensorBeanList();
        listView = (ListView) findViewById(R.id.lv_sensor_edit);
        adapter = new SensorEditAdapter(this, R.layout.item_sensor_edit);
        listView.setAdapter(adapter);
        adapter.setData(list);

        txt_sensor_set = findViewById(R.id.txt_sensor_set);
        txt_sensor_login = findViewById(R.id.txt_sensor_login);
        txt_sensor_cancel = findViewById(R.id.txt_sensor_cancel);
        txt_sensor_save = findViewById(R.id.txt_sensor_save);

        txt_sensor_set.setOnClickListener(this);
        txt_sensor_login.setOnClickListener(this);
        txt_sensor_cancel.setOnClickListener(this);
        txt_sensor_save.setOnClickListener(this);
        
        // Both scanner callbacks are empty; the scanner is created here so that lightOnOFF can
        // hand it to JobSquenceSchedule, which means lightOnOFF relies on initView having run.
        sensorScanner = new SensorScanner(SensorEditAct.this,new SensorScanner.Listener() {
            @Override
            public void onDeviceFound(BluetoothDevice device) {
            }

            @Override
            public void onSensorANS(byte[] buf) {
            }
        });
    }

    /**
     * Message 1 is posted to the handler, which ignores the message content and shows the
     * confirmation dialog for the MAC stored just before.
     */
    public void deleteSensor(SensorBean bean) {
        delete_mac = bean.getMac();
        handler.sendEmptyMessage(1);
    }

    /**
     * position indexes LightApp's shared list, the same list the adapter shows; a position outside
     * it throws IndexOutOfBoundsException before any dialog appears.
     */
    public void lightOnOFF(final int position, final boolean flag) {
        SensorBean bean = LightApp.getInstance().getSensorBeanList().get(position);
        showLoadingProgress(this, "Configure...");
        //生成queue
        ArrayBlockingQueue<JobSquenceSchedule.SeqJob> workLightONOffQueue = getWorkLightONOffQueue(bean, flag);

        // jobqueueを新規でジョブを入れる
        new JobSquenceSchedule(this, this.mSensorAdvertiser, this.sensorScanner, workLightONOffQueue,
                new JobSquenceSchedule.SeqJob() {
                    // The extra job passed to JobSquenceSchedule closes the "Configure..."
                    // progress dialog and asks for no scan.
                    public void doJob() {
                        hideProgress();
                    }
                    public boolean needScan() {
                        return false;
                    }
                }
        ).start();
    }

    public void hideProgress() {
        // The null check covers calls made before showLoadingProgress has ever created a dialog.
        if (mCustomProgressDialog != null) {
            mCustomProgressDialog.dismiss();
        }
    }

    public void showProgressDialog() {
        if (mCustomProgressDialog == null) {
            return;
        }
        // The dialog is made non-cancelable so the user cannot dismiss it while the job sequence
        // runs; only hideProgress closes it.
        mCustomProgressDialog.setCancelable(false);
        mCustomProgressDialog.show();
        Window window = mCustomProgressDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ScreenUtils.getScreenSize(this)[0] * 9 / 10;
        window.setAttributes(params);
    }

    public void showLoadingProgress(Context context, String message) {
        LayoutInflater from = LayoutInflater.from(context);
        View v = from.inflate(R.layout.view_progress_dialog, null);
        // Each call creates a new ProgressDialog and overwrites the field, so hideProgress
        // dismisses only the most recently created one.
        mCustomProgressDialog = new ProgressDialog(context);
        mCustomProgressDialog.setMessage(message);
        showProgressDialog();
    }

    public ArrayBlockingQueue<JobSquenceSchedule.SeqJob> getWorkLightONOffQueue(final SensorBean bean, final boolean flag) {

        final byte[] finalMac = new byte[6];
        // The sensor's MAC string is converted into the six address bytes placed in the
        // advertisement.
        BleUtil.getBtAddr(bean.getMac(), finalMac);
        // The capacity is 10, but this method adds only one job.
        ArrayBlockingQueue<JobSquenceSchedule.SeqJob> queue = new ArrayBlockingQueue<>(10);
        // Settings.HOMEID is parsed as a decimal int before conversion to bytes; a non-numeric
        // value throws NumberFormatException and no queue is returned.
        final byte[] homeid = BleUtil.int2byte(Integer.parseInt(Settings.HOMEID));

        queue.add(new JobSquenceSchedule.SeqJob() {
            @Override
            public void doJob() {
                // doJob passes the packet building and advertising to the UI thread through
                // runOnUiThread instead of doing it on the caller's thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdvertiseData data = SensorProfile.getSM_BRIGHT_LIGHT2_ON0FF(homeid, finalMac, flag);
                        mSensorAdvertiser.startAdvertising(data);
                    }
                });
            }

            @Override
            public boolean needScan() {
                // No scan is requested after this advertisement; the job only sends.
                return false;
            }
        });
        return queue;
    }

    public void showToast() {
        // Shows a short toast saying that sending failed while the motion sensor is active.
        Toast.makeText(this,"人感センサ作動中,送信失敗",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_sensor_set:
                // Setup opens only when at least one sensor is registered; otherwise the remind
                // dialog is shown and this screen stays.
                if (LightApp.getInstance().getSensorBeanList().size() == 0) {
                    showRemindDialog();
                } else {
                    Intent intent = new Intent(this, SensorAct.class);
                    startActivity(intent);
                }
                break;
            case R.id.txt_sensor_login:
                Intent intent2 = new Intent(this, SensorLoginBeginAct.class);
                startActivity(intent2);
                // The login flow replaces this screen, so returning from it does not come back
                // here.
                finish();
                break;
            case R.id.txt_sensor_cancel:
                finish();
                break;
            // Save only finishes the screen; deletions were already written to storage when the
            // user confirmed them.
            case R.id.txt_sensor_save:
                finish();
                break;
        }
    }

    private void showRemindDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_remind, null);
        TextView txt_ok = view.findViewById(R.id.txt_ok);
        builder.setView(view);
        // The dialog is non-cancelable, so the OK button is the only way to close it.
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is set to 90% of the screen width after show(), the same sizing the delete
        // dialog uses.
        params.width = ScreenUtils.getScreenSize(this)[0] * 9 / 10;
        window.setAttributes(params);

        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
