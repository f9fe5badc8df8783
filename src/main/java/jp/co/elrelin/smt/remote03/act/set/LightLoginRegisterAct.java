/*
 * Runs the light registration screen of the setup flow. On creation it makes sure the app's mesh
 * BLE presenter exists and is flagged to send events, and binds it when no MeshService instance is
 * running yet. Tapping register enables the next button and asks MeshService to create a mesh
 * while a progress dialog shows; a delayed runnable closes the dialog and exits mesh creation five
 * seconds later. A help dialog lists four registration ways and expands one at a time. The
 * presenter's send-event flag is turned off again on cancel, next and destroy, and onRestart
 * reconnects when the mesh link is down.
 */
package jp.co.elrelin.smt.remote03.act.set;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshService;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.BaseActivity;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

public class LightLoginRegisterAct extends BaseActivity implements View.OnClickListener{
    private String TAG = "LightLoginRegisterAct";
    /**
     * Created in init and shown by registerLight; progress_runnable dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept as a field because onClick enables it when register is tapped; initView starts it
     * disabled.
     */
    private TextView txt_next;

    /**
     * Posted by registerLight with a 5000 ms delay, so each register tap ends mesh creation about
     * five seconds later. The dialog is dismissed first, and the exit call is skipped if no
     * service instance exists by then.
     */
    private Runnable progress_runnable = new Runnable() {
        @Override
        public void run() {
            progressDialog.dismiss();
            if (MeshService.getInstance() != null) {
                MeshService.getInstance().API_exit_create_mesh();
            }
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only when MeshService reports no connection does this show a Connecting... dialog from
        // the base activity and start a reconnect; meshConnected dismisses that dialog once the
        // link is up.
        if(!MeshService.connection_st){
            showDialog(this, "Connecting...");
            connectBleMesh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_login_register);
        // initView only wires views and listeners, and init then prepares the BLE presenter and
        // the progress dialog that registerLight needs before any register tap.
        initView();
        init();
    }
    //蓝牙连接
    private void init() {
        // An existing presenter is reused and told to send events; otherwise the app builds a new
        // one, which the check below then picks up.
        if (LightApp.getInstance().getMeshBlePresenter() != null) {
            LightApp.getInstance().getMeshBlePresenter().setIs_send_event(true);
        }else {
            LightApp.getInstance().initBlePresenter();

        }
        // Binding is tried only when no MeshService instance is running and a presenter exists; a
        // failure is logged, not rethrown, so the screen still opens.
        if (MeshService.getInstance() == null && LightApp.getInstance().getMeshBlePresenter() != null) {
            try {
                LightApp.getInstance().getMeshBlePresenter().bind();
            } catch (Exception e) {
                LogUtil.e(TAG, "Error:e" + e.toString());
            }
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        // Cancelable, so the user can close it with back before progress_runnable does.
        progressDialog.setCancelable(true);
    }
    //初始化view和点击自动注册
    private void initView() {
        LinearLayout ll_cancel = findViewById(R.id.ll_cancel);
        ll_cancel.setOnClickListener(this);
        txt_next = findViewById(R.id.txt_login_next);
        txt_next.setOnClickListener(this);
        TextView txt_register_way = findViewById(R.id.txt_register_way);
        txt_register_way.setOnClickListener(this);
        // Next stays disabled at half opacity until register is tapped in onClick.
        txt_next.setEnabled(false);
        txt_next.setAlpha(0.5f);
        TextView txt_register = findViewById(R.id.txt_register);
        txt_register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_cancel:
                // Leaving by cancel or by moving on to group choice turns the presenter's
                // send-event flag off again; onDestroy repeats this.
                LightApp.getInstance().getMeshBlePresenter().setIs_send_event(false);
                finish();
                break;
            case R.id.txt_login_next:
                LightApp.getInstance().getMeshBlePresenter().setIs_send_event(false);
                startActivity(new Intent(LightLoginRegisterAct.this,LightLoginGroupChooseAct.class));
                break;
            case R.id.txt_register_way:
                showWayDialog();
                break;
            case R.id.txt_register:
                // Next is enabled as soon as register is tapped, before mesh creation starts and
                // whatever its outcome.
                txt_next.setEnabled(true);
                txt_next.setAlpha(1f);
                registerLight();
                break;
            default:
                break;
        }
    }

    private void registerLight() {
        // The dialog is shown first and then its window is widened to 90% of the screen width,
        // computed in integer math as screen[0] * 9 / 10; for example, 1080 px gives 9720 / 10 =
        // 972.
        progressDialog.show();
        Window dialog_window = progressDialog.getWindow();
        WindowManager.LayoutParams lp = dialog_window.getAttributes();
        int[] screen = ScreenUtils.getScreenSize(this);
        lp.width = screen[0] * 9 / 10;
        dialog_window.setAttributes(lp);

        // Scheduled before the null check, so the dialog still closes after 5 s when no service
        // exists and nothing is sent.
        new Handler().postDelayed(progress_runnable, 5000);
        if(MeshService.getInstance() == null)
            return;
        // Any running mesh session is exited before the RSSI value is set and mesh creation
        // starts; progress_runnable ends the creation.
        MeshService.getInstance().API_exit_mesh();
        MeshService.getInstance().setRssi((byte) -110);
        MeshService.getInstance().API_create_mesh();
    }

    private void showWayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LightLoginRegisterAct.this);
        View dialog = LayoutInflater.from(LightLoginRegisterAct.this).inflate(R.layout.dialog_login_remind, null);
        TextView txt_title = (TextView) dialog.findViewById(R.id.txt_dialog_login_remind_title);
        TextView content = (TextView) dialog.findViewById(R.id.txt_dialog_remind_content);
        TextView txt_way01 = dialog.findViewById(R.id.txt_register_way_01);
        TextView txt_way02 = dialog.findViewById(R.id.txt_register_way_02);
        TextView txt_way03 = dialog.findViewById(R.id.txt_register_way_03);
        TextView txt_way04 = dialog.findViewById(R.id.txt_register_way_04);
        TextView txt_register_content01 = dialog.findViewById(R.id.txt_register_way_content_01);
        TextView txt_register_content02 = dialog.findViewById(R.id.txt_register_way_content_02);
        TextView txt_register_content03 = dialog.findViewById(R.id.txt_register_way_content_03);
        TextView txt_register_content04 = dialog.findViewById(R.id.txt_register_way_content_04);
        ImageView img_register01 = dialog.findViewById(R.id.img_register_way_01);
        ImageView img_register02 = dialog.findViewById(R.id.img_register_way_02);
        ImageView img_register03 = dialog.findViewById(R.id.img_register_way_03);
        ImageView img_register04 = dialog.findViewById(R.id.img_register_way_04);
        TextView txt_ok = dialog.findViewById(R.id.txt_ok);
        builder.setView(dialog);
        // Not cancelable, so only the OK button closes it.
        builder.setCancelable(false);
        final Dialog dialogWindow = builder.create();
        dialogWindow.show();
        // Same 90% width rule as the progress dialog, applied after show().
        Window dialog_window = dialogWindow.getWindow();
        WindowManager.LayoutParams lp = dialog_window.getAttributes();
        int[] screen = ScreenUtils.getScreenSize(this);
        lp.width = screen[0] * 9 / 10;
        dialog_window.setAttributes(lp);

        txt_title.setText(getResources().getString(R.string.light_login_register_content2));
        txt_way01.setText(getResources().getString(R.string.dialog_register_way_choose_btn1));
        txt_way02.setText(getResources().getString(R.string.dialog_register_way_choose_btn2));
        txt_way03.setText(getResources().getString(R.string.dialog_register_way_choose_btn3));
        txt_way04.setText(getResources().getString(R.string.txt_interface));
        txt_register_content01.setText(getResources().getString(R.string.dialog_register_way_choose_content1));
        txt_register_content02.setText(getResources().getString(R.string.dialog_register_way_choose_content2));
        txt_register_content03.setText(getResources().getString(R.string.dialog_register_way_choose_content3));
        txt_register_content04.setText(getResources().getString(R.string.txt_interface_remind));
        // All four detail images and texts, plus the generic content text, start hidden, so only
        // the four way titles show.
        content.setVisibility(View.GONE);
        img_register01.setVisibility(View.GONE);
        img_register02.setVisibility(View.GONE);
        img_register03.setVisibility(View.GONE);
        img_register04.setVisibility(View.GONE);
        txt_register_content01.setVisibility(View.GONE);
        txt_register_content02.setVisibility(View.GONE);
        txt_register_content03.setVisibility(View.GONE);
        txt_register_content04.setVisibility(View.GONE);

        // Each way title shows its own image and text and hides the other three, so at most one
        // way is expanded at a time; tapping the same title again leaves it open.
        txt_way01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_register01.setVisibility(View.VISIBLE);
                txt_register_content01.setVisibility(View.VISIBLE);
                img_register02.setVisibility(View.GONE);
                txt_register_content02.setVisibility(View.GONE);
                img_register03.setVisibility(View.GONE);
                txt_register_content03.setVisibility(View.GONE);
                img_register04.setVisibility(View.GONE);
                txt_register_content04.setVisibility(View.GONE);
            }
        });

        txt_way02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_register01.setVisibility(View.GONE);
                txt_register_content01.setVisibility(View.GONE);
                img_register02.setVisibility(View.VISIBLE);
                txt_register_content02.setVisibility(View.VISIBLE);
                img_register03.setVisibility(View.GONE);
                txt_register_content03.setVisibility(View.GONE);
                img_register04.setVisibility(View.GONE);
                txt_register_content04.setVisibility(View.GONE);
            }
        });

        txt_way03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_register01.setVisibility(View.GONE);
                txt_register_content01.setVisibility(View.GONE);
                img_register02.setVisibility(View.GONE);
                txt_register_content02.setVisibility(View.GONE);
                img_register03.setVisibility(View.VISIBLE);
                txt_register_content03.setVisibility(View.VISIBLE);
                img_register04.setVisibility(View.GONE);
                txt_register_content04.setVisibility(View.GONE);
            }
        });

        txt_way04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_register01.setVisibility(View.GONE);
                txt_register_content01.setVisibility(View.GONE);
                img_register02.setVisibility(View.GONE);
                txt_register_content02.setVisibility(View.GONE);
                img_register03.setVisibility(View.GONE);
                txt_register_content03.setVisibility(View.GONE);
                img_register04.setVisibility(View.VISIBLE);
                txt_register_content04.setVisibility(View.VISIBLE);
            }
        });

        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogWindow.dismiss();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the send-event flag even when the screen closes without cancel or next.
        LightApp.getInstance().getMeshBlePresenter().setIs_send_event(false);
    }

    /**
     * Overrides the base activity's connection hook and dismisses the Connecting... dialog raised
     * in onRestart.
     */
    @Override
    public void meshConnected(){
        dismissDialog();
    }

}
