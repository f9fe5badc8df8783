/*
 * An activity that only inflates its layout in onCreate; it registers no listeners and adds no
 * behavior of its own.
 */
package jp.co.elrelin.smt.remote03.act.set;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.elrelin.smt.remote10.R;

public class LightLoginAlreadyAct extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_login_already);
    }
}
