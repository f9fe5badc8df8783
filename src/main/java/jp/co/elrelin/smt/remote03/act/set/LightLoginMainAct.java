/*
 * Joins the Bluetooth mesh through MeshService, waits for the list of discovered devices, and then
 * registers those devices into the group passed in the intent before it opens MainController.
 * onCreate builds the views and the progress dialog, then starts a join and arms a 20 s watchdog
 * on mHandler. EventBus events cancel or re-arm the pending runnables. Each device list update
 * restarts a 5 s timer that refreshes the counts and enables the next button. Pressing next runs
 * login_handler, which saves each device's group and sends it a group command, while a timed
 * progress bar counts to 100 before handing over to MainController. The runnables share the
 * reConnect counter, the progress dialog and the static device lists held in MeshService.
 */
package jp.co.elrelin.smt.remote03.act.set;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.event.ConnectEvent;
import jp.co.elrelin.smt.remote03.event.DisconnectEvent;
import jp.co.elrelin.smt.remote03.event.GroupSelectEvent;
import jp.co.elrelin.smt.remote03.event.UpadteDeviceListEvent;
import jp.co.elrelin.smt.remote03.guide.BleUtil;
import jp.co.elrelin.smt.remote03.guide.GroupInfo;
import jp.co.elrelin.smt.remote03.guide.LightLoginChooseActivity;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.UtilDeviceFW;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

public class LightLoginMainAct extends Activity implements View.OnClickListener {

    private String TAG = "LightLoginMainAct";

    private boolean isShowRemind = true;

    private TextView txt_login_count;
    private TextView txt_login_group;
    private String chooseGroup = "Group01";
    private int loginCount = 0;
    private Context gContext;

    private TextView txt_interface;
    /**
     * Unit suffix appended to every count shown; initView picks it again from
     * LightApp.isEnglishMode.
     */
    private String number = " 台";
    private TextView txt_next;
    /**
     * Every timing runnable of the connection flow is posted here, so onDestroy and the event
     * handlers can cancel them by reference.
     */
    private Handler mHandler = new Handler();
    /**
     * Retry counter for the watchdog: at 0, a failed check triggers one exit/rejoin; at 1, the
     * next failed check gives up and enables the button.
     */
    private int reConnect = 0;
    private ProgressDialog progressDialog;
    private GroupInfo groupInfo;

    /**
     * The next button is dimmed to half opacity while disabled, so its look matches whether it
     * accepts clicks.
     */
    private void enableBtn(boolean enable) {
        float alpha = 1.f;
        if (!enable) {
            alpha = 0.5f;
        }
        txt_next.setAlpha(alpha);
        txt_next.setEnabled(enable);
    }


    /**
     * Watchdog that decides the outcome of a join attempt. Trace: it runs 20 s after initConnect.
     * If MeshService reports a connection, the dialog closes. Otherwise, with reConnect 0, it
     * counts one retry, leaves and clears the mesh, and 3 s later hold_runnable schedules a join
     * (+2 s) and this check again (+20 s). If that second check still finds no connection,
     * reConnect is 1, so the dialog closes, the counter resets and the button is enabled.
     */
    private Runnable runnable_30s = new Runnable() {
        @Override
        public void run() {
            if (MeshService.connection_st) {
                try {
                    progressDialog.dismiss();
                }catch (Exception e){
                    LogUtil.e(TAG, e.toString());
                }
                enableBtn(true);
            }else {
                if(reConnect > 0){
                    try {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        reConnect = 0;
                    }catch (Exception e){
                        LogUtil.e(TAG, e.toString());
                    }
                    enableBtn(true);
                }else {
                    reConnect++;
                    try {
                        // A dialog can only be shown while its activity is still running, hence
                        // the isFinishing check.
                        if(!progressDialog.isShowing() && !isFinishing()){
                            progressDialog.show();
                        }
                        Window window = progressDialog.getWindow();
                        WindowManager.LayoutParams lp = window.getAttributes();
                        // Integer math multiplies before dividing, so a 1080 px wide screen gives
                        // 1080*9/10 = 972 px.
                        lp.width = ScreenUtils.getScreenSize(LightLoginMainAct.this)[0] * 9/10;
                        window.setAttributes(lp);
                        if (MeshService.getInstance() != null) {
                            MeshService.getInstance().API_exit_mesh();
                            MeshService.getInstance().clearMesh();
                        }
                        // The 3 s gap separates leaving the mesh from the delayed rejoin.
                        mHandler.postDelayed(hold_runnable, 3000);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "Error : " + e.toString());
                    }
                }
            }
        }
    };

    /**
     * Pending join and watchdog callbacks are removed before reposting, so at most one of each is
     * queued.
     */
    private Runnable hold_runnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(join_runnable);
            mHandler.removeCallbacks(runnable_30s);
            mHandler.postDelayed(join_runnable, 2000);
            mHandler.postDelayed(runnable_30s, 20 * 1000);
        }
    };


    /**
     * If the service does not exist, no join happens, and the watchdog runs after 100 ms instead
     * of 20 s. During a retry reConnect is already 1, so that early check gives up at once.
     */
    private Runnable join_runnable = new Runnable() {
        @Override
        public void run() {

            if (MeshService.getInstance() != null) {
                MeshService.getInstance().API_join_mesh();
            }else {
                mHandler.removeCallbacks(runnable_30s);
                mHandler.postDelayed(runnable_30s, 100);
            }

        }
    };

    /**
     * Runs once the device list has been quiet for 5 s. The button is enabled even if the refresh
     * throws, so the user is never left with a disabled next button.
     */
    private Runnable update_runnable = new Runnable() {
        @Override
        public void run() {
            try {
                progressDialog.dismiss();
                updateView();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("exception...");
            }
            enableBtn(true);
        }
    };

    /**
     * Reloads the saved MAC lists for keys "6" and "5" into MeshService and lets MainController
     * rebuild the device lists from them. It then counts interface devices among the unselected
     * ones. Example: 5 unselected devices of which 2 are interfaces show an interface count of 2,
     * a login count of 3 and the group name. If all 3 of 3 are interfaces, the count shows 0 and
     * the "none" text. An empty list falls into the else branch and shows 0 with the group name.
     */
    private void updateView() {
        MeshService.selected_mac_list = FileSpUtils.getInstance(LightLoginMainAct.this).getGroupInfo("6");
        MeshService.unselected_mac_list = FileSpUtils.getInstance(LightLoginMainAct.this).getGroupInfo("5");
        MainController.ble_dev_update_select_info();
        LogUtil.e(TAG, "UpdateView " + MeshService.unselected_list.size());

        // get dongle number
        int num = 0;
        for (DeviceBean deviceBean : MeshService.unselected_list) {
            if (UtilDeviceFW.isInterface(deviceBean.productId)) {
                num++;
            }
        }
        // The label text is still set when hidden, so it is correct whenever it becomes visible.
        if (num == 0) {
            txt_interface.setVisibility(View.GONE);
        } else {
            txt_interface.setVisibility(View.VISIBLE);
        }

        txt_interface.setText(getResources().getString(R.string.txt_interface) + ":" + num + number);
        if (num == MeshService.unselected_list.size() && MeshService.unselected_list.size() != 0){
            txt_login_count.setText("0" + number);
            txt_login_group.setText(getResources().getString(R.string.txt_none));
        }else {
            txt_login_count.setText(MeshService.unselected_list.size()-num + number);
            txt_login_group.setText(groupInfo.getGroup_name());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
     private ProgressBar progressBar;
     private TextView tv_load_progress;
    private AlertDialog.Builder builder_load;
    private AlertDialog dialog_load;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_login_main);
        SharedPreferences pref = getSharedPreferences("first_pref", Context.MODE_PRIVATE);
        isShowRemind = pref.getBoolean("isShow", true);
        gContext = getApplicationContext();
        EventBus.getDefault().register(this);
        // The flag stays true for the life of this screen; onDestroy clears it.
        Constant.isLogging = true;

        // Without a "group" extra, the first group in the app's group list is used.
        groupInfo = (GroupInfo) getIntent().getExtras().get("group");
        if (groupInfo == null) {
            groupInfo = LightApp.getInstance().getGroupInfoList().get(0);
        }

        // Order matters: initView reads groupInfo, and initProgressBar must run before
        // initConnect, which shows the dialog.
        initView();
        initProgressBar();
        initConnect();
    }

    private void initConnect() {
        // With no service bound yet, the join is delayed 2 s so the bind can finish. If the
        // instance still does not exist by then, the join is skipped and the watchdog handles it.
        if (MeshService.getInstance() == null) {
            try {
                LightApp.getInstance().getMeshBlePresenter().bind();
            } catch (Exception e) {
                LogUtil.e(TAG, "Error -- " + e.toString());
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MeshService.getInstance() != null) {
                        MeshService.getInstance().API_join_mesh();
                    }
                }
            }, 2000);

        } else {
            // Leaving the mesh before joining again makes every attempt, including a user retry,
            // start from a new join.
            MeshService.getInstance().API_exit_mesh();
            MeshService.getInstance().API_join_mesh();
        }

        // The watchdog is armed in both branches. Removing it first keeps a single pending check
        // when retry is pressed repeatedly.
        mHandler.removeCallbacks(runnable_30s);
        mHandler.postDelayed(runnable_30s, 20 * 1000);
        try {
            progressDialog.show();
            Window window = progressDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ScreenUtils.getScreenSize(this)[0] * 9/10;
            window.setAttributes(lp);
        } catch (Exception e) {
            LogUtil.e(TAG, "Error -- " + e.toString());
        }
    }

    private void initProgressBar() {
        progressDialog = new ProgressDialog(LightLoginMainAct.this);
        progressDialog.setMessage("Connecting...");
        // Not cancelable, so the dialog closes only through the runnables and handlers in this
        // class.
        progressDialog.setCancelable(false);
    }

    private void initView() {
        LinearLayout ll_back = findViewById(R.id.ll_cancel);
        ll_back.setOnClickListener(this);

        txt_next = findViewById(R.id.txt_login_next);
        txt_next.setOnClickListener(this);
        Locale defaultLocale = getResources().getConfiguration().locale;
        // The language of the current locale selects which image the next button shows.
        if (defaultLocale.getLanguage().endsWith("ja")) {
            txt_next.setBackgroundResource(R.drawable.img_finish_black);
        } else {
            txt_next.setBackgroundResource(R.drawable.img_finish_complete_black);
        }
        // The button starts disabled and is enabled only by the watchdog or update_runnable.
        txt_next.setAlpha(0.5f);
        txt_next.setEnabled(false);

        TextView txt_remind = findViewById(R.id.txt_group_remind);
        txt_remind.setOnClickListener(this);

        TextView txt_retry = findViewById(R.id.txt_reconnect);
        txt_retry.setOnClickListener(this);

        //init group and login count
        txt_login_group = findViewById(R.id.txt_login_group);
        txt_login_group.setText(groupInfo.getGroup_name());

        txt_login_count = findViewById(R.id.txt_login_count);

        if (!LightApp.isEnglishMode) {
            number = " 台";
        } else {
            number = " Piece(s)";
        }

        txt_login_count.setText(loginCount + number);
        txt_interface = findViewById(R.id.tv_dongle);
        txt_interface.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_cancel:
                finish();
                break;
            case R.id.txt_group_remind:
                showRemindDialog();
                break;
            case R.id.txt_login_next:
                // The list is logged only when the service instance exists. The button is enabled
                // only after a connection attempt has finished.
                if (MeshService.getInstance() != null) {
                    for (DeviceBean bean : MeshService.getInstance().API_get_list()) {
                        LogUtil.e(TAG, " CC --- mac: " + bean.getBtAddrStr() + " vaddr " + BleUtil.bytesToHexString(bean.getvAddr()));
                    }
                }
                showFinishDialog();
                break;
            // Resetting the counter gives the new attempt its one automatic retry again. The count
            // shows 0 until the next list update.
            case R.id.txt_reconnect:
                reConnect = 0;
                txt_login_count.setText("0" + number);
                initConnect();
                break;
        }

    }

    /**
     * Shows a non-cancelable loading dialog, starts the timed progress one second later and runs
     * login_handler right away. The progress bar follows a timer, not the actual sends.
     */
    private void showFinishDialog() {

         View alertDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_load, null);
        builder_load = new AlertDialog.Builder(this);
        builder_load.setView(alertDialogView);
        TextView tv_set = alertDialogView.findViewById(R.id.txt_set_group);
        tv_set.setText(getResources().getString(R.string.menu_light_set_load));
        dialog_load = builder_load.create();
        dialog_load.setCancelable(false);
        dialog_load.show();
        Window window = dialog_load.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ScreenUtils.getScreenSize(this)[0] * 9/10;
        window.setAttributes(lp);
        progressBar = alertDialogView.findViewById(R.id.pb_load);
        tv_load_progress = alertDialogView.findViewById(R.id.tv_load_progress);
        mHandler.postDelayed(load_runnable, 1000);
        login_handler();

    }

    private int progress = 0;
    /**
     * Advances 7 per second: 7, 14 … 98, then 105 is clamped to 100 on the 15th tick. One second
     * after that it posts GroupSelectEvent, closes the dialog, opens MainController with its menu
     * marked for closing, and finishes this activity. progress is never reset, because the
     * activity ends after one run.
     */
    Runnable load_runnable = new Runnable() {
        @Override
        public void run() {
            progress = progress+7;
            if (progress>100){
                progress = 100;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new GroupSelectEvent());
                        dialog_load.dismiss();
                        MainController.isNeedCloseMenu = true;
                        Intent intent = new Intent();
                        intent.setClass(LightLoginMainAct.this, MainController.class);
                        startActivity(intent);
                        LightLoginMainAct.this.finish();
                    }
                },1000);
            }else {
                mHandler.postDelayed(load_runnable, 1000);
            }
            progressBar.setProgress(progress);
            tv_load_progress.setText(progress+"/"+100);
        }
    };

    /**
     * Registers every unselected device except product id 74. For each one it adds the MAC to list
     * "6" if absent, removes it from list "5", and rewrites its "userinfo" record. Product 15 and
     * interface devices are stored with group "255"; all others get the chosen group id. Each
     * device is then sent a 12-byte group command. Afterwards the first-run flags are cleared, the
     * lists are reloaded, and group 255 is deleted from the app when no selected device other than
     * products 74 and 15 still belongs to it.
     */
    void login_handler()
    {
        for (DeviceBean deviceBean :MeshService.unselected_list) {
            LogUtil.e(TAG, "login handler --  mac  " +  deviceBean.getBtAddrStr() + "  " + deviceBean.groupId + " " + BleUtil.bytesToHexString(deviceBean.getvAddr()) + " product id : " + (int) deviceBean.productId);
        }
        // The filtered copy lets the registration loop skip product 74 without further checks.
        List <DeviceBean> unSelectList = new ArrayList<>();

        for (DeviceBean bean : MeshService.unselected_list) {
            if (bean.productId == 74) {
                continue;
            } else {
                unSelectList.add(bean);
            }
        }
        for (DeviceBean bean : unSelectList) {
            // The contains check keeps list "6" free of duplicate MACs when a device is registered
            // again.
            if (!FileSpUtils.getInstance(LightLoginMainAct.this).getGroupInfo("6").contains(bean.getBtAddrStr())) {
                FileSpUtils.getInstance(gContext).insertGroup("6", bean.getBtAddrStr());
                LogUtil.d(TAG, "Add device -- " + bean.getBtAddrStr());
            }

            FileSpUtils.getInstance(gContext).deleteGroupInfo("5", bean.getBtAddrStr());
            // The old "userinfo" entry is deleted first, so the insert below replaces it rather
            // than adding a second record.
            FileSpUtils.getInstance(gContext).delete("userinfo", bean.getBtAddrStr());

            if ((bean.productId == 15) || UtilDeviceFW.isInterface(bean.productId)) {
                FileSpUtils.getInstance(gContext).insertUserInfo("userinfo", bean.getBtAddrStr(), "255", (int) bean.productId + "", bean.ver);
            } else {
                FileSpUtils.getInstance(gContext).insertUserInfo("userinfo", bean.getBtAddrStr(), groupInfo.getGroup_id() + "", (int) bean.productId + "", bean.ver);
            }

            // own address, command 0x30, group id in the last byte
            byte[] data = new byte[12];
            data[0] = MeshService.own_vAddr[0];
            data[1] = MeshService.own_vAddr[1];
            data[2] = MeshService.own_vAddr[2];
            data[3] = MeshService.own_vAddr[3];
            data[4] = (byte) 0x30;
            // The cast keeps only the low 8 bits of the group id, so 255 becomes 0xFF. Bytes 5 to
            // 10 stay zero.
            data[11] = (byte) groupInfo.getGroup_id();

            // Both branches send the same payload with type 0x20. In one, the service API sends
            // it; in the other, the frame is built locally and written straight to the peripheral.
            if (MainController.Tiger_mode){
                MeshService.getInstance().API_send_user_defined_data(bean.getvAddr(), (byte)0x20,data);
            }else {
                LogUtil.d(TAG, "data: " + BleUtil.bytesToHexString(bean.getvAddr()) + " " + BleUtil.bytesToHexString(data));
                byte[] mesh_data_event = MeshCommon.makeDataEventLocalCmd2(bean.getvAddr(), (byte) 0x20, data);
                LogUtil.d(TAG, "mesh_data_event: " + BleUtil.bytesToHexString(mesh_data_event) + " ");
                PlMeshPeripheral.getInstance().sendBtData(mesh_data_event);
            }
        }

        // commit writes synchronously, so the flag is stored before MainController starts.
        SharedPreferences first_pref_f = getSharedPreferences("first_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = first_pref_f.edit();
        editor.putBoolean("isFirst", false);
        editor.commit();

        LightLoginChooseActivity.isFirstLog = false;
        MeshService.selected_mac_list = FileSpUtils.getInstance(LightLoginMainAct.this).getGroupInfo("6");
        MeshService.unselected_mac_list = FileSpUtils.getInstance(LightLoginMainAct.this).getGroupInfo("5");

        LogUtil.e(TAG, "login_handler: selected_mac_list.size = " + MeshService.selected_mac_list.size() + " ;  MeshService.unselected_mac_list.size = " + MeshService.unselected_mac_list.size());
        MainController.ble_dev_update_select_info();
        // The loop breaks on the first match, so isLive ends true if any selected device
        // qualifies. An empty list leaves it false, and group 255 is then deleted.
        boolean isLive = false;
        for (DeviceBean bean : MeshService.selected_list) {
            if (bean.groupId == 255 && bean.productId != 74
                    && bean.productId != 15) {
                isLive = true;
                break;
            } else {
                isLive = false;
            }
        }
        if (!isLive) {
            LightApp.getInstance().deleteGroupInfo(255);
        }
    }

    /**
     * Only the remind section of the shared layout is shown. Because the dialog is not cancelable,
     * the OK button is the only way to close it.
     */
    private void showRemindDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View alertDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_login_remind, null);
        TextView titleTv = alertDialogView.findViewById(R.id.txt_dialog_login_remind_title);
        TextView contentTv = alertDialogView.findViewById(R.id.txt_dialog_remind_content);
        LinearLayout ll_login_remind = alertDialogView.findViewById(R.id.ll_login_remind);
        LinearLayout ll_reg_way = alertDialogView.findViewById(R.id.ll_register_way);
        TextView btn_ok = alertDialogView.findViewById(R.id.txt_ok);

        builder.setView(alertDialogView);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ScreenUtils.getScreenSize(this)[0] * 9/10;
        window.setAttributes(lp);
            ll_reg_way.setVisibility(View.GONE);
            contentTv.setVisibility(View.GONE);
            ll_login_remind.setVisibility(View.VISIBLE);
            titleTv.setText(getResources().getString(R.string.light_login_main_content3));
            titleTv.setTextColor(getResources().getColor(R.color.timer_item_font_color_offline));

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Constant.isLogging = false;

        // Pending connection callbacks are removed so they cannot touch views or dialogs after the
        // activity is destroyed.
        mHandler.removeCallbacks(join_runnable);
        mHandler.removeCallbacks(hold_runnable);
        mHandler.removeCallbacks(runnable_30s);
    }

    //For EventBus event.
    public void onEventMainThread(ConnectEvent event) {

        LogUtil.e(TAG, "onEventMainThread: ConnectEvent");
        mHandler.removeCallbacks(join_runnable);
        mHandler.removeCallbacks(hold_runnable);
        mHandler.removeCallbacks(runnable_30s);

    }

    /**
     * Resets the count, disables next and reopens the dialog. The pending refresh is dropped, and
     * the watchdog runs after 500 ms, where the reConnect value decides between one rejoin and
     * giving up.
     */
    public void onEventMainThread(DisconnectEvent event) {
        LogUtil.e(TAG, "onEventMainThread: DisconnectEvent");

        try {
            txt_login_count.setText("0" + number);
            enableBtn(false);
            progressDialog.setMessage("Connecting...");
            progressDialog.show();
            Window window = progressDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ScreenUtils.getScreenSize(this)[0] * 9/10;
            window.setAttributes(lp);
        } catch (Exception e) {
            LogUtil.e(TAG, "Error -- " + e.toString());
        }
        mHandler.removeCallbacks(runnable_30s);
        mHandler.removeCallbacks(update_runnable);

        mHandler.postDelayed(runnable_30s, 500);
    }

    /**
     * Every list event restarts the 5 s timer, so the view refreshes only after events stop
     * arriving. The watchdog is cancelled so it cannot tear down a mesh that is reporting devices.
     */
    public void onEventMainThread(UpadteDeviceListEvent event) {
        LogUtil.e(TAG, "onEventMainThread: UpadteDeviceListEvent");
        mHandler.removeCallbacks(update_runnable);
        mHandler.removeCallbacks(runnable_30s);
        mHandler.postDelayed(update_runnable, 5 * 1000);
    }
}
