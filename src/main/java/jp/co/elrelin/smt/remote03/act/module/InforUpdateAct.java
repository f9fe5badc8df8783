/*
 * Binds the information screen: onCreate shows the version, restores the two ping toggles from
 * first_pref and routes four rows to onClick. Each toggle writes both its run-time Constant flag
 * and its stored preference, so the choice holds for this run and the next start. The update row
 * raises infor_flag and hands over to GuideIDActivity, the firmware row refreshes the update list
 * before OtaMainActivity opens, and the dongle row opens DongleLoginStartAct.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.guide.GuideIDActivity;
import jp.co.elrelin.smt.remote03.ota.OtaMainActivity;
import jp.co.elrelin.smt.remote03.ota.OtaUtil;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.Utils;
import jp.co.elrelin.smt.remote10.R;

/**
 * Information screen (drawer "infor"): app version, the light state/data ping settings, the
 * firmware update entry, the information update, which redoes the home ID setup through the
 * ID guide, and the Bluetooth dongle registration (R's otherwise unused row id ll_dongle).
 */
public class InforUpdateAct extends Activity implements View.OnClickListener {

    /**
     * Set while an information update (ID guide started from here) runs; GuideIDActivity and
     * LightLoginBeginActivity switch to their update mode, MainController clears it.
     */
    public static boolean infor_flag = false;

    /**
     * The same first_pref file whose isShow flag MainActivity writes.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_infor_about);
        sp = getSharedPreferences("first_pref", Context.MODE_PRIVATE);

        TextView tv_version = findViewById(R.id.txt_infor_about_version);
        tv_version.setText(Utils.getVerName(getApplicationContext()));

        ToggleButton tb_ping_fe = findViewById(R.id.tb_info_ping_fe);
        ToggleButton tb_ping_70 = findViewById(R.id.tb_info_ping_70);
        // The saved states are applied before the listeners exist, so restoring them fires neither
        // listener and leaves the Constant flags untouched.
        tb_ping_fe.setChecked(sp.getBoolean("isPing_fe", false));
        tb_ping_70.setChecked(sp.getBoolean("isPing_70", false));
        tb_ping_fe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Constant.isNeedPingState = isChecked;
                sp.edit().putBoolean("isPing_fe", isChecked).commit();
            }
        });
        tb_ping_70.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Constant.isNeedPingData = isChecked;
                sp.edit().putBoolean("isPing_70", isChecked).commit();
            }
        });

        findViewById(R.id.btn_infor_reture).setOnClickListener(this);
        findViewById(R.id.ll_info_update).setOnClickListener(this);
        findViewById(R.id.tv_info_ota).setOnClickListener(this);
        findViewById(R.id.ll_dongle).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_infor_reture) {
            finish();
        } else if (id == R.id.ll_info_update) {
            // Raised before startActivity so it is already true when GuideIDActivity is created;
            // finish removes this screen, so leaving the guide does not come back here.
            infor_flag = true;
            startActivity(new Intent(this, GuideIDActivity.class));
            finish();
        } else if (id == R.id.tv_info_ota) {
            // The list of lights due for an update is rebuilt before the OTA screen shows it.
            LightApp.getInstance().getLightUpdateList().clear();
            // checkOta gets this activity as its context and runs before the OTA screen starts;
            // unlike the update row, this screen stays open behind it.
            OtaUtil.checkOta(this);
            startActivity(new Intent(this, OtaMainActivity.class));
        } else if (id == R.id.ll_dongle) {
            // This screen stays open under the dongle registration.
            startActivity(new Intent(this, DongleLoginStartAct.class));
        }
    }
}
