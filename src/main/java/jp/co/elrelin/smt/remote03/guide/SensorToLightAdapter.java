/*
 * Lists DeviceGroups, each with a link checkbox and on/off images, and keeps checkbox state in a
 * position-keyed map rather than in the views. initDate must fill the map from each group's
 * sensor_link flag before rows are bound. all() then marks the filled positions, and a tap on a
 * checkbox flips its entry. The on and off images send group commands directly through
 * ControllerAct.sendgroup.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import jp.co.elrelin.smt.remote03.act.module.ControllerAct;
import jp.co.elrelin.smt.remote10.R;

public class SensorToLightAdapter extends AbsBaseAdapterMore<DeviceGroup> {


    private Context context;
    /**
     * Maps row position to checked state. A position missing from the map makes setData throw
     * NullPointerException when the Boolean is unboxed.
     */
    private HashMap<Integer, Boolean> isSelected;

    public SensorToLightAdapter(Context context, int... viewTypes) {
        super(context, viewTypes);
        this.context = context;
        isSelected = new HashMap<Integer, Boolean>();
    }

    /**
     * Overwrites entries 0 to size-1 from isSensor_link. Keys at or beyond the new list's size
     * keep whatever earlier calls stored.
     */
    public void initDate(List<DeviceGroup> groupList) {
        for (int i = 0; i < groupList.size(); i++) {
            if (groupList.get(i).isSensor_link()) {
                getIsSelected().put(i, true);
            } else {
                getIsSelected().put(i, false);
            }
        }

    }

    /**
     * Sets true for keys 0 to size-1, which covers every entry only when the keys run contiguously
     * from 0 as initDate leaves them; it then redraws the rows.
     */
    public void all() {
        for (int i = 0; i < isSelected.size(); i++) {
            getIsSelected().put(i, true);
        }
        notifyDataSetChanged();
    }


    @Override
    public void setData(ViewHolder holder, final DeviceGroup data, final int position) {
        TextView tv_sensor_to_light = (TextView) holder.getView(R.id.tv_item_sensor_to_light);
        tv_sensor_to_light.setText(data.getGroupName());

        CheckBox cb_link = (CheckBox) holder.getView(R.id.cb_item_sensor_to_light);
        // This is a click listener, not a checked-change listener, so the setChecked call below
        // that restores state on a reused view does not write back into the map.
        cb_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isSelected.get(position)) {
                    isSelected.put(position, false);
                    setIsSelected(isSelected);
                } else {
                    isSelected.put(position, true);
                    setIsSelected(isSelected);
                }
            }
        });
        cb_link.setChecked(getIsSelected().get(position));


        ImageView img_on = (ImageView) holder.getView(R.id.img_item_sensor_group_on);
        ImageView img_off = (ImageView) holder.getView(R.id.img_item_sensor_group_off);

        img_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The on image sends 55, 55 for this group's id, and the off image below sends 50,
                // 50.
                ControllerAct.sendgroup(data.getGroupId(), 55, 55);
            }

        });

        img_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ControllerAct.sendgroup(data.getGroupId(), 50, 50);
            }

        });
    }


    public HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(HashMap<Integer, Boolean> isSelected) {
        this.isSelected = isSelected;
    }
}
