/*
 * Lets the user pick how to add lights: the share option opens LightAlreadyLogActivity, the
 * unshare option opens LightLoginRemindAct, and cancel finishes this screen. Clicks on any other
 * view fall through the switch with no effect.
 */
package jp.co.elrelin.smt.remote03.act.set;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.guide.LightAlreadyLogActivity;
import jp.co.elrelin.smt.remote10.R;

public class LightLoginWayChooseAct extends Activity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_login_way_choose);
        initView();
    }
    private void initView() {
        LinearLayout ll_cancel = findViewById(R.id.ll_cancel);
        ll_cancel.setOnClickListener(this);
        TextView txt_share_light = findViewById(R.id.txt_share_light);
        TextView txt_unshare_light = findViewById(R.id.txt_unshare_light);
        txt_share_light.setOnClickListener(this);
        txt_unshare_light.setOnClickListener(this);
        TextView tv_content = findViewById(R.id.tv_content);
        // The extra description text is hidden when the app runs in English mode; otherwise it
        // stays as the layout defines it.
        if (LightApp.isEnglishMode) {
            tv_content.setVisibility(View.GONE);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_cancel:
                finish();
                break;
            case R.id.txt_share_light:
                startActivity(new Intent(LightLoginWayChooseAct.this, LightAlreadyLogActivity.class));
                break;
            case R.id.txt_unshare_light:
                startActivity(new Intent(LightLoginWayChooseAct.this,LightLoginRemindAct.class));
                break;
        }
    }
}
