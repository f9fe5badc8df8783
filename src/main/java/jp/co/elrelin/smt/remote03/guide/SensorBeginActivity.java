/*
 * Shows an introductory layout whose one button opens SensorLoginActivity. The same click finishes
 * this activity, so going back from the login screen does not return here. initView must run after
 * setContentView, because it looks the button up in that layout.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.co.elrelin.smt.remote10.R;

public class SensorBeginActivity extends Activity {

    private Button btn_next;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_sensor_begin);
        initView();
    }

    private void initView() {
        btn_next = (Button) findViewById(R.id.bt_sensor_begin_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SensorBeginActivity.this,SensorLoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
