/*
 * Next starts the switch step without finishing this screen, so this screen stays on the back
 * stack beneath it. The cancel area closes the screen. Both views share the one click handler in
 * this class.
 */
package jp.co.elrelin.smt.remote03.act.sensor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.co.elrelin.smt.remote10.R;

/**
 * Intro of the sensor registration (opened from SensorEditAct); Next opens the switch step in its
 * sensor mode (type 1), whose Back returns here.
 */
public class SensorLoginBeginAct extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_login_begin);
        findViewById(R.id.txt_sensor_login_next).setOnClickListener(this);
        findViewById(R.id.ll_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txt_sensor_login_next) {
            Intent intent = new Intent(this, SensorLoginSwitch2Act.class);
            intent.putExtra("type", 1);
            startActivity(intent);
        } else {
            finish();
        }
    }
}
