/*
 * Drives the sensor list screen. Each command is a Frame wrapped in a SeqJob that builds the frame
 * and advertises it on the UI thread. The jobs go into an ArrayBlockingQueue sized to the most
 * jobs a method adds. JobSquenceSchedule runs command queues, and JobSquenceSchedule2 runs state
 * requests whose jobs report needScan true. Each schedule ends with a last job that stores the
 * changed bean, if any, redraws the adapter from the shared list and hides the progress dialog.
 * onCreate loads the home ID and password into Settings before any frame is built, because
 * getHomeId parses Settings.HOMEID.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseData;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.BaseActivity;
import jp.co.elrelin.smt.remote03.act.sensor.JobSquenceSchedule;
import jp.co.elrelin.smt.remote03.act.sensor.JobSquenceSchedule2;
import jp.co.elrelin.smt.remote03.act.sensor.SensorAdvertiser;
import jp.co.elrelin.smt.remote03.act.sensor.SensorProfile;
import jp.co.elrelin.smt.remote03.act.sensor.SensorReceiver;
import jp.co.elrelin.smt.remote03.act.sensor.SensorScanner;
import jp.co.elrelin.smt.remote03.act.sensor.Settings;
import jp.co.elrelin.smt.remote03.guide.BleUtil;
import jp.co.elrelin.smt.remote03.guide.LinkEvent;
import jp.co.elrelin.smt.remote03.guide.SensorBean;
import jp.co.elrelin.smt.remote03.guide.SensorSettingAdapter;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

/**
 * Sensor list: switches each registered sensor and its light link on or off, tests the sensor's
 * light, and opens the link and sensor setting screens (rows of SensorSettingAdapter). Every
 * command goes to the sensor as a BLE advertisement (SensorProfile frames) through a job queue.
 */
public class SensorAct extends BaseActivity {
    /**
     * Log tag for the receiver's hex dump.
     */
    private static final String TAG = "SensorAct";

    /**
     * Light groups chosen in SensorToLightAct for the sensor being linked; SensorLightControlAct
     * tests and saves them.
     */
    public static List<Integer> group_list = new ArrayList<>();
    /**
     * Static, so its entries persist across instances of this screen.
     */
    public static Map<Integer, Boolean> select_group = new HashMap<>();

    private ListView lv_sensor;
    private SensorSettingAdapter adapter;
    private List<SensorBean> list;
    private SensorAdvertiser mSensorAdvertiser;
    private SensorScanner mSensorScanner;
    private SensorReceiver mSensorReceiver;
    private ProgressDialog mProgressDialog;
    /**
     * Mac of the sensor whose link screens were opened last; the saved link is sent to it when
     * LinkEvent arrives.
     */
    private String click_mac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor);

        // Both come from stored preferences, with fixed defaults when nothing is stored. getHomeId
        // parses HOMEID with Integer.parseInt, so it must hold decimal digits.
        Settings.HOMEID = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("HOMEID", "1111");
        Settings.PASSWORD = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("PASSWORD", "9999");

        mSensorAdvertiser = new SensorAdvertiser(this);
        // This listener only logs each received frame in hex.
        mSensorReceiver = new SensorReceiver(this, new SensorReceiver.Listener() {
            @Override
            public void onScanResult(byte[] result) {
                LogUtil.d(TAG, "[SENSOR] result:" + SensorReceiver.byte2HexStr(result));
            }
        });
        // Both callbacks are empty; this scanner goes to JobSquenceSchedule, whose jobs here all
        // report needScan false.
        mSensorScanner = new SensorScanner(this, new SensorScanner.Listener() {
            @Override
            public void onSensorANS(byte[] data) {
            }

            @Override
            public void onDeviceFound(BluetoothDevice device) {
            }
        });

        // This is the same list object LightApp holds, so bean changes made here are seen by every
        // reader of it, and adapter.setData(list) redraws from it.
        list = LightApp.getInstance().getSensorBeanList();
        lv_sensor = findViewById(R.id.lv_module_sensor);
        adapter = new SensorSettingAdapter(this, R.layout.item_sensor_moudle);
        lv_sensor.setAdapter(adapter);
        adapter.setData(list);

        findViewById(R.id.iv_sensor_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The request runs after the adapter is filled, so rows first show the stored state and
        // are redrawn when the requests finish.
        requestSensorState();
    }

    @Override
    public void meshConnected() {
    }

    /**
     * Kept until replaced; while it is null, onEventMainThread matches no sensor, since
     * equals(null) is false.
     */
    public void setClick_mac(String mac) {
        click_mac = mac;
    }

    /**
     * Used for the light test: it sends one frame and stores nothing, because no bean changes.
     */
    public void lightOn(int pos) {
        lightOnOff(pos, true);
    }

    public void lightOff(int pos) {
        lightOnOff(pos, false);
    }

    /**
     * Switches the sensor's detection on or off (0x84 frame with its alert and hold time). A
     * sensor switched off takes its light link with it (0x85 link release).
     */
    public void configureSensor(int pos, boolean on) {
        // pos indexes the shared list in the same order as the adapter rows.
        final SensorBean bean = list.get(pos);
        final byte[] mac = getMac(bean);
        final byte[] homeid = getHomeId();
        // Switching off a sensor whose link is on (pLight_onoff 1) queues two frames. Switching
        // on, or switching off with the link already 0, queues one.
        final boolean linkOff = !on && bean.getpLight_onoff() == 1;
        final boolean isValid = on;
        // The capacity equals the most frames this method adds; add throws IllegalStateException
        // when the queue is full, so a new frame needs a larger capacity.
        ArrayBlockingQueue<JobSquenceSchedule.SeqJob> queue = new ArrayBlockingQueue<>(2);
        queue.add(advertiseJob(new Frame() {
            @Override
            public AdvertiseData create() {
                return SensorProfile.getSM_PSENSOR_ONOFF(homeid, mac, bean, isValid);
            }
        }));
        if (linkOff) {
            queue.add(advertiseJob(new Frame() {
                @Override
                public AdvertiseData create() {
                    return SensorProfile.getSM_PSENSOR_LINK_ONOFF_OFF(homeid, mac);
                }
            }));
        }
        // The bean is updated before the queue starts, and each Frame is built only when its job
        // runs, so any bean field a frame reads already holds the new values.
        bean.setpSensor_onoff(on ? 1 : 0);
        if (linkOff) {
            bean.setpLight_onoff(0);
        }
        // The new state is persisted only in the last job, after every frame has been sent.
        runQueue(queue, bean);
    }

    /**
     * Switches the sensor-to-light link on or off: run light (0x85) and wait light (0x86), and when
     * on, the hold time (0x8d).
     */
    public void configureLight(int pos, boolean on) {
        final SensorBean bean = list.get(pos);
        final byte[] mac = getMac(bean);
        final byte[] homeid = getHomeId();
        final boolean isValid = on;
        // Capacity 3: the two link frames are always queued, and the hold-time frame only when
        // switching on.
        ArrayBlockingQueue<JobSquenceSchedule.SeqJob> queue = new ArrayBlockingQueue<>(3);
        queue.add(advertiseJob(new Frame() {
            @Override
            public AdvertiseData create() {
                return SensorProfile.getSM_PSENSOR_LINK_ONOFF(homeid, mac, bean, isValid);
            }
        }));
        queue.add(advertiseJob(new Frame() {
            @Override
            public AdvertiseData create() {
                return SensorProfile.getSM_PSENSOR_LINK_ONOFF2(homeid, mac, bean, isValid);
            }
        }));
        if (on) {
            queue.add(advertiseJob(new Frame() {
                @Override
                public AdvertiseData create() {
                    return SensorProfile.getSM_PSENSOR_LINK_ONOFF3(homeid, mac, bean);
                }
            }));
        }
        // As in configureSensor, the in-memory state changes before any frame is sent and is
        // persisted only by runQueue's last job.
        bean.setpLight_onoff(on ? 1 : 0);
        runQueue(queue, bean);
    }

    /**
     * The link saved by SensorLightControlAct is sent to the sensor it was set for, if that sensor
     * is switched on (the light link needs a running sensor).
     */
    public void onEventMainThread(LinkEvent event) {
        // Redraws from the shared list before anything is sent.
        adapter.setData(list);
        for (int i = 0; i < list.size(); i++) {
            // Only the first sensor with the remembered mac is used, and only if it is switched
            // on; otherwise nothing is sent.
            if (list.get(i).getMac().equals(click_mac) && list.get(i).getpSensor_onoff() == 1) {
                configureLight(i, true);
                return;
            }
        }
    }

    /**
     * Asks every sensor for its state (0x89) and link state (0x8b); SensorScanner2, run by
     * JobSquenceSchedule2, writes the answers into the shared sensor list.
     */
    private void requestSensorState() {
        // With no sensors, nothing is sent and no dialog appears; a zero capacity would also make
        // the ArrayBlockingQueue constructor throw IllegalArgumentException.
        if (list.isEmpty()) {
            return;
        }
        final byte[] homeid = getHomeId();
        // Two requests per sensor, e.g. three sensors give six jobs.
        ArrayBlockingQueue<JobSquenceSchedule2.SeqJob> queue = new ArrayBlockingQueue<>(list.size() * 2);
        for (final SensorBean bean : list) {
            final byte[] mac = getMac(bean);
            queue.add(requestJob(bean, new Frame() {
                @Override
                public AdvertiseData create() {
                    return SensorProfile.getSM_PSENSOR_ONOFF_REQ(homeid, mac);
                }
            }));
            queue.add(requestJob(bean, new Frame() {
                @Override
                public AdvertiseData create() {
                    return SensorProfile.getSM_PSENSOR_LINK_ONOFF_REQ(homeid, mac);
                }
            }));
        }
        // The dialog cannot be cancelled; only the last job below hides it.
        showProgress("Request Sensor...");
        // The last job only redraws and hides the dialog once the request jobs are done.
        new JobSquenceSchedule2(this, mSensorAdvertiser, mSensorReceiver, queue, new JobSquenceSchedule2.SeqJob() {
            @Override
            public void doJob() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setData(list);
                        hideProgress();
                    }
                });
            }

            @Override
            public boolean needScan() {
                return false;
            }
        }).start();
    }

    private JobSquenceSchedule2.SeqJob requestJob(final SensorBean bean, final Frame frame) {
        return new JobSquenceSchedule2.SeqJob() {
            @Override
            public void doJob() {
                // Building the frame, recording the sequence number and advertising run in this
                // order on the UI thread. setRequest therefore stores STATICSEQ as it stands after
                // the frame is built and before it goes out.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdvertiseData data = frame.create();
                        // The answer carries this sequence number in its byte 7.
                        bean.setRequest(SensorProfile.STATICSEQ);
                        mSensorAdvertiser.startAdvertising(data);
                    }
                });
            }

            @Override
            public boolean needScan() {
                // These jobs expect an answer, unlike the command jobs built by advertiseJob.
                return true;
            }
        };
    }

    /**
     * The light test passes null to runQueue, so its last job persists nothing.
     */
    private void lightOnOff(int pos, final boolean isOn) {
        SensorBean bean = list.get(pos);
        final byte[] mac = getMac(bean);
        final byte[] homeid = getHomeId();
        ArrayBlockingQueue<JobSquenceSchedule.SeqJob> queue = new ArrayBlockingQueue<>(1);
        queue.add(advertiseJob(new Frame() {
            @Override
            public AdvertiseData create() {
                return SensorProfile.getSM_BRIGHT_LIGHT2_ON0FF(homeid, mac, isOn);
            }
        }));
        runQueue(queue, null);
    }

    /**
     * Sends the queued frames one after another; at the end the changed sensor (if any) is stored
     * and the list redrawn.
     */
    private void runQueue(ArrayBlockingQueue<JobSquenceSchedule.SeqJob> queue, final SensorBean changed) {
        // showProgress replaces any dialog still open.
        showProgress("Configure...");
        new JobSquenceSchedule(this, mSensorAdvertiser, mSensorScanner, queue, new JobSquenceSchedule.SeqJob() {
            @Override
            public void doJob() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // changed is null only for the light test.
                        if (changed != null) {
                            FileSpUtils.getInstance(getApplicationContext()).upDateSensorOnOffInfo(changed);
                        }
                        adapter.setData(list);
                        hideProgress();
                    }
                });
            }

            @Override
            public boolean needScan() {
                return false;
            }
        }).start();
    }

    /**
     * Command jobs record no sequence number and report needScan false, so no answer is tracked
     * for them.
     */
    private JobSquenceSchedule.SeqJob advertiseJob(final Frame frame) {
        return new JobSquenceSchedule.SeqJob() {
            @Override
            public void doJob() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSensorAdvertiser.startAdvertising(frame.create());
                    }
                });
            }

            @Override
            public boolean needScan() {
                return false;
            }
        };
    }

    /**
     * Defers building the AdvertiseData until its job runs on the UI thread.
     */
    private interface Frame {
        AdvertiseData create();
    }

    /**
     * BleUtil.getBtAddr fills the 6-byte array from the bean's mac string.
     */
    private byte[] getMac(SensorBean bean) {
        byte[] mac = new byte[6];
        BleUtil.getBtAddr(bean.getMac(), mac);
        return mac;
    }

    private byte[] getHomeId() {
        // Parsed on every call; each command method calls it once and shares the array among its
        // frames.
        return BleUtil.int2byte(Integer.parseInt(Settings.HOMEID));
    }

    private void showProgress(String message) {
        // Dismissing first keeps a single dialog; otherwise a second call would lose the reference
        // to the first one, which would stay on screen.
        hideProgress();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void hideProgress() {
        // Does nothing when no dialog is open, so it may be called again after the dialog is
        // dismissed.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
