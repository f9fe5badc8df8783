/*
 * Shows the result of a dongle registration, with the "type" extra choosing the failure or success
 * panel. On failure the next button reopens DongleLoginStartAct to retry; on success it just
 * closes this screen.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.elrelin.smt.remote03.act.BaseActivity;
import jp.co.elrelin.smt.remote10.R;

public class DongleLoginOverAct extends BaseActivity {

    private TextView txt_dongle_over_next;

    private LinearLayout ll_dongle_success;
    private LinearLayout ll_dongle_failure;

    /**
     * 0, also the default when the extra is missing, shows the failure panel; any other value
     * shows success.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dongle_login_over);
        type = getIntent().getIntExtra("type", 0);
        initView();
    }

    private void initView() {
        txt_dongle_over_next = (TextView) findViewById(R.id.txt_dongle_over_next);
        txt_dongle_over_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 0) {
                    // Finishing after starting the start screen keeps this result screen off the
                    // back stack, so start, main and result form a retry loop.
                    Intent intent = new Intent(DongleLoginOverAct.this, DongleLoginStartAct.class);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
            }
        });

        ll_dongle_success = (LinearLayout) findViewById(R.id.ll_dongle_success);
        ll_dongle_failure = (LinearLayout) findViewById(R.id.ll_dongle_failure);

        if (type == 0) {
            ll_dongle_failure.setVisibility(View.VISIBLE);
            ll_dongle_success.setVisibility(View.GONE);
        } else {
            ll_dongle_failure.setVisibility(View.GONE);
            ll_dongle_success.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void meshConnected() {

    }

}
