/*
 * Lets the user pick which mesh devices to register and place them in groups: one shared group
 * when the intent extra type is 0, and a group per row otherwise. onCreate joins or pings the
 * mesh. Each device-list event restarts a 5-second wait in runnable, which rebuilds the rows and
 * dismisses the progress dialog. When nothing arrives, runnable_30s, hold_runnable and
 * join_runnable retry the join. Group choices travel through handler messages and are kept in
 * spList and sp_map, which are indexed like the LightApp group list. Finish runs login_handler,
 * then sends each device its group and rewrites its stored user info, and a 15-second progress
 * dialog leads on.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.MainActivity;
import jp.co.elrelin.smt.remote03.act.module.ControllerAct;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.event.ConnectEvent;
import jp.co.elrelin.smt.remote03.event.DisconnectEvent;
import jp.co.elrelin.smt.remote03.event.UpadteDeviceListEvent;
import jp.co.elrelin.smt.remote03.ota.UnBindServiceEvent;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.UserInfo;
import jp.co.elrelin.smt.remote03.utils.UtilDeviceFW;
import jp.co.elrelin.smt.remote10.R;

public class LightGroupChooseActivity_1 extends Activity {
    private static final String TAG = LightGroupChooseActivity_1.class
            .getSimpleName();
    private TextView tv;
    private ListView lv;

    /**
     * Holds the device rows shown in the list view. login_handler reads the same live list through
     * get_list, so the check-box state a user sets is what gets registered.
     */
    Myadapter adapter = new Myadapter(this);
    private ArrayAdapter<String> sp_adapter;
    /**
     * One flag per index of sList, sized for the 256 possible group ids. updateView clears every
     * flag before its loop reads them.
     */
    boolean[] group_show = new boolean[256];
    /**
     * Group names read from the "groupinfo" store in onCreate and again in updateView. The
     * create-group dialog reads a name by group id from it before renaming.
     */
    private List<String> sList;
    private LinearLayout ll_same_group, ll_sp;
    private TextView txt_group_title, txt_same_group, txt_different_group;
    private Button btn_cancel, btn_finish;
    /**
     * Taken from the intent extra "type", default 0. It selects the shared-group layout and flow
     * (0) or the per-row group flow (any other value), both in initView, in the adapter and at
     * finish.
     */
    private int type = 0;
    private String groupID, groupName;
    private TextView txt_remind;

    private Context gContext;
    private Button btn_rescan;

    private AlertDialog.Builder builder_load;

    private int progress = 0;
    private ProgressBar progressBar;
    private TextView tv_load_progress;

    /**
     * Index i holds the name of LightApp's group list entry i, plus one trailing creation entry at
     * the end. Messages 1 and 3 rely on this alignment to turn a dialog position into a group.
     */
    private List<String> spList = new ArrayList<String>();

    /**
     * Index into the LightApp group list of the shared group picked in message 3. Message 2 reads
     * it in same-group mode. It stays 0, the first group, until the user picks one.
     */
    private int cur_position = 0;

    /**
     * Row position to index in the LightApp group list, or 255 for a row that gets no listed
     * group. getView uses it for the label and Myadapter.set_group uses it for the id sent.
     */
    private Map<Integer, Integer> sp_map = new HashMap<Integer, Integer>();

    private SharedPreferences sharedPreferences;

    /**
     * Read from the "isShow" preference, default true. When the load dialog ends it decides
     * whether MainActivity or MainController is started next.
     */
    private boolean isShowRemind = true;

    /**
     * Set in onCreate so other screens can reach the running instance; it is never cleared here.
     */
    public static LightGroupChooseActivity_1 instance;

    private TextView txt_login_number;

    private AlertDialog dialog_load;

    String groupinfo = "false";
    boolean join_flag = false;
    private int selected_num = 0;
    List<UserInfo> usr = new ArrayList<>();
    private boolean switch_flag = true;

    /**
     * Called on handler once per second after message 2. Each run adds 7: run 14 reaches 98, and
     * run 15 gives 105, which is clamped to 100. One second later, about 16 seconds after finish,
     * the next screen starts.
     */
    Runnable load_runnable = new Runnable() {
        @Override
        public void run() {
            progress += 7;
            if (progress > 100) {
                progress = 100;
                Handler hd = new Handler();
                hd.postDelayed(new Runnable() {
                    public void run() {
                        dialog_load.dismiss();
                        // Both branches finish this activity after starting the next one, so back
                        // navigation does not return to the selection screen.
                        if (isShowRemind) {
                            Intent intent = new Intent();
                            intent.setClass(LightGroupChooseActivity_1.this,
                                    MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(LightGroupChooseActivity_1.this,
                                    MainController.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }, 1000);
            } else {
                handler.postDelayed(load_runnable, 1000);
            }
            progressBar.setProgress(progress);
            tv_load_progress.setText(progress + "/100");
        }
    };

    /**
     * Runs group and finish actions on the main thread. It is built during construction, so it
     * uses the main looper, which lets the adapter post message 3 from a background thread. Codes:
     * 1 create a group, 2 finish, 3 pick a group, 4 group limit reached.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Row position for message 3 from a group label. The same-group label sends 0.
            final int position_t = msg.arg1;
            switch (msg.what) {
            case 1:
                // new group name menue
                LayoutInflater inflater1 = LayoutInflater
                        .from(LightGroupChooseActivity_1.this);
                final View dialogView_new = inflater1.inflate(
                        R.layout.dialog_new_group, null);
                final EditText et = (EditText) dialogView_new
                        .findViewById(R.id.et_new_group);
                AlertDialog.Builder builder_new = new AlertDialog.Builder(
                        LightGroupChooseActivity_1.this);
                builder_new.setTitle(getResources().getString(
                        R.string.group_new2));
                builder_new.setView(dialogView_new).setPositiveButton("決定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                int i = 0;
                                if (et.getText().toString() != null) {
                                    String str = et.getText().toString();

                                    // A name that matches an existing group shows a toast and
                                    // returns before either list is touched.
                                    for (GroupInfo g : LightApp.getInstance()
                                            .getGroupInfoList()) {
                                        if (str.equals(g.getGroup_name())) {
                                            Toast.makeText(LightGroupChooseActivity_1.this,
                                                    "Group Already Exist",
                                                    Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    }
                                    // The last spList element is the trailing creation entry; it
                                    // is added back when upDataSpList runs below.
                                    spList.remove(spList.size() - 1);
                                    sList.remove(sList.size() - 1);
                                    LightApp.getInstance().getGroupInfoList();
                                    // 256 groups fill every id from 0 to 255 that the search below
                                    // can hand out.
                                    if (LightApp.getInstance()
                                            .getGroupInfoList().size() >= 256) {
                                        Toast.makeText(LightGroupChooseActivity_1.this,
                                                "Creation failed",
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // find the first unused group id
                                    search:
                                    for (i = 0; i < 256; i++) {
                                        for (GroupInfo g : LightApp.getInstance()
                                                .getGroupInfoList()) {
                                            if (g.getGroup_id() == i) {
                                                continue search;
                                            }
                                        }
                                        break;
                                    }
                                    // Sentinel for the case where all 256 ids are taken.
                                    if (i >= 256) {
                                        i = -1;
                                    }
                                    LogUtil.e(TAG, "add_group -- " + i);
                                    // Only a positive id is stored and added. pre_str is the
                                    // stored name at that index in sList, and it is renamed to the
                                    // new name.
                                    if (i > 0) {
                                        String pre_str = sList.get(i);
                                        // If another stored group already carries the new name,
                                        // that group is first renamed to the name plus "(1)", so
                                        // the rename below does not leave two groups with the same
                                        // name.
                                        if (!str.equals(pre_str)
                                                && FileSpUtils
                                                .getInstance(
                                                        LightGroupChooseActivity_1.this)
                                                .compareGroupName(
                                                        "groupinfo", str)) {
                                            FileSpUtils.getInstance(LightGroupChooseActivity_1.this).updateGroupInfo(
                                                    str, str + "(1)");
                                        }
                                        FileSpUtils.getInstance(LightGroupChooseActivity_1.this).updateGroupInfo(pre_str, str);
                                        GroupInfo gr = new GroupInfo();
                                        gr.setGroup_name(str);
                                        gr.setGroup_id(i);
                                        LightApp.getInstance().addGroup(gr);
                                    }
                                    // Rebuilds spList from the group list so the new group appears
                                    // in the next pick dialog, followed by the creation entry.
                                    upDataSpList();
                                }
                            }
                        })
                        .setNegativeButton(
                                getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).create().show();
                break;
            case 2:
                LayoutInflater inflater22 = LayoutInflater
                        .from(LightGroupChooseActivity_1.this);
                final View dialogView22 = inflater22.inflate(
                        R.layout.dialog_load, null);
                builder_load = new AlertDialog.Builder(
                        LightGroupChooseActivity_1.this);
                builder_load.setView(dialogView22);
                dialog_load = builder_load.create();
                // The load dialog cannot be dismissed by the user; load_runnable closes it when
                // progress reaches 100.
                dialog_load.setCancelable(false);
                dialog_load.show();
                progressBar = (ProgressBar) dialogView22
                        .findViewById(R.id.pb_load);
                tv_load_progress = (TextView) dialogView22
                        .findViewById(R.id.tv_load_progress);
                // The first tick runs one second from now. The registration work below runs at
                // once on this thread, while the dialog is already showing.
                handler.postDelayed(load_runnable, 1000);
                active = false;
                // Must run before set_group: it fills group_choose_list, sets log_flag to true and
                // LightAlreadyLogActivity.log_flag to false, and refreshes the stored selected and
                // unselected mac lists. set_group reads all of these.
                login_handler();
                // Same-group mode sends the one group at cur_position to every chosen device and
                // stores its id and name. Other modes send each row its own group from sp_map.
                if (type == 0) {
                    set_group(LightApp.getInstance().getGroupInfoList()
                            .get(cur_position).getGroup_id());
                    groupID = LightApp.getInstance().getGroupInfoList()
                            .get(cur_position).getGroup_id() + "";
                    groupName = spList.get(cur_position);
                    FileSpUtils.getInstance(gContext).commitSp(groupID, groupName);
                } else {
                    // different group: set the group chosen for each device
                    adapter.set_group();
                }
                // Marks first start done in preferences after the group commands have been sent.
                over();

                break;
            case 3:
                // Product id of the row that asked, used to force 255 for product 15.
                final int product_id = msg.arg2;
                LayoutInflater inflater = LayoutInflater
                        .from(LightGroupChooseActivity_1.this);
                final View dialogView = inflater.inflate(
                        R.layout.dialog_group_choose, null);
                ListView lv_group = (ListView) dialogView
                        .findViewById(R.id.lv_group);
                GroupAdapter groupAdapter = new GroupAdapter(
                        LightGroupChooseActivity_1.this);
                lv_group.setAdapter(groupAdapter);
                groupAdapter.setDatas(spList);
                AlertDialog.Builder builder_group = new AlertDialog.Builder(
                        LightGroupChooseActivity_1.this);
                builder_group.setView(dialogView);
                final AlertDialog dialog = builder_group.create();
                dialog.show();
                lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        dialog.dismiss();
                        // The last position is the creation entry appended by upDataSpList, not a
                        // group.
                        if (position == spList.size() - 1) {
                            Message msg1 = new Message();
                            // A size of 41 means 40 group names plus the creation entry, so the
                            // limit dialog (4) is shown instead of the create dialog (1).
                            if (spList.size() >= 41) {
                                msg1.what = 4;
                            } else {
                                msg1.what = 1;
                            }
                            handler.sendMessage(msg1);

                        } else {
                            // Same-group mode only records the choice and updates the label.
                            // Nothing is sent until finish.
                            if (type == 0) {
                                groupID = LightApp.getInstance()
                                        .getGroupInfoList().get(position)
                                        .getGroup_id()
                                        + "";
                                groupName = spList.get(position);
                                LogUtil.d("Group", "size" + spList.size()
                                        + "group name" + groupName);
                                cur_position = position;
                                txt_same_group.setText(groupName);
                            } else {
                                // Product 15 rows always get 255, whichever group was tapped.
                                if (product_id == 15) {
                                    sp_map.put(position_t, 255);
                                    groupID = "255";
                                } else {
                                    sp_map.put(position_t, position);
                                    groupID = LightApp.getInstance()
                                            .getGroupInfoList().get(position)
                                            .getGroup_id()
                                            + "";
                                }

                                groupName = spList.get(position);
                                // Writes the numeric group id into the row's bean, while sp_map
                                // keeps the list index used for the label and by
                                // Myadapter.set_group.
                                adapter.setGroup(position_t, groupID);
                                adapter.notifyDataSetChanged();
                            }
                            LogUtil.e(TAG, "GROUP id -- " + groupID);
                        }
                    }
                });

                break;
            case 4:
                // reminder that the maximum number of groups is reached
                LayoutInflater inflater_cancel = LayoutInflater
                        .from(LightGroupChooseActivity_1.this);
                final View dialogView_cancel = inflater_cancel.inflate(
                        R.layout.dialog_group_max_remind, null);
                TextView tv_cancel = (TextView) dialogView_cancel
                        .findViewById(R.id.txt_dialog_cancel_ok);
                AlertDialog.Builder builder_cancel = new AlertDialog.Builder(
                        LightGroupChooseActivity_1.this);
                builder_cancel.setView(dialogView_cancel);
                builder_cancel.setCancelable(false);
                // Not cancelable by back or outside touch. Only the text view inside dismisses it.
                final AlertDialog cancel_dialog = builder_cancel.create();
                cancel_dialog.show();
                tv_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        cancel_dialog.dismiss();
                    }
                });
                break;
            }
        }

    };
    /**
     * Alternates between 0 and 1. It does not count further: the second timeout always gives up.
     */
    private int reConnect = 0; // counts reconnect attempts; on the second
    // timeout the progress dialog is dismissed.

    Runnable runnable_30s = new Runnable() {

        @Override
        public void run() {
            LogUtil.d(TAG, "runnable_30s");
            // First timeout (reConnect 0): sets reConnect to 1, shows the dialog and restarts the
            // mesh. Second timeout: dismisses the dialog and resets to 0. From onCreate: timeout
            // at 30 s, hold at 33 s, join at 35 s, and the final timeout at 53 s unless a
            // device-list event cancels it.
            if(reConnect > 0) {
                progressDialog.dismiss();
                reConnect = 0;
            }else {
                reConnect ++;
                if (!progressDialog.isShowing() && !isFinishing()) {
                    progressDialog.show();
                }
                // Exits and clears the mesh before rejoining. hold_runnable schedules the join 2 s
                // later and the next timeout 20 s later.
                if (MeshService.getInstance() != null) {
                    MeshService.getInstance().API_exit_mesh();
                    MeshService.getInstance().clearMesh();
                    mHandler.postDelayed(hold_runnable, 3000);
                }
            }

        }
    };
    /**
     * Shared by every connect path. It is shown while joining, and dismissed by runnable, by the
     * second timeout or by back.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        setContentView(R.layout.activity_light_group_choose_1);

        // Delivers ConnectEvent, DisconnectEvent, UpadteDeviceListEvent and UnBindServiceEvent to
        // the onEventMainThread methods. onDestroy unregisters.
        EventBus.getDefault().register(this);

        // An existing presenter gets setIs_send_event(false); otherwise the app creates one.
        if (LightApp.getInstance().getMeshBlePresenter() != null) {
            LightApp.getInstance().getMeshBlePresenter()
                    .setIs_send_event(false);
        } else {
            LightApp.getInstance().initBlePresenter();
        }
        instance = this;
        btAddrAdapter = new BTAddrAdapter(LightGroupChooseActivity_1.this);
        // Read before initView, because initView chooses the layout from type.
        type = getIntent().getIntExtra("type", 0);
        initView();
        sharedPreferences = getSharedPreferences("first_pref", MODE_PRIVATE);

        isShowRemind = sharedPreferences.getBoolean("isShow", true);
        active = true;
        progressDialog = new ProgressDialog(LightGroupChooseActivity_1.this);
        progressDialog.setMessage("Connecting...");
        progressDialog.setCancelable(false);
        // Lets back on the progress dialog close the whole screen.
        progressDialog.setOnKeyListener(onKeyListener);
        // Without a service, unHoldMesh runs first and the join waits 2 s. With a connection the
        // presenter pings; otherwise the join runs at once.
        if (MeshService.getInstance() == null) {
            MainController.getInstance().unHoldMesh();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    MeshService.getInstance().API_join_mesh();
                }
            }, 2000);

        } else {
            if (MeshService.connection_st) {
                LightApp.getInstance().getMeshBlePresenter().ping();
            } else {
                MeshService.getInstance().API_join_mesh();
            }
        }
        // Drops any pending list rebuild and starts the 30-second timeout; the dialog stays up
        // until runnable or the timeout closes it.
        mHandler.removeCallbacks(runnable);
        mHandler.removeCallbacks(runnable_30s);
        mHandler.postDelayed(runnable_30s, 30000);
        progressDialog.show();
        // usr and sList are filled here from storage; set_group compares against usr when building
        // its fallback list.
        usr = FileSpUtils.getInstance(this)
                .getUserinfo("userinfo");
        sList = FileSpUtils.getInstance(this)
                .getGroupSpInfo("groupinfo");
        SysApplication.getInstance().addActivity(this);
        gContext = getApplicationContext();

    }

    /**
     * Unbinds, rebinds after 3 s and joins 4 s later, so the join happens 7 s after the call. The
     * 30-second timeout restarts at once, so it fires 23 s after the join.
     */
    private void connect_mesh() {
        LightApp.getInstance().getMeshBlePresenter().unbind();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                LightApp.getInstance().getMeshBlePresenter().bind();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        MeshService.getInstance().API_join_mesh();
                    }
                }, 4000);
            }
        }, 3000);
        mHandler.removeCallbacks(runnable);
        mHandler.removeCallbacks(runnable_30s);
        mHandler.postDelayed(runnable_30s, 30000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
        // Empties the rows so stale entries are not shown while the device list reloads.
        if (adapter != null)
        {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        // When ble_view is true, this resume follows a Bluetooth check. Bluetooth still off sends
        // the user to the system settings again; Bluetooth on clears the flag and restarts the
        // mesh with a fresh 30-second timeout.
        if (ble_view) {
            // check whether bluetooth is opened
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                Toast.makeText(getApplicationContext(),
                        "Please open the Bluetooth", Toast.LENGTH_LONG).show();

                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));

            } else {
                ble_view = false;
                // Exit followed by join forces a fresh join instead of keeping an old mesh state.
                MeshService.getInstance().API_exit_mesh();
                MeshService.getInstance().API_join_mesh();
                if(!progressDialog.isShowing()){
                    progressDialog.show();
                }
                mHandler.removeCallbacks(runnable_30s);
                mHandler.removeCallbacks(runnable);
                mHandler.postDelayed(runnable_30s, 30000);
            }
        } else {

            usr = FileSpUtils.getInstance(this).getUserinfo(
                    "userinfo");

            active = true;
            // Without a service there is no device list, so the rows stay empty until an update
            // event triggers runnable.
            if (MeshService.getInstance() == null)
                return;
            btAddrAdapter.setDeviceList(MeshService.getInstance()
                    .API_get_list());
            // The first login lists every mesh device; later logins list only the unselected ones,
            // through updateView.
            if (LightLoginChooseActivity.isFirstLog) {
                updateView_first();
            } else {
                updateView();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        EventBus.getDefault().unregister(this);
        active = false;
        // Removes every pending timer, join and rebuild on both handlers, so none touches views
        // after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
    }

    public void onEventMainThread(UnBindServiceEvent event) {
        LogUtil.e(TAG, "onEventMainThread: UnBindServiceEvent");
        // Only clears the active flag; the pending timers keep running.
        active = false;
    }

    /**
     * Clears active, then stores that the first start is over.
     */
    private void over() {

        active = false;
        clickOver();
    }

    private void clickOver() {

        // Writes isFirst = false with commit, which writes synchronously, before the next screen
        // starts, and turns off sensor logging in the app.
        SharedPreferences sp_first = getSharedPreferences("first_pref",
                MODE_PRIVATE);
        SharedPreferences.Editor e = sp_first.edit();
        e.putBoolean("isFirst", false);
        e.commit();
        LightApp.isSensorLogging = false;
    }

    @Override
    public void onBackPressed() {
        active = false;
        LogUtil.d(TAG, "BACK PRESSED");
        // While the progress dialog shows, back only closes the dialog and the screen stays.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        } else {
            super.onBackPressed();
        }

    }

    private void initView() {
        ll_same_group = (LinearLayout) findViewById(R.id.ll_txt_same_group);
        ll_sp = (LinearLayout) findViewById(R.id.ll_sp);
        txt_different_group = (TextView) findViewById(R.id.txt_different_group);
        txt_group_title = (TextView) findViewById(R.id.txt_group_title);
        txt_login_number = (TextView) findViewById(R.id.txt_login_number);
        txt_remind = (TextView) findViewById(R.id.txt_remind);
        btn_rescan = (Button) findViewById(R.id.btn_rescan);
        // spList must exist before the spinner adapter below is built on it.
        upDataSpList();
        sp_adapter = new ArrayAdapter<String>(
                LightGroupChooseActivity_1.this, android.R.layout.simple_spinner_item,
                spList);
        sp_adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Same-group mode shows the shared group picker and hides the per-row text. Other modes do
        // the opposite and use a smaller reminder text.
        if (type == 0) {
            ll_same_group.setVisibility(View.VISIBLE);
            txt_different_group.setVisibility(View.GONE);
            txt_group_title.setText("同じグループ");
            ll_sp.setVisibility(View.VISIBLE);
            txt_remind.setTextSize(18);
        } else {
            ll_same_group.setVisibility(View.GONE);
            txt_different_group.setVisibility(View.VISIBLE);
            txt_group_title.setText("異なるグループ");
            ll_sp.setVisibility(View.GONE);
            txt_remind.setTextSize(15);
        }

        btn_rescan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Clearing sp_map lets the next setDatas assign default groups to every row again.
                adapter.clear();
                sp_map.clear();
                if (!progressDialog.isShowing() && !isFinishing()) {
                    progressDialog.show();
                }
                mHandler.removeCallbacks(runnable_30s);
                // When connected, a ping is enough. Otherwise the mesh is left and cleared, and
                // hold_runnable rejoins after 3 s and arms the 20-second timeout.
                if (MeshService.connection_st) {
                    LightApp.getInstance().getMeshBlePresenter().ping();
                } else {

                    if (MeshService.getInstance() != null) {
                        MeshService.getInstance().API_exit_mesh();
                        MeshService.getInstance().clearMesh();
                    }

                    mHandler.postDelayed(hold_runnable, 3000);
                }
            }
        });

        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_finish = (Button) findViewById(R.id.btn_finish);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        btn_finish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Goes through handler message 2 so the finish work runs with the load dialog
                // already on screen.
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        });
        txt_login_number.setText("登録台数:" + 0 + "台");

        txt_same_group = (TextView) findViewById(R.id.txt_same_group_choose);
        // Message 3 with arg1 and arg2 left at 0, so the type 0 branch only sets cur_position and
        // the label.
        txt_same_group.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Message msg = new Message();
                msg.what = 3;
                handler.sendMessage(msg);
            }
        });

    }

    /**
     * Rebuilds the list in place instead of replacing it, because sp_adapter and the dialogs hold
     * this same list object. The trailing creation entry keeps every group index equal to its
     * LightApp list index.
     */
    private void upDataSpList() {
        spList.clear();
        for (GroupInfo g : LightApp.getInstance().getGroupInfoList()) {
            spList.add(g.getGroup_name());
        }
        spList.add("新規名称作成");
    }

    /**
     * Lists the devices held in MeshService.unselected_list after reloading the stored selection.
     */
    private void updateView() {
        LogUtil.d(TAG, "updateView");
        lv = (ListView) findViewById(R.id.lv_light_group_choose);
        // Key "6" holds selected macs and key "5" unselected macs, matching how login_handler
        // writes them.
        MeshService.selected_mac_list = FileSpUtils
                .getInstance(this).getGroupInfo("6");
        MeshService.unselected_mac_list = FileSpUtils
                .getInstance(this).getGroupInfo("5");
        usr = FileSpUtils.getInstance(this).getUserinfo(
                "userinfo");
        for (int i = 0; i < 256; i++) {
            group_show[i] = false;
        }

        MeshService.selected_mac_list = FileSpUtils
                .getInstance(this).getGroupInfo("6");
        MeshService.unselected_mac_list = FileSpUtils
                .getInstance(this).getGroupInfo("5");
        // Called after both mac lists are loaded; the loop below then reads
        // MeshService.unselected_list.
        MainController.ble_dev_update_select_info();

        List<LightBean> list = new ArrayList<>();
        LightBean bean = null;

        // ver is read from the same unselected_list entry as the other fields.
        for (int i = 0; i < MeshService.unselected_list.size(); i++) {
            bean = new LightBean();
            bean.setId(MeshService.unselected_list.get(i).getBtAddrStr());
            bean.setVer(MeshService.unselected_list.get(i).ver);
            bean.setName(UtilDeviceFW
                    .getLightName2(MeshService.unselected_list.get(i)));
            LogUtil.e(TAG, "already--unselected_list   "
                    + BleUtil.bytesToHexString(MeshService.unselected_list.get(i).getvAddr()));
            bean.setvAddr(MeshService.unselected_list.get(i).getvAddr());
            bean.product_id = (byte) MeshService.unselected_list.get(i).productId;
            list.add(bean);
        }

        sList = FileSpUtils.getInstance(this).getGroupSpInfo("groupinfo");
        // Stops one short of the last sList entry.
        for (int i = 0; i < (sList.size() - 1); i++) {
            if (group_show[i]) {
                LogUtil.e("already--group_show", "==");
                bean = new LightBean();
                bean.group_id = i;
                bean.setId(sList.get(i));
                bean.setName("");
                list.add(bean);
            }
        }
        for (LightBean temp : list) {
            LogUtil.e(TAG, "updateView: " + temp.product_id + "  " +
                    temp.group_id + "  " + temp.is_selected + "  " + temp.getId());
        }
        // checkBTDongle removes rows in place, so the count on the next line already excludes the
        // removed rows.
        adapter.setDatas(checkBTDongle(list));
        txt_login_number.setText("登録台数:" + list.size() + "台");
        lv.setAdapter(adapter);
    }

    private BTAddrAdapter btAddrAdapter;

    private boolean active = false;

    /**
     * First-login view: one row per device from API_get_list, with no filter by stored selection.
     */
    private void updateView_first() {
        lv = (ListView) findViewById(R.id.lv_light_group_choose);

        List<LightBean> list = new ArrayList<>();
        LightBean bean = null;
        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
            bean = new LightBean();
            bean.setId(MeshService.getInstance().API_get_list().get(i)
                    .getBtAddrStr());
            bean.setVer(MeshService.getInstance().API_get_list().get(i).ver);
            // group_new is copied only here; Myadapter.set_group reads it to decide whether the
            // group_info entry is cleared.
            bean.group_new = MeshService.getInstance().API_get_list().get(i)
                    .group_new;
            bean.setvAddr(MeshService.getInstance().API_get_list().get(i)
                    .getvAddr());
            bean.product_id = (byte) MeshService.getInstance().API_get_list()
                    .get(i).productId;
            bean.setName(UtilDeviceFW.getLightName2(MeshService.getInstance()
                    .API_get_list().get(i)));
            list.add(bean);
        }
        for (LightBean temp :
                list) {
            LogUtil.e(TAG, "updateView_first: " + temp.product_id + "  " +
                    temp.group_id + "  " + temp.is_selected + "  " + temp.getId());
        }
        adapter.setDatas(checkBTDongle(list));

        txt_login_number.setText("登録台数:" + list.size() + "台");
        lv.setAdapter(adapter);
    }

    /**
     * Static so set_group can read the rows chosen at the last finish; login_handler clears and
     * refills it.
     */
    public static List<LightBean> group_choose_list = new ArrayList<LightBean>();
    /**
     * Set by login_handler; set_group uses group_choose_list as its source only while this is true
     * and LightAlreadyLogActivity.log_flag is false.
     */
    public static boolean log_flag = false;
    /**
     * Reset to true at each login_handler run, and false once any selected product 15 row with
     * group 255 is found.
     */
    public static boolean only_group_flag = true;

    /**
     * Moves each row's mac between stored list "6" (selected) and "5" (unselected), then reloads
     * both into MeshService. Unchecked rows are moved only on the first login; after it they keep
     * their stored state.
     */
    void login_handler() {

        List<LightBean> temp = adapter.get_list();
        for (LightBean t :
                temp) {
            LogUtil.e(TAG, "login_handler: " + t.product_id + "  " +
                    t.group_id + "  " + t.is_selected + "  " + t.getId());
        }
        // Only rows checked at this finish end up in the list set_group reads.
        group_choose_list.clear();
        only_group_flag = true;
        for (int i = 0; i < temp.size(); i++) {
            LogUtil.e(TAG, "login_handler: " + temp.get(i).is_selected);
            if (temp.get(i).is_selected) {
                group_choose_list.add(temp.get(i));
                // Product 15 rows with group 255 use the row id directly. Other rows are matched
                // to a mesh device by mac, ignoring case, and a row with no match changes nothing.
                if (temp.get(i).group_id == 255 && temp.get(i).product_id == 15) {
                    if (!FileSpUtils.getInstance(gContext).getGroupInfo("6")
                            .contains(temp.get(i).getId())) {
                        FileSpUtils.getInstance(gContext).insertGroup("6",
                                temp.get(i).getId());
                        LogUtil.d(TAG, "log "
                                + temp.get(i).getId());
                    }
                    FileSpUtils.getInstance(gContext).deleteGroupInfo("5",
                            temp.get(i).getId());
                    only_group_flag = false;
                } else {

                    LogUtil.d(TAG, "log group" + temp.get(i).group_id);
                    for (int k = 0; k < MeshService.getInstance().API_get_list()
                            .size(); k++) {
                        LogUtil.e(TAG, "log  SER "
                                + MeshService.getInstance().API_get_list()
                                .get(k).groupId + "  "
                                + temp.get(i).group_id);
                        if (MeshService.getInstance().API_get_list().get(k)
                                .getBtAddrStr()
                                .equalsIgnoreCase(temp.get(i).getId())) {
                            LogUtil.d(TAG, MeshService.getInstance()
                                    .API_get_list().get(k).getBtAddrStr()
                                    + " group "
                                    + MeshService.getInstance().API_get_list()
                                    .get(k).groupId);
                            if (!FileSpUtils.getInstance(gContext)
                                    .getGroupInfo("6")
                                    .contains(MeshService.getInstance().API_get_list()
                                            .get(k).getBtAddrStr())) {
                                FileSpUtils.getInstance(gContext).insertGroup(
                                        "6",
                                        MeshService.getInstance()
                                                .API_get_list().get(k)
                                                .getBtAddrStr());
                                LogUtil.d(TAG,
                                        "group log " + MeshService.getInstance().API_get_list()
                                                .get(k).getBtAddrStr());
                            }
                            FileSpUtils.getInstance(gContext).deleteGroupInfo(
                                    "5",
                                    MeshService.getInstance().API_get_list()
                                            .get(k).getBtAddrStr());
                        }

                    }
                }
            } else {
                // not selected
                if (LightLoginChooseActivity.isFirstLog) {
                    // Mirror of the selected branch: adds the mac to "5" if absent and removes it
                    // from "6".
                    if (temp.get(i).group_id == 255 && temp.get(i).product_id == 15) {
                        if (!FileSpUtils.getInstance(gContext)
                                .getGroupInfo("5")
                                .contains(temp.get(i).getId())) {
                            FileSpUtils.getInstance(gContext).insertGroup("5",
                                    temp.get(i).getId());
                            Log.d(TAG, "log " + temp.get(i).getId());
                        }
                        if (FileSpUtils
                                .getInstance(gContext).getGroupInfo("6")
                                .contains(temp.get(i).getId()))
                            FileSpUtils.getInstance(gContext)
                                    .deleteGroupInfo("6",
                                            temp.get(i).getId());
                    } else {
                        Log.d(TAG, "log group" + temp.get(i).group_id);
                        for (int k = 0; k < MeshService.getInstance().API_get_list()
                                .size(); k++) {
                            Log.d(TAG,
                                    MeshService.getInstance()
                                            .API_get_list().get(k)
                                            .getBtAddrStr() + " "
                                            + "group "
                                            + MeshService.getInstance()
                                            .API_get_list().get(k).groupId);
                            if (MeshService.getInstance()
                                    .API_get_list().get(k)
                                    .getBtAddrStr()
                                    .equalsIgnoreCase(temp.get(i).getId())) {
                                if (!FileSpUtils.getInstance(gContext)
                                        .getGroupInfo("5")
                                        .contains(MeshService
                                                .getInstance()
                                                .API_get_list().get(k)
                                                .getBtAddrStr())) {
                                    FileSpUtils.getInstance(gContext)
                                            .insertGroup(
                                                    "5",
                                                    MeshService.getInstance()
                                                            .API_get_list().get(k)
                                                            .getBtAddrStr());
                                    Log.d(TAG, "gropu log "
                                            + MeshService
                                            .getInstance()
                                            .API_get_list().get(k)
                                            .getBtAddrStr());
                                }
                                if (FileSpUtils.getInstance(gContext)
                                        .getGroupInfo("6")
                                        .contains(temp.get(i).getId()))
                                    FileSpUtils.getInstance(gContext)
                                            .deleteGroupInfo(
                                                    "6",
                                                    MeshService
                                                            .getInstance()
                                                            .API_get_list().get(k)
                                                            .getBtAddrStr());
                            }
                        }
                    }
                }
            }
        }
        // First login is over from here on, so the next visit lists devices through updateView.
        SharedPreferences sp_first = getSharedPreferences("first_pref",
                MODE_PRIVATE);
        SharedPreferences.Editor e = sp_first.edit();
        e.putBoolean("isFirstLog", false);
        e.commit();
        LightLoginChooseActivity.isFirstLog = false;
        // Reloaded so ble_dev_update_select_info and the loop below see the lists just written.
        MeshService.selected_mac_list = FileSpUtils.getInstance(this)
                .getGroupInfo("6");
        MeshService.unselected_mac_list = FileSpUtils.getInstance(this)
                .getGroupInfo("5");
        LogUtil.e(TAG, "login_handler: selected_mac_list.size = " + MeshService.selected_mac_list.size() + " ; "
                + " MeshService.unselected_mac_list.size = " + MeshService.unselected_mac_list.size());
        MainController.ble_dev_update_select_info();
        // drop group 255 unless a selected device (not a dongle or product 15) still uses it
        boolean group_255_used = false;
        // Keeps group 255's info only while a selected device with a product id other than 74 or
        // 15 still has group 255.
        for (DeviceBean d : MeshService.selected_list) {
            if ((d.groupId == 255)
                    && ((d.productId != 74) && (d.productId != 15))) {
                group_255_used = true;
                break;
            }
        }
        if (!group_255_used) {
            LightApp.getInstance().deleteGroupInfo(255);
        }
        // Together these make set_group take group_choose_list as its source.
        log_flag = true;
        LightAlreadyLogActivity.log_flag = false;
    }

    /**
     * Sends one group id to a set of devices and stores the id in their user info. The source is
     * LightAlreadyLogActivity.log_list when its flag is set, else group_choose_list when log_flag
     * is set, else selected devices lacking stored user info.
     */
    private void set_group(int id) {

        List<LightBean> dl = new ArrayList<>();
        List<String> list = new ArrayList<>();
        List<UserInfo> add_usr = new ArrayList<>();
        add_usr = FileSpUtils.getInstance(this)
                .getUserinfo("userinfo");

        MeshService.selected_mac_list = FileSpUtils
                .getInstance(this).getGroupInfo("6");
        MeshService.unselected_mac_list = FileSpUtils
                .getInstance(this).getGroupInfo("5");
        MainController.ble_dev_update_select_info();
        LogUtil.d("Group same", "selected_list size:" + MeshService.selected_list.size());
        // Fallback list: selected devices, except product 15, with no stored entry for their mac.
        // Each gets the name "light" plus its index.
        for (int i = 0; i < MeshService.selected_list.size(); i++) {
            boolean finish = false;
            for (int k = 0; k < usr.size(); k++) {
                if (add_usr.get(k).getMacid().equals(
                        MeshService.selected_list.get(i).getBtAddrStr())) {
                    finish = true;
                    break;
                }
            }

            if ((!finish)
                    && (MeshService.selected_list.get(i).productId != 15)) {
                LightBean bean = new LightBean();
                bean.setId(MeshService.selected_list.get(i).getBtAddrStr());
                list.add(MeshService.selected_list.get(i).getBtAddrStr());
                bean.setVer(MeshService.selected_list.get(i).ver);
                bean.setName("light" + i);
                bean.setvAddr(MeshService.selected_list.get(i).getvAddr());
                dl.add(bean);
            }
        }
        LogUtil.d("Group same", "list size:" + dl.size());
        List<LightBean> list_light = new ArrayList<>();
        // The first two sources take only rows with group 255 whose product id is not 15.
        if (LightAlreadyLogActivity.log_flag) {
            for (int m = 0; m < LightAlreadyLogActivity.log_list.size(); m++) {
                if ((LightAlreadyLogActivity.log_list.get(m).group_id == 255)
                        && ((LightAlreadyLogActivity.log_list.get(m).product_id != 15))) {
                    list_light.add(LightAlreadyLogActivity.log_list.get(m));
                }
            }
        } else if (log_flag) {
            LogUtil.d("groupchose", "already flag" + group_choose_list.size());
            for (int m = 0; m < group_choose_list.size(); m++) {
                LogUtil.e("==============", "set_group: group id" + group_choose_list.get(m).group_id);
                if ((group_choose_list.get(m).group_id == 255)
                        && ((group_choose_list.get(m).product_id != 15))) {
                    list_light.add(group_choose_list.get(m));
                }
            }
        } else {
            list_light.addAll(dl);
        }

        int i;
        boolean group = false;
        List<UserInfo> usr = new ArrayList<>();
        usr = FileSpUtils.getInstance(gContext).getUserinfo(
                "userinfo");
        // Existing user info is replaced: the entry is deleted and then inserted with the new
        // group, keeping the stored product id. New devices get the bean's product id.
        for (i = 0; i < list_light.size(); i++) {
            LogUtil.d("LightSameGroupActivity", "list.size() " + list_light.size());
            int j = 0;
            for (; j < usr.size(); j++) {
                if (usr.get(j).getMacid()
                        .equals(list_light.get(i).getId())) {
                    String productid = usr.get(j).getProductid();
                    FileSpUtils.getInstance(this).delete("userinfo",
                            list_light.get(i).getId());
                    FileSpUtils.getInstance(this).insertUserInfo("userinfo",
                            list_light.get(i).getId(),
                            id + "", productid, list_light.get(i).getVer());
                    LogUtil.d("LightSameGroupActivity", "re insert "
                            +list_light.get(i).getId()
                            + "to group : " + id);
                    break;
                }
            }

            // j equals usr.size only when the loop above found no stored entry for this mac.
            if (j == usr.size()) {
                int productid = list_light.get(i).product_id;
                FileSpUtils.getInstance(this).insertUserInfo("userinfo",
                        list_light.get(i).getId(),
                        id + "", productid + "", list_light.get(i).getVer());
                LogUtil.d("LightSameGroupActivity", "insert "
                        + list_light.get(i).getId() + "to group : " + id);
            }

            // Re-read after each write so a mac repeated later in list_light finds the entry just
            // written.
            usr = FileSpUtils.getInstance(gContext).getUserinfo(
                    "userinfo");

            // Payload of 12 bytes: the 4 own vAddr bytes, 0x30, six zero bytes, then the group id
            // cast to a byte. For id 200 the last byte is 0xC8, read as -56.
            byte[] group_id = new byte[] {MeshService.own_vAddr[0], MeshService.own_vAddr[1],
                    MeshService.own_vAddr[2], MeshService.own_vAddr[3], 0x30, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) id};
            LogUtil.d("SameGroupActivity --- ", "data: " + BleUtil.bytesToHexString(list_light.get(i).getvAddr())
                    + " " + BleUtil.bytesToHexString(group_id));
            // Tiger_mode sends through the mesh service API; otherwise the same payload is wrapped
            // by makeDataEventLocalCmd2 and written directly to the peripheral.
            if (MainController.Tiger_mode) {

                MeshService.getInstance().API_send_user_defined_data(list_light.get(i).getvAddr(),
                        (byte) 0x20, group_id);
            } else {
                LogUtil.d(TAG, "data: " + BleUtil.bytesToHexString(list_light.get(i).getvAddr()) + " " +
                        BleUtil.bytesToHexString(group_id));
                byte[] smesh_data_event1 = MeshCommon.makeDataEventLocalCmd2(list_light.get(i).getvAddr(),
                        (byte) 0x20, group_id);
                LogUtil.d(TAG, "mesh_data_event: " + BleUtil.bytesToHexString(smesh_data_event1) + " ");
                PlMeshPeripheral.getInstance().sendBtData(smesh_data_event1);
            }
            // Becomes true once any sent device has group_new and stays true.
            if (!group)
                group = list_light.get(i).group_new;

        }

        LogUtil.d("LightSameGroupActivity", "group: " + group);
        // The group_info entry for this id is zeroed only when none of the devices was marked new.
        if (!group) {
           MeshService.group_info[id]=0;
        }
    }

    public void onEventMainThread(ConnectEvent event) {
        LogUtil.e(TAG, "onEventMainThread: ConnectEvent");
        // A connection makes pending joins unneeded; runnable_30s stays armed until a device-list
        // event cancels it.
        mHandler.removeCallbacks(join_runnable);
        mHandler.removeCallbacks(hold_runnable);
    }

    public void onEventMainThread(DisconnectEvent event) {
        LogUtil.e(TAG, "onEventMainThread: DisconnectEvent");
        // A lost link shows the dialog again and restarts a full 30-second timeout.
        progressDialog.setMessage("Connecting...");
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
        mHandler.removeCallbacks(runnable_30s);
        mHandler.postDelayed(runnable_30s, 30000);
    }

    public void onEventMainThread(UpadteDeviceListEvent event) {
        LogUtil.e(TAG, "onEventMainThread: UpadteDeviceListEvent");

        // Debounces updates: each event pushes the rebuild 5 s past the latest one. Events at 0 s
        // and 3 s give one rebuild at 8 s. The timeout is cancelled because a list has arrived.
        mHandler.removeCallbacks(runnable);
        mHandler.removeCallbacks(runnable_30s);
        mHandler.postDelayed(runnable, 5000);
    }

    private Runnable join_runnable = new Runnable() {
        @Override
        public void run() {
            // Without a service there is nothing to join, so the timeout is run after 100 ms
            // instead.
            if (MeshService.getInstance() != null) {
                MeshService.getInstance().API_join_mesh();
            } else {
                mHandler.removeCallbacks(runnable_30s);
                mHandler.postDelayed(runnable_30s, 100);
            }
        }
    };
    Runnable hold_runnable = new Runnable() {

        @Override
        public void run() {
            // Removing first keeps at most one pending join and one pending timeout: join after 2
            // s, timeout after 20 s.
            mHandler.removeCallbacks(join_runnable);
            mHandler.removeCallbacks(runnable_30s);
            mHandler.postDelayed(join_runnable, 2000);
            mHandler.postDelayed(runnable_30s, 20000);
        }
    };

    /**
     * Removes every row with product id 0x4A (74) from the given list in place and returns that
     * same list.
     */
    public List<LightBean> checkBTDongle(List<LightBean> list) {
        Iterator<LightBean> iterator = list.iterator();
        while (iterator.hasNext()) {
            LightBean device = iterator.next();
            if (device.product_id == (byte) 0x4A) {
                iterator.remove();
            }
        }

        return list;
    }

    /**
     * Rows for the device list. Per-row state lives in list beans, isSelected (checked) and the
     * outer sp_map (group index).
     */
    class Myadapter extends BaseAdapter {
        Context context;
        List<LightBean> list = new ArrayList<>();
        class ViewHolder {
            TextView id;
            TextView name;
            CheckBox cb;
            Button bt;
            TextView group;
            Spinner sp;
            ImageView img_on, img_off;

        }

        /**
         * Returns the live list, not a copy, so a caller's changes affect the shown rows.
         */
        public List<LightBean> get_list() {
            return this.list;
        }

        public Myadapter(Context context) {
            super();
            this.context = context;
            isSelected = new HashMap<Integer, Boolean>();
        }

        /**
         * Unchecks every row. sp_map only grows: with 3 entries and 5 rows, positions 3 and 4 get
         * 255 for product 15 or 0 otherwise, while entries 0 to 2 keep their values.
         */
        private void initDate() {
            for (int i = 0; i < list.size(); i++) {
                getIsSelected().put(i, false);
            }
            if(list.size()>sp_map.size()){
                for(int i = sp_map.size();i<list.size();i++){
                    if (list.get(i).product_id == 15) {
                        sp_map.put(i, 255);
                    } else {
                        sp_map.put(i, 0);
                    }
                }
            }
        }

        private HashMap<Integer, Boolean> isSelected;

        public HashMap<Integer, Boolean> getIsSelected() {
            return isSelected;
        }

        public void setIsSelected(HashMap<Integer, Boolean> isSelected) {
            this.isSelected = isSelected;
        }

        /**
         * Copies the given rows, so later changes to the caller's list do not affect the adapter.
         */
        public void setDatas(List<LightBean> list) {
            this.list.clear();
            this.list.addAll(list);
            initDate();
            notifyDataSetChanged();
        }

        /**
         * Leaves isSelected and sp_map as they are; the next setDatas resets checks and extends
         * sp_map.
         */
        public void clear() {
            list.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            int length = list.size();
            return length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Both modes inflate the same row layout. Same-group mode hides the per-row group label,
         * and other modes hide it only for product 15 rows, which are forced to group 255.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (type == 0) {
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.item_group_different, null);

                    holder.id = (TextView) convertView
                            .findViewById(R.id.tv_different_light_id);
                    holder.name = (TextView) convertView
                            .findViewById(R.id.tv_different_light_mac);
                    holder.img_on = (ImageView) convertView.findViewById(R.id.img_different_light_on);
                    holder.img_off = (ImageView) convertView.findViewById(R.id.img_different_light_off);
                    holder.cb = (CheckBox) convertView
                            .findViewById(R.id.cb_item_group_different);
                    holder.group = (TextView) convertView
                            .findViewById(R.id.cb_item_set_group);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.group.setVisibility(View.INVISIBLE);
            }
            else {
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.item_group_different, null);

                    holder.id = (TextView) convertView
                            .findViewById(R.id.tv_different_light_id);
                    holder.name = (TextView) convertView
                            .findViewById(R.id.tv_different_light_mac);
                    holder.img_on = (ImageView) convertView.findViewById(R.id.img_different_light_on);
                    holder.img_off = (ImageView) convertView.findViewById(R.id.img_different_light_off);
                    holder.cb = (CheckBox) convertView
                            .findViewById(R.id.cb_item_group_different);
                    holder.group = (TextView) convertView
                            .findViewById(R.id.cb_item_set_group);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                if (list.get(position).product_id == 15) {
                    list.get(position).group_id = 255;
                    holder.group.setVisibility(View.INVISIBLE);
                } else {
                    holder.group.setVisibility(View.VISIBLE);
                }
            }

            String id = list.get(position).getId();
            String name = list.get(position).getName();

            holder.id.setText(id);
            holder.name.setText(name);
            // the check box marks whether this light is selected for login
            holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    list.get(position).is_selected = isChecked;
                    getIsSelected().put(position, isChecked);
                    setIsSelected(isSelected);
                }
            });
            // The listener is replaced before setChecked, so a recycled view writes its state to
            // the row now shown, not the one it showed before. getIsSelected().get unboxes, so
            // initDate must have filled this position.
            holder.cb.setChecked(getIsSelected().get(position));
            // 255 shows an empty label; any other value is an index into the LightApp group list.
            if (sp_map.get(position) == 255) {
                holder.group.setText("");
            } else {
                holder.group.setText(LightApp.getInstance()
                        .getGroupInfoList().get(sp_map.get(position))
                        .getGroup_name());
            }
            // The message carries the row position and product id to handler, which opens the
            // group pick dialog on the main thread.
            holder.group.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    new Thread() {
                        public void run() {
                            Message msg = new Message();
                            msg.what = 3;
                            msg.arg1 = position;
                            msg.arg2 = list.get(position).product_id;
                            handler.sendMessage(msg);
                        }

                    }.start();

                }
            });

            holder.img_on.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no mesh service the tap is ignored; otherwise setlight is sent to the
                    // row's vAddr with bytes 55, 55 (on) or 50, 50 (off).
                    if (MeshService.getInstance() == null) return;
                    ControllerAct.setlight(list.get(position).getvAddr(), (byte) 55, (byte) 55, 0);
                }
            });

            holder.img_off.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MeshService.getInstance() == null) return;
                    ControllerAct.setlight(list.get(position).getvAddr(), (byte) 50, (byte) 50, 0);
                }
            });

            return convertView;
        }

        /**
         * A non-numeric string or an out-of-range index throws inside the try, the exception is
         * swallowed and the bean is left unchanged.
         */
        public void setGroup(int id, String grp) {
            try {
                list.get(id).group_id = Integer.parseInt(grp);
            } catch (Exception e) {

            }
        }

        /**
         * Sends each row the group from sp_map. A value of 255 gives byte -1 and id 255; any other
         * value is looked up as a LightApp group list index. The row's stored user info is then
         * rewritten with that id.
         */
        public void set_group() {
            byte[] beacon = new byte[12];
            byte[] muti = new byte[6];
            for (int i = 0; i < 6; i++) {
                muti[i] = 0x00;
            }
            // Bytes 0 to 10 are the same for every row; only byte 11 is rewritten in the loop.
            beacon[0] = MeshService.own_vAddr[0];
            beacon[1] = MeshService.own_vAddr[1];
            beacon[2] = MeshService.own_vAddr[2];
            beacon[3] = MeshService.own_vAddr[3];
            beacon[4] = 0x30;
            System.arraycopy(muti, 0, beacon, 5, 6);
            int i;
            boolean group;
            List<UserInfo> usr = new ArrayList<>();
            usr = FileSpUtils.getInstance(gContext).getUserinfo("userinfo");
            LogUtil.e(TAG, "set_group: list size -- " + list.size());
            for (i = 0; i < list.size(); i++) {
                int id = sp_map.get(i);
                byte i1;

                if (255 == id) {
                    i1 = -1;
                    id = 255;
                } else {
                    i1 = (byte) LightApp.getInstance().getGroupInfoList()
                            .get(sp_map.get(i))
                            .getGroup_id();
                    id = LightApp.getInstance().getGroupInfoList()
                            .get(sp_map.get(i))
                            .getGroup_id();
                }
                beacon[11] = i1;
                LogUtil.e(TAG, "SET_GROUP -- position : " + sp_map.get(i) + "  id : " + (int) i1);
                byte[] mesh_data_event1 = MeshCommon
                        .makeDataEventLocalCmd2(list.get(i).getvAddr(),
                                (byte) 0x20, beacon);
                LogUtil.d("LightGroupSetActivity", "~~~ mesh_data_event: "
                        + BleUtil.bytesToHexString(mesh_data_event1));
                // Tiger_mode sends the raw payload through the service; otherwise the wrapped
                // event built above goes to the peripheral.
                if (MainController.Tiger_mode) {
                    MeshService.getInstance()
                            .API_send_user_defined_data(
                                    list.get(i).getvAddr(),
                                    (byte) 0x20,
                                    beacon);
                } else
                    PlMeshPeripheral.getInstance().sendBtData(mesh_data_event1);

                // Group ids above 127 become negative as a byte, for example 255 becomes -1.
                LightBean lb = new LightBean(list.get(i).getvAddr(),
                        i1);
                // Records each device's vAddr and the group byte sent in the app's login temporary
                // list.
                LightApp.getInstance().getLoginTmpList().add(lb);
                group = false;
                // Only rows not marked group_new clear a group_info entry: index 255 for a value
                // of -1 or 255, otherwise the sp_map value.
                if (!list.get(i).group_new) {
                    if (sp_map.get(i) == -1 || sp_map.get(i) == 255) {
                        MeshService.group_info[255] = 0;
                    } else {
                        MeshService.group_info[sp_map.get(i)] = 0;
                    }
                }

                // usr is read once before the loop, so a repeated mac in the list is matched
                // against the state from before this run.
                for (int j = 0; j < usr.size(); j++) {
                    if (usr.get(j).getMacid()
                            .equals(list.get(i).getId())) {
                        String productid = usr.get(j).getProductid();
                        FileSpUtils.getInstance(LightGroupChooseActivity_1.this)
                                .delete("userinfo",
                                        list.get(i).getId());
                        FileSpUtils.getInstance(LightGroupChooseActivity_1.this)
                                .insertUserInfo(
                                        "userinfo", list.get(i)
                                                .getId(),
                                        id + "", productid, list.get(i)
                                                .getVer());
                        LogUtil.d("LightGroupSetActivity",
                                "re insert " + list.get(i).getId()
                                        + "to group : " + sp_map.get(i));
                        group = true;
                        break;
                    }
                }
                if (!group) {
                    FileSpUtils
                            .getInstance(LightGroupChooseActivity_1.this)
                            .insertUserInfo("userinfo",
                                    list.get(i).getId(), id + "",
                                    list.get(i).product_id + "",
                                    list.get(i).getVer());
                    LogUtil.d("LightGroupSetActivity",
                            "insert " + list.get(i).getId()
                                    + "to group : " + sp_map.get(i).byteValue());
                }
            }
        }

    }

    private int reCon = 1;
    /**
     * Runs all connection timers and the list rebuild, so a single removeCallbacks on this handler
     * cancels each one.
     */
    private Handler mHandler = new Handler();
    private boolean ble_view = false;

    /**
     * Rebuilds rows the same way onResume does and closes the connect dialog. An exception from
     * either rebuild skips the dismiss and is only printed.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {

                if (LightLoginChooseActivity.isFirstLog) {
                    updateView_first();
                } else {
                    updateView();
                }
                progressDialog.dismiss();


            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("exception...");
            }


        }
    };

    class ViewHolder {
        /**
         * Row holder for GroupAdapter; the inner Myadapter.ViewHolder is a separate class with the
         * same name.
         */
        private TextView textView;
    }

    // adapter for the group names shown in the group choose dialog
    public class GroupAdapter extends BaseAdapter {
        private Context mContext = null;
        private List<String> group = new ArrayList<String>();

        public GroupAdapter(Context context) {
            mContext = context;
        }

        /**
         * Copies the names, so the dialog list keeps its contents even when spList is rebuilt.
         */
        public void setDatas(List<String> list) {
            this.group.clear();
            this.group.addAll(list);
            notifyDataSetChanged();
        }

        public void clearDeviceList() {
            if (group != null) {
                group.clear();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (group == null) ? 0 : group.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflates with the application context kept in gContext, not mContext.
                convertView = LayoutInflater.from(gContext).inflate(
                        R.layout.item_group, null);
                holder.textView = (TextView) convertView
                        .findViewById(R.id.txt_group);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(group.get(position));
            return convertView;
        }
    }

    // holds the current mesh device list
    public class BTAddrAdapter extends BaseAdapter {
        private Context mContext = null;
        /**
         * A synchronized list, since getView locks on the adapter while setDeviceList replaces the
         * contents.
         */
        private List<DeviceBean> devices = Collections
                .synchronizedList(new ArrayList<DeviceBean>());
        private LayoutInflater mInflater;

        public BTAddrAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * A null list leaves the current devices in place.
         */
        public void setDeviceList(List<DeviceBean> list) {
            if (list != null) {
                devices.clear();
                devices.addAll(list);
                notifyDataSetChanged();
            }
        }

        public void clearDeviceList() {
            if (devices != null) {
                devices.clear();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (devices == null) ? 0 : devices.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            synchronized (this) {
                if (devices.size() == 0) {
                    return convertView;
                } else {
                    return convertView;
                }
            }
        }

    }

    private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface arg0, int arg1,
                             KeyEvent event) {

            // Reacts once per key press, on ACTION_DOWN, and closes the screen, not just the
            // dialog.
            if (arg1 == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                progressDialog.dismiss();
                active = false;
                finish();
            }
            // Returning false lets the dialog apply its own key handling as well.
            return false;

        }
    };

}
