/*
 * Entry screen of dongle registration: back closes it, and next opens DongleLoginMainAct and
 * finishes this screen so that it is not left on the back stack.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.elrelin.smt.remote03.act.BaseActivity;
import jp.co.elrelin.smt.remote10.R;

public class DongleLoginStartAct extends BaseActivity {

    private TextView txt_dongle_start_back;
    private TextView txt_dongle_start_next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dongle_login_start);
        initView();
    }

    private void initView() {
        txt_dongle_start_back = (TextView) findViewById(R.id.txt_dongle_start_back);
        txt_dongle_start_next = (TextView) findViewById(R.id.txt_dongle_start_next);

        txt_dongle_start_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txt_dongle_start_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DongleLoginOverAct routes a failed attempt back to this screen, so each retry
                // starts here.
                Intent intent = new Intent(DongleLoginStartAct.this, DongleLoginMainAct.class);
                startActivity(intent);
                finish();
            }
        });

    }

    @Override
    public void meshConnected() {

    }

}
