/*
 * Opens the setup flow by loading the saved home ID and password into the shared Settings fields,
 * logging the ID, and sending the next button to one of two screens. An int extra named type,
 * defaulting to 0, picks the target: 0 opens the login-way choice, and any other value opens the
 * registration reminder.
 */
package jp.co.elrelin.smt.remote03.act.set;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.elrelin.smt.remote03.act.sensor.Settings;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

public class LightLoginStartAct extends Activity implements View.OnClickListener {
    private String TAG = "LightLoginStartAct";
    private TextView txt_next;
    private int type = 0;//0:选择登录方式 其他:注册提示
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_login_start);
        // Stored in static Settings fields so later screens can read them; the second argument is
        // the fallback used when nothing has been saved.
        Settings.HOMEID= FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("HOMEID", "1111");
        Settings.PASSWORD = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("PASSWORD", "9999");
        LogUtil.e(TAG, "HomeID -- " + Settings.HOMEID);
        type = getIntent().getIntExtra("type", 0);
        initView();
    }
    //初始化view
    private void initView() {
        LinearLayout ll_left = findViewById(R.id.ll_cancel);
        // The cancel area is made visible here, and tapping it only finishes this activity.
        ll_left.setVisibility(View.VISIBLE);
        ll_left.setOnClickListener(this);
        txt_next = findViewById(R.id.txt_login_next);
        txt_next.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_cancel:
                finish();
                break;
            case R.id.txt_login_next:
                if (type == 0){
                    startActivity(new Intent(LightLoginStartAct.this,LightLoginWayChooseAct.class));
                }else {
                    startActivity(new Intent(LightLoginStartAct.this,LightLoginRemindAct.class));
                }
                break;
            default:
                break;
        }
    }

    private void registerLight() {}

}
