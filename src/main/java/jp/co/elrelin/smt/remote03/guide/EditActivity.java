/*
 * Lists the light groups and sensors so the user can rename them, and opens EditDetailsActivity
 * either to edit a tapped row (type 0) or to add a group (type 1). Group rows come from LightApp's
 * group list and sensor rows from its sensor list, and onResume rebuilds the rows on every return
 * to the screen. The add button checks the 40-group cap on a background thread and, when the cap
 * is reached, posts message 2 to the handler, which shows a reminder dialog. The handler also has
 * a case 1 that asks for a name, picks the lowest free group id and adds the group. Closing the
 * screen posts a GroupChangeEvent on EventBus.
 */
package jp.co.elrelin.smt.remote03.guide;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.GroupChangeEvent;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

public class EditActivity extends Activity implements View.OnClickListener {
    private ListView lv_edit;
    private ImageButton ib_home;
    private static final String TAG = "EditActivity";
    private MyAdapter adapter;
    private List<EditBean> list;
    private List<SensorBean> sensor_list;
    private TextView ib_group_add;//新增组
    /**
     * Set true in onCreate and false when a row is tapped; in this class it is only read by the
     * log in onResume.
     */
    private boolean flag = false;
    /**
     * Stored slot names from the "groupinfo" entry; handler case 1 removes the last entry and then
     * indexes the rest by the new group id.
     */
    private List<String> sList_str = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        setContentView(R.layout.activity_edit);
        flag = true;
        // Read before initView so the handler dialog has slot names to index.
        sList_str = FileSpUtils.getInstance(this).getGroupSpInfo("groupinfo") ;
        initView();
        // Registers the screen with SysApplication's activity list.
        SysApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.e(TAG, "flag -- " + flag);
        LogUtil.e(TAG, "size -- " + LightApp.getInstance().getGroupInfoList().size());
        // Rebuilt on every resume so names changed or added in EditDetailsActivity show up; group
        // beans carry only the name, sensor rows id -1 and their mac.
        list.clear();
        for (int i = 0; i < LightApp.getInstance().getGroupInfoList().size(); i++) {
            EditBean bean = new EditBean();
            bean.setName(LightApp.getInstance().getGroupInfoList().get(i).getGroup_name());//加载新增数据
            list.add(bean);
        }
        for (SensorBean sensor : sensor_list) {
            EditBean bean = new EditBean();
            bean.setId(-1);
            bean.setName(sensor.getName());
            bean.setMac(sensor.getMac());
            list.add(bean);
        }
        // A new adapter is attached on each resume rather than refreshing the one built in
        // initView.
        adapter = new MyAdapter(EditActivity.this);
        adapter.setData(list);
        lv_edit.setAdapter(adapter);
    }

    private void initView() {
        list = new ArrayList<>();
        // Fetched once here; onResume walks this same list on every resume to build the sensor
        // rows.
        sensor_list = LightApp.getInstance().getSensorBeanList();
        lv_edit = (ListView) findViewById(R.id.lv_edit);
        ib_home = (ImageButton) findViewById(R.id.ib_edit_home);
        ib_home.setOnClickListener(this);
        ib_group_add = (TextView) findViewById(R.id.ib_group_add);
        ib_group_add.setOnClickListener(this);
        // Group id
        List<EditBean> list_edit;
        // Indexed with the same i as the group list below, so it must hold at least as many
        // entries as LightApp has groups or get(i) throws.
        list_edit = FileSpUtils.getInstance(this).getGroupData();
        for (int i = 0; i < LightApp.getInstance().getGroupInfoList().size(); i++) {
            EditBean bean = new EditBean();
            bean.setName(LightApp.getInstance().getGroupInfoList().get(i).getGroup_name());
            LogUtil.d("edit", list_edit.get(i).getId() + "   " + bean.getId());
            list.add(bean);
        }
        adapter = new MyAdapter(EditActivity.this);
        adapter.setData(list);
        lv_edit.setAdapter(adapter);
        // The row's name and id are sent on; mac is sent only when set, which here happens only
        // for sensor rows, whose id is -1. EditDetailsActivity uses that -1 to choose sensor
        // renaming over group renaming.
        lv_edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳转到修改界面
                flag = false;
                Intent intent = new Intent(EditActivity.this, EditDetailsActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("name", list.get(position).getName());
                intent.putExtra("id", list.get(position).getId());
                if (list.get(position).getMac() != null){
                    intent.putExtra("mac", list.get(position).getMac());
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_edit_home: // 返回
                finish();
                break;
            case R.id.ib_group_add: //running GroupAdd
            // The group count is checked off the main thread; at 40 or more groups, message 2 goes
            // to the handler, which was created with the activity, so the reminder dialog is built
            // on the main thread.
            new Thread(){
                    @Override
                    public void run() {
                        if(LightApp.getInstance().getGroupInfoList().size()>=40){
                            Message message=new Message();
                            message.what=2;
                            handler.sendMessage(message);
                        }else {
                            //跳转到修改界面
                            final Intent intent = new Intent(EditActivity.this, EditDetailsActivity.class);
                            intent.putExtra("type", 1);
                            startActivity(intent);
                        }
                        LogUtil.e("==","Edit Group Size : " + list.size());
                    }
                }.start();
                break;
        }
    }

    /**
     * Keeps its own copy of the rows, so clearing the activity's list does not change what is
     * shown until setData is called again.
     */
    class MyAdapter extends BaseAdapter {
        Context context;
        List<EditBean> mList = new ArrayList<>();
        public MyAdapter(Context context) {
            this.context = context;
        }
        public void setData(List<EditBean> list) {
            mList.clear();
            mList.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are never fetched through getItem or getItemId; the click listener reads the
            // activity's list by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled rows reuse the ViewHolder stored in the tag, so findViewById runs once per
            // inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_edit, null);
                holder = new ViewHolder();
                holder.iv = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.tv = (TextView) convertView.findViewById(R.id.tv_edit_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv.setText(mList.get(position).getName());
            // Sensor rows (id -1) get background 0, which clears the icon; any other id is used
            // directly as a drawable resource id.
            if (mList.get(position).getId() == -1) {
                holder.iv.setBackgroundResource(0);
            } else {
                holder.iv.setBackgroundResource(mList.get(position).getId());
            }
            return convertView;
        }
    }

    class ViewHolder {
        ImageView iv;
        TextView tv;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posted when the screen is destroyed so subscribers can reload groups after renames or
        // additions.
        EventBus.getDefault().post(new GroupChangeEvent());
    }

    Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Shows a name dialog; on confirm it rejects an exact-match duplicate name, picks
                // a group id and stores the name.
                case 1://新增group
                    final View view_group = LayoutInflater.from(EditActivity.this).inflate(R.layout.dialog_new_group, null);
                    final EditText et = view_group.findViewById(R.id.et_new_group);
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditActivity.this);
                    builder.setTitle(getResources().getString(R.string.group_new2));
                    builder.setView(view_group).setPositiveButton("決定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String group_name = et.getText().toString();
                            for (GroupInfo groupInfo : LightApp.getInstance().getGroupInfoList()) {
                                if (group_name.equals(groupInfo.getGroup_name())) {
                                    Toast.makeText(EditActivity.this,"Group Already Exist",Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            // The last slot name is dropped before the new id is used as an index
                            // into the list.
                            sList_str.remove(sList_str.size()-1);
                            int add_group = -1;
                            //生成组ID
                            if (LightApp.getInstance().getGroupInfoList().size()<256) {
                                // Takes the lowest id not used by any group. For example, with
                                // groups holding ids 0, 1 and 3, i = 0 and 1 are taken, i = 2
                                // matches none, so add_group = 2.
                                for (int i = 0; i < 256; i++) {
                                    boolean flag = true;
                                    for (GroupInfo info : LightApp.getInstance().getGroupInfoList()) {
                                        LogUtil.e(TAG, "group id -- " + info.getGroup_id() + "   index -- " + i);
                                        if (info.getGroup_id() == i){
                                            flag = false;
                                            break;
                                        }
                                    }
                                    if (flag) {
                                        add_group = i;
                                        break;
                                    }
                                }
                                LogUtil.e(TAG, "add_group -- " + add_group);
                                if (add_group >= 0){
                                    // The slot at the new id's position is the stored name that
                                    // gets replaced by the typed name.
                                    String change_name = sList_str.get(add_group);
                                    if (!group_name.equals(change_name)){
                                        boolean flag = FileSpUtils.getInstance(EditActivity.this).compareGroupName("groupinfo", group_name);
                                        // When compareGroupName reports the typed name, the stored
                                        // entry with that name is first renamed to name + "(1)",
                                        // so the slot rename below does not leave two entries with
                                        // the same name.
                                        if (flag){
                                            FileSpUtils.getInstance(EditActivity.this).updateGroupInfo(group_name , group_name + "(1)");
                                        }
                                    }
                                    FileSpUtils.getInstance(EditActivity.this).updateGroupInfo(change_name, group_name);
                                    //参数初始化
                                    GroupInfo info = new GroupInfo();
                                    info.setGroup_name(group_name);
                                    info.setGroup_id(add_group);
                                    LightApp.getInstance().addGroup(info);
                                }
                                // Rows are rebuilt from groups only, so sensor rows are not shown
                                // again until the next onResume.
                                list.clear();
                                for (GroupInfo groupInfo : LightApp.getInstance().getGroupInfoList()) {
                                    EditBean bean = new EditBean();
                                    bean.setName(groupInfo.getGroup_name());
                                    list.add(bean);
                                }
                                adapter.setData(list);
                            }else {
                                Toast.makeText(EditActivity.this,"Creation failed",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog commit_dialog = builder.create();
                    commit_dialog.show();
                    Window commit_dialog_window = commit_dialog.getWindow();
                    WindowManager.LayoutParams commit_attributes = commit_dialog_window.getAttributes();
                    // Width is set after show(), once the dialog has a window; 9/10 of the screen
                    // width, e.g. 1080 px gives 972 px.
                    commit_attributes.width = ScreenUtils.getScreenSize(EditActivity.this)[0] * 9 / 10;
                    commit_dialog_window.setAttributes(commit_attributes);
                    break;
                // Shown when the add button finds 40 or more groups.
                case 2://group最大数40个
                    final View view = LayoutInflater.from(EditActivity.this).inflate(R.layout.dialog_group_max_remind, null);
                    TextView okText = (TextView) view.findViewById(R.id.txt_dialog_cancel_ok);
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(EditActivity.this);
                    builder1.setView(view);
                    // Not cancelable by back or outside touch; only the OK text dismisses it.
                    builder1.setCancelable(false);
                    final AlertDialog cancel_dialog = builder1.create();
                    cancel_dialog.show();
                    Window window = cancel_dialog.getWindow();
                    WindowManager.LayoutParams cancel_attributes = window.getAttributes();
                    cancel_attributes.width = ScreenUtils.getScreenSize(EditActivity.this)[0] * 9 / 10;
                    window.setAttributes(cancel_attributes);
                    okText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancel_dialog.dismiss();
                        }
                    });
                    break;
            }
        }
    };
}
