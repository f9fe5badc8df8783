/*
 * Binds each DeviceBean waiting for update to a row showing group, address, firmware version and
 * type, with a light toggle and an update button. The toggle sends a light command through
 * ControllerAct when MeshService.connection_st is set. Otherwise it asks OtaUpdateActivity to show
 * a toast. The update button hands the bean to OtaUpdateActivity.otaLight. The constructor's
 * context must be that OtaUpdateActivity, or the cast throws ClassCastException.
 */
package jp.co.elrelin.smt.remote03.ota;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.util.List;

import jp.co.elrelin.smt.remote03.act.module.ControllerAct;
import jp.co.elrelin.smt.remote03.guide.AbsBaseAdapterMore;
import jp.co.elrelin.smt.remote03.utils.UtilDeviceFW;
import jp.co.elrelin.smt.remote10.R;

public class OtaUpdateAdapter extends AbsBaseAdapterMore<DeviceBean> {

    private OtaUpdateActivity otaUpdateActivity;
    private Context context;

    public OtaUpdateAdapter(Context context, int... viewTypes) {
        super(context, viewTypes);

        this.context = context;
        otaUpdateActivity = (OtaUpdateActivity) context;

    }

    @Override
    public void setData(ViewHolder holder, final DeviceBean data, int position) {
        TextView tv_name = (TextView) holder.getView(R.id.tv_item_ota_group_name);
        TextView tv_mac = (TextView) holder.getView(R.id.tv_item_ota_light_mac);
        TextView tv_version = (TextView) holder.getView(R.id.tv_item_ota_light_version);
        TextView tv_type = (TextView) holder.getView(R.id.tv_item_ota_light_type);

        ToggleButton tb = (ToggleButton) holder.getView(R.id.tb_item_ota_light_switch);
        tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The current mesh list is searched for the same Bluetooth address so that entry's
                // vAddr is used. If no entry matches, the bean's own vAddr is sent instead.
                byte[] bytes = null;
                List<DeviceBean> list = MeshService.getInstance().API_get_list();
                for (DeviceBean l : list) {
                    if (data.getBtAddrStr().equals(l.btAddrStr)) {
                        bytes = l.vAddr;
                        break;
                    }
                }

                if (MeshService.connection_st) {
                    // A checked toggle sends 55, 55, 0 to that address, and an unchecked one sends
                    // 50, 50, 0.
                    if (isChecked) {
                        ControllerAct.setlight(bytes == null ? data.getvAddr() : bytes, 55, 55, 0);

                    } else {
                        ControllerAct.setlight(bytes == null ? data.getvAddr() : bytes, 50, 50, 0);
                    }
                } else {
                    otaUpdateActivity.showToast();
                }
            }
        });


        TextView tv_update = (TextView) holder.getView(R.id.tb_item_ota_light_update);
        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otaUpdateActivity.otaLight(data);
            }
        });

        tv_mac.setText(data.getBtAddrStr());
        // A missing group name, or a productId of 15, shows the generic group string instead of
        // the bean's group name.
        if (data.getGroup_name() == null || data.productId == 15) {
            tv_name.setText(context.getResources().getString(R.string.group));
        } else {
            tv_name.setText(data.getGroup_name());
        }
        // The version is shown as major.minor, so major 1 and minor 3 read Ver : 1.3.
        tv_version.setText("Ver : " + data.versionMajor + "." + data.versionMinor);
        tv_type.setText(UtilDeviceFW.getLightName2(data));

    }
}
