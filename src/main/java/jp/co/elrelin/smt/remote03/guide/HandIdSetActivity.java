/*
 * Takes an eight-character ID typed by the user and stores its first four characters as HOMEID and
 * its last four as PASSWORD in the preference store. It then pushes them into Settings and the
 * MeshService statics before calling API_set_mesh_info. A valid entry opens
 * LightLoginBeginActivity and closes this screen, while any other length only shows a toast. The
 * two labels change with GuideIdSetActivity.none_flag, and the activity registers itself with
 * SysApplication on creation.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshService;

import jp.co.elrelin.smt.remote03.act.sensor.Settings;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

public class HandIdSetActivity extends Activity {
    private BluetoothAdapter mBTAdapter;
    private EditText et_id;
    private Button bt_ensure,bt_back;
    private TextView tv1,tv2;
    private BluetoothManager ble_manager;
    /**
     * Scan callback that posts to the UI thread and there logs each non-null scan record as a hex
     * string.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
        new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi,
                                 final byte[] scanRecord) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (scanRecord != null) {
                            LogUtil.e("HandIdSetActivity",
                                " scanRecord -- " + BleUtil.bytesToHexString(scanRecord));
                        }
                    }
                });
            }
        };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_id_set);
        initView();
        SysApplication.getInstance().addActivity(this);


    }

    @Override
    protected void onResume() {
        super.onResume();


    }


    private void initView() {

        et_id = (EditText) findViewById(R.id.et_set_id);
        tv1 = (TextView) findViewById(R.id.tv_set_id1);
        tv2 = (TextView) findViewById(R.id.tv_set_id2);
        // When none_flag is set, the first label is blanked and the second shows the same string
        // the toast uses for a bad entry.
        if(GuideIdSetActivity.none_flag){
            tv1.setText("");
            tv2.setText(getResources().getString(R.string.st_handIdSetAct));
        }else{
            tv1.setText(getResources().getString(R.string.st_handIdSetAct2));
            tv2.setText(getResources().getString(R.string.st_handIdSetAct3));
        }
        bt_ensure = (Button) findViewById(R.id.bt_ensure);
        bt_back = (Button) findViewById(R.id.bt_hand_set_back);
        bt_ensure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                String st = et_id.getText().toString();
                // Only the character count is checked. For example, "12345678" stores HOMEID
                // "1234" and PASSWORD "5678", while seven or nine characters fall through to the
                // toast.
                if(st.length()==8){
                    FileSpUtils.getInstance(HandIdSetActivity.this).commitSp("HOMEID", st.substring(0, 4));
                    FileSpUtils.getInstance(HandIdSetActivity.this).commitSp("PASSWORD", st.substring(4, 8));
                    // Settings is reloaded from the store just written rather than from the
                    // substrings; the fallbacks "1111" and "9999" apply only when no record is
                    // found.
                    Settings.HOMEID = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("HOMEID", "1111");
                    Settings.PASSWORD = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("PASSWORD", "9999");
                    // HOMEID is parsed as a decimal integer before conversion, so "1234" becomes
                    // int2byte(1234); the password goes over as the raw bytes of its characters.
                    MeshService.homeid = com.ralrirex.connectedmesh.lib.util.BleUtil.int2byte(Integer.parseInt(Settings.HOMEID));
                    MeshService.pwd = Settings.PASSWORD.getBytes();
                    MeshService.getInstance().API_set_mesh_info(MeshService.homeid,
                        MeshService.pwd, (byte) 0x92);
                    // Starting the next screen and then finishing this one keeps this screen off
                    // the back stack.
                    Intent intent = new Intent(HandIdSetActivity.this, LightLoginBeginActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    Toast.makeText(HandIdSetActivity.this, getResources().getString(R.string.st_handIdSetAct), Toast.LENGTH_LONG).show();
                }
            }
        });
        bt_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                finish();
            }
        });



    }
}
