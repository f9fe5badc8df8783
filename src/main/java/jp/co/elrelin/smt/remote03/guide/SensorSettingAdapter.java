/*
 * Binds one row per SensorBean in the sensor list and sends each row's taps to the hosting
 * SensorAct or to sensor setup screens. setData fills the labels first. It then enables or dims
 * the controls from the bean's pSensor_onoff and pLight_onoff values, and wires click listeners
 * that read the bean again when tapped. The toggle listeners only call SensorAct's configureSensor
 * or configureLight and change no views themselves. The row index pos is the key passed to
 * SensorAct and to every launched activity.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.PSensorSetAct;
import jp.co.elrelin.smt.remote03.act.module.SensorAct;
import jp.co.elrelin.smt.remote03.act.module.SensorLinkAct;
import jp.co.elrelin.smt.remote03.act.module.SensorToLightAct;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

public class SensorSettingAdapter extends AbsBaseAdapterMore<SensorBean> {

    /**
     * Host activity, taken by casting the constructor's context; it receives the light on/off,
     * sensor, light and click-mac calls.
     */
    private SensorAct sensorAct;
    private Context context;

    public SensorSettingAdapter(Context context, int... viewTypes) {
        super(context, viewTypes);
        this.context = context;
        // The cast requires the adapter to be built with a SensorAct as its context; any other
        // Context throws ClassCastException here.
        sensorAct = (SensorAct) context;
    }

    /**
     * Runs for every row bind, so each listener below is set again on reused views and captures
     * this row's pos and data.
     */
    @Override
    public void setData(ViewHolder holder, final SensorBean data, final int pos) {
        TextView tv_name = (TextView) holder.getView(R.id.tv_item_sensor_name);
        TextView tv_mac = (TextView) holder.getView(R.id.tv_item_sensor_mac);
        TextView tv_number = (TextView) holder.getView(R.id.tv_item_sensor_number);
        TextView tv_sensor_state = (TextView) holder.getView(R.id.tv_sensor_state);

        ImageView iv_light_off = (ImageView) holder.getView(R.id.iv_item_sensor_light_off);
        ImageView iv_light_on = (ImageView) holder.getView(R.id.iv_item_sensor_light_on);
        ImageView iv_sensor_switch = (ImageView) holder.getView(R.id.iv_item_sensor_state_switch);
        ImageView iv_sensor_set = (ImageView) holder.getView(R.id.iv_item_sensor_state_set);
        ImageView iv_light_switch = (ImageView) holder.getView(R.id.iv_item_sensor_light_switch);
        ImageView iv_light_set = (ImageView) holder.getView(R.id.iv_item_sensor_light_set);


        tv_mac.setText(data.getMac());
        // An empty name falls back to the fixed label OPM4-1FD-BM; any other value, including
        // null, is passed straight to setText.
        if ("".equals(data.getName())) {
            tv_name.setText("OPM4-1FD-BM");
        } else {
            tv_name.setText(data.getName());
        }

        // Shows a one-based index, so pos 0 displays 1. Appending "" makes the sum a String, so
        // the text overload of setText is used instead of the resource-id one.
        tv_number.setText(pos + 1 + "");


        iv_light_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sensorAct.lightOff(pos);
            }
        });

        iv_light_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sensorAct.lightOn(pos);
            }
        });

        iv_light_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The MAC is recorded on SensorAct before either screen opens. With more than one
                // sensor in LightApp's list, SensorLinkAct receives both mac and pos; with one or
                // none, SensorToLightAct receives only pos.
                sensorAct.setClick_mac(data.getMac());
                if (LightApp.getInstance().getSensorBeanList().size() > 1) {
                    Intent intent = new Intent(context, SensorLinkAct.class);
                    intent.putExtra("mac", data.getMac());
                    intent.putExtra("pos", pos);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, SensorToLightAct.class);
                    intent.putExtra("pos", pos);
                    context.startActivity(intent);
                }
            }
        });
        iv_sensor_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PSensorSetAct.class);
                intent.putExtra("pos", pos);
                context.startActivity(intent);
            }
        });

        LogUtil.e("==", "item_sensor show -- " + pos + "   onoff : " + data.getpSensor_onoff());
        // A pSensor_onoff of 0 shows the stopped label in red and enables sensor setup and both
        // light buttons. Any other value shows the string resource in blue and disables those
        // three at half opacity.
        if (data.getpSensor_onoff() == 0) {
            iv_sensor_switch.setBackgroundResource(R.drawable.sensor_off);
            tv_sensor_state.setText("停止中");
            tv_sensor_state.setTextColor(Color.parseColor("#FF0000"));
            iv_sensor_set.setEnabled(true);
            iv_sensor_set.setAlpha(1.0f);

            iv_light_off.setEnabled(true);
            iv_light_off.setAlpha(1.0f);

            iv_light_on.setEnabled(true);
            iv_light_on.setAlpha(1.0f);

        } else {
            iv_sensor_switch.setBackgroundResource(R.drawable.sensor_on);
            tv_sensor_state.setText(context.getResources().getString(R.string.st_sensorSettingAdapter));
            tv_sensor_state.setTextColor(Color.parseColor("#0000CD"));
            iv_sensor_set.setEnabled(false);
            iv_sensor_set.setAlpha(0.5f);

            iv_light_off.setEnabled(false);
            iv_light_off.setAlpha(0.5f);

            iv_light_on.setEnabled(false);
            iv_light_on.setAlpha(0.5f);
        }

        iv_sensor_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.e("==", "item_sensor click -- " + pos + "   onoff : " + data.getpSensor_onoff());
                // The value is read at tap time, not at bind time: 0 passes true to
                // configureSensor, and any other value passes false.
                if (data.getpSensor_onoff() == 0) {
                    sensorAct.configureSensor(pos, true);
                } else {
                    sensorAct.configureSensor(pos, false);
                }
            }
        });

        // Light setup is enabled only while pLight_onoff is 0; a non-zero value dims it to half
        // opacity.
        if (data.getpLight_onoff() == 0) {
            iv_light_switch.setBackgroundResource(R.drawable.sensor_off);
            iv_light_set.setEnabled(true);
            iv_light_set.setAlpha(1.0f);
        } else {
            iv_light_switch.setBackgroundResource(R.drawable.sensor_on);
            iv_light_set.setEnabled(false);
            iv_light_set.setAlpha(0.5f);
        }
        iv_light_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The light toggle acts only when pSensor_onoff is exactly 1; for 0 or any other
                // value the tap is ignored. When it acts, it passes true if pLight_onoff is 0 and
                // false otherwise.
                if (data.getpSensor_onoff() == 1) {
                    if (data.getpLight_onoff() == 0) {
                        sensorAct.configureLight(pos, true);
                    } else {
                        sensorAct.configureLight(pos, false);
                    }
                }
            }
        });
    }
}
