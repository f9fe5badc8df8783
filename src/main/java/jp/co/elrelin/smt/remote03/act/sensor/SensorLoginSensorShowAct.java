/*
 * Replaces whatever layout the superclass asks for with this screen's own layout, leaving all
 * behaviour to SensorLoginActivity.
 */
package jp.co.elrelin.smt.remote03.act.sensor;

import jp.co.elrelin.smt.remote03.guide.SensorLoginActivity;
import jp.co.elrelin.smt.remote10.R;

/**
 * Sensor registration step of the sensor flow (SensorLoginSwitch2Act type 1): scans for sensors,
 * registers the chosen one over GATT with the home ID and password, tests its light and finishes
 * with its state request. The work is SensorLoginActivity's (whose rows call back into it); only
 * the layout differs, and it holds the same views.
 */
public class SensorLoginSensorShowAct extends SensorLoginActivity {

    @Override
    public void setContentView(int layoutResID) {
        // The argument is ignored, so the replacement layout must hold every view id that
        // SensorLoginActivity looks up.
        super.setContentView(R.layout.activity_sensor_login_sensor_show);
    }
}
