/*
 * Binds SensorBeans to rows with a name, a MAC, a light toggle and a selection checkbox, and keeps
 * each row's checked state in isSelected, keyed by position. Toggling the light calls
 * SensorLinkAct.controlLight. Clicking the checkbox flips the map entry and copies the state to
 * sensor_link_flag on every bean in the shared LightApp list with the same MAC. Beans whose
 * sensor_link is 1 are drawn as already used and are marked linked on each bind.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.SensorLinkAct;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

public class SensorLinkAdapter extends  AbsBaseAdapterMore<SensorBean>{
    private SensorLinkAct sensorLinkAct;
    private Context context;

    public SensorLinkAdapter(Context context, int... whichLayout) {
        super(context, whichLayout);
        this.context = context;
        sensorLinkAct = (SensorLinkAct) context;
        // The map starts empty. initDate must fill each position before rows are bound, because
        // setData unboxes the entry for its position.
        isSelected = new HashMap<Integer, Boolean>();
    }

    public void initDate(List<SensorBean> beanList){
        // Adds or overwrites entries only for positions 0 to size-1, all as unselected.
        for(int i=0; i<beanList.size(); i++) {
            //人为设置默认不选中
            getIsSelected().put(i, false);
        }
    }
    // 存放已被选中的CheckBox
    private HashMap<Integer, Boolean> isSelected;

    // 设置初始操作位多选框勾选状态
    public void all(){
        // Covers only positions already in the map, so it selects nothing before initDate has run.
        for (int i = 0; i<isSelected.size(); i++){
            getIsSelected().put(i, true); //遍历map将内容设置为true
        }
        notifyDataSetChanged();
    }

    @Override
    public void setData(ViewHolder helper, final SensorBean data, final int position) {
        TextView tv_name = (TextView) helper.getView(R.id.tv_sensor_link_name);
        TextView tv_mac = (TextView) helper.getView(R.id.tv_sensor_link_mac);
        ToggleButton toggleButton = (ToggleButton) helper.getView(R.id.tb_sensor_link);
        final CheckBox cb_check = (CheckBox) helper.getView(R.id.cb_sensor_link);

        //在这里设置数据
        tv_mac.setText(data.getMac());
        tv_name.setText(data.getName());

        //在这里设置ItemView中的控件操作
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sensorLinkAct.controlLight(isChecked, data);
            }
        });
        cb_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 //遍历map集合，选中为true，没选中为false.
                if (isSelected.get(position)){
                    // 如果已选中再次点击就是非选中状态
                    isSelected.put(position, false); //先将当前点击的position位置--》是否选中设置为false
                    setIsSelected(isSelected); //如果有设置新的位置就相应的替换当前的位置--》是否选中
                    setLinkSensor(data, false);
                } else {
                    //非选中状态再次点击就是选中
                    isSelected.put(position, true); //首先设置当前position位置为选中
                    setIsSelected(isSelected);
                    setLinkSensor(data, true);
                }
                // A click on a row still flagged as used clears the flag to 0, restores the normal
                // drawable and shows a toast, whatever the new checked state is.
                if(data.getSensor_link() != 0) {
                    cb_check.setButtonDrawable(R.drawable.cb_bg);
                    data.setSensor_link(0);
                    sensorLinkAct.showToast();
                }
            }
        });
        cb_check.setChecked(getIsSelected().get(position));
        // Each bind re-applies the stored state to the shared list so that it matches the
        // checkbox.
        setLinkSensor(data, getIsSelected().get(position));
        // A value of 1 overrides the map for the shared list: the row is drawn as used and its MAC
        // is marked linked, while the checkbox's checked state still comes from the map.
        if(data.getSensor_link() == 1) { //已使用
            cb_check.setButtonDrawable(R.drawable.checkbox_used);
            setLinkSensor(data, true);
            LogUtil.e("========","onClick: "+data.getSensor_link()+" "+data.getMac());
        } else {
            cb_check.setButtonDrawable(R.drawable.cb_bg);
        }
    }

    private void setLinkSensor(SensorBean data, boolean isChecked) {
        // Updates every bean in the shared list with an equal MAC, so duplicates change together;
        // a MAC that is not in the list changes nothing.
        for(SensorBean sensorBean :LightApp.getInstance().getSensorBeanList()) {
            if(data.getMac().equals(sensorBean.getMac())) {
                sensorBean.setSensor_link_flag(isChecked);
            }
        }
    }

    public HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(HashMap<Integer, Boolean> isSelected) {
        this.isSelected = isSelected;
    }
}
