/*
 * The first screen of this flow. It hides the cancel row, shows a tappable instructions link only
 * outside English mode, and on its next button replaces itself with LightLoginChooseTerminalAct.
 */
package jp.co.elrelin.smt.remote03.act.set;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote10.R;

public class LightLoginFirstAct extends Activity implements View.OnClickListener {
    TextView txt_instructions;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_login_first);
        initView();
    }

    private void initView() {

        // This runs before LightApp.isEnglishMode is read at the end of this method.
        LightApp.getInstance().checkLanguage();
        LinearLayout ll_cancel = (LinearLayout) findViewById(R.id.ll_cancel);
        // INVISIBLE rather than GONE, so the row keeps its space in the layout.
        ll_cancel.setVisibility(View.INVISIBLE);
        TextView txt_login_next = (TextView) findViewById(R.id.txt_login_next);
        txt_login_next.setOnClickListener(this);
        txt_instructions = (TextView) findViewById(R.id.txt_instructions);
        // Wraps the localized instructions string in a colored anchor. Html.fromHtml turns it into
        // styled text, and LinkMovementMethod makes the link respond to taps.
        String str = "<font color=\"#00BFFF\">"+"<a href=\"https://www.vendor.example/support/applicationdown/android/index.html\">"+getResources().getString(R.string.instructions)+"</a>"+"</font>"+"";
        txt_instructions.setText(Html.fromHtml(str));
        txt_instructions.setMovementMethod(LinkMovementMethod.getInstance());

        if (LightApp.isEnglishMode){
            txt_instructions.setVisibility(View.GONE);
        }else{
            txt_instructions.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only txt_login_next is registered, so every click here moves to the terminal choice. finish
     * removes this screen so that back does not return to it.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(LightLoginFirstAct.this, LightLoginChooseTerminalAct.class);
        startActivity(intent);
        finish();
    }

}
