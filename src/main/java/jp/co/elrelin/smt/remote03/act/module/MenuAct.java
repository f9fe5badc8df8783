package jp.co.elrelin.smt.remote03.act.module;

import android.app.Activity;
import android.content.Intent;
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
        findViewById(R.id.ll_menu_search).setTag(LightLoginStartAct.class);
        findViewById(R.id.ll_menu_timer).setTag(TimerSettingAct.class);
        findViewById(R.id.ll_menu_display).setTag(ThemeDisplayAct.class);
        findViewById(R.id.ll_menu_light).setTag(LightSetActivity.class);
        findViewById(R.id.ll_menu_sensor).setTag(SensorEditAct.class);
        findViewById(R.id.ll_menu_infor).setTag(InforUpdateAct.class);

        int[] ids = {R.id.img_menu_close, R.id.ll_menu_search, R.id.ll_menu_timer, R.id.ll_menu_display,
                R.id.ll_menu_light, R.id.ll_menu_sensor, R.id.ll_menu_group, R.id.ll_menu_infor, R.id.ll_menu_mail};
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
        switch (v.getId()) {
            case R.id.img_menu_close:
                finish();
                break;
            case R.id.ll_menu_search:
            case R.id.ll_menu_timer:
            case R.id.ll_menu_display:
            case R.id.ll_menu_light:
            case R.id.ll_menu_sensor:
            case R.id.ll_menu_infor:
                Intent intent = new Intent();
                intent.putExtra("type", 1);
                intent.setClass(this, (Class<?>) v.getTag());
                startActivity(intent);
                break;
            case R.id.ll_menu_group:
            case R.id.ll_menu_mail:
                // The ID change and mail dialogs belong to the home screen, which shows them for
                // the same ids once this screen is gone.
                finish();
                MainController.getInstance().onClick(v);
                break;
            default:
                break;
        }
    }
}
