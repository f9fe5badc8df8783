/*
 * A choice screen with two options and a cancel row. The first option opens
 * LightLoginIDAutoSetAct, the second opens LightLoginChooseTerminalAct, and cancel finishes this
 * activity. Neither option finishes this screen, so pressing back from the next one returns here.
 */
package jp.co.elrelin.smt.remote03.act.set;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.elrelin.smt.remote10.R;

public class LightLoginChooseAct extends Activity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_login_choose2);
        initView();
    }

    /**
     * The rows are cast to LinearLayout, so the layout must declare these ids as that type or the
     * cast fails when the screen opens.
     */
    private void initView() {
        LinearLayout ll_set_auto = (LinearLayout) findViewById(R.id.img_light_choose_01);
        LinearLayout ll_set_hand = (LinearLayout) findViewById(R.id.img_light_choose_02);
        ll_set_auto.setOnClickListener(this);
        ll_set_hand.setOnClickListener(this);

        LinearLayout ll_cancel = (LinearLayout) findViewById(R.id.ll_cancel);
        ll_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Only the three views registered in initView reach this method, and each id maps to
        // exactly one action.
        switch (v.getId()) {
            case R.id.img_light_choose_01:
                intent = new Intent(LightLoginChooseAct.this, LightLoginIDAutoSetAct.class);
                startActivity(intent);
                break;
            case R.id.img_light_choose_02:
                intent = new Intent(LightLoginChooseAct.this, LightLoginChooseTerminalAct.class);
                startActivity(intent);
                break;
            case R.id.ll_cancel:
                finish();
                break;
        }
    }

}
