/*
 * Lets the user choose which active device groups a sensor is linked to, then passes that choice
 * on to the next screen. The sensor is picked from the application's sensor list by the "pos"
 * intent extra. Each active group is pre-marked as linked when the sensor's link-ID string
 * contains the group ID wrapped in plus signs. Tapping the finish text clears and refills the
 * static SensorAct.select_group map and SensorAct.group_list from the adapter's selection map,
 * then opens SensorLightControlAct with the same "pos" and closes this screen.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.guide.DeviceGroup;
import jp.co.elrelin.smt.remote03.guide.SensorBean;
import jp.co.elrelin.smt.remote03.guide.SensorToLightAdapter;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

/**
 * sensor 关联 灯组
 */
public class SensorToLightAct extends Activity {
    private String TAG = "SensorToLightAct";

    private ListView lv_group;
    private TextView tv_name, tv_next;
    private ImageView iv_all;

    private SensorToLightAdapter adapter;

    private List<DeviceGroup> list;
    private SensorBean sensorBean;

    /**
     * Filled once when the activity object is constructed, before onCreate runs.
     */
    List<LightItem> items = MainController.get_mitems();

    private int sensor_pos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_to_light);
        // A missing extra gives 0, so the first sensor is chosen; the same index is forwarded to
        // SensorLightControlAct.
        sensor_pos = getIntent().getIntExtra("pos", 0);
        sensorBean = LightApp.getInstance().getSensorBeanList().get(sensor_pos);

        initView();
    }

    private void initView() {


        list = new ArrayList<>();
        for (DeviceGroup deviceGroup : MainController.getInstance().getGroups()) {
            LogUtil.e(TAG, "DeviceGroup : ID -- " + deviceGroup.getGroupId() + " connect -- " + deviceGroup.is_connected
                    + " name -- " + deviceGroup.getGroupName() + " is_active -- " + deviceGroup.is_active);
            if (deviceGroup.is_active) {
                // The plus signs stop partial matches: for group 3 the key is "+3+", and a link
                // string "+13+" does not contain it.
                String name = "+" + deviceGroup.getGroupId() + "+";
                // Cleared before the check, so the flag reflects only this sensor's link string.
                deviceGroup.setSensor_link(false);
                if (sensorBean.getLinkGroupID() != null) {
                    LogUtil.e(TAG, "LinkGroupID : " + sensorBean.getLinkGroupID());
                    if (sensorBean.getLinkGroupID().contains(name))
                        deviceGroup.setSensor_link(true);
                }
                list.add(deviceGroup);
            }
        }
        // 初始化标题
        tv_name = findViewById(R.id.tv_sensor_to_light_name);
        tv_name.setText((sensorBean.getName()));

        lv_group = findViewById(R.id.lv_sensor_to_light);
        tv_next = findViewById(R.id.tv_sensor_to_light_next);
        iv_all = findViewById(R.id.iv_all);
        // 全选
        iv_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // adapter is assigned further down in initView, but a click can only arrive after
                // initView has finished, so it is set by then.
                adapter.all();
            }
        });

        adapter = new SensorToLightAdapter(this, R.layout.item_sensor_to_light);
        lv_group.setAdapter(adapter);

        adapter.initDate(list);
        adapter.setData(list);
        // 完成
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both shared collections are emptied first, so picks from an earlier visit do not
                // remain.
                SensorAct.group_list.clear();
                SensorAct.select_group.clear();
                // Keys are row positions in list and index it directly; every row goes into
                // select_group with its state, but only checked rows go into group_list.
                for (Map.Entry<Integer, Boolean> entry : adapter.getIsSelected().entrySet()) {
                    int i = entry.getKey();
                    boolean b = entry.getValue();
                    SensorAct.select_group.put(list.get(i).getGroupId(), b);
                    if (b) {
                        LogUtil.e(TAG, "Select Group id : " + list.get(i).getGroupId());
                        SensorAct.group_list.add(list.get(i).getGroupId());
                    }
                }
                // 跳转
                Intent intent = new Intent(SensorToLightAct.this, SensorLightControlAct.class);
                intent.putExtra("pos", sensor_pos);
                startActivity(intent);

                finish();
            }
        });
    }
}
