/*
 * Binds each BluetoothDevice row to its name and address and sends three taps back to the owning
 * SensorLoginActivity: the login text calls connectDev, and the two light images call
 * controlSensorLight with on or off for that address.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.co.elrelin.smt.remote10.R;

public class SensorLoginAdapter extends AbsBaseAdapterMore<BluetoothDevice> {
    private Context context;
    private SensorLoginActivity sensorLoginActivity;
    /**
     * The context must be a SensorLoginActivity, otherwise the cast below throws
     * ClassCastException.
     */
    public SensorLoginAdapter(Context mainActivity, int...  layoutId) {
        super(mainActivity, layoutId);
        this.context = mainActivity;

        sensorLoginActivity = (SensorLoginActivity) mainActivity;
    }

    @Override
    public void setData(ViewHolder holder, final BluetoothDevice data, int position) {


        final TextView tv_sensor_login =   (TextView) holder.getView(R.id.tv_sensor_login);
        final TextView tv_sensor_login_name =   (TextView) holder.getView(R.id.tv_sensor_login_name);
        final TextView tv_sensor_mac =   (TextView) holder.getView(R.id.tv_sensor_login_mac);
        final ImageView img_sensor_light_on =   (ImageView) holder.getView(R.id.img_sensor_light_on);
        final ImageView img_sensor_light_off =   (ImageView) holder.getView(R.id.img_sensor_light_off);

        ToggleButton switch_sensor_login =   (ToggleButton) holder.getView(R.id.switch_sensor_login);

        // A device without a name shows empty text here.
        tv_sensor_login_name.setText(data.getName());
        tv_sensor_mac.setText(data.getAddress());


        // Listeners are set again on every bind, so a reused row acts on the device now bound to
        // it and not on an earlier one.
        tv_sensor_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sensorLoginActivity.connectDev(data);

            }
        });

        img_sensor_light_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sensorLoginActivity .controlSensorLight(true , data.getAddress() );
            }
        });

        img_sensor_light_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sensorLoginActivity.controlSensorLight(false , data.getAddress());
            }
        });

    }
}
