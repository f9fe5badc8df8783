/*
 * Runs the dongle registration screen: a tap shows a progress dialog and restarts mesh creation,
 * then after fixed delays the screen joins or pings the mesh, and EventBus events advance the
 * progress and decide the outcome. The Handler mHandler carries the shared timing. It schedules
 * progress_runnable 6 s after the tap, stop_runnable as a timeout that reports failure, and
 * delay_runnable 10 s after the last mesh info update. The connect event supplies the device.
 * login_handler accepts that device only if its address is not already stored under group "6" and
 * it appears in the mesh list with product id 74; it then stores the address. loginFinish always
 * hands the result to DongleLoginOverAct and closes this screen.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshBlePresenter;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.util.Iterator;
import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.BaseActivity;
import jp.co.elrelin.smt.remote03.event.MeshInfoUpdateEvent;
import jp.co.elrelin.smt.remote03.event.TigerConnectEvent;
import jp.co.elrelin.smt.remote03.event.TigerScanResultEvent;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

public class DongleLoginMainAct extends BaseActivity {

    private TextView txt_dongle_login;
    private ProgressDialog progressDialog;
    public static String TAG = "DongleLoginMainAct";

    ProgressBar progressBar;
    TextView tv_load_progress;
    AlertDialog dialog_load;

    /**
     * Set by each TigerConnectEvent; login_handler reports failure while it is still null.
     */
    private BluetoothDevice device;

    /**
     * LOGIN_FAILURE is also sent as the Handler message on tap, but handleMessage never reads
     * msg.what, so these values only matter inside loginFinish.
     */
    private static final int LOGIN_SUCCESS = 1;
    private static final int LOGIN_FAILURE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dongle_login_main);
        // These global switches are turned on here and reset in onDestroy, so they stay on only
        // while this screen exists.
        Constant.isLogging = true;
        MeshService.DONGLE_MODE = 1;
        if (LightApp.getInstance().getMeshBlePresenter()!=null){
            LightApp.getInstance().getMeshBlePresenter().setIs_send_event(true);
        }
        initDialog();
        initView();
    }

    private void initDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("登録中...");
        progressDialog.setCancelable(true);
    }


    private void initView() {
        txt_dongle_login = (TextView) findViewById(R.id.txt_dongle_login);
        txt_dongle_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the progress dialog at once; progress_runnable follows 6 s later, so the
                // mesh restart below runs before the join step.
                mHandler.sendEmptyMessage(LOGIN_FAILURE);
                mHandler.postDelayed(progress_runnable, 6000);

                MeshService.getInstance().API_exit_mesh();
                MeshService.getInstance().setRssi((byte) -110);
                MeshService.getInstance().API_create_mesh();
            }
        });
    }

    /**
     * Builds a new, non-cancelable dialog for every message, 9/10 of the screen width: a 1080 px
     * wide screen gives 972 px. It closes through loginFinish or a scan failure.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            View view = LayoutInflater.from(DongleLoginMainAct.this).inflate(R.layout.dialog_load, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(DongleLoginMainAct.this);
            TextView txt_set_group = view.findViewById(R.id.txt_set_group);
            txt_set_group.setText(getResources().getString(R.string.check_dongle_setting));
            builder.setView(view);
            dialog_load = builder.create();
            dialog_load.setCancelable(false);
            dialog_load.show();
            Window dialogWindow = dialog_load.getWindow();
            int[] screenSize = ScreenUtils.getScreenSize(DongleLoginMainAct.this);
            int screenWidth = screenSize[0];
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = screenWidth * 9 / 10;
            dialogWindow.setAttributes(lp);

            // Kept in fields so the runnables and event handlers can move the bar to 40, 70 and
            // 100; they stay null until a message has built the dialog.
            progressBar = (ProgressBar) view.findViewById(R.id.pb_load);
            tv_load_progress = (TextView) view.findViewById(R.id.tv_load_progress);
            tv_load_progress.setText("0/100");
        }

    };

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Second step, 6 s after the tap: stops mesh creation and event sending and marks 40 %. It
     * then joins the mesh when not connected or pings when already connected, and arms a 40 s
     * failure timeout.
     */
    Runnable progress_runnable = new Runnable() {

        @Override
        public void run() {
            //退出不连接创建mesh网络
            MeshService.getInstance().API_exit_create_mesh();
            if (LightApp.getInstance().getMeshBlePresenter()!=null){
                LightApp.getInstance().getMeshBlePresenter().setIs_send_event(false);
            }

            if (progressBar != null) {
                progressBar.setProgress(40);
                tv_load_progress.setText("40/100");
            }

            if (!MeshService.connection_st) {
                MeshService.getInstance().API_central_join_mesh_new();
            } else {
                MeshBlePresenter.getInstance(getApplicationContext()).ping();
            }


            mHandler.removeCallbacks(stop_runnable);
            // Removing first keeps at most one timeout pending.
            mHandler.postDelayed(stop_runnable, 40 * 1000);

        }
    };

    /**
     * Reports failure unless a mesh info event, login_handler or loginFinish removes it before it
     * runs.
     */
    Runnable stop_runnable = new Runnable() {

        @Override
        public void run() {
            loginFinish(LOGIN_FAILURE);
        }
    };

    Runnable delay_runnable = new Runnable() {

        @Override
        public void run() {
            LogUtil.e(TAG, "delay_runnable");
            login_handler();
        }
    };
    /**
     * EventBus获取mesh信息事件，延时执行登录处理
     */
    public void onEventMainThread(MeshInfoUpdateEvent meshInfoUpdateEvent) {
        LogUtil.e(TAG, "onEventMainThread: MeshInfoUpdateEvent");
        // Each update cancels the timeout and restarts the 10 s wait, so login_handler runs 10 s
        // after the last update of a burst; updates at 0 s and 4 s lead to one call at 14 s.
        mHandler.removeCallbacks(stop_runnable);
        mHandler.removeCallbacks(delay_runnable);
        mHandler.postDelayed(delay_runnable, 10 * 1000);//等待10秒后执行登录处理
    }

    /**
     * EventBus登录事件
     */
    public void onEventMainThread(TigerScanResultEvent tigerScanResultEvent) {
        LogUtil.e(TAG, "onEventMainThread: TigerScanResultEvent");
        int status = tigerScanResultEvent.getStatus();
        // Status 0 ends the flow as failure at once; any other status only logs and waits for the
        // connect and mesh info events.
        if (status == 0) {
            LogUtil.e(TAG, "DongleScan Failure");
            if (dialog_load != null && dialog_load.isShowing()) {
                dialog_load.dismiss();
            }

            loginFinish(LOGIN_FAILURE);
        } else {
            LogUtil.e(TAG, "DongleScan Success");
        }
    }

    /**
     * Tiger连接事件
     */
    public void onEventMainThread(TigerConnectEvent tigerConnectEvent) {
        LogUtil.e(TAG, "onEventMainThread: TigerConnectEvent");
        // Set to true already here; loginFinish later sets it again from the result.
        MainController.Tiger_mode = true;

        if (progressBar != null) {
            progressBar.setProgress(70);
            tv_load_progress.setText("70/100");
        }

        // Overwritten by each connect event, so login_handler checks the last connected device.
        device = tigerConnectEvent.getDevice();
        LogUtil.e(TAG, "Bluetooth Mac : " + device.getAddress());
    }


    void login_handler() {
        mHandler.removeCallbacks(stop_runnable);
        mHandler.postDelayed(stop_runnable, 30 * 1000);
        LogUtil.e(TAG, "login_handler");


        // No connect event has arrived before the mesh info settled, so there is no device to
        // check.
        if (device == null) {
            loginFinish(LOGIN_FAILURE);
            return;
        }

        // A device whose address already appears under group "6", compared ignoring case, ends as
        // failure.
        MeshService.selected_mac_list = FileSpUtils.getInstance(this).getGroupInfo("6");
        for (String mac : MeshService.selected_mac_list) {
            if(mac.equalsIgnoreCase(device.getAddress())) {
                loginFinish(LOGIN_FAILURE);
                return;
            }
        }

        LogUtil.e(TAG, "login_handler -- 未登录");
        List<DeviceBean> meshInfoList = MeshService.getInstance().API_get_list();
        Iterator<DeviceBean> iterator = meshInfoList.iterator();
        // Only an entry with the same address and product id 74 succeeds; a matching address with
        // another id keeps the loop going and, if nothing else matches, falls through to failure.
        while (iterator.hasNext()) {
            DeviceBean dev = iterator.next();
            if(dev.getBtAddrStr().equalsIgnoreCase(device.getAddress())) {
                if (dev.productId == 74) {
                    LogUtil.e(TAG, "login_handler -- 是dongle");
                    // Stored lowercase, while every comparison ignores case, so mixed-case copies
                    // of one address count as one entry.
                    String login_mac = device.getAddress().toLowerCase();
                    boolean isContained = false;
                    progressBar.setProgress(100);
                    tv_load_progress.setText("100/100");
                    List<String> stringList = FileSpUtils.getInstance(getApplicationContext()).getGroupInfo("6");
                    for (int i = 0; i < stringList.size(); i++) {
                        if (stringList.get(i).equalsIgnoreCase(login_mac)) {
                            isContained = true;
                            break;
                        }
                    }

                    if (!isContained) {
                        FileSpUtils.getInstance(getApplicationContext()).insertGroup("6", login_mac);
                    }

                    // Moves the address out of group "5", then reloads both groups into
                    // MeshService before refreshing the selection state.
                    FileSpUtils.getInstance(getApplicationContext()).deleteGroupInfo("5", login_mac);

                    MeshService.selected_mac_list = FileSpUtils.getInstance(this).getGroupInfo("6");
                    MeshService.unselected_mac_list = FileSpUtils.getInstance(this).getGroupInfo("5");
                    MainController.ble_dev_update_select_info();

                    for (int i = 0 ; i<MeshService.selected_mac_list.size(); i++) {
                        LogUtil.e(TAG,"UserInfo2 -- "+ MeshService.selected_mac_list.get(i));
                    }

                    loginFinish(LOGIN_SUCCESS);
                    return;
                }
            }
        }
        LogUtil.e(TAG, "login_handler -- 不是dongle");
        loginFinish(LOGIN_FAILURE);
    }


    /**
     * Single exit for every outcome. It removes the timeout so the timeout cannot call this again,
     * dismisses the dialog, and opens DongleLoginOverAct with type 1 for success or 0 for failure.
     */
    private void loginFinish(int status) {
        mHandler.removeCallbacks(stop_runnable);
        if (dialog_load != null && dialog_load.isShowing()) {
            dialog_load.dismiss();
        }
        Intent intent = null;
        intent = new Intent(DongleLoginMainAct.this, DongleLoginOverAct.class);

        if(status == LOGIN_SUCCESS) {
            // Only success persists tiger_mode; failure changes MainController.Tiger_mode in
            // memory only.
            FileSpUtils.getInstance(getApplicationContext()).commitSp("tiger_mode", true);
            MainController.Tiger_mode = true;
            intent.putExtra("type", 1);
        } else {
            MainController.Tiger_mode = false;
            intent.putExtra("type", 0);
        }

        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MeshService.DONGLE_MODE = 0;
        Constant.isLogging = false;
        // Drops every pending runnable and message so none runs after the screen is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        if (LightApp.getInstance().getMeshBlePresenter()!=null){
            LightApp.getInstance().getMeshBlePresenter().setIs_send_event(false);
        }
    }

    @Override
    public void meshConnected() {

    }

}
