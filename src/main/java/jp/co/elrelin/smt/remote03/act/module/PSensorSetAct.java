/*
 * Edits the alert flag and hold time of one sensor bean held in LightApp's shared list. onCreate
 * copies the bean's values into alert_flag and time_number. Taps change only those two fields and
 * redraw through showValues. Only Save writes them back into the same bean object and persists it
 * through FileSpUtils; Cancel leaves the bean untouched. time_number always indexes both TIMES and
 * TIME_TEXTS, so the two arrays must keep the same length and order.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.guide.SensorBean;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;

/**
 * Settings of one sensor (extra "pos", index into the app's sensor list): the alert on/off and the
 * hold time after a detection. Save stores them; they reach the sensor with its next switch-on
 * (SensorAct.configureSensor).
 */
public class PSensorSetAct extends Activity implements View.OnClickListener {
    /**
     * Hold time presets in seconds, stepped through cyclically by up and down.
     */
    private static final int[] TIMES = {5, 10, 20, 30, 60, 180, 300, 600};
    /**
     * Labels for TIMES at the same index, e.g. index 4 (60 s) is shown as its minute label.
     */
    private static final String[] TIME_TEXTS = {"5秒", "10秒", "20秒", "30秒", "1分", "3分", "5分", "10分"};

    private SensorBean sensorBean;
    private ImageView iv_alert;
    private TextView tv_time;
    private boolean alert_flag;
    private int time_number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psensor_set);
        int pos = getIntent().getIntExtra("pos", 0);
        sensorBean = LightApp.getInstance().getSensorBeanList().get(pos);

        // Any stored value other than 1 reads as off.
        alert_flag = sensorBean.getpSensor_alert_onoff() == 1;
        // A stored time that is not a preset shows the nearest shorter one (at least 5 s).
        time_number = 0;
        // The loop keeps the last preset not above the stored time, so TIMES must stay ascending.
        // For example, a stored 45 matches indices 0 to 3 and gives 3 (30 s), while a stored 2
        // matches nothing and leaves 0 (5 s).
        for (int i = 0; i < TIMES.length; i++) {
            if (TIMES[i] <= sensorBean.getpSensor_time()) {
                time_number = i;
            }
        }

        TextView tv_name = findViewById(R.id.tv_psensor_set_name);
        tv_name.setText(sensorBean.getName());
        iv_alert = findViewById(R.id.img_psensor_alert);
        tv_time = findViewById(R.id.tv_psensor_time);

        findViewById(R.id.ll_psensor_control1).setOnClickListener(this);
        iv_alert.setOnClickListener(this);
        findViewById(R.id.ll_psensor_control2).setOnClickListener(this);
        findViewById(R.id.img_psensor_up).setOnClickListener(this);
        findViewById(R.id.img_psensor_down).setOnClickListener(this);
        findViewById(R.id.tv_psensor_save).setOnClickListener(this);
        findViewById(R.id.tv_psensor_cancel).setOnClickListener(this);
        showValues();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_psensor_alert || id == R.id.ll_psensor_control1) {
            alert_flag = !alert_flag;
        } else if (id == R.id.img_psensor_up || id == R.id.ll_psensor_control2) {
            // Stepping up from index 7 (600 s) wraps to 0 (5 s).
            time_number = (time_number + 1) % TIMES.length;
        } else if (id == R.id.img_psensor_down) {
            // Adding the length before the modulo keeps the result non-negative: from 0, (0 + 8 -
            // 1) % 8 = 7, which is 600 s.
            time_number = (time_number + TIMES.length - 1) % TIMES.length;
        } else if (id == R.id.tv_psensor_save) {
            // The bean is the same object held in the app's list, so other readers of that list
            // see the new values even before they are persisted.
            sensorBean.setpSensor_alert_onoff(alert_flag ? 1 : 0);
            sensorBean.setpSensor_time(TIMES[time_number]);
            FileSpUtils.getInstance(getApplicationContext()).upDatepSensor(sensorBean);
            finish();
            return;
        } else if (id == R.id.tv_psensor_cancel) {
            finish();
            return;
        }
        // Only the toggle and step branches reach here, because save and cancel return first as
        // the screen closes.
        showValues();
    }

    private void showValues() {
        iv_alert.setBackgroundResource(alert_flag ? R.drawable.sensor_on : R.drawable.sensor_off);
        tv_time.setText(TIME_TEXTS[time_number]);
    }
}
