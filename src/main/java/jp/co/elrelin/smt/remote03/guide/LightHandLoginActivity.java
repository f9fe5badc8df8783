/*
 * Screen for adding lights by hand to a newly created mesh. On creation it publishes itself in the
 * static instance, then either enables event sending on the mesh presenter or initializes the
 * presenter, and binds the mesh service when MeshService has no instance. The login button opens a
 * five-second create-mesh window: it leaves the current mesh, applies rssi_setting and calls
 * API_create_mesh, and progress_runnable later dismisses the dialog and calls
 * API_exit_create_mesh. The three other buttons open LightGroupChooseActivity_1 and close this
 * screen, while active follows the screen's lifecycle.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshService;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.ota.UnBindServiceEvent;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

public class LightHandLoginActivity extends Activity {
    private static final String TAG = LightHandLoginActivity.class.getSimpleName();
    private Button bt_login, bt_next;
    private Handler mHandler = new Handler();
    private TextView tv;
    /**
     * Shared value passed to MeshService.setRssi; it is public and static, and each login press
     * overwrites it with 0x92.
     */
    public static byte rssi_setting = (byte) 0xb0;
    private BluetoothAdapter mBTAdapter;
    private Button btn_same_group, btn_different_group;
    public static byte[] homeid = new byte[4];
    public static byte[] password = new byte[4];
    private boolean active = false;
    private Context gContext;
    /**
     * Points at the most recently created instance and is set in onCreate.
     */
    public static LightHandLoginActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_hand_login);

        instance = this;


        initView();
        gContext = getApplicationContext();
        active = true;
        SysApplication.getInstance().addActivity(this);
        // With an existing presenter, only event sending is switched on; otherwise a new presenter
        // is initialized.
        if (LightApp.getInstance().getMeshBlePresenter() != null)
            LightApp.getInstance().getMeshBlePresenter().setIs_send_event(true);

        else
            LightApp.getInstance().initBlePresenter();

        // Binding happens only while MeshService has no instance, and a failure is logged rather
        // than thrown, so the screen still opens.
        if (MeshService.getInstance() == null) {
            try {
                LightApp.getInstance().getMeshBlePresenter().bind();
            } catch (Exception e) {
                LogUtil.e(TAG, "Error -- " + e.toString());
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
        active = true;

    }

    @Override
    protected void onPause() {
        LogUtil.d(TAG, "onpause");

        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtil.d(TAG, "onStop");
        super.onStop();
        active = false;
    }

    @Override
    protected void onDestroy() {
        LogUtil.d("hand", "onDestroy");
        super.onDestroy();
        LogUtil.d(TAG, " onDestroy stop_search");

        active = false;

        // Switches off the presenter event sending that onCreate can switch on.
        LightApp.getInstance().getMeshBlePresenter().setIs_send_event(false);

    }

    /**
     * Handler for UnBindServiceEvent; it only marks the screen inactive and makes no service
     * calls.
     */
    public void onEventMainThread(UnBindServiceEvent event) {
        LogUtil.e(TAG, "onEventMainThread: UnBindServiceEvent");

        active = false;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    private void initView() {
        bt_login = (Button) findViewById(R.id.bt_light_login);
        bt_next = (Button) findViewById(R.id.bt_light_handlogin_next);

        bt_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new dialog replaces the field on each press, and progress_runnable dismisses
                // whichever dialog the field holds when it runs.
                progressDialog = new ProgressDialog(LightHandLoginActivity.this);
                progressDialog.setMessage("Loading...");
                progressDialog.setCancelable(true);
                progressDialog.show();
                Window win = progressDialog.getWindow();
                WindowManager.LayoutParams lp = win.getAttributes();
                // Dialog width is nine tenths of the screen width, so a 1080 px screen gives 972
                // px.
                lp.width = ScreenUtils.getScreenSize(LightHandLoginActivity.this)[0] * 9 / 10;   //宽度
                win.setAttributes(lp);
                Handler handler1 = new Handler();
                // Posted before the null check below, so it still runs and dismisses the dialog
                // when the service is missing.
                handler1.postDelayed(progress_runnable, 5000);
                // Set before the service check, so the value changes even when no mesh call
                // follows.
                rssi_setting = (byte) 0x92;


                if (MeshService.getInstance() == null) {
                    return;
                }
                // The current mesh is left before rssi_setting is applied and a new mesh is
                // created.
                MeshService.getInstance().API_exit_mesh();
                MeshService.getInstance().setRssi(LightHandLoginActivity.rssi_setting);
                MeshService.getInstance().API_create_mesh();

            }
        });


        bt_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cleared here before leaving rather than waiting for onStop.
                active = false;
                Intent intent = new Intent(LightHandLoginActivity.this, LightGroupChooseActivity_1.class);
                startActivity(intent);
                finish();
            }
        });
        btn_same_group = (Button) findViewById(R.id.bt_light_same_group);
        btn_different_group = (Button) findViewById(R.id.bt_light_grouping);
        btn_same_group.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                Intent intent = new Intent(LightHandLoginActivity.this, LightGroupChooseActivity_1.class);
                // The same-group button passes type 0, the grouping button type 1, and the next
                // button no type extra.
                intent.putExtra("type", 0);
                startActivity(intent);
                finish();

            }
        });

        btn_different_group.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(LightHandLoginActivity.this, LightGroupChooseActivity_1.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                finish();

            }
        });

    }

    ProgressDialog progressDialog;
    /**
     * Runs five seconds after a login press. It dismisses the dialog held in the field and, if the
     * service exists, leaves create-mesh mode.
     */
    Runnable progress_runnable = new Runnable() {
        @Override
        public void run() {
            progressDialog.dismiss();
            MeshService mMeshService = MeshService.getInstance();
            if (mMeshService != null)
                mMeshService.API_exit_create_mesh();


        }
    };


}
