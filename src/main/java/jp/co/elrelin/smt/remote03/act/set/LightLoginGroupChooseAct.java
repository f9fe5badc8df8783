/*
 * Lets the user pick the light group to log in with, or add a new one, before moving on to
 * LightLoginMainAct. Group data lives in two places: the in-memory list from LightApp, which gives
 * the names and ids, and the stored "groupinfo" name list from FileSpUtils, which the add dialog
 * indexes by group id. Clicks do not open dialogs directly. They post message codes to the
 * handler, which opens the chooser, add, limit or reminder dialog. The chooser's rows come from
 * spList, which must be rebuilt by initGroupList after any change to the group list.
 */
package jp.co.elrelin.smt.remote03.act.set;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.guide.GroupInfo;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

/**
 * 登录引导页面
 */
public class LightLoginGroupChooseAct extends Activity implements View.OnClickListener {

    /**
     * Shows the name of the group that is currently chosen. It is set in initView and again
     * whenever a row is picked in the chooser.
     */
    private TextView txt_group;
    private String chooseGroup = "Group01";
    /**
     * The group passed on to the next screen. It starts as entry 0 of the LightApp group list and
     * is replaced when the user picks a row in the chooser.
     */
    private GroupInfo chooseGroupInfo;
    private String TAG = "LightLoginGroupChooseAct";
    /**
     * Message codes read by the handler below. Each dialog is opened by posting one of these codes
     * from a click.
     */
    private final int MSG_GROUP_CHOOSE = 1;
    private final int MSG_GROUP_ADD = 2;
    private final int MSG_REMIND_DIALOG = 3;
    private final int MSG_GROUP_MAX_REMIND = 4;
    /**
     * Rows of the chooser dialog. Row 0 is always the new-group label, and row i (i ≥ 1) is the
     * name of LightApp group i-1, so a tapped position maps to the group list by subtracting one.
     */
    private List<String> spList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_login_group_choose);
        initView();
        initGroupList();
    }

    /**
     * Clears the list first so that repeated calls, such as the one after adding a group, do not
     * duplicate rows.
     */
    private void initGroupList() {
        spList.clear();
        spList.add(getResources().getString(R.string.group_new));
        for (GroupInfo groupInfo : LightApp.getInstance().getGroupInfoList()) {
            spList.add(groupInfo.getGroup_name());
        }
    }

    private void initView() {

        LinearLayout ll_cancel = (LinearLayout) findViewById(R.id.ll_cancel);
        ll_cancel.setOnClickListener(this);
        TextView txt_next = (TextView) findViewById(R.id.txt_login_next);
        txt_next.setOnClickListener(this);

        TextView txt_remind = (TextView) findViewById(R.id.txt_group_remind);
        txt_remind.setOnClickListener(this);

        txt_group = (TextView) findViewById(R.id.txt_group_choose);
        txt_group.setOnClickListener(this);
        // Expects the LightApp group list to hold at least one entry; LightLoginIDAutoSetAct fills
        // it with six default groups.
        txt_group.setText(LightApp.getInstance().getGroupInfoList().get(0).getGroup_name());
        chooseGroupInfo = LightApp.getInstance().getGroupInfoList().get(0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.ll_cancel:
                finish();
                break;
            case R.id.txt_group_choose:
                Message message = new Message();
                message.what = MSG_GROUP_CHOOSE;
                handler.sendMessage(message);
                break;
            case R.id.txt_group_remind:
                Message message2 = new Message();
                message2.what = MSG_REMIND_DIALOG;
                handler.sendMessage(message2);
                break;
            case R.id.txt_login_next:
                Intent intent = new Intent(LightLoginGroupChooseAct.this,LightLoginMainAct.class);
                Bundle bundle1 = new Bundle();
                // The chosen group goes to LightLoginMainAct as a serializable extra under the key
                // "group".
                bundle1.putSerializable("group",chooseGroupInfo);
                intent.putExtras(bundle1);
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    /**
     * Shows an information dialog that cannot be cancelled, so only its OK text closes it. The
     * register-way row of the shared layout is hidden here.
     */
    private void showRemindDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View remind_dialog = LayoutInflater.from(this).inflate(R.layout.dialog_login_remind, null);
        final TextView txt_remind_title = (TextView) remind_dialog.findViewById(R.id.txt_dialog_login_remind_title);
        final TextView txt_remind_content = (TextView) remind_dialog.findViewById(R.id.txt_dialog_remind_content);
        LinearLayout ll_dialog_has = (LinearLayout) remind_dialog.findViewById(R.id.ll_register_way);
        final TextView txt_ok = (TextView) remind_dialog.findViewById(R.id.txt_ok);
        builder.setView(remind_dialog);
        builder.setCancelable(false);
        final AlertDialog remind_dialog1 = builder.create();
        remind_dialog1.show();
        Window window = remind_dialog1.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Makes the dialog 90% of the screen width; on a 1080 px wide screen that is 1080 * 9 / 10
        // = 972 px.
        layoutParams.width = ScreenUtils.getScreenSize(this)[0] * 9 / 10;
        window.setAttributes(layoutParams);
        ll_dialog_has.setVisibility(View.GONE);
        txt_remind_title.setText(getResources().getString(R.string.light_login_group_choose_content3));
        txt_remind_content.setText(getResources().getString(R.string.dialog_group_choose_contnet));
        txt_remind_title.setTextColor(getResources().getColor(R.color.timer_item_font_color_offline));
        txt_remind_content.setTextColor(getResources().getColor(R.color.timer_item_font_color_offline));
        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remind_dialog1.dismiss();
            }
        });


    }

    /**
     * Asks for a new group name. On confirm it rejects duplicates, finds the lowest free group id
     * below 256, renames that slot in the stored list, adds the group to LightApp and rebuilds the
     * chooser rows.
     */
    private void showGroupAddDialog() {
        final View add_dialog = LayoutInflater.from(this).inflate(R.layout.dialog_new_group, null);
        final EditText et_name = (EditText) add_dialog.findViewById(R.id.et_new_group);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.group_new2));
        builder.setView(add_dialog)
                .setPositiveButton(getResources().getString(R.string.layout_activity_hand_id_set3), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The stored group names, with the position in the list taken as the group
                        // id.
                        List<String> list = FileSpUtils.getInstance(LightLoginGroupChooseAct.this).getGroupSpInfo("groupinfo");
                        String group_name = et_name.getText().toString();
                        // Only the in-memory groups are checked for a clash; a clash shows a toast
                        // and returns before anything is changed.
                        for (GroupInfo groupInfo : LightApp.getInstance().getGroupInfoList()) {
                            if (group_name.equals(groupInfo.getGroup_name())) {
                                Toast.makeText(LightLoginGroupChooseAct.this, "Group Already Exist", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        // Drops the new-group label from the rows; initGroupList adds it back when
                        // it rebuilds them below.
                        spList.remove(0);
                        // Removes the last stored entry. In the list LightLoginIDAutoSetAct
                        // writes, that entry is the new-group label placed after the 256 group
                        // names, which leaves only id-indexed slots.
                        list.remove(list.size()-1);
                        //检查放入的位置
                        if(LightApp.getInstance().getGroupInfoList().size()<256) {
                            int group_id = -1;
                            // Takes the smallest id from 0 to 255 that no group uses. For example,
                            // with groups holding ids 0, 1, 2 and 4, the loop stops at i = 3.
                            for (int i = 0; i < 256; i++) {
                                boolean find = false;
                                //一次遍历
                                for (GroupInfo groupInfo : LightApp.getInstance().getGroupInfoList()) {
                                    if (groupInfo.getGroup_id() == i) {
                                        find = true;
                                        break;
                                    }
                                }
                                if (!find) {
                                    group_id = i;
                                    break;
                                }
                            }
                            LogUtil.e(TAG, "add_group -- " + group_id);
                            // A group is added only when the free id is above zero; when id 0 is
                            // the free one, the rows are rebuilt with nothing added.
                            if (group_id > 0) {
                                String str = list.get(group_id);
                                if (!group_name.equals(str)) {
                                    // If compareGroupName reports the new name elsewhere in the
                                    // stored list, that entry is first renamed with a "(1)" suffix
                                    // so the slot rename below does not leave two entries with the
                                    // same name.
                                    if(FileSpUtils.getInstance(LightLoginGroupChooseAct.this).compareGroupName("groupinfo", group_name)){
                                        FileSpUtils.getInstance(LightLoginGroupChooseAct.this).updateGroupInfo(group_name, group_name + "(1)");
                                    }
                                }
                                FileSpUtils.getInstance(LightLoginGroupChooseAct.this).updateGroupInfo(str, group_name);
                                GroupInfo groupInfo = new GroupInfo();
                                groupInfo.setGroup_name(group_name);
                                groupInfo.setGroup_id(group_id);
                                LightApp.getInstance().addGroup(groupInfo);
                            }
                            // Rebuilds the rows so the next chooser dialog shows the new group and
                            // the new-group label again.
                            initGroupList();
                        }else{
                            // Reached when 256 groups already exist.
                            Toast.makeText(LightLoginGroupChooseAct.this,"Creation failed", Toast.LENGTH_SHORT).show();
                        }

                    }
                })
                .setNegativeButton(getResources().getString(R.string.guide_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ScreenUtils.getScreenSize(this)[0] * 9 / 10;
        window.setAttributes(layoutParams);
    }

    /**
     * Tells the user the group limit has been reached; it cannot be cancelled, so it closes only
     * through its OK text.
     */
    private void showGroupMaxRemindDialog() {
        View cancel_dialog = LayoutInflater.from(this).inflate(R.layout.dialog_group_max_remind, null);
        final TextView txt_cancel = (TextView) cancel_dialog.findViewById(R.id.txt_dialog_cancel_ok);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(cancel_dialog);
        builder.setCancelable(false);
        final AlertDialog cancel_dialog1 = builder.create();
        cancel_dialog1.show();
        Window window = cancel_dialog1.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ScreenUtils.getScreenSize(this)[0] * 9 / 10;
        window.setAttributes(layoutParams);
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel_dialog1.dismiss();
            }
        });

    }

    /**
     * Builds a new adapter each time the dialog opens and gives it a copy of spList, so the rows
     * reflect the latest initGroupList call.
     */
    private void showGroupChooseDialog() {
        View group_dialog = LayoutInflater.from(this).inflate(R.layout.dialog_group_choose, null);
        final ListView lv_group = (ListView) group_dialog.findViewById(R.id.lv_group);
        GroupAdapter groupAdapter = new GroupAdapter(this);
        lv_group.setAdapter(groupAdapter);
        groupAdapter.setDatas(spList);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(group_dialog);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ScreenUtils.getScreenSize(this)[0] * 9 / 10;
        window.setAttributes(layoutParams);
        lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                dialog.dismiss();
                if (position == 0) {
                    Message message = new Message();
                    // 41 rows means the label plus 40 groups. From the 40th group on, tapping
                    // "new" shows the limit dialog instead of the add dialog.
                    if(spList.size()>=41){
                        message.what = MSG_GROUP_MAX_REMIND;
                    }else{
                        message.what = MSG_GROUP_ADD;
                    }
                    handler.sendMessage(message);
                } else {
                    // Position 3, for example, selects LightApp group index 2.
                    chooseGroupInfo = LightApp.getInstance().getGroupInfoList().get(position-1);
                    txt_group.setText(chooseGroupInfo.getGroup_name());
                }

            }
        });
    }


    /**
     * Lists group names in the chooser. getItem and getItemId return placeholders, so a click is
     * resolved through the position alone.
     */
    public class GroupAdapter extends BaseAdapter {
        private Context mContext = null;
        private List<String> group = new ArrayList<>();

        public GroupAdapter(Context baseContext) {
            mContext = baseContext;
        }

        /**
         * Copies the given list, so later changes to spList do not show until setDatas is called
         * again.
         */
        public void setDatas(List<String> list) {
            group.clear();
            group.addAll(list);
            this.notifyDataSetChanged();
        }

        public void clearDeviceList() {
            if (group != null) {
                group.clear();
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            int count = group == null ? 0 : group.size();
            return count;
        }

        @Override
        public Object getItem(int arg0) {

            return null;
        }

        @Override
        public long getItemId(int arg0) {

            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            // Reuses recycled row views; the ViewHolder stored as the tag saves a second
            // findViewById on each bind.
            ViewHolder viewHolder = null;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.item_group, null);
                viewHolder.textView = (TextView) view.findViewById(R.id.txt_group);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.textView.setText(group.get(position));
            return view;
        }


    }

    class ViewHolder {
        private TextView textView;
    }


    /**
     * Created on the activity's thread, so the dialogs it opens are built on the UI thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {


            switch (msg.what) {
                case MSG_GROUP_CHOOSE:
                    showGroupChooseDialog();
                    break;
                case MSG_GROUP_ADD:
                    showGroupAddDialog();
                    break;
                case MSG_REMIND_DIALOG:
                    showRemindDialog();
                    break;
                case MSG_GROUP_MAX_REMIND:
                    // This case runs on into the default branch, which only breaks.
                    showGroupMaxRemindDialog();
                default:
                    break;
            }

        }
    };


}
