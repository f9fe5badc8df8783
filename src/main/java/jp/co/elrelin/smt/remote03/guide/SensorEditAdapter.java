/*
 * Binds each SensorBean to a row showing its name and MAC with a delete action, and hands deletion
 * back to the hosting SensorEditAct.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import jp.co.elrelin.smt.remote03.act.module.SensorEditAct;
import jp.co.elrelin.smt.remote10.R;

public class SensorEditAdapter extends AbsBaseAdapterMore<SensorBean> {
    private SensorEditAct sensorEditAct;
    private Context context;
    public SensorEditAdapter(Context context, int... whichLayout) {
        super(context, whichLayout);
        this.context = context;
        // The cast requires the context to be a SensorEditAct; any other context throws
        // ClassCastException here.
        sensorEditAct = (SensorEditAct) context;
    }

    @Override
    public void setData(ViewHolder helper, final SensorBean data, int position) {
        TextView tv_name = (TextView) helper.getView(R.id.tv_sensor_edit_name);
        //在这里设置数据
        if("".equals(data.getName())) {
            tv_name.setText("OPM4-1FD-BM");
        }else {
            tv_name.setText(data.getName());
        }
        TextView tv_mac = (TextView) helper.getView(R.id.tv_sensor_edit_mac);
        //在这里设置数据
        tv_mac.setText(data.getMac());

        TextView tv_delete = (TextView) helper.getView(R.id.tv_delete_sensor);
        //删除传感器
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures the bean bound on this call, so a reused row deletes the
                // bean it currently shows.
                sensorEditAct.deleteSensor(data);
            }
        });
    }
}
