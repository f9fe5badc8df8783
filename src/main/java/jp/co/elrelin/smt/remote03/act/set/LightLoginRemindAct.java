/*
 * Two controls share one handler. The cancel area closes the screen. Next starts the switch step
 * in light mode (type 0) without finishing this screen.
 */
package jp.co.elrelin.smt.remote03.act.set;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.co.elrelin.smt.remote03.act.sensor.SensorLoginSwitch2Act;
import jp.co.elrelin.smt.remote10.R;

/**
 * Reminds the user to put the new lights in pairing mode before registering them. Next opens
 * SensorLoginSwitch2Act with type 0, which leads on to LightLoginRegisterAct.
 */
public class LightLoginRemindAct extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_login_remind);
        findViewById(R.id.ll_cancel).setOnClickListener(this);
        findViewById(R.id.bt_light_remind_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_cancel:
                finish();
                break;
            case R.id.bt_light_remind_next:
                Intent intent = new Intent(this, SensorLoginSwitch2Act.class);
                intent.putExtra("type", 0);
                // The screen is not finished, so Back from the switch step returns to this
                // reminder.
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
