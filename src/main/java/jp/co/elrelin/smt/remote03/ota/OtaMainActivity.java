/*
 * Prompt screen for the lights in LightApp's update list. It shows their count, opens the details
 * screen, starts the update or postpones it, and persists a checkbox under the ota key. onCreate
 * registers with EventBus and onDestroy unregisters, so the subscription lasts as long as the
 * activity. Leaving through the later button or the back key posts ExitOtaViewEvent to other
 * subscribers. initGroup copies group names onto the update-list beans by matching group id.
 */
package jp.co.elrelin.smt.remote03.ota;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ypy.eventbus.EventBus;

import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.guide.DeviceGroup;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

public class OtaMainActivity extends Activity implements View.OnClickListener {
    private static final String TAG = OtaMainActivity.class.getSimpleName();

    private Context context;
    private TextView tv_ota_count;
    private TextView tv_ota_content;
    private TextView tv_ota_fast;
    private TextView tv_ota_later;
    private CheckBox cb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_main);
        EventBus.getDefault().register(this);

        // The application context is used for resource lookups, so it does not hold a reference to
        // this activity.
        context = getApplicationContext();
        initView();
        initGroup();
    }

    //Light中添加组别名字
    private void initGroup() {
        // Compares every group with every bean in the update list. A bean whose groupId matches no
        // group keeps its current group name, which may be null.
        DeviceGroup[] groups = MainController.getInstance().getGroups();
        for (DeviceGroup group : groups) {
            for (DeviceBean bean : LightApp.getInstance().getLightUpdateList()) {
                if (group.getGroupId() == bean.groupId) {
                    LogUtil.e(TAG, "initGroup: " + group.getGroupName());
                    bean.setGroup_name(group.getGroupName());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The count is rebuilt on resume so it reflects the update list after returning from
        // another screen; the text is the list size placed between the two string resources.
        tv_ota_count.setText(context.getResources().getString(R.string.ota_main_title_before)
                + LightApp.getInstance().getLightUpdateList().size()
                + context.getResources().getString(R.string.ota_main_title_after));
    }

    private void initView() {

        tv_ota_count = (TextView) findViewById(R.id.tv_ota_light_count);
        tv_ota_content = (TextView) findViewById(R.id.tv_ota_content);
        tv_ota_fast = (TextView) findViewById(R.id.tv_ota_update_fast);
        tv_ota_later = (TextView) findViewById(R.id.tv_ota_update_later);

        tv_ota_content.setOnClickListener(this);
        tv_ota_fast.setOnClickListener(this);
        tv_ota_later.setOnClickListener(this);

        cb = (CheckBox) findViewById(R.id.cb_ota);
        tv_ota_count.setText(context.getResources().getString(R.string.ota_main_title_before)
                + LightApp.getInstance().getLightUpdateList().size()
                + context.getResources().getString(R.string.ota_main_title_after));
        // The checkbox starts from the stored ota flag, default false, and each change is written
        // back at once.
        cb.setChecked(FileSpUtils.getInstance(OtaMainActivity.this).getbolRecordFromSP("ota", false));

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                if (isChecked) {
                    FileSpUtils.getInstance(OtaMainActivity.this).commitSp("ota", true);
                } else {
                    FileSpUtils.getInstance(OtaMainActivity.this).commitSp("ota", false);
                }
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_ota_content:
                startActivity(new Intent(OtaMainActivity.this, OtaContentActivity.class));
                break;
            case R.id.tv_ota_update_fast:
                // The count is refreshed before deciding. An empty list shows a toast and keeps
                // this screen; otherwise OtaUpdateActivity opens and this screen finishes, so back
                // does not return here.
                tv_ota_count.setText(context.getResources().getString(R.string.ota_main_title_before)
                        + LightApp.getInstance().getLightUpdateList().size()
                        + context.getResources().getString(R.string.ota_main_title_after));
                if (LightApp.getInstance().getLightUpdateList().size() != 0) {
                    startActivity(new Intent(OtaMainActivity.this, OtaUpdateActivity.class));
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_otaMainAct), Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.tv_ota_update_later:

                // Subscribers receive ExitOtaViewEvent, and the checkbox value is committed,
                // before this screen finishes.
                EventBus.getDefault().post(new ExitOtaViewEvent());
                FileSpUtils.getInstance(getApplicationContext()).commitSp("ota", cb.isChecked());
                finish();

                break;
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back-key event posts ExitOtaViewEvent, so holding the key does not post
        // repeats; the default key handling then runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            EventBus.getDefault().post(new ExitOtaViewEvent());
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * EventBus calls this on the main thread for each MeshEvent posted while the activity is
     * registered; it only logs.
     */
    public void onEventMainThread(MeshEvent msg) {
        LogUtil.e(TAG, "onEventMainThread: MeshEvent");
    }
}
