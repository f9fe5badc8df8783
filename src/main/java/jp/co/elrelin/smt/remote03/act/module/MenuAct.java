/*
 * Shows the menu as a screen of its own, with each entry's view tag holding the Activity class to
 * open. Any tap closes this screen. Taps on entries other than the close icon are then handed to
 * MainController's singleton onClick, so this screen and the drawer share one handler and must
 * keep the same view ids. The sensor and mail entries stay wired in English mode, but they are
 * gone from the layout and cannot be tapped.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.set.LightLoginStartAct;
import jp.co.elrelin.smt.remote03.guide.LightSetActivity;
import jp.co.elrelin.smt.remote10.R;

/**
 * The home screen's menu as a screen of its own (MainController.showMenu, from the fragments' menu
 * icon): the same entries as MainController's drawer menu.
 */
public class MenuAct extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        initView();
    }

    private void initView() {
        // Only these six entries get a class tag; the group and mail entries get none.
        findViewById(R.id.ll_menu_search).setTag(LightLoginStartAct.class);
        findViewById(R.id.ll_menu_timer).setTag(TimerSettingAct.class);
        findViewById(R.id.ll_menu_display).setTag(ThemeDisplayAct.class);
        findViewById(R.id.ll_menu_light).setTag(LightSetActivity.class);
        findViewById(R.id.ll_menu_sensor).setTag(SensorEditAct.class);
        findViewById(R.id.ll_menu_infor).setTag(InforUpdateAct.class);

        int[] ids = {R.id.img_menu_close, R.id.ll_menu_search, R.id.ll_menu_timer, R.id.ll_menu_display,
                R.id.ll_menu_light, R.id.ll_menu_sensor, R.id.ll_menu_group, R.id.ll_menu_infor, R.id.ll_menu_mail};
        // Every id here must exist in activity_menu, since a null from findViewById would throw at
        // setOnClickListener.
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
        // As in the drawer, the sensor and mail entries are shown in Japanese mode only.
        int visibility = LightApp.isEnglishMode ? View.GONE : View.VISIBLE;
        findViewById(R.id.ll_menu_sensor).setVisibility(visibility);
        findViewById(R.id.ll_menu_mail).setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // finish only marks the screen to close, so the click forwarded below still runs within
        // this call.
        finish();
        // Every entry but the close icon does what the drawer's entry with the same id (and tag)
        // does: the home screen handles it once this screen is gone.
        if (v.getId() != R.id.img_menu_close) {
            MainController.getInstance().onClick(v);
        }
    }
}
