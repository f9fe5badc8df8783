/*
 * Entry screen of the ID setup guide, showing one of two sets of three buttons depending on the
 * static InforUpdateAct.infor_flag. When the flag is set it offers manual ID entry, receiving from
 * the remote and sending the ID; otherwise it offers "other machine already set", talking with the
 * remote, and "none". Both the manual and "already set" buttons lead to HandIdSetActivity, both
 * remote buttons lead to RemoteControlActivity, and "none" moves on to GuideIdSetActivity.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.co.elrelin.smt.remote03.act.module.InforUpdateAct;
import jp.co.elrelin.smt.remote10.R;

public class GuideIDActivity extends Activity {
    /**
     * Clears the static none_flag, which GuideIdSetActivity sets on its manual path, before
     * opening manual entry.
     */
    private View.OnClickListener mGotoHandIdSetActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GuideIdSetActivity.none_flag = false;
            Intent intent = new Intent(GuideIDActivity.this,HandIdSetActivity.class);
            startActivity(intent);
            // This screen closes itself only in the infor_flag mode; otherwise it stays on the
            // back stack under HandIdSetActivity.
            if (InforUpdateAct.infor_flag) {
                finish();
            }
        }
    };
    private View.OnClickListener mGotoRemoteControlActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                Intent intent = new Intent(GuideIDActivity.this, RemoteControlActivity.class);
                startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_id);
        initView();
        SysApplication.getInstance().addActivity(this);
    }

    private void initView() {
        Button btn_guide_id_hand,btn_guide_id_auto,btn_guide_id_none,btn_guide_id_ok,btn_guide_id_walkie_talkie,btn_guide_id_IDsend;
        btn_guide_id_ok = (Button) findViewById(R.id.btn_guide_id_other_machine_set_finished);
        btn_guide_id_walkie_talkie = (Button) findViewById(R.id.btn_guide_id_taking_with_remote_controller);
        btn_guide_id_none = (Button) findViewById(R.id.btn_guide_id_none);
        btn_guide_id_hand = (Button) findViewById(R.id.btn_guide_id_custom_set);
        btn_guide_id_auto = (Button) findViewById(R.id.btn_guide_id_receive);
        btn_guide_id_IDsend = (Button) findViewById(R.id.btn_guide_id_send);

        // Hiding with GONE also removes the buttons from layout, so only three buttons take space.
        if (InforUpdateAct.infor_flag){
            btn_guide_id_ok.setVisibility(View.GONE);
            btn_guide_id_walkie_talkie.setVisibility(View.GONE);
            btn_guide_id_none.setVisibility(View.GONE);
        }else {
            btn_guide_id_hand.setVisibility(View.GONE);
            btn_guide_id_auto.setVisibility(View.GONE);
            btn_guide_id_IDsend.setVisibility(View.GONE);
        }

        btn_guide_id_ok.setOnClickListener(mGotoHandIdSetActivityListener);
        btn_guide_id_hand.setOnClickListener(mGotoHandIdSetActivityListener);
        btn_guide_id_walkie_talkie.setOnClickListener(mGotoRemoteControlActivityListener);
        btn_guide_id_auto.setOnClickListener(mGotoRemoteControlActivityListener);
        btn_guide_id_none.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other buttons, "none" finishes this screen after starting the next
                // one.
                Intent intent = new Intent(GuideIDActivity.this,GuideIdSetActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btn_guide_id_IDsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuideIDActivity.this,IDSendActivity.class);
                startActivity(intent);
            }
        });
    }
}
