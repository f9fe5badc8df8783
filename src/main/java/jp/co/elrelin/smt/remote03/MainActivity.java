/*
 * Shows the usage guide layout and waits for a tap on its ll view. The tap writes isShow false to
 * first_pref, opens MainController and finishes, so Back does not return to the guide.
 */
package jp.co.elrelin.smt.remote03;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote10.R;

/**
 * Usage guide shown once after the first light registration of the ID guide (first_pref "isShow");
 * a tap stores that it was shown and opens the home screen.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the flag is stored before MainController starts.
                getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isShow", false).commit();
                startActivity(new Intent(MainActivity.this, MainController.class));
                finish();
            }
        });
    }
}
