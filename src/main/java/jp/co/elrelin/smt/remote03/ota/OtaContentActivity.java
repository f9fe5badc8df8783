/*
 * Shows the OTA content layout. Its back text only finishes the activity, returning to the screen
 * that started it.
 */
package jp.co.elrelin.smt.remote03.ota;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.elrelin.smt.remote10.R;

public class OtaContentActivity extends Activity {

    private TextView tv_back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_content);

        initView();
    }

    private void initView() {
        tv_back = (TextView) findViewById(R.id.tv_ota_content_back);
        // No result is set before finishing, so the caller gets nothing back from this screen.
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
