/*
 * Lists seven remote models and a cancel row. Tapping a model opens LightLoginIDReceiveAct with an
 * int extra named type that identifies the chosen row. Cancel finishes this activity. The list
 * stays on the back stack, so returning from the receive screen shows it again.
 */
package jp.co.elrelin.smt.remote03.act.set;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.elrelin.smt.remote10.R;

public class LightLoginChooseRemoteAct extends Activity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_login_choose_remote);
        initView();
    }

    /**
     * Every id must exist in this layout; a missing one makes findViewById return null and the
     * setOnClickListener call below throw.
     */
    private void initView() {
        LinearLayout ll_rc917 = (LinearLayout) findViewById(R.id.ll_rc917);
        LinearLayout ll_rc919 = (LinearLayout) findViewById(R.id.ll_rc919);
        LinearLayout ll_rc912 = (LinearLayout) findViewById(R.id.ll_rc912);
        LinearLayout ll_rc921 = (LinearLayout) findViewById(R.id.ll_rc921);
        LinearLayout ll_lc616 = (LinearLayout) findViewById(R.id.ll_lc616);
        LinearLayout ll_lc617 = (LinearLayout) findViewById(R.id.ll_lc617);
        LinearLayout ll_rc924 = (LinearLayout) findViewById(R.id.ll_rc924);

        ll_rc917.setOnClickListener(this);
        ll_rc919.setOnClickListener(this);
        ll_rc912.setOnClickListener(this);
        ll_rc921.setOnClickListener(this);
        ll_lc616.setOnClickListener(this);
        ll_lc617.setOnClickListener(this);
        ll_rc924.setOnClickListener(this);

        TextView txt_back = (TextView) findViewById(R.id.txt_back);

        LinearLayout ll_cancel = (LinearLayout) findViewById(R.id.ll_cancel);
        ll_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every model row goes through jumpAct, so the launch intent is built in one place.
        switch (v.getId()) {
            case R.id.ll_cancel:
                finish();
                break;
            case R.id.ll_rc917:
                jumpAct(0);
                break;
            case R.id.ll_rc919:
                jumpAct(1);
                break;
            case R.id.ll_rc912:
                jumpAct(2);
                break;
            case R.id.ll_rc921:
                jumpAct(3);
                break;
            case R.id.ll_lc616:
                jumpAct(4);
                break;
            case R.id.ll_lc617:
                jumpAct(5);
                break;
            case R.id.ll_rc924:
                jumpAct(6);
                break;
        }
    }

    /**
     * The type value comes from onClick: ll_rc917 is 0, ll_rc919 1, ll_rc912 2, ll_rc921 3,
     * ll_lc616 4, ll_lc617 5 and ll_rc924 6. The order follows the rows, not the model numbers, so
     * the receiving screen must use the same mapping.
     */
    private void jumpAct(int type) {
        Intent intent = new Intent(LightLoginChooseRemoteAct.this, LightLoginIDReceiveAct.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

}
