/*
 * Saves a new name for a group or sensor, or adds a new group, using the extras EditActivity
 * sends: "type" (0 edit, 1 add), "name" (old name), "id" (-1 for a sensor) and "mac". On save it
 * posts GroupSelectEvent, then updates the in-memory lists held by LightApp and the stored names
 * through FileSpUtils. A group rename also copies that group's memory and scene preferences to
 * keys under the new name. Every save path that gets past the duplicate check writes the whole
 * group list as Gson JSON under "groupInfo" and then finishes.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ypy.eventbus.EventBus;

import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.event.GroupSelectEvent;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

public class EditDetailsActivity extends Activity implements View.OnClickListener {
    private ImageButton ib_back;
    private ImageButton ib_save;
    private EditText et_edit;
    private SharedPreferences sp;
    private static final String TAG = "EditDetailsActivity";
    /**
     * Defaults to 0 when the extra is absent, which sends an edit down the group path rather than
     * the sensor path.
     */
    private int id = 0;
    private String mac;
    private int type = 0; //0 修改 1 添加
    private String editText, editHint;
    private TextView txt_title = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        setContentView(R.layout.activity_edit_details);
        // Holds per-group memory and scene strings whose keys are the group name plus a suffix.
        sp = getSharedPreferences("first_pref", MODE_PRIVATE);
        final Intent mintent = getIntent();
        type = mintent.getIntExtra("type", 0);
        editHint = mintent.getStringExtra("name");
        mac = mintent.getStringExtra("mac");
        id = mintent.getIntExtra("id", 0);
        initView();
    }

    private void initView() {
        ib_back = (ImageButton) findViewById(R.id.ib_edit_back);
        ib_save = (ImageButton) findViewById(R.id.ib_edit_save);
        ib_back.setOnClickListener(this);
        ib_save.setOnClickListener(this);
        et_edit = (EditText) findViewById(R.id.et_edit);
        txt_title= (TextView)findViewById(R.id.txt_group_edit_detail);
        // When editing, the hint shows the old name; when adding, it shows the "add" string.
        et_edit.setHint(type == 0 ? editHint : getResources().getString(R.string.add));//显示原取名
        txt_title.setText(type == 0 ? getResources().getString(R.string.menu_title_group_change) : getResources().getString(R.string.menu_title_group_add));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_edit_back: //返回界面
                finish();
                break;
            case R.id.ib_edit_save: //保存
                editText = et_edit.getText().toString(); //修改后名称
                // Posted before any check, so it is sent even when the save stops on a duplicate
                // name.
                EventBus.getDefault().post(new GroupSelectEvent());
                if (type == 0) { //修改组
                    // An empty name in edit mode changes nothing, but the code still falls through
                    // to the JSON save and finish below.
                    if (!editText.equals("")) {
                        if (id != -1) { //组
                            for (GroupInfo groupInfo : LightApp.getInstance().getGroupInfoList()) {
                                // Exact, case-sensitive match against every existing group name.
                                if (editText.equals(groupInfo.getGroup_name())) {
                                    Toast.makeText(EditDetailsActivity.this,"Group Already Exist",Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            // The six memory and scene values move to keys under the new name;
                            // e.g. renaming "Living" to "Bed" copies "Livingscene1" into
                            // "Bedscene1". The old keys are left in place.
                            String s1 = sp.getString(editHint + "memory", "");
                            String s2 = sp.getString(editHint + "scene1", "");
                            String s3 = sp.getString(editHint + "scene2", "");
                            String s4 = sp.getString(editHint + "scene3", "");
                            String s5 = sp.getString(editHint + "scene4", "");
                            String s6 = sp.getString(editHint + "scene5", "");
                            sp.edit().putString(editText + "memory", s1).commit();
                            sp.edit().putString(editText + "scene1", s2).commit();
                            sp.edit().putString(editText + "scene2", s3).commit();
                            sp.edit().putString(editText + "scene3", s4).commit();
                            sp.edit().putString(editText + "scene4", s5).commit();
                            sp.edit().putString(editText + "scene5", s6).commit();
                            LogUtil.d("detail", "---" + editText + "----");
                                boolean flag = FileSpUtils.getInstance(this).compareGroupName("groupinfo", editText);
                                // If the new name is already a stored name, that entry is renamed
                                // to name + "(1)" before the old name takes its place.
                                if (flag){
                                    FileSpUtils.getInstance(EditDetailsActivity.this).updateGroupInfo(editText , editText + "(1)");
                                }
                            FileSpUtils.getInstance(this).updateGroupInfo(editHint, editText);
                            for (GroupInfo groupInfo : LightApp.getInstance().getGroupInfoList()) {
                                // This match ignores case, unlike the duplicate check above, and
                                // only the first matching group is renamed.
                                if (groupInfo.getGroup_name().equalsIgnoreCase(editHint)) {
                                    groupInfo.setGroup_name(editText);
                                    FileSpUtils.getInstance(this).updateGroupInfo(editHint, editText);
                                    break;
                                }
                            }
                        }else {
                            // sensor 修改
                            for (SensorBean bean : LightApp.getInstance().getSensorBeanList()) {
                                // Needs a non-null mac, which EditActivity sends for sensor rows;
                                // every sensor with that mac takes the new name.
                                if (mac.equals(bean.getMac())) {
                                    bean.setName(editText);
                                }
                            }
                            FileSpUtils.getInstance(this).updateSensorInfo(mac, editText);
                        }
                    }
                } else { //添加组
                    // Add mode checks only for duplicates; the name is not checked for being
                    // empty.
                    for (GroupInfo groupInfo : LightApp.getInstance().getGroupInfoList()) {
                        if (editText.equals(groupInfo.getGroup_name())) {
                            Toast.makeText(EditDetailsActivity.this,"Group Already Exist",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    //生成组ID
                    int add_group = -1;
                    if (LightApp.getInstance().getGroupInfoList().size()<256) {
                        // Lowest free id in 0..255, as in EditActivity.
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
                        // Read fresh here and indexed by the new id, so it must hold more than
                        // add_group entries.
                        List<String> sList_str = FileSpUtils.getInstance(this).getGroupSpInfo("groupinfo") ;
                        if (add_group >= 0){
                            String change_name = sList_str.get(add_group);
                            if (!editText.equals(change_name)){
                                final boolean flag = FileSpUtils.getInstance(EditDetailsActivity.this).compareGroupName("groupinfo", editText);
                                if (flag){
                                    FileSpUtils.getInstance(EditDetailsActivity.this).updateGroupInfo(editText , editText + "(1)");
                                }
                            }
                            FileSpUtils.getInstance(EditDetailsActivity.this).updateGroupInfo(change_name, editText);
                            //参数初始化
                            GroupInfo info = new GroupInfo();
                            info.setGroup_name(editText);
                            info.setGroup_id(add_group);
                            LightApp.getInstance().addGroup(info);
                        }
                    }else {
                        Toast.makeText(EditDetailsActivity.this,"Creation failed",Toast.LENGTH_SHORT).show();
                    }
                }
                //修改信息
                String str = new Gson().toJson(LightApp.getInstance().getGroupInfoList());
                FileSpUtils.getInstance(getApplicationContext()).commitSp("groupInfo", str);
                finish();
                break;
        }
    }
}
