/*
 * Activity that shows only its fixed layout and has no state, listeners or logic.
 */
package jp.co.elrelin.smt.remote03.ota;

import android.app.Activity;
import android.os.Bundle;

import jp.co.elrelin.smt.remote10.R;

public class OtaOpenBleAct extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_open_ble);
    }
}
