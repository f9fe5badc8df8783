/*
 * Offers two display modes as ViewPager pages and saves the one the user confirms. Each page is a
 * RelativeLayout built in code with a rotate button, which flips to the other page, and a preview
 * image. The index of the current page is kept in pager through onPageSelected. The settings
 * button opens the dialog from the base class. Confirming swaps the dialog image, hides its
 * buttons and saves pager through save_display; two seconds later it closes the dialog and opens
 * MainController with isNeedCloseMenu set. On restart with no mesh connection it shows a progress
 * dialog and reconnects, and meshConnected closes that dialog.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.ArrayList;
import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.BaseActivity;
import jp.co.elrelin.smt.remote10.R;
import jp.tpadsz.ihome.dialog.CustomDialog;

public class ThemeDisplayAct extends BaseActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener{
    private ImageButton btn_return, btn_setting;
    private ImageView dialog_img_title;
    private ViewPager vp_selected;

    private DisplayPreviewAdapter preview_adapter;

    // View元素集合
    private List<View> viewList;
    /**
     * Starts at 0, the first page shown, so confirming without swiping saves 0.
     */
    private int pager ;
    private boolean isOk = false;



    /**
     * 显示模式设置界面
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_theme_display);

        viewList = new ArrayList<>();
        // left
        RelativeLayout l_preview = new RelativeLayout(getApplicationContext());
        RelativeLayout.LayoutParams l_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // left layout add right-bt
        l_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        l_params.addRule(RelativeLayout.CENTER_VERTICAL);
        l_preview.setPadding(0, 0, 15, 0);

        ImageButton l_right_btn = new ImageButton(getApplicationContext());
        l_right_btn.setBackgroundColor(Color.TRANSPARENT);
        l_right_btn.setImageResource(R.drawable.ic_handler_button_rotate_normal);
        l_right_btn.setLayoutParams(l_params);
        l_preview.addView(l_right_btn);
        // left layout click listener
        l_right_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vp_selected.arrowScroll( View.FOCUS_FORWARD);
            }
        });

        // This params object is also used for the right page's preview image; it only carries size
        // and centering rules.
        RelativeLayout.LayoutParams l_r_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        l_r_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        ImageView l_color_preview = new ImageView(getApplicationContext());
        l_color_preview.setImageResource(R.drawable.ic_display_ctrl_linear_bg);
        l_color_preview.setLayoutParams(l_r_params);
        l_preview.addView(l_color_preview);
        viewList.add(l_preview);

        // right
        RelativeLayout r_preview = new RelativeLayout(getApplicationContext());
        RelativeLayout.LayoutParams r_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        r_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        r_params.addRule(RelativeLayout.CENTER_VERTICAL);
        // Mirrors the left page: padding on the left and the button at the left edge, which
        // scrolls back to the first page.
        r_preview.setPadding(15, 0, 0, 0);
        ImageButton r_left_btn = new ImageButton(getApplicationContext());
        r_left_btn.setBackgroundColor(Color.TRANSPARENT);
        r_left_btn.setImageResource(R.drawable.ic_handler_button_rotate_normal);
        r_left_btn.setLayoutParams(r_params);
        r_preview.addView(r_left_btn);

        r_left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vp_selected.arrowScroll( View.FOCUS_BACKWARD);
            }
        });

        ImageView r_color_preview = new ImageView(getApplicationContext());
        // The right page's preview depends on LightApp.USE_PWM.
        if (LightApp.USE_PWM)
            r_color_preview.setImageResource(R.drawable.ic_display_ctrl_map_bg);
        else
            r_color_preview.setImageResource(R.drawable.ic_display_ctrl_all_bg);
        r_color_preview.setLayoutParams(l_r_params);
        r_preview.addView(r_color_preview);

        viewList.add(r_preview);

        preview_adapter = new DisplayPreviewAdapter();
        vp_selected = (ViewPager) findViewById(R.id.vp_display_selected_preview);
        vp_selected.setAdapter(preview_adapter);
        // Page changes update pager, which showConfirm saves.
        vp_selected.setOnPageChangeListener(this);

        btn_setting = (ImageButton) findViewById(R.id.btn_display_setting);
        btn_setting.setOnClickListener(this);

        // Initial Display Settings Dialog
        buildDialog(R.layout.dialog_display_confirm);
    }

    /**
     * Add dialog-components
     * @param dialog
     */
    @Override
    protected void onCreateCustomDialog(CustomDialog dialog) {
        super.onCreateCustomDialog(dialog);

        dialog_img_title = (ImageView) dialog.findViewById(R.id.img_display_setting_tip);
    }

    /**
     * Click OK to trigger
     * @param dialog
     */
    @Override
    protected void onDialogConfirm(View dialog) {
        super.onDialogConfirm(dialog);

        showConfirm();
    }

    /**
     * Display Settings
     */
    void showEditor() {

        // showConfirm hides these buttons and swaps the image, so opening the dialog again has to
        // restore both.
        dialog_btn_cancel.setVisibility(View.VISIBLE);
        dialog_btn_confirm.setVisibility(View.VISIBLE);

        // Reset dialog image
        dialog_img_title.setImageResource(R.drawable.ic_display_setting_type);

        show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Confirm the selected display mode
     */
    void showConfirm() {
        // Only the dismissal and the move to the main screen wait 2000 ms; the image swap and the
        // save below run at once.
        post(new Runnable() {
            @Override
            public void run() {

                dismiss();

                // Set before MainController is started, so that screen can read it.
                MainController.isNeedCloseMenu = true;
                // Go to the main screen
                Intent intent = new Intent();
                intent.setClass(ThemeDisplayAct.this, MainController.class);
                startActivity(intent);
                ThemeDisplayAct.this.finish();
            }
        }, 2000);

        dialog_img_title.setImageResource(R.drawable.ic_display_setting_over);
        dialog_btn_cancel.setVisibility(View.GONE);
        dialog_btn_confirm.setVisibility(View.GONE);

        // Save the selected display mode
        save_display(pager);
    }

    @Override
    protected View inflateLayoutView() {

        // The action bar view is returned to the base class; only its return button is wired here,
        // and onClick routes it to finish.
        View actionbar = getLayoutInflater().inflate(R.layout.actionbar_layout_display, null);
        btn_return = (ImageButton) actionbar.findViewById(R.id.btn_display_reture);
        btn_return.setOnClickListener(this);

        return actionbar;
    }

    /**
     * Click the event
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_display_reture:
                finish();
                break;
            case R.id.btn_display_setting:
                showEditor();
                break;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        pager = i;
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Display template adapter
     */
    class DisplayPreviewAdapter extends PagerAdapter {
        /**
         * Keeps the default result, which reports every page as unchanged, so the two fixed pages
         * are never rebuilt.
         */
        @Override
        public int getItemPosition(Object Object) {
            return super.getItemPosition(Object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Pages are the two views built in onCreate; they are re-added and removed, never
            // recreated.
            container.addView(viewList.get(position));
            return viewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(viewList.get(position));
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity works because instantiateItem returns the page view itself.
            return arg0 == arg1;
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reconnects only when the static mesh connection flag is false; meshConnected closes the
        // progress dialog.
        if(!MeshService.connection_st)
        {
            showDialog(ThemeDisplayAct.this, "Connecting...");
            connectBleMesh();
        }

    }

    @Override
    public void meshConnected()
    {
        dismissDialog();
    }

}
