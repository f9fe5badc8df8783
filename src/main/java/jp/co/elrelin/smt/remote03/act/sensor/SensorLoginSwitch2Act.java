/*
 * Shows a setup step whose texts and next screen depend on the integer "type" extra. initView
 * adjusts the back label and the content text. onClick sends Next to SensorLoginSensorShowAct for
 * type 1 and to LightLoginRegisterAct otherwise, finishes on cancel, and opens a help dialog from
 * the way link. In that dialog four options start with their explanations hidden; tapping one
 * shows its image and text and hides the other three.
 */
package jp.co.elrelin.smt.remote03.act.sensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.set.LightLoginRegisterAct;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

/**
 * home minder セットアップ　必要なスイッチ類を本体からさがす画面
 */
public class SensorLoginSwitch2Act extends Activity implements View.OnClickListener {
    private int type = 0; // 0 home minder setup  1 おかえり設定

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_login_switch2);

        // A missing extra reads as 0. Other values keep the layout's content text but still go to
        // LightLoginRegisterAct on Next; for example, type 2 follows that path.
        type = getIntent().getIntExtra("type", 0);
        initView();
    }

    private void initView(){
        // Views are looked up by id in activity_sensor_login_switch2, so that layout must contain
        // all of them or the calls below throw.
        TextView txtNext = findViewById(R.id.txt_sensor_login_next);
        LinearLayout llCancel = findViewById(R.id.ll_cancel);
        if(type == 1){
            TextView textView = findViewById(R.id.txt_back);
            textView.setText("Back");
        }
        txtNext.setOnClickListener(this);
        llCancel.setOnClickListener(this);
        TextView txtWay = findViewById(R.id.txt_register_way);
        txtWay.setOnClickListener(this);
        // The way link is hidden in English mode, so the dialog cannot be opened there.
        txtWay.setVisibility(LightApp.isEnglishMode ? View.GONE : View.VISIBLE);
        TextView tvContent = findViewById(R.id.txt_sensor_switch2_content);
        // The content text is set only when type is exactly 0; type 1 keeps the text from the
        // layout.
        if(type == 0){
            tvContent.setText(getResources().getString(R.string.light_login_switch2_content));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.txt_sensor_login_next) {
            Intent intent;
            if(type == 1){
                intent = new Intent(this, SensorLoginSensorShowAct.class);
            }else {
                intent = new Intent(this, LightLoginRegisterAct.class);
            }
            // This screen is not finished, so going back from the next screen returns here.
            startActivity(intent);
        } else if (id == R.id.ll_cancel) {
            // Cancel finishes only this activity.
            finish();
        } else if (id == R.id.txt_register_way) {
            showWayDialog();
        }
    }


    /**
     * Builds a non-cancelable help dialog from dialog_login_remind. Back and outside taps are
     * ignored, so only the OK button closes it.
     */
    private void showWayDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_login_remind, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.txt_dialog_login_remind_title);
        TextView tvRemindContent = view.findViewById(R.id.txt_dialog_remind_content);
        TextView btnWay01 = (TextView) view.findViewById(R.id.txt_register_way_01);
        TextView btnWay02 = (TextView) view.findViewById(R.id.txt_register_way_02);
        TextView btnWay03 = (TextView) view.findViewById(R.id.txt_register_way_03);
        TextView btnWay04 = (TextView) view.findViewById(R.id.txt_register_way_04);
        TextView tvWay01 = (TextView) view.findViewById(R.id.txt_register_way_content_01);
        TextView tvWay02 = (TextView) view.findViewById(R.id.txt_register_way_content_02);
        TextView tvWay03 = (TextView) view.findViewById(R.id.txt_register_way_content_03);
        TextView tvWay04 = (TextView) view.findViewById(R.id.txt_register_way_content_04);
        ImageView imgWay01 = (ImageView) view.findViewById(R.id.img_register_way_01);
        ImageView imgWay02 = view.findViewById(R.id.img_register_way_02);
        ImageView imgWay03 = view.findViewById(R.id.img_register_way_03);
        ImageView imgWay04 = view.findViewById(R.id.img_register_way_04);
        TextView txtOK = view.findViewById(R.id.txt_ok);
        builder.setView(view);
        builder.setCancelable(false);
        Dialog dialog =builder.create();
        dialog.show();
        // Window attributes are changed after show(), so the new width applies to the shown
        // window. The width is 9/10 of the screen in integer math; for example, 1080 px gives 972
        // and 1081 px also gives 972.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        int screenWidth = ScreenUtils.getScreenSize(this)[0];
        layoutParams.width = screenWidth * 9 / 10;
        window.setAttributes(layoutParams);
        // Every text is set here from resources, replacing what the layout holds: the title, four
        // option labels and four explanations.
        tvTitle.setText(getResources().getString(R.string.light_login_register_content2));
        btnWay01.setText(getResources().getString(R.string.dialog_register_way_choose_btn1));
        btnWay02.setText(getResources().getString(R.string.dialog_register_way_choose_btn2));
        btnWay03.setText(getResources().getString(R.string.dialog_register_way_choose_btn3));
        btnWay04.setText(getResources().getString(R.string.txt_interface));
        tvWay01.setText(getResources().getString(R.string.dialog_register_way_choose_content1));
        tvWay02.setText(getResources().getString(R.string.dialog_register_way_choose_content2));
        tvWay03.setText(getResources().getString(R.string.dialog_register_way_choose_content3));
        tvWay04.setText(getResources().getString(R.string.txt_interface_remind));
        // The reminder text, all four images and all four explanations start hidden, so at first
        // only the title, the option labels and OK show.
        tvRemindContent.setVisibility(View.GONE);
        imgWay01.setVisibility(View.GONE);
        imgWay02.setVisibility(View.GONE);
        imgWay03.setVisibility(View.GONE);
        imgWay04.setVisibility(View.GONE);
        tvWay01.setVisibility(View.GONE);
        tvWay02.setVisibility(View.GONE);
        tvWay03.setVisibility(View.GONE);
        tvWay04.setVisibility(View.GONE);
        // Each option's listener shows its own image and explanation and hides the other three
        // pairs, so at most one explanation is visible. Tapping the same option again leaves it
        // shown.
        btnWay01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgWay01.setVisibility(View.VISIBLE);
                tvWay01.setVisibility(View.VISIBLE);

                imgWay02.setVisibility(View.GONE);
                tvWay02.setVisibility(View.GONE);

                imgWay03.setVisibility(View.GONE);
                tvWay03.setVisibility(View.GONE);

                imgWay04.setVisibility(View.GONE);
                tvWay04.setVisibility(View.GONE);
            }
        });
        btnWay02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgWay01.setVisibility(View.GONE);
                tvWay01.setVisibility(View.GONE);

                imgWay02.setVisibility(View.VISIBLE);
                tvWay02.setVisibility(View.VISIBLE);

                imgWay03.setVisibility(View.GONE);
                tvWay03.setVisibility(View.GONE);

                imgWay04.setVisibility(View.GONE);
                tvWay04.setVisibility(View.GONE);
            }
        });
        btnWay03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgWay01.setVisibility(View.GONE);
                tvWay01.setVisibility(View.GONE);

                imgWay02.setVisibility(View.GONE);
                tvWay02.setVisibility(View.GONE);

                imgWay03.setVisibility(View.VISIBLE);
                tvWay03.setVisibility(View.VISIBLE);

                imgWay04.setVisibility(View.GONE);
                tvWay04.setVisibility(View.GONE);
            }
        });
        btnWay04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgWay01.setVisibility(View.GONE);
                tvWay01.setVisibility(View.GONE);

                imgWay02.setVisibility(View.GONE);
                tvWay02.setVisibility(View.GONE);

                imgWay03.setVisibility(View.GONE);
                tvWay03.setVisibility(View.GONE);

                imgWay04.setVisibility(View.VISIBLE);
                tvWay04.setVisibility(View.VISIBLE);
            }
        });
        txtOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option picked in the dialog is not passed back to the screen; OK only
                // dismisses it.
                dialog.dismiss();
            }
        });
    }

}
