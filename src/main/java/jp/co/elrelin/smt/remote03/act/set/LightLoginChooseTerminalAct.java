/*
 * A branching screen with three forward choices and a cancel row. The first option goes to
 * LightLoginChooseRemoteAct, the second to LightLoginIDHandSetAct, and the tv_not_remote text to
 * LightLoginIDAutoSetAct. Cancel finishes the screen. No forward choice finishes this activity, so
 * back navigation returns here.
 */
package jp.co.elrelin.smt.remote03.act.set;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.elrelin.smt.remote10.R;

public class LightLoginChooseTerminalAct extends Activity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_login_choose_terminal);
        initView();
    }

    private void initView() {
        LinearLayout ll_set_auto = (LinearLayout) findViewById(R.id.img_light_choose_terminal_01);
        LinearLayout ll_set_hand = (LinearLayout) findViewById(R.id.img_light_choose_terminal_02);
        ll_set_auto.setOnClickListener(this);
        ll_set_hand.setOnClickListener(this);
        // A TextView rather than a row, registered with the same listener so that it acts as a
        // third option.
        TextView tv_not_remote = findViewById(R.id.tv_not_remote);
        tv_not_remote.setOnClickListener(this);

        LinearLayout ll_cancel = (LinearLayout) findViewById(R.id.ll_cancel);
        ll_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Only views registered in initView arrive here, and each id either starts one activity or
        // finishes this one.
        switch (v.getId()) {
            case R.id.tv_not_remote:
                intent = new Intent(LightLoginChooseTerminalAct.this, LightLoginIDAutoSetAct.class);
                startActivity(intent);
                break;
            case R.id.img_light_choose_terminal_01:
                intent = new Intent(LightLoginChooseTerminalAct.this, LightLoginChooseRemoteAct.class);
                startActivity(intent);
                break;
            case R.id.img_light_choose_terminal_02:
                intent = new Intent(LightLoginChooseTerminalAct.this, LightLoginIDHandSetAct.class);
                startActivity(intent);
                break;
            case R.id.ll_cancel:
                finish();
                break;
        }
    }

}
