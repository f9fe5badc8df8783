/*
 * The activity shows the reminder layout and wires its Next button to start the hand-registration
 * screen. It never calls finish, so Back from that screen returns here.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.co.elrelin.smt.remote10.R;

/**
 * Reminder step of the ID guide's light registration (what to prepare on the lights); Next opens
 * the light registration.
 */
public class LightLoginRemindActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_login_remind2);
        // The id must exist in this layout, or the setOnClickListener call below throws on null.
        Button bt_next = (Button) findViewById(R.id.bt_light_remind_next);
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LightLoginRemindActivity.this, LightHandLoginActivity.class));
            }
        });
    }
}
