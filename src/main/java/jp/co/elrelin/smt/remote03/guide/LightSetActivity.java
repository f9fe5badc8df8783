/*
 * Lists the mesh devices the user selected and lets the user switch each one on or off, move it to
 * another group, delete it or save. Rows are built by matching stored user info against
 * MeshService.selected_mac_list, labelled from the stored "groupinfo" names, then marked connected
 * from a live device list. Taps post message codes to handler, which opens the matching dialog. A
 * LOAD message shows a timed progress dialog and calls set_group, which sends each changed group
 * id to connected devices and rewrites stored user info. group_list_backup keeps each row's
 * starting group id at the row's index, so every change to the order of list must move it the same
 * way.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshBlePresenter;
import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.BaseActivity;
import jp.co.elrelin.smt.remote03.act.module.ControllerAct;
import jp.co.elrelin.smt.remote03.act.module.ItemArrayAct;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.event.GroupSelectEvent;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.UserInfo;
import jp.co.elrelin.smt.remote03.utils.UtilDeviceFW;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

public class LightSetActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LightSetActivity";
    /**
     * Message codes read by handler.handleMessage; RENAME and DELETE act on the row index held in
     * pos.
     */
    private static final int RENAME=1;
    private static final int DELETE=2;
    private static final int ADD_GROUP=3;
    private static final int SAVE=4;
    private static final int LOAD=5;
    /**
     * Row index written by the adapter's delete and name click listeners just before they post
     * DELETE or RENAME. The handler and the rename dialog read it later, so it always refers to
     * the last row tapped.
     */
    int pos=0;
    private MyAdapter adapter;
    /**
     * Rows in display order. set_group walks this list and pairs each index with the same index in
     * group_list_backup.
     */
    private List<LightBean> list=new ArrayList<>();
    /**
     * Scratch list used by onResume to rebuild list in the order of LightApp's stored address
     * list.
     */
    private List<LightBean> temp_list=new ArrayList<>();
    /**
     * Group id each row had when it was built, stored at the row's index in list; set_group treats
     * a row as changed when its group_id differs from this value. The array holds 200 rows.
     */
    private int[] group_list_backup=new int[200];
    private ListView lv;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private AlertDialog.Builder builder2;
    /**
     * Group names shown in the rename dialog, refilled from LightApp's GroupInfo list on each
     * RENAME, so index i here is index i there.
     */
    private List<String> nameList;
    private MainController mainController;
    private ImageView img_array;
    private TextView txt_edit;
    private TextView ib_back,ib_save;
    private ProgressDialog progressDialog;
    /**
     * Copy of MainController.get_mitems() walked on LOAD, taken before onNeedSingle2 is called on
     * its items.
     */
    List<LightItem> list2=new ArrayList<>();
    /**
     * The load dialog and its progress widgets are created anew on each LOAD and updated once a
     * second by load_runnable.
     */
    private AlertDialog.Builder builder_load;
    private AlertDialog dialog_load;
    private ProgressBar progressBar;
    private TextView tv_load_progress;
    /**
     * Builds the first list in initView. When Constant.isNeedPingState is false it also pings the
     * mesh, shows a non-cancelable progress dialog, and after 5 seconds rebuilds the rows with
     * updateView so connection state comes from the live device list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which Android enforces by
        // throwing if content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_light_set);

        LogUtil.d(TAG,"onCreate");
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        initView();
        mainController= MainController.getInstance();
        SysApplication.getInstance().addActivity(this);
        if(!Constant.isNeedPingState) {
            progressDialog.show();
            Window window = progressDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Integer math on the value at index 0 of getScreenSize: the multiply happens before
            // the divide, so 1080 gives 972.
            layoutParams.width = ScreenUtils.getScreenSize(LightSetActivity.this)[0] * 9 / 10;
            window.setAttributes(layoutParams);

            MeshBlePresenter.getInstance(getApplicationContext()).ping();

            // This Handler is created on the main thread, so the delayed body runs there.
            // Exceptions are caught and logged so a failed rebuild does not crash the screen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        updateView();
                    } catch (Exception e) {
                        LogUtil.e(TAG, "Error -- " + e.toString());
                    }
                }
            }, 5000);
        }
    }

    /**
     * Rebuilds list the same way as initView, but takes connection state from
     * MeshService.getInstance().API_get_list() instead of selected_list. It then derives product
     * ids from version strings and pushes the result to the adapter. group_list_backup is
     * rewritten from index 0 as rows are added.
     */
    private void updateView() {
        list.clear();
        List<String> list_gp = FileSpUtils.getInstance(this).getGroupSpInfo("groupinfo");
        List<UserInfo> userinfo = MainController.usr;
        // The outer loop over selected_mac_list sets the row order; a mac that appears twice in
        // userinfo gives two rows.
        for (int loop = 0; loop < MeshService.selected_mac_list.size(); loop++) {
            for (int j = 0; j < userinfo.size(); j++) {
                if (userinfo.get(j).getMacid().equals(MeshService.selected_mac_list.get(loop))) {
                    LightBean bean = new LightBean();
                    // The stored group string is parsed and masked to 0..255, so a stored "-1"
                    // becomes 255. A product-15 device in group 255 gets a fixed label instead of
                    // a group name.
                    if (((Integer.parseInt(userinfo.get(j).getGroup())) & 0xff) == 255 && Integer.parseInt(userinfo.get(j).getProductid()) == 15) {
                        LogUtil.e("==", "USE -- Product id : " + userinfo.get(j).getProductid());
                        // The inner test is reached only when the product id parses to 15, so
                        // "LUMINA" is chosen only when the text is not exactly "15", such as
                        // "015".
                        if (userinfo.get(j).getProductid().equals("15")) {
                            bean.setId("LC615");
                        } else {
                            bean.setId("LUMINA");
                        }
                    } else {
                        // The masked group id is used as an index into the stored group names.
                        // As in initView, ids past the end of that list are skipped.
                        if (((Integer.parseInt(userinfo.get(j).getGroup())) & 0xff) >= list_gp.size())
                            continue;
                        bean.setId(list_gp.get((Integer.parseInt(userinfo.get(j).getGroup())) & 0xff));
                    }
                    // group_id keeps the masked value, so it lies in 0..255 for rows built here.
                    bean.group_id = (Integer.parseInt(userinfo.get(j).getGroup())) & 0xff;
                    bean.setName(userinfo.get(j).getMacid());
                    bean.setVer(userinfo.get(j).getVer());
                    // product_id is a byte, so ids above 127 wrap: 136 is stored as -120. That is
                    // why later comparisons cast constants to byte or mask with 0x0ff.
                    bean.product_id = (byte) Integer.parseInt(userinfo.get(j).getProductid());
                    bean.is_connected = false;
                    list.add(bean);
                    // Records the starting group id at the index the row was just given.
                    group_list_backup[list.size() - 1] = bean.group_id;
                }
            }
        }

        LogUtil.d("connected", MeshService.selected_list.size() + " " + list.size());
        // A row is matched to a live device by exact, case-sensitive address text. The match marks
        // it connected and copies the device's virtual address and group_new flag. The device's
        // product id is taken only when the stored one is 0.
        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
            for (int j = 0; j < list.size(); j++) {
                if (list.get(j).getName().equals(MeshService.getInstance().API_get_list().get(i).getBtAddrStr())) {
                    LogUtil.d("connected true", MeshService.getInstance().API_get_list().get(i).getBtAddrStr());
                    list.get(j).is_connected = true;

                    // 74 equals 0x4a, the id that other code gives the dongle label and hides the
                    // on/off buttons for.
                    if (list.get(j).product_id == 74)
                        list.get(j).setId(getResources().getString(R.string.bt_dongle));

                    list.get(j).setvAddr(MeshService.getInstance().API_get_list().get(i).getvAddr());
                    list.get(j).group_new = MeshService.getInstance().API_get_list().get(i).group_new;

                    if (list.get(j).product_id == 0)
                        list.get(j).product_id = (byte) MeshService.getInstance().API_get_list().get(i).productId;
                }
            }
        }

        // The version's major number replaces the product id for two cases. "136.2" splits to
        // ["136","2"] and gives 0x88 (136); "29.x" gives 0x1d (29). Empty versions and versions
        // without a dot are left alone.
        for (LightBean bean : list) {
            if (TextUtils.isEmpty(bean.getVer())) {
                continue;
            }
            if (bean.getVer().contains(".")) {
                String[] strings = bean.getVer().split("\\.");
                if (strings[0].equals("136")) {
                    bean.product_id = (byte) 0x88;
                }
                if (strings[0].equals("29")) {
                    bean.product_id = (byte) 0x1d;
                }
            }
        }
        // setData copies the bean references into the adapter's own mList, so later changes to the
        // size or order of list need another setData.
        adapter.setData(list);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG,"onDestroy");
        // Clears pending LOAD messages and load_runnable ticks queued on this handler so they do
        // not touch views after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the mesh connection flag is down on return, a connecting dialog is shown and a
        // reconnect is started; meshConnected below closes that dialog when the connection comes
        // back.
        if (!MeshService.connection_st)
        {
            showDialog(this, "Connecting...");
            connectBleMesh();
        }
    }

    @Override
    public void meshConnected() {
        dismissDialog();
    }

    /**
     * Binds the views and builds the first list, taking connection state from
     * MeshService.selected_list. It creates the adapter that updateView, onResume and the dialogs
     * later reuse.
     */
    private void initView() {
        nameList=new ArrayList<>();
        lv=findViewById(R.id.lv_groupset);
        ib_back= findViewById(R.id.ib_back);
        ib_save= findViewById(R.id.ib_save);
        ib_back.setOnClickListener(this);
        ib_save.setOnClickListener(this);

        List<String> list_gp = FileSpUtils.getInstance(this).getGroupSpInfo("groupinfo");
        List<UserInfo> userinfo = MainController.usr;
        for (int loop = 0; loop < MeshService.selected_mac_list.size(); loop++) {
            for (int j = 0; j < userinfo.size(); j++) {
                if (userinfo.get(j).getMacid().equals(MeshService.selected_mac_list.get(loop))) {
                    LightBean bean = new LightBean();
                    // Parsing and masking turn a stored "3" into 3 and "-1" into 255; an index at
                    // or past the end of the group-name list skips the device.
                    int index = (Integer.parseInt(userinfo.get(j).getGroup())) & 0xff;
                    if (index == 255 && Integer.parseInt(userinfo.get(j).getProductid()) == 15) {
                        LogUtil.e("==", "USE -- Product id : " + userinfo.get(j).getProductid());
                        if (userinfo.get(j).getProductid().equals("15")) {
                            bean.setId("LC615");
                        } else {
                            bean.setId("LUMINA");
                        }
                    } else {
                        if (index >= list_gp.size())
                            continue;
                        bean.setId(list_gp.get(index));
                    }
                    bean.group_id = (Integer.parseInt(userinfo.get(j).getGroup())) & 0xff;
                    bean.setName(userinfo.get(j).getMacid());
                    bean.setVer(userinfo.get(j).getVer());
                    bean.product_id = (byte) Integer.parseInt(userinfo.get(j).getProductid());
                    bean.is_connected = false;
                    list.add(bean);
                    group_list_backup[list.size() - 1] = bean.group_id;
                }
            }
        }

        LogUtil.d("connected", MeshService.selected_list.size() + " " + list.size());
        // Rows are matched by address to the selected device beans; the virtual address copied
        // here is what the on/off buttons and set_group send to.
        for (int i = 0; i < MeshService.selected_list.size(); i++) {
            for (int j = 0; j < list.size(); j++) {
                if (list.get(j).getName().equals(MeshService.selected_list.get(i).getBtAddrStr())) {
                    LogUtil.d("connected true", MeshService.selected_list.get(i).getBtAddrStr());
                    list.get(j).is_connected = true;

                    if (list.get(j).product_id == 74)
                        list.get(j).setId(getResources().getString(R.string.bt_dongle));

                    list.get(j).setvAddr(MeshService.selected_list.get(i).getvAddr());
                    list.get(j).group_new = MeshService.selected_list.get(i).group_new;

                    if (list.get(j).product_id == 0)
                        list.get(j).product_id = (byte) MeshService.selected_list.get(i).productId;
                }
            }
        }

        // initMap must follow setData, because it puts one false entry in isSelected for each row
        // already in mList.
        adapter = new MyAdapter(this);
        adapter.setData(list);
        adapter.initMap();
        lv.setAdapter(adapter);
        img_array=findViewById(R.id.img_light_liner_array);
        img_array.setOnClickListener(this);
        txt_edit=findViewById(R.id.txt_light_title_edit);
        txt_edit.setOnClickListener(this);
    }

    /**
     * Keeps the row order in step with LightApp's stored address list. If the sizes differ, that
     * list is rewritten from the current rows and the method returns before refreshing names. If
     * they match, the rows are reordered to follow it, and then group names are refreshed from
     * LightApp's GroupInfo list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.e(TAG,"onResume");
        if (LightApp.getInstance().getLightArrayList().size() != list.size()) {
            LightApp.getInstance().getLightArrayList().clear();
            for (LightBean bean : list) {
                LightApp.getInstance().getLightArrayList().add(bean.getName());
            }
            return;
        } else {
            temp_list.clear();
            // Rows whose address is not in the stored list are dropped here; backup slots past
            // temp_list's size stay 0.
            for (String s : LightApp.getInstance().getLightArrayList()) {
                for (LightBean bean : list) {
                    if (s.equals(bean.getName())) {
                        temp_list.add(bean);
                    }
                }
            }
            if (temp_list.size()>0) {
                // The saved group id moves with its row, found by object identity. Example: list
                // [A,B], backup [3,5], stored order [B,A] gives temp_list [B,A] and backup [5,3].
                int[] backup=new int[group_list_backup.length];
                for (int k=0;k<temp_list.size();k++) {
                    for (int m=0;m<list.size();m++) {
                        if (list.get(m)==temp_list.get(k)) {
                            backup[k]=group_list_backup[m];
                        }
                    }
                }
                group_list_backup=backup;
                list.clear();
                list.addAll(temp_list);
                for (LightBean bean : list) {
                    if (TextUtils.isEmpty(bean.getVer())) {
                        continue;
                    }
                    if (bean.getVer().contains(".")) {
                        String[] strings = bean.getVer().split("\\.");
                        if (strings[0].equals("136")) {
                            bean.product_id = (byte) 0x88;
                        }
                        if (strings[0].equals("29")) {
                            bean.product_id = (byte) 0x1d;
                        }
                    }
                }
                adapter.setData(list);
            }
        }

        // Each row whose group_id matches a GroupInfo entry takes that group's current name.
        // Dongle (0x4a) and product-15 rows are skipped because getView gives them fixed labels. i
        // counts the row index inside N_List.
        if (adapter != null) {
            List<LightBean> N_List = adapter.getmList();
            if (N_List.size() > 0) {
                for (GroupInfo item : LightApp.getInstance().getGroupInfoList()) {
                    int i = 0;
                    for (LightBean ls : N_List) {
                        if (item.getGroup_id() == ls.group_id && ls.product_id != (byte) 0x4a && ls.product_id != 15) {
                            adapter.updateData(i, item.getGroup_name(), ls.group_id);
                        }
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Save posts GroupSelectEvent on EventBus, queues LOAD, and sets isFinish so load_runnable
     * closes the screen when the progress ends. The arrange button copies the rows into LightApp's
     * bean list before opening ItemArrayAct with type 1.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.ib_back:
                finish();
                break;
            case R.id.ib_save:
                EventBus.getDefault().post(new GroupSelectEvent());
                Message msg=new Message();
                msg.what=LOAD;
                handler.sendMessage(msg);
                isFinish=true;
                break;
            case R.id.img_light_liner_array:
                LightApp.getInstance().getLightBeanArrayList().clear();
                LightApp.getInstance().getLightBeanArrayList().addAll(list);
                Intent intent =new Intent(LightSetActivity.this, ItemArrayAct.class);
                intent.putExtra("type",1);
                startActivity(intent);
                break;
            case R.id.txt_light_title_edit:
                startActivity(new Intent(this,EditActivity.class));
                break;
        }
    }

    /**
     * First of two confirmations. pos is captured as a final parameter, so a later tap that
     * changes the pos field does not change which row this flow deletes.
     */
    private void showRemindDialog(final int pos) {
        AlertDialog.Builder builder=new AlertDialog.Builder(LightSetActivity.this);
        View view=LayoutInflater.from(LightSetActivity.this).inflate(R.layout.dialog_sensor_delete,null);
        TextView cancel=view.findViewById(R.id.tv_dialog_sensor_delete_cancel);
        TextView sure=view.findViewById(R.id.tv_dialog_sensor_delete_sure);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog showDialog=builder.create();
        showDialog.show();
        Window window1=showDialog.getWindow();
        WindowManager.LayoutParams attributes1=window1.getAttributes();
        attributes1.width=ScreenUtils.getScreenSize(LightSetActivity.this)[0]*9/10;
        window1.setAttributes(attributes1);
        cancel.setTextColor(getResources().getColor(R.color.sky_blue));
        sure.setTextColor(getResources().getColor(R.color.sky_blue));
        sure.setText(getResources().getString(R.string.sure));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog.dismiss();
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog.dismiss();
                showDeleteDialog(pos);
            }
        });
    }

    /**
     * Second dialog; its OK button performs the delete. sendMessage only queues LOAD, so LOAD and
     * its set_group run after this click handler returns and see the shortened list. isFinish is
     * not set here, so the screen stays open and progress goes back to 0 afterwards.
     */
    private void showDeleteDialog(final int pos) {
        AlertDialog.Builder builder=new AlertDialog.Builder(LightSetActivity.this);
        View view=LayoutInflater.from(LightSetActivity.this).inflate(R.layout.dialog_remind,null);
        TextView content=view.findViewById(R.id.txt_dialog_remind_content);
        TextView txt_ok=view.findViewById(R.id.txt_ok);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog showDialog=builder.create();
        showDialog.show();
        Window window1=showDialog.getWindow();
        WindowManager.LayoutParams attributes1=window1.getAttributes();
        attributes1.width=ScreenUtils.getScreenSize(LightSetActivity.this)[0]*9/10;
        window1.setAttributes(attributes1);
        content.setText(getResources().getString(R.string.menu_light_set_remind));
        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog.dismiss();
                Message msg=new Message();
                msg.what=LOAD;
                handler.sendMessage(msg);
                // offline devices are remembered so they can be removed later
                if (!list.get(pos).is_connected) {
                    // Offline rows are stored under key "7" as "1 <mac>", while set_group stores
                    // offline group changes under the same key as "0 <mac> <group>".
                    FileSpUtils.getInstance(LightSetActivity.this).insertGroup("7", "1 " + list.get(pos).getName());
                }
                String m_mac = "";
                // Keeps the last stored address equal to the row's address; only that string is
                // removed from the global order list below.
                for (String mac : LightApp.getInstance().getLightArrayList()) {
                    if (mac.equals(list.get(pos).getName())) {
                        m_mac = mac;
                    }
                }
                LogUtil.e("==", "DELETE MAC -- " + list.get(pos).getName());
                LightApp.getInstance().getLightArrayList().remove(m_mac);
                FileSpUtils.getInstance(LightSetActivity.this).deleteGroupInfo("6", list.get(pos).getName());
                // For a product-15 row, every MainController item for which isContains609 is true
                // is dropped. Iterator.remove is used so removing inside the loop does not throw
                // ConcurrentModificationException.
                if (list.get(pos).product_id==(byte)15){
                    Iterator<LightItem> iterator=MainController.get_mitems().iterator();
                    while (iterator.hasNext()){
                        if (iterator.next().isContains609()){
                            iterator.remove();
                        }
                    }
                }
                // After the row is removed, the later backup entries move down one slot to stay
                // paired. Example: rows [A,B,C] with backup [1,2,3], deleting pos 0, give [B,C]
                // with backup [2,3,3].
                list.remove(list.get(pos));
                for (int i=pos;i<list.size();i++){
                    group_list_backup[i]=group_list_backup[i+1];
                }
                adapter.setData(list);
                // When no remaining row has product id 0x4a, the stored "tiger_mode" flag is set
                // to false.
                boolean breakHere=false;
                for (LightBean ls : list){
                    if (ls.product_id==(byte)0x4a){
                        breakHere=true;
                        break;
                    }
                }
                if (!breakHere)
                    FileSpUtils.getInstance(getApplicationContext()).commitSp("tiger_mode",false);
                // Setting the adapter again makes the list view rebuild every row;
                // GroupSelectEvent then notifies EventBus subscribers of the change.
                lv.setAdapter(adapter);
                EventBus.getDefault().post(new GroupSelectEvent());
            }
        });
    }

    /**
     * Created as a field on the main thread, so every message, dialog and posted runnable here
     * runs on the UI thread. groupSpInfo is reloaded from storage for each message; only ADD_GROUP
     * uses it.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            final List<String> groupSpInfo = FileSpUtils.getInstance(LightSetActivity.this).getGroupSpInfo("groupinfo");
            switch (msg.what)
            {
                // Picking a group only changes the row's group_id and name in memory. Nothing is
                // sent until LOAD runs set_group, which compares group_id with group_list_backup.
                case RENAME:
                    View view_rename= LayoutInflater.from(LightSetActivity.this).inflate(R.layout.dialog_lightset,null);
                    TextView tv_cancle=view_rename.findViewById(R.id.tv_dialog_cancle);
                    ListView lv_rename=view_rename.findViewById(R.id.lv_dialog_rename);
                    MyReAdapter myReAdapter=new MyReAdapter(LightSetActivity.this);
                    nameList.clear();
                    for (int i=0;i<LightApp.getInstance().getGroupInfoList().size();i++){
                        nameList.add(LightApp.getInstance().getGroupInfoList().get(i).getGroup_name());
                    }
                    myReAdapter.setData(nameList);
                    lv_rename.setAdapter(myReAdapter);
                    builder=new AlertDialog.Builder(LightSetActivity.this);
                    builder.setView(view_rename);
                    // The shown dialog is kept in the field so the cancel button and the item
                    // listener can dismiss it.
                    dialog=builder.show();
                    dialog.show();
                    Window window=dialog.getWindow();
                    WindowManager.LayoutParams attributes=window.getAttributes();
                    attributes.width= ScreenUtils.getScreenSize(LightSetActivity.this)[0]*9/10;
                    window.setAttributes(attributes);
                    tv_cancle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    lv_rename.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int pos2, long id) {
                            LogUtil.d("setting", "pos: "+pos2 + ", arg:" +pos);
                            // list and the adapter's mList hold the same bean objects after
                            // setData, so updateData below writes the same bean again and then
                            // redraws.
                            list.get(pos).setId(LightApp.getInstance().getGroupInfoList().get(pos2).getGroup_name());
                            list.get(pos).group_id=LightApp.getInstance().getGroupInfoList().get(pos2).getGroup_id();
                            LogUtil.e(TAG,"name -- "+list.get(pos).getId()+"  group_id -- "+list.get(pos).group_id);
                            adapter.updateData(pos,LightApp.getInstance().getGroupInfoList().get(pos2).getGroup_name(),LightApp.getInstance().getGroupInfoList().get(pos2).getGroup_id());
                            dialog.dismiss();

                            for (GroupInfo item : LightApp.getInstance().getGroupInfoList()){
                                LogUtil.d("EditActivity", item.getGroup_id() + "  " + item.getGroup_name());
                            }

                        }
                    });
                    break;
                case DELETE:
                    showRemindDialog(pos);
                    break;
                // If the typed name is not already stored, the trailing new-group entry is
                // removed, the name is appended, and the entry is appended again. This happens in
                // both the local copy and storage, so ["A","B",new] becomes ["A","B","C",new].
                case ADD_GROUP:
                    final View view_dialog= LayoutInflater.from(LightSetActivity.this).inflate(R.layout.dialog_new_group,null);
                    final EditText et=view_dialog.findViewById(R.id.et_new_group);
                    builder=new AlertDialog.Builder(LightSetActivity.this);
                    builder.setTitle(getResources().getString(R.string.group_new2));
                    builder.setView(view_dialog)
                            .setPositiveButton(getResources().getString(R.string.st_lightSetAct2), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            boolean contains=FileSpUtils.getInstance(LightSetActivity.this).compareGroupName("groupinfo",et.getText().toString());
                            if (!contains){
                                String name=et.getText().toString();
                                // keep the "new group" entry last in the list
                                groupSpInfo.remove(groupSpInfo.size()-1);
                                FileSpUtils.getInstance(LightSetActivity.this).deleteGroupSpInfo("groupinfo",getResources().getString(R.string.group_new));
                                groupSpInfo.add(name);
                                FileSpUtils.getInstance(LightSetActivity.this).insertGroupSpInfo("groupinfo",name);
                                groupSpInfo.add(getResources().getString(R.string.group_new));
                                FileSpUtils.getInstance(LightSetActivity.this).insertGroupSpInfo("groupinfo",getResources().getString(R.string.group_new));
                            }
                        }
                    }).setNegativeButton(getResources().getString(R.string.guide_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    AlertDialog dialog1 =builder.create();
                    dialog1.show();
                    Window window2=dialog1.getWindow();
                    WindowManager.LayoutParams attributes2=window2.getAttributes();
                    attributes2.width=ScreenUtils.getScreenSize(LightSetActivity.this)[0]*9/10;
                    window2.setAttributes(attributes2);
                    break;
                // Save confirmation; OK queues LOAD and sets isFinish so the screen closes after
                // the progress run.
                case SAVE:
                    View view_save=LayoutInflater.from(LightSetActivity.this).inflate(R.layout.dialog_save_remind,null);
                    AlertDialog.Builder builder_save=new AlertDialog.Builder(LightSetActivity.this);
                    builder_save.setView(view_save);
                    builder_save.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Message msg=new Message();
                            msg.what=LOAD;
                            handler.sendMessage(msg);
                            dialog.dismiss();
                            isFinish=true;
                        }
                    });
                    AlertDialog dialog_save=builder_save.create();
                    dialog_save.show();
                    Window window_save=dialog_save.getWindow();
                    WindowManager.LayoutParams attributes_save=window_save.getAttributes();
                    attributes_save.width=ScreenUtils.getScreenSize(LightSetActivity.this)[0]*9/10;
                    window_save.setAttributes(attributes_save);

                    break;
                // Shows a non-cancelable progress dialog and starts load_runnable one second
                // later. Each MainController item with more than one device goes through
                // onNeedSingle2. set_group then runs on the main thread within this message,
                // including its 50 ms pause per changed row.
                case LOAD:
                    View view_load=LayoutInflater.from(LightSetActivity.this).inflate(R.layout.dialog_load,null);
                    builder_load=new AlertDialog.Builder(LightSetActivity.this);
                    builder_load.setView(view_load);
                    dialog_load=builder_load.create();
                    dialog_load.setCancelable(false);
                    dialog_load.show();
                    Window window_load=dialog_load.getWindow();
                    WindowManager.LayoutParams attributes_load=window_load.getAttributes();
                    attributes_load.width=ScreenUtils.getScreenSize(LightSetActivity.this)[0]*9/10;
                    window_load.setAttributes(attributes_load);
                    progressBar=view_load.findViewById(R.id.pb_load);
                    tv_load_progress=view_load.findViewById(R.id.tv_load_progress);
                    handler.postDelayed(load_runnable,1000);
                    list2.clear();
                    list2.addAll(MainController.get_mitems());
                    for (int i=0;i<list2.size();i++){
                        if (list2.get(i).getDevices().size()>1) {
                            mainController.onNeedSingle2(list2.get(i));
                        }
                    }
                    set_group();
                    break;
            }
        }
    };
    /**
     * Percentage shared by every load_runnable run; it goes back to 0 only when a run ends without
     * finishing the screen.
     */
    private int progress=0;
    /**
     * Set by save paths; read by load_runnable's final step to choose between finishing the screen
     * and resetting progress.
     */
    private boolean isFinish=false;
    /**
     * Adds 7 each second: 14 ticks reach 98, and the 15th gives 105, which is clamped to 100. One
     * second later the dialog closes, so a LOAD lasts about 16 seconds. Each tick reposts itself
     * until the clamp, and the bar and text update on every tick, including the last.
     */
    Runnable load_runnable=new Runnable() {
        @Override
        public void run() {
            progress+=7;
            if (progress>100){
                progress=100;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Dismiss is skipped once the activity is finishing or destroyed, because
                        // its window may already be gone.
                        if (dialog_load!=null&&dialog_load.isShowing()&&!isFinishing()&&!isDestroyed()) {
                            dialog_load.dismiss();
                        }
                        if (isFinish) {
                            Constant.isLogging = false;
                            finish();
                        }else{
                            progress=0;
                        }
                    }
                }, 1000);
            }else{
                handler.postDelayed(load_runnable, 1000);
            }
            progressBar.setProgress(progress);
            tv_load_progress.setText(progress+"/100");
        }
    };

    /**
     * Row adapter over its own mList, filled by copying references in setData. getItem and
     * getItemId return fixed values, so row data is reached through mList or getmList.
     */
    class MyAdapter extends BaseAdapter {
        private HashMap<Integer,Boolean> isSelected;
        Context context;
        List<LightBean> mList=new ArrayList<>();

        private MyAdapter(Context context) {
            this.context = context;
            isSelected=new HashMap<>();
        }

        public List<LightBean> getmList() {
            return mList;
        }

        public void setmList(List<LightBean> mList) {
            this.mList = mList;
        }

        /**
         * One false entry per current row, keyed by row index; it has to run after mList is
         * filled.
         */
        private void initMap(){
            for(int i=0;i<mList.size();i++){
                getIsSelected().put(i,false);
            }
        }

        private HashMap<Integer,Boolean> getIsSelected(){
            return isSelected;
        }

        public void setIsSelected(HashMap<Integer,Boolean> isSelected){
            this.isSelected=isSelected;
        }

        public void setData(List<LightBean> list){
            mList.clear();
            mList.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Writes the group name and id into the bean at pos and redraws; pos must be a valid index
         * into mList.
         */
        private void updateData(int pos,String gp_name,int group_id){
            mList.get(pos).setId(gp_name);
            mList.get(pos).group_id=group_id;
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Reuses recycled rows through ViewHolder. Listeners are set again on every bind so they
         * capture the current position.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            if (view==null)
            {
                view= LayoutInflater.from(context).inflate(R.layout.item_light_set,null);
                viewHolder=new ViewHolder();
                viewHolder.tv_delete=view.findViewById(R.id.tv_lightset_delete);
                viewHolder.tv_mac=view.findViewById(R.id.tv_lightset_mac);
                viewHolder.tv_type=view.findViewById(R.id.tv_lightset_type);
                viewHolder.tv_fw=view.findViewById(R.id.tv_lightset_fw);
                viewHolder.tv_name=view.findViewById(R.id.tv_lightset_name);
                viewHolder.img_off=view.findViewById(R.id.img_item_light_off);
                viewHolder.img_on=view.findViewById(R.id.img_item_light_on);
                view.setTag(viewHolder);
            }
            else
            {
                viewHolder=(ViewHolder) view.getTag();
            }
            viewHolder.tv_mac.setText(mList.get(position).getName());
            // Alpha and color are reset on each bind, because a recycled view may still carry an
            // interface row's 0.5 alpha and grey text.
            viewHolder.tv_name.setAlpha(1.0f);
            viewHolder.tv_name.setTextColor(getResources().getColor(R.color.txt_green));
            // Label order: product 15 gives "LC615", 74 gives the dongle string, an interface type
            // gives greyed interface text, and anything else shows the group name from getId.
            if(mList.get(position).product_id==15)
                viewHolder.tv_name.setText("LC615");
            else if(mList.get(position).product_id==74)
                viewHolder.tv_name.setText(getResources().getString(R.string.bt_dongle));
            else if(UtilDeviceFW.isInterface(mList.get(position).product_id&0x0ff)){
                viewHolder.tv_name.setText(getResources().getString(R.string.txt_interface));
                viewHolder.tv_name.setTextColor(getResources().getColor(R.color.font_color));
                viewHolder.tv_name.setAlpha(0.5f);
            }else
                viewHolder.tv_name.setText(""+mList.get(position).getId());
            Log.e("jk", "Adapter -- "+mList.get(position).toString());
            viewHolder.tv_type.setText(UtilDeviceFW.getLightName2(mList.get(position))+"  "+ UtilDeviceFW.getLightType(mList.get(position).product_id&0x0ff));
            String this_info="BS";
            if (UtilDeviceFW.isInterface(mList.get(position).product_id&0x0ff)){
                this_info="B";
            }
            // The firmware line shows the product id in hex, the version, and "B" for interface
            // rows or "BS" otherwise. For example, 0x1d with version "29.3" gives "1d  29.3 BS".
            viewHolder.tv_fw.setText(Integer.toHexString(mList.get(position).product_id&0x0ff)+"  "+mList.get(position).getVer()+" "+this_info);
            // dongle and interface items have no on/off buttons
            if (mList.get(position).product_id==(byte)0x4a||UtilDeviceFW.isInterface(mList.get(position).product_id&0x0ff)){
                viewHolder.img_off.setVisibility(View.INVISIBLE);
                viewHolder.img_on.setVisibility(View.INVISIBLE);
            }else{
                viewHolder.img_off.setVisibility(View.VISIBLE);
                viewHolder.img_on.setVisibility(View.VISIBLE);
            }
            // On sends 55,55 and off below sends 50,50 to the virtual address from list at the
            // same position. Product-15 rows get four calls with last argument 0 to 3; other rows
            // get one call with 0.
            viewHolder.img_on.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mList.get(position).product_id==15) {
						for(int i=0;i<4;i++)
						{
							ControllerAct.setlight_lc615(list.get(position).getvAddr(),55,55,i);
						}
					}
					else
					{
						ControllerAct.setlight(list.get(position).getvAddr(),55, 55,0);
					}
                }
            });

            viewHolder.img_off.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mList.get(position).product_id==15) {
						for(int i=0;i<4;i++)
						{
							ControllerAct.setlight_lc615(list.get(position).getvAddr(), 50, 50,i);
						}
					}
					else
					{
						ControllerAct.setlight(list.get(position).getvAddr(), 50, 50,0);
					}
                }
            });
            // pos is set before DELETE is queued; the handler reads it when the message runs.
            viewHolder.tv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Message msg=new Message();
                    msg.what=DELETE;
                    pos=position;
                    handler.sendMessage(msg);
                }
            });
            viewHolder.tv_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rename opens only for rows that are not product 15, not the dongle and not
                    // an interface, and whose group_id is not -1.
                    if (!(mList.get(position).product_id == 15 || mList.get(position).product_id == 74 || UtilDeviceFW.isInterface(mList.get(position).product_id))
							&& mList.get(position).group_id!=-1) {
                        Message msg=new Message();
                        msg.what = RENAME;
                        pos = position;
                        handler.sendMessage(msg);
                    }
                }
            });
            return view;
        }
    }

    /**
     * Cached child views for one device row, stored in the row's tag.
     */
    class ViewHolder
    {
        ImageView img_off,img_on;
        TextView  tv_delete,tv_mac,tv_type,tv_fw,tv_name;
    }

    /**
     * Shows the group names for the rename dialog. Row i is the name at index i of LightApp's
     * GroupInfo list, which the item click relies on when it reads pos2.
     */
    class MyReAdapter extends BaseAdapter{
        Context context;
        List<String> nList=new ArrayList<>();

        public MyReAdapter(Context context) {
            this.context = context;
        }

        public void setData(List<String> list){
            nList.clear();
            nList.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return nList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Reuses recycled rows through ViewHolder2 and sets the name text on each bind.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder2 viewHolder2;
            if (view==null){
                view=LayoutInflater.from(context).inflate(R.layout.item_dialog_rename,null);
                viewHolder2=new ViewHolder2();
                viewHolder2.tv_name=view.findViewById(R.id.tv_lv_dialog_name);
                view.setTag(viewHolder2);
            }else{
                viewHolder2=(ViewHolder2) view.getTag();
            }
            viewHolder2.tv_name.setText(nList.get(i));
            return view;
        }
    }

    class ViewHolder2
    {
        TextView  tv_name;
    }

    // send changed group ids to the devices and store them locally
    private void set_group()
    {
        // The 12-byte payload is laid out as bytes 0-3 this node's virtual address, byte 4 0x30,
        // bytes 5-10 zero, and byte 11 the new group id set per row below.
        byte[] ownVAddr = new byte[4];
        byte[] mUnicastVAddr = new byte[6];
        byte[] data_send=new byte[12];
        for(int i = 0; i < 6 ; i++) {
            mUnicastVAddr[i] = 0x00;
        }

        ownVAddr[0] = MeshService.own_vAddr[0];
        ownVAddr[1] = MeshService.own_vAddr[1];
        ownVAddr[2] = MeshService.own_vAddr[2];
        ownVAddr[3] = MeshService.own_vAddr[3];
        data_send[0] = ownVAddr[0];
        data_send[1] = ownVAddr[1];
        data_send[2] = ownVAddr[2];
        data_send[3] = ownVAddr[3];
        data_send[4] = 0x30;
        System.arraycopy(mUnicastVAddr, 0, data_send, 5, mUnicastVAddr.length);

        List<UserInfo> ls_poplist=new ArrayList<>();
        // Stored user info is read once; changed rows either replace their entry or add a new one.
        List<UserInfo> ls_userinfo= FileSpUtils.getInstance(this).getUserinfo("userinfo");
        for(int i = 0 ;i < list.size() ;i++ ) {
            // A row counts as changed when its group_id differs from the backup at the same index
            // and is not -1. Example: backup[2]=3 and a row now in group 5 is sent; unchanged rows
            // get no send and no pause.
            if (list.get(i).group_id!=group_list_backup[i]&&list.get(i).group_id!=-1) {
                // When the row's group_new flag is false, the MeshService.group_info entry at the
                // new group id is set to 0.
                if (!list.get(i).group_new) {
                    MeshService.group_info[list.get(i).group_id] = 0;
                }
                // The virtual address is refreshed from the live device list, matching addresses
                // regardless of case.
                for (DeviceBean bean: MeshService.getInstance().API_get_list())
                {
                    if (list.get(i).getName().equalsIgnoreCase(bean.getBtAddrStr()))
                    {
                        list.get(i).setvAddr(bean.getvAddr());
                        break;
                    }
                }
                // Offline rows are only recorded under key "7", as "0 <mac> <group>", so group 5
                // gives "0 <mac> 5". Connected rows are sent at once, with 0x20, through one of
                // two paths chosen by Tiger_mode.
                if (!list.get(i).is_connected) {
                    FileSpUtils.getInstance(LightSetActivity.this).insertGroup("7", "0 " + list.get(i).getName() + " " + list.get(i).group_id);
                }else {
                    // The byte cast keeps the low 8 bits, so group 255 is written as -1. The
                    // matching selected_list bean also gets the new groupId.
                    data_send[11] = (byte) list.get(i).group_id;
                    for (DeviceBean bean : MeshService.selected_list) {
                        if (bean.getBtAddrStr().equals(list.get(i).getName())) {
                            bean.groupId = list.get(i).group_id;
                        }
                    }
                    if (MainController.Tiger_mode)
                        MeshService.getInstance().API_send_user_defined_data(list.get(i).getvAddr(),
                                (byte) 0x20, data_send);
                    else {
                        byte[] send = MeshCommon.makeDataEventLocalCmd2(list.get(i).getvAddr(), (byte) 0x20, data_send);
                        PlMeshPeripheral.getInstance().sendBtData(send);
                    }
                }
                // An existing entry is deleted and inserted again with its stored product id text.
                // A new entry uses the row's byte product id as text, so id 136 is stored as
                // "-120".
                boolean contain = false;
                for (int j = 0;j < ls_userinfo.size();j++)
                {
                    if (ls_userinfo.get(j).getMacid().equals(list.get(i).getName()))
                    {
                        contain = true;
                        String pro=ls_userinfo.get(j).getProductid();
                        FileSpUtils.getInstance(LightSetActivity.this).delete("userinfo",list.get(i).getName());
                        FileSpUtils.getInstance(LightSetActivity.this).insertUserInfo("userinfo",list.get(i).getName(),""+list.get(i).group_id,
                                pro,list.get(i).getVer());
                        break;
                    }
                }
                if(!contain)
                    FileSpUtils.getInstance(LightSetActivity.this).insertUserInfo("userinfo",list.get(i).getName(),""+list.get(i).group_id,
                            ""+list.get(i).product_id,list.get(i).getVer());

                // Waits 50 ms on the calling thread after each changed row, so 4 changed rows add
                // about 200 ms.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // After the loop, the side and rgb flags of every group are cleared.
        initGroupRgbAndSideFlag();
    }

    /**
     * Sets side_flag and rgb_flag to 0 on each group MainController reports, and does nothing when
     * there is no MainController instance.
     */
    private void initGroupRgbAndSideFlag() {
        if(MainController.getInstance() != null){
            for (DeviceGroup deviceGroup: MainController.getInstance().getGroups()) {
                deviceGroup.side_flag = 0;
                deviceGroup.rgb_flag = 0;
            }
        }
    }

}
