/*
 * Lets the user choose automatic or manual setup of the home ID and password. The automatic path
 * makes a random four-digit ID and password, stores them under "HOMEID" and "PASSWORD", and hands
 * them to AutoIdSetActivity in a bundle under "set" with the keys "id" and "password". The manual
 * path sets the static none_flag before opening HandIdSetActivity; GuideIDActivity clears that
 * flag on its own way into the same screen.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.security.SecureRandom;
import java.util.Random;

import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;

public class GuideIdSetActivity extends Activity {
    private Button bt_auto,bt_hand,bt_back;
    /**
     * Static, so it stays set across screens until GuideIDActivity resets it.
     */
    public static boolean none_flag=false;
    private String homeID, password;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_id_set);
        initView();
        SysApplication.getInstance().addActivity(this);
    }

    private void initView() {
        bt_auto =(Button)findViewById(R.id.bt_guide_id_set_auto);
        bt_hand =(Button)findViewById(R.id.bt_guide_id_set_hand);
        bt_back=(Button)findViewById(R.id.bt_id_set_back);
        bt_auto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //随机生成ID、Password存入shard
                autoSetID();
                Intent intent = new Intent(GuideIdSetActivity.this, AutoIdSetActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id",homeID);
                bundle.putString("password",password);
                intent.putExtra("set",bundle);
                startActivity(intent);
            }
        });
        bt_hand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                none_flag=true;
                Intent intent = new Intent(GuideIdSetActivity.this,HandIdSetActivity.class);
                startActivity(intent);
            }
        });
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    public void autoSetID(){
        // SecureRandom is used instead of a plain Random for the generated ID and password.
        Random rand = new SecureRandom();
        homeID = String.valueOf(rand.nextInt(8999)+1000); // 4 digits : 1000~9998
        password = String.valueOf(rand.nextInt(8999)+1000); // 4 digits : 1000~9998
        // Stored before the next screen starts, so the stored values match the ones passed in the
        // bundle.
        FileSpUtils.getInstance(GuideIdSetActivity.this).commitSp("HOMEID",homeID);
        FileSpUtils.getInstance(GuideIdSetActivity.this).commitSp("PASSWORD",password);
    }
}
