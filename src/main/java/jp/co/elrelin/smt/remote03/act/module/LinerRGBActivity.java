/*
 * Shows the side-lighting screen for one LightItem: a colour picker, a colour ball, a spot
 * brightness bar and on/off, spot and colour-loop buttons, and it sends mesh commands to the
 * item's devices. onCreate reads the type flags and the item from the launching bundle, raises
 * rgb_type from the devices' product codes, then builds views, the dialog and the picker listener
 * in that order. The picker and the seek bar both go through the same steps: turn the channels
 * stored in MainController into 4-bit side indexes scaled by the brightness rate, send them per
 * device, and save them to SharedPreferences. EventBus events flow the other way: device colour
 * reports set the picker, pointer syncs move the ball, and ping or response events reschedule the
 * runnables that run and close a refresh.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ypy.eventbus.EventBus;

import jp.co.elrelin.smt.remote03.act.view.ColorPicker;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.entity.RGBSyncEvent;
import jp.co.elrelin.smt.remote03.event.SideRgbEvent;
import jp.co.elrelin.smt.remote03.event.SyncPingEvent;
import jp.co.elrelin.smt.remote03.event.SyncResponseEvent;
import jp.co.elrelin.smt.remote03.utils.ColorBallControl;
import jp.co.elrelin.smt.remote03.utils.ColorControl;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.UtilDeviceFW;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

/**
 * Only the colour ball is registered as a touch target. Only the eight views wired in initView
 * reach onClick.
 */
public class LinerRGBActivity extends Activity implements View.OnTouchListener, View.OnClickListener {
    /**
     * Descending table where cSide_index[n] == 15 - n, so the value v sits at position 15 - v; for
     * example, value 3 is at position 12.
     */
    final static int[] cSide_index = {15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
    private String TAG = "LinerRGBActivity";
    private LinearLayout layout_night, layout_memory, layout_change_color, layout_spot_on, layout_spot_off, layout_to_rgb;
    private LinearLayout layout_loop_start, layout_loop_stop, layout_cct_control,layout_seek_spot;
    private LinearLayout layout_rgb_control; //控制RGB的布局
    private RelativeLayout layout_picker_circle;//HYBRIDの制御ディスク 発光ディスク
    private LinearLayout layout_picker_ring;//RGBの場合の発光リング
    /**
     * onCreate can raise this to 2 or 3 from the devices' product codes. initView picks the
     * visible layouts from it, and send_side_data and the group path of switch_spot_control send
     * nothing while it is 0.
     */
    private int rgb_type; //0  光色調整に使わない場合 1 光色調整  RGBなし　（HYBRID）2  光色調整 RGB 両立(HYBRID) 3 ceiling Side (linear)
    /**
     * Any nonzero value makes initView show the spot rows and bar again, even after rgb_type 1 has
     * hidden them.
     */
    private int spot_type; //0 スポット機能不備 1 スポット機能あり
    private SeekBar seek_item_operation_spot;//スポット(HYBRID専用)
    private ImageButton iv_color_change;//色変更 継続 モード
    private ImageButton iv_to_rgb, iv_spot_on, iv_spot_off, iv_switch_on, iv_switch_off, iv_color_loop_start, iv_color_loop_stop, iv_nightlight, iv_memory;
    private ImageView img_liner_refresh; //データ更新 （linear専用）
    private ColorPicker picker;  //RGB カラーチャート
    private SharedPreferences sp;
    private ProgressDialog progressDialog;
    private LightItem item;
    private ColorControl mColorControl;
    private ImageView mivColorBall, mivPointerBall;
    /**
     * All delayed work goes through this one handler: pointer bounds setup, refresh start and
     * refresh finish. Because of that, removeCallbacks on it can cancel or postpone a pending
     * step.
     */
    private Handler mHandler = new Handler();

    /**
     * The caller must put a Bundle under "bundle" holding "type", "type_side" and a Serializable
     * "item". Without that bundle, the reads below fail on null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liner_rgb);
        // Registered here and unregistered in onDestroy. While registered, the onEventMainThread
        // overloads receive RGBSyncEvent, SideRgbEvent, SyncResponseEvent and SyncPingEvent.
        EventBus.getDefault().register(this);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        rgb_type = bundle.getInt("type");
        spot_type = bundle.getInt("type_side");
        item = (LightItem) bundle.getSerializable("item");
        sp = getSharedPreferences("ble-light-sp", MODE_PRIVATE);
        // A spot device raises rgb_type to at least 2, and a side RGB device sets it to 3. A later
        // spot device cannot lower a 3, so with devices [RGB, Spot] the result is 3 in either
        // order.
        for (LightItem.LightDevice device : item.getDevices()) {
            if (UtilDeviceFW.isCeilingSideSpot((byte) device.product_code)) {
                if (rgb_type < 2) {
                    rgb_type = 2;
                }
            }
            if (UtilDeviceFW.isCeilingSideRGB((byte) device.product_code)) {
                rgb_type = 3;
            }
        }
        LogUtil.e(TAG, "RGB_TYPE : " + rgb_type);
        // initView must run before rgbControl because it assigns picker. initDialog must run
        // before any refresh click calls progressDialog.show().
        initView();
        initDialog();
        rgbControl();
    }

    private void initDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Updates the bean's rgb array in place. It then writes "r:g:b:k" (for example 255,0,0,40
     * becomes "255:0:0:40") under "<address>:rgb" and under the shared key "rgb", so the last
     * device saved wins that shared key. commit() writes synchronously on the calling thread.
     */
    private void save_rgb(DeviceBean deviceBean, int r, int g, int b, int k) {
        deviceBean.rgb[0] = r;
        deviceBean.rgb[1] = g;
        deviceBean.rgb[2] = b;
        deviceBean.rgb[3] = k;
        String key = deviceBean.getBtAddrStr() + ":rgb";
        String rgb = String.format("%d:%d:%d:%d", r, g, b, k);
        sp.edit().putString(key, rgb).commit();
        sp.edit().putString("rgb", rgb).commit();
        LogUtil.d("Linear",deviceBean.getBtAddrStr() + " " + r + " " + g + " " + b + " " + k);
    }

    private void rgbControl() {
        // The listener ignores the color argument and reads picker.getColor() again. That method
        // returns a packed ARGB int, unpacked below with shifts and masks.
        picker.setOnColorUpChangedListener(new ColorPicker.OnColorUpChangedListener() {
            @Override
            public void onColorUpChanged(int color) {
                LogUtil.e(TAG,picker.getColor() +"");
                int r = (picker.getColor() >> 16) & 0xFF;
                // The channels are kept in MainController so that send_side_data can resend the
                // same colour when only the brightness changes.
                MainController.rgb_r = r;
                int g = (picker.getColor() >> 8) & 0xFF;
                MainController.rgb_g = g;
                int b = picker.getColor() & 0xFF;
                MainController.rgb_b = b;
                LogUtil.e(TAG, "picker color : " + Color.rgb(r, g, b));
                int[] rgbArray = new int[3];
                // Each 0–255 channel becomes an inverted 4-bit index. For example, 255 gives
                // 15-15=0, 128 gives 15-8=7 and 0 gives 15. getSideIndexPos then scales each index
                // by the current brightness rate.
                int[] arr = {15-(int)(MainController.rgb_r/16.0f),15-(int)(MainController.rgb_g/16.0f),15-(int)(MainController.rgb_b/16.0f)};
                LogUtil.e(TAG,"rgb == >> " + arr[0] + " " + arr[1] + " " + arr[2] + " light -- " + MainController.rgb_rate);
                rgbArray[0] = getSideIndexPos(arr[0],MainController.rgb_rate);
                rgbArray[1] = getSideIndexPos(arr[1],MainController.rgb_rate);
                rgbArray[2] = getSideIndexPos(arr[2],MainController.rgb_rate);
                LogUtil.e(TAG, "rgbArray[0] -- " + rgbArray[0] + " rgbArray[1] -- " + rgbArray[1] + " arr[2] -- " + arr[2]);
                // Only devices with rgb_flag 2 or 3 get per-device commands. Group -1 is matched
                // to mesh list entries by Bluetooth address string. Any other group matches every
                // mesh entry in that group whose product code is side RGB, and each match is sent
                // the indexes and saved with rate_save as the fourth value.
                for (LightItem.LightDevice device : item.getDevices()) {
                    LogUtil.e("Linear", "rgb_flag = " + device.rgb_flag + "group: " + device.group_id);
                     //单个控制
                    if (device.rgb_flag == 2 || device.rgb_flag == 3) {
                        if (device.group_id == -1) {
                            for (int j = 0; j < MeshService.getInstance().API_get_list().size(); j++) {
                                if (MeshService.getInstance().API_get_list().get(j).getBtAddrStr().equals(device.getMac())) {
                                    LogUtil.e("Linear","RGB  -- 1");
                                    ControllerAct.setlight_side_rgb_memory(MeshService.getInstance().API_get_list().get(j),
                                            (byte) rgbArray[0], (byte) rgbArray[1],(byte) rgbArray[2]);
                                    save_rgb(MeshService.getInstance().API_get_list().get(j),MainController.rgb_r,MainController.rgb_g,MainController.rgb_b,
                                            MainController.rate_save);
                                }
                            }
                        } else {
                            for (int m = 0; m < MeshService.getInstance().API_get_list().size(); m++) {
                                if (MeshService.getInstance().API_get_list().get(m).groupId == device.group_id) {
                                    if (UtilDeviceFW.isCeilingSideRGB((byte) MeshService.getInstance().API_get_list().get(m).productId)) {
                                        LogUtil.e("Linear","RGB  -- 2");
                                        ControllerAct.setlight_side_rgb_memory(MeshService.getInstance().API_get_list().get(m),
                                                (byte)rgbArray[0],(byte)rgbArray[1],(byte)rgbArray[2]);
                                        save_rgb(MeshService.getInstance().API_get_list().get(m),MainController.rgb_r,MainController.rgb_g,MainController.rgb_b,
                                                MainController.rate_save);
                                    }
                                }
                            }
                        }
                    }

                }
                // rgb_data places the colour on six 19-wide segments from 1786 to 1900, with
                // integer division. For example, r=255, g=128, b=0 gives 1786 + 2432/255 = 1795.
                // The blocks run in order and later ones overwrite earlier ones, so white
                // (255,255,255) ends at 1862+19 = 1881. A colour with only one nonzero channel
                // below 255, such as (200,0,0), leaves 0.
                int rgb_data = 0;
                if(r != 0 && g !=0){
                    if( r == 255) //0 - 255 ：  1786 - 1805
                        rgb_data = 1786 + 19 * g / 255;
                    else if(g == 255) //255 - 0 ： 1805 - 1824
                        rgb_data = 1805 + 19 * (255 -r) / 255;
                }

                if (g != 0 && b != 0){
                    if( g == 255) //0 - 255 ： 1824 - 1843
                        rgb_data = 1824 + 19 * b / 255;
                    else if( b == 255) //255 - 0 ： 1843 - 1862
                        rgb_data = 1843 + 19 * (255 -g) / 255;
                }

                if (b !=0 && r !=0){
                    if( b == 255) //0 - 255 ： 1862 - 1881
                        rgb_data = 1862 + 19 * r / 255;
                    else if( r == 255)  //255 - 0 ： 1881 - 1900
                        rgb_data = 1881 + 19 * (255 -b) / 255;
                }

                // Pure primaries are handled after the blocks above because they have two zero
                // channels and none of those blocks assign them.
                if(r == 255 && g == 0 && b == 0){ //赤
                    rgb_data = 1786;
                } else if(r==0 && g==255 && b==0){ //緑
                    rgb_data = 1824;
                } else if (r==0 && g==0 && b==255){//青
                    rgb_data = 1862;
                }

                // Sent once per device with that device's group_id as stored, including -1, so a
                // group shared by several devices receives the value several times.
                for (LightItem.LightDevice device : item.getDevices()) {
                    ControllerAct.send_group_rgb(rgb_data, 6, device.group_id);
                }
                LogUtil.e("Linear","RGB  -- 3");
            }
        });
    }


    /**
     * Binds the views, routes eight of them to onClick, and sets up the colour ball control. It
     * then shows or hides layouts according to rgb_type and spot_type.
     */
    private void initView() {
        layout_night = (LinearLayout) findViewById(R.id.linearLayout_nightlight);
        layout_memory = (LinearLayout) findViewById(R.id.linearLayout_memory);
        layout_change_color = (LinearLayout) findViewById(R.id.linearLayout_change_color);
        layout_spot_on = (LinearLayout) findViewById(R.id.linearLayout_spot_on);
        layout_spot_off = (LinearLayout) findViewById(R.id.linearLayout_spot_off);
        layout_loop_start = (LinearLayout) findViewById(R.id.linearLayout_loop_start);
        layout_loop_stop = (LinearLayout) findViewById(R.id.linearLayout_loop_stop);
        layout_to_rgb = (LinearLayout) findViewById(R.id.linearLayout_jump_rgb);
        layout_cct_control = (LinearLayout) findViewById(R.id.layout_cct_control);
        layout_rgb_control = (LinearLayout) findViewById(R.id.layout_rgb_control); //大RGBの制御ディスク

        layout_seek_spot=(LinearLayout)findViewById(R.id.layout_seek_spot);



        iv_to_rgb = (ImageButton) findViewById(R.id.iv_to_rgb);
        iv_color_change = (ImageButton) findViewById(R.id.btn_operation_expand_func_change_color);
        iv_spot_on = (ImageButton) findViewById(R.id.btn_operation_expand_func_spot_on);
        iv_spot_off = (ImageButton) findViewById(R.id.btn_operation_expand_func_spot_off);
        iv_switch_on = (ImageButton) findViewById(R.id.btn_operation_expand_func_switch_on);//点灯
        iv_switch_off = (ImageButton) findViewById(R.id.btn_operation_expand_func_switch_off);//滅灯
        iv_color_loop_start = (ImageButton) findViewById(R.id.iv_loop_start);
        iv_color_loop_stop = (ImageButton) findViewById(R.id.iv_loop_stop);
        iv_nightlight = (ImageButton) findViewById(R.id.btn_operation_expand_func_nightlight);
        iv_memory = (ImageButton) findViewById(R.id.btn_operation_expand_func_memory);

        img_liner_refresh=(ImageView)findViewById(R.id.img_liner_refresh);
        seek_item_operation_spot = (SeekBar) findViewById(R.id.seek_item_operation_spot);


        iv_to_rgb.setOnClickListener(this);
        iv_spot_on.setOnClickListener(this);
        iv_spot_off.setOnClickListener(this);
        iv_switch_on.setOnClickListener(this);
        iv_switch_off.setOnClickListener(this);
        iv_color_loop_start.setOnClickListener(this);
        iv_color_loop_stop.setOnClickListener(this);
        img_liner_refresh.setOnClickListener(this);


        iv_to_rgb.setBackgroundResource(R.drawable.selector_rgb_back);


        //大RGBの制御ディスク
        layout_picker_ring = (LinearLayout) findViewById(R.id.layout_picker_ring);
        layout_picker_circle = (RelativeLayout) findViewById(R.id.layout_picker_circle);
        picker = (ColorPicker) findViewById(R.id.picker_linear);
        picker.setShowOldCenterColor(false);
        mivColorBall = (ImageView) findViewById(R.id.ivColorBall);
        mivPointerBall = (ImageView) findViewById(R.id.ivPointerBall);
        mivColorBall.setOnTouchListener(this);
        // moveActionBall is already set at this point. Field initializers run when the activity
        // object is constructed, before onCreate, even though the field is declared further down.
        mColorControl= new ColorBallControl(mivPointerBall, mivColorBall, moveActionBall);
        // initRect runs 500 ms later on the main thread rather than straight away, after the first
        // layout pass has normally finished.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mColorControl.initRect();
            }
        }, 500);
        // Visibility by rgb_type: 1 hides the spot rows, the spot bar and the ring; 2 hides the
        // ring and shows the circle; 3 hides the circle; 0 keeps the layout defaults. The
        // spot_type check runs afterwards, so it can show the spot rows again.
        layout_cct_control.setVisibility(View.GONE);//不用cct モードの制御
        if (rgb_type == 1) {
            layout_spot_on.setVisibility(View.GONE);
            layout_spot_off.setVisibility(View.GONE);
            layout_seek_spot.setVisibility(View.GONE);
            layout_picker_ring.setVisibility(View.GONE);  //大RGBの制御ディスク
        } else if (rgb_type == 2) {
            layout_picker_ring.setVisibility(View.GONE); //大RGBの制御ディスク
            layout_picker_circle.setVisibility(View.VISIBLE); //大RGBの制御ディスク
        } else if (rgb_type == 3) {
            layout_picker_circle.setVisibility(View.GONE); //大RGBの制御ディスク
        }
        if (spot_type != 0) {
            layout_spot_on.setVisibility(View.VISIBLE);
            layout_spot_off.setVisibility(View.VISIBLE);
            layout_seek_spot.setVisibility(View.VISIBLE);
        }
        seek_item_operation_spot.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Sends only when the finger lifts, once per drag. The stored spot progress is the bar
            // value divided by 5 with integer division, so 57 becomes 11.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                send_side_data(item, seekBar.getProgress());
                item.setSpot_progress(seekBar.getProgress() / 5);
            }
        });

    }

    /**
     * 获取siderindex如果接近的支持范围内的index选择一个近似的
     * @param i
     * @param rate
     * @return
     */
    public int getSideIndexPos(int i,float rate) {
        // Finds the position of i in the table (15 - i), multiplies it by rate, truncates, and
        // returns the table value at that position. For example, i=0 with rate 0.5 gives position
        // 15, then 7.5, then 7, and returns 8. A rate of 1.0 returns i unchanged. An i outside
        // 0–15 leaves last at 15 and returns 0.
        int last = cSide_index.length - 1;
        for(int index = 0;index < cSide_index.length;index++){
            if (i == cSide_index[index]) {
                float scaled = index * rate;
                LogUtil.e(TAG, " ==>> " + scaled);
                last = (int) scaled;
            }
        }
        return cSide_index[last];
    }


    /**
     * 对颜色选择颜色记忆
     *
     * @param i
     * @return
     */
    public int getSide_RGB(int i) {
        // Works roughly in reverse of getSideIndexPos. A value not in the table counts as position
        // 0. The position is divided by MainController.rgb_rate, and a fraction between k and k+1
        // for k up to 16 is raised to k+1. The result is then capped at 15. For example, i=8 with
        // rate 0.5 gives position 7, then exactly 14, and returns 1. i=8 with rate 0.3 gives 23.3,
        // which is capped to 15 and returns 0.
        int index = 0;
        for (int j = 0; j < cSide_index.length; j++) {
            if (i == cSide_index[j]) {
                index = j;
            }
        }
        float scaled = index / MainController.rgb_rate;
        for (int k = 0; k <= 16; k++) {
            if (scaled > k && scaled < (k+1)) {
                scaled = k + 1;
            }
        }
        LogUtil.e(TAG, " ==>>== i " + scaled);
        return cSide_index[Math.min((int) scaled, cSide_index.length - 1)];

    }

    /**
     * Forwards every event on the colour ball to the control and returns true, so the ball
     * consumes the whole gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mColorControl != null)
            mColorControl.onTouch(event);
        return true;
    }

    /**
     * Switch-on also marks the item as lit, while switch-off only calls back. The spot-off button
     * passes isOff=true and spot-on passes false. Going back to RGB posts the item on EventBus and
     * finishes this screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_operation_expand_func_switch_on:
                if (MainController.getInstance() != null) {
                    MainController.getInstance().onSwitchCallback(item, true);
                    item.setLight_liner_onoff(true);
                }
                break;
            case R.id.btn_operation_expand_func_switch_off:
                if (MainController.getInstance() != null) {
                    MainController.getInstance().onSwitchCallback(item, false);
                }
                break;
            case R.id.btn_operation_expand_func_spot_off:
                switch_spot_control(item, true);
                break;
            case R.id.btn_operation_expand_func_spot_on:
                switch_spot_control(item, false);
                break;
            case R.id.iv_loop_start:
                color_loop_control(item, true);
                item.setLight_liner_onoff(true);
                break;
            case R.id.iv_loop_stop:
                color_loop_control(item, false);
                break;
            case R.id.iv_to_rgb:
                EventBus.getDefault().post(item);
                this.finish();
                break;

           //Lightの更新
            case R.id.img_liner_refresh:
                // The dialog is widened to 90% of the screen width after show(), because
                // getWindow() attributes are set on the shown window. For example, 1080 px gives
                // 972. isSync_Rgb stays true until sync_finish_runnable runs.
                progressDialog.show();
                Window progressDialogWindow = progressDialog.getWindow();
                WindowManager.LayoutParams params = progressDialogWindow.getAttributes();
                params.width = ScreenUtils.getScreenSize(this)[0]*9/10;
                progressDialogWindow.setAttributes(params);
                Constant.isSync_Rgb = true;

                // A full resync is needed if any selected bean in one of the item's groups has 0
                // as the first byte of its virtual address. The break leaves only the inner loop.
                boolean isNeedSync = false;
                for (LightItem.LightDevice device : item.getDevices()) {
                    for (DeviceBean bean : MeshService.selected_list) {
                        if (device.group_id == bean.groupId) {
                            if (bean.getvAddr()[0] == 0) {
                                isNeedSync = true;
                                break;
                            }
                        }
                    }
                }

                // The resync path clears the mesh list and pings all devices. sync_start_runnable
                // then follows after 1 s, or 500 ms after the last SyncPingEvent. Otherwise,
                // status is requested straight away and the dialog closes after 1 s unless a
                // SyncResponseEvent postpones it.
                if (isNeedSync) {
                    MeshService.getInstance().API_get_list().clear();
                    MeshService.getInstance().API_ping_all();
                    mHandler.postDelayed(sync_start_runnable,1000);
                } else {
                    for (LightItem.LightDevice device : item.getDevices()) {
                        for (DeviceBean bean : MeshService.selected_list) {
                            if (device.group_id == bean.groupId) {
                                ControllerAct.get_light_status(bean.getvAddr());
                            }
                        }
                    }
                    mHandler.postDelayed(sync_finish_runnable,1000);
                }
        }
    }

    /**
     * 根据亮度调整颜色
     *
     * @param item
     * @param progress
     */
    private void send_side_data(LightItem item, int progress) {
        // A progress of 0 is stored as rate 0.01 and rate_save 1, so the rate is never zero. For
        // example, progress 40 gives rate 0.4 and rate_save 40. The colour indexes are rebuilt
        // from the channels stored by the picker listener.
        if (rgb_type != 0) {
            if (progress != 0) {
                MainController.rgb_rate = progress / 100f;
                MainController.rate_save = progress;
            } else {
                MainController.rgb_rate = 0.01f;
                MainController.rate_save = 1;
            }
            int[] rgbArray = new int[3];
            int[] arr = {15-(int)(MainController.rgb_r/16.0f),15-(int)(MainController.rgb_g/16.0f),15-(int)(MainController.rgb_b/16.0f)};
            rgbArray[0] = getSideIndexPos(arr[0],MainController.rgb_rate);
            rgbArray[1] = getSideIndexPos(arr[1],MainController.rgb_rate);
            rgbArray[2] = getSideIndexPos(arr[2],MainController.rgb_rate);

            LogUtil.e("Linear","rgb " + MainController.rgb_r  + " " + MainController.rgb_g + " " + MainController.rgb_b + " rate" + MainController.rgb_rate
            + "arr " + rgbArray[0] + " "  + rgbArray[1] + " " + rgbArray[2]
            );

            //如果是这个状态比较特殊也要改变  根据device 的 状态判断
            for (LightItem.LightDevice deviceBean : item.getDevices()) {
               LogUtil.d("Linear","device -- " + deviceBean.getMac());
                for (int j = 0; j < MeshService.getInstance().API_get_list().size(); j++) {
                    if (MeshService.getInstance().API_get_list().get(j).groupId == deviceBean.group_id) {
                        if (UtilDeviceFW.isCeilingSideRGB((byte) MeshService.getInstance().API_get_list().get(j).productId)) { //RGB陽の小シール不具合

                            ControllerAct.setlight_side_rgb_memory(MeshService.getInstance().API_get_list().get(j), (byte) rgbArray[0],(byte)rgbArray[1],(byte)rgbArray[2]);
                            save_rgb(MeshService.getInstance().API_get_list().get(j),MainController.rgb_r,MainController.rgb_g,MainController.rgb_b,
                                    MainController.rate_save);

                        } else if (UtilDeviceFW.isCeilingSideSpot((byte) MeshService.getInstance().API_get_list().get(j).productId)) { //SPOTだ

                            if (Constant.isNeedPingState) {//未接続
                                // The spot level is (100 - progress) / 11 with integer division:
                                // progress 100 gives 0, 40 gives 5 and 0 gives 9.
                                ControllerAct.setlight_spot(MeshService.getInstance().API_get_list().get(j).getvAddr(), (100 - progress) / 11);
                            }
                        }
                    }
                }
            }


            //----------------------------因为处理完ok 应该去单个处理 再去广播处理  要不然不会被单个的处理给后事--------------------------------------------------------
            if (!Constant.isNeedPingState && rgb_type != 0) {
                for (LightItem.LightDevice device : item.getDevices()) {
                    // A device with group 0xff and product code 0xf is addressed directly by its
                    // virtual address. Every other device gets a group spot command, and its group
                    // is added to the side group mask.
                    if (device.group_id == 0xff) {
                        if (device.product_code == 0xf) {
                            ControllerAct.setlight_spot(device.getvAddr(), (100 - progress) / 11);
                        } else {
                            ControllerAct.sendgroup_spot(device.group_id, (100 - progress) / 11);
                            MeshService.insert_group_mask_side(device.group_id);
                        }
                    } else {
                        ControllerAct.sendgroup_spot(device.group_id, (100 - progress) / 11);
                        MeshService.insert_group_mask_side(device.group_id);
                    }
                }
            }
        }
    }



    /**
     * spotライトをコントロール
     *
     * @param item
     * @param isOff
     */
    public void switch_spot_control(LightItem item, boolean isOff) {
        // A null item does nothing. Both paths read getDevices().get(0), so the item must hold at
        // least one device. The commands take !isOff as their on flag.
        if (item != null) {
            if (item.getDevices().get(0).group_id == 255 && item.getDevices().get(0).product_code == 15) { //个人操作

                //如果是单个填写的是设备的地址
                if (item.getDevices().get(0).side_flag == 2 || item.getDevices().get(0).side_flag == 3) { // RGB
                    for (int j = 0; j < MeshService.getInstance().API_get_list().size(); j++) {
                        if (MeshService.getInstance().API_get_list().get(j).getBtAddrStr().equals(item.getDevices().get(0).getMac())) {
                            ControllerAct.setlight_side_rgb_on_off_memory(MeshService.getInstance().API_get_list().get(j), !isOff);
                        }
                    }
                }
                if (item.getDevices().get(0).side_flag == 1 || item.getDevices().get(0).side_flag == 3) { // SPOT
                    ControllerAct.setlight_spot_on_off(item.getDevices().get(0).getvAddr(),!isOff);
                }

            } else {
                // Every mesh entry sharing a group with one of the item's devices is checked. Side
                // RGB entries always get the memory on/off command, while spot entries get it only
                // when isNeedPingState is true.
                if (rgb_type != 0) {
                    for (int j = 0; j < MeshService.getInstance().API_get_list().size(); j++) {
                        LogUtil.d(TAG,"list " + MeshService.getInstance().API_get_list().get(j).groupId + "group: " +item.getDevices().get(0).group_id);
                        for (LightItem.LightDevice deviceBean : item.getDevices()) {
                            if (MeshService.getInstance().API_get_list().get(j).groupId == deviceBean.group_id) {

                                if (UtilDeviceFW.isCeilingSideRGB((byte) MeshService.getInstance().API_get_list().get(j).productId)) { //RGB陽の小シール不具合

                                    ControllerAct.setlight_side_rgb_on_off_memory(MeshService.getInstance().API_get_list().get(j), !isOff);

                                } else if (UtilDeviceFW.isCeilingSideSpot((byte) MeshService.getInstance().API_get_list().get(j).productId)) { //SPOTだ
                                    if (Constant.isNeedPingState) {//未接続
                                        ControllerAct.setlight_spot_on_off(MeshService.getInstance().API_get_list().get(j).getvAddr(), !isOff);
                                    }
                                }
                            }
                        }
                    }
                }
                // When isNeedPingState is false, each device's group gets a broadcast. The first
                // argument is 0x50 for on and -96 for off, with 0xc2 as the third argument.
                if (!Constant.isNeedPingState && rgb_type != 0) {
                    for (LightItem.LightDevice device : item.getDevices()) {

                        if (!isOff) {
                            MeshService.sendGroup_new_side(0x50, 0, 0xc2, device.group_id);
                        } else {
                            MeshService.sendGroup_new_side(-96, 0, 0xc2, device.group_id);
                        }
                    }
                }
            }
        }
    }

    /**
     * 一键调色功能
     *
     * @param item
     * @param isOpen
     */
    public void color_loop_control(LightItem item, boolean isOpen) {
        // Group -1 devices are sent two single-device loop commands to their virtual address.
        // Grouped devices get a group loop command, and their group is added to the mask. Two
        // broadcasts follow, one using 0xc2 and one using 0xb5. Between them, every grouped device
        // is sent its group loop command a second time.
        for (LightItem.LightDevice deviceBean : item.getDevices()) {
            if (deviceBean.group_id == -1) { //个人的
                ControllerAct.setlight_side_rgb_loop_on_off(deviceBean.getvAddr(),isOpen);
                ControllerAct.send_single_rgb_loop(isOpen, deviceBean.getvAddr());
            } else { //本当の群
                ControllerAct.sendgroup_rgb_loop_on_off(deviceBean.group_id, isOpen);
                MeshService.insert_group_mask(deviceBean.group_id);
            }
        }
        //第一次补发
        if (isOpen) {
            MeshService.sendGroup_new(-86, -86, 0x0c2);
        } else {
            MeshService.sendGroup_new(-69, -69, 0x0c2);
        }

        //添加了联动了
        for (LightItem.LightDevice device : item.getDevices()) {
            if (device.group_id != -1) {
                ControllerAct.send_group_rgb_loop(isOpen,device.group_id);
                MeshService.insert_group_mask(device.group_id);
            }
        }

        //第二次补发
        if (isOpen) {
            MeshService.sendGroup_new(0x00, 0x01, 0xb5);
        } else {
            MeshService.sendGroup_new(0x00, 0x00, 0xb5);
        }

    }

    /**
     * 按钮响应
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back posts the item on EventBus and returns true, so the key is consumed and this method
        // does not call finish().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EventBus.getDefault().post(item);
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }



    public void onEventMainThread(RGBSyncEvent event) {
        int px = event.getPx();
        double k = event.getAngleF();
        double angle = 0;
        double mPointerWidthHalf = 0;
        double pointerY = 0;
        float pyy = 0;
        float pxx = 0;
        // All four branches work out to x = cx + px·sin k and y = cy − px·cos k, with k in degrees
        // measured clockwise from straight up. Each branch truncates its angle to whole degrees.
        // For example, k=0 puts the pointer px above the centre and k=90 puts it px to the right.
        // A k outside [0, 360) leaves (0, 0).
        if (k >= 0 && k < 90) {//第一象限 p2 p0 p1
            angle = ((int) (90 - k)) * Math.PI / 180;
            mPointerWidthHalf = Math.cos(angle) * px;
            pointerY = Math.sin(angle) * px;
            pxx = (float) (mColorControl.getCenterX() + mPointerWidthHalf);
            pyy = (float) (mColorControl.getCenterY() - pointerY);

        } else if (k >= 90 && k < 180) { //第二象限 3 1 0
            angle = ((int) (180 - k)) * Math.PI / 180;
            mPointerWidthHalf = Math.sin(angle) * px;
            pointerY = Math.cos(angle) * px;
            pxx = (float) (mColorControl.getCenterX() + mPointerWidthHalf);
            pyy = (float) (mColorControl.getCenterY() + pointerY);
        } else if (k >= 180 && k < 270) { //第三象限  4 p3 p1
            angle = ((int) (270 - k)) * Math.PI / 180;
            mPointerWidthHalf = Math.cos(angle) * px;
            pointerY = Math.sin(angle) * px;
            pxx = (float) (mColorControl.getCenterX() - mPointerWidthHalf);
            pyy = (float) (mColorControl.getCenterY() + pointerY);
        } else if (k >= 270 && k < 360) { //第四象限 2 1 3
            angle = ((int) (360 - k)) * Math.PI / 180;
            mPointerWidthHalf = Math.sin(angle) * px;
            pointerY = Math.cos(angle) * px;
            pxx = (float) (mColorControl.getCenterX() - mPointerWidthHalf);
            pyy = (float) (mColorControl.getCenterY() - pointerY);
        }
        LogUtil.e("RGBAct", "angle : " + angle);
        LogUtil.e("RGBAct ", "x  =  " + mPointerWidthHalf + "  y = " + pointerY);
        LogUtil.e("RGBAct ", "pxx  =  " + pxx + "  pyy = " + pyy);
        mColorControl.movePointer(pxx, pyy);
    }

    /**
     * Each ball move is sent once per device, to that device's group, with the coordinates
     * truncated to int. syncPointer is an empty callback.
     */
    protected ColorControl.IFMoveAction moveActionBall = new ColorControl.IFMoveAction() {
        @Override
        public void onAction(float x, float y) {

            if (item != null) {
                for (int i = 0; i < item.getDevices().size(); i++) {
                     MeshService.getInstance().sendRGBdataByBall(item.getDevices().get(i).group_id, (int) x, (int) y);
                }
            }
        }

        @Override
        public void syncPointer(float x, float y, Rect bound) {

        }
    };
    /**
     * @param event
     */
    public void onEventMainThread(SideRgbEvent event) {
        // Converts the reported 4-bit channel values into a picker colour. getSide_RGB first
        // undoes the brightness scaling, then getSide_RGB2 maps the result to 0–255. For example,
        // r=8 at rate 0.5 gives 1, then (15-1)*17 = 238.
        LogUtil.e(TAG,"onEventMainThread -- SideRgbEvent "  );
        int red = event.getR();
        int green = event.getG();
        int blue = event.getB();

        red = getSide_RGB(red);
        green = getSide_RGB(green);
        blue = getSide_RGB(blue);

        red = getSide_RGB2(red);
        green = getSide_RGB2(green);
        blue = getSide_RGB2(blue);
        int color = Color.rgb(red,green,blue);
        picker.setColor(color);
    }


    public void onEventMainThread(SyncResponseEvent event) {//这边同步数据
        // Each response moves the dialog close to 500 ms later, so the dialog stays up while
        // responses keep arriving less than 500 ms apart.
        mHandler.removeCallbacks(sync_finish_runnable);
        mHandler.postDelayed(sync_finish_runnable,500);
    }

    private Runnable sync_start_runnable = new Runnable() {
        @Override
        public void run() {
            // After the device sync, this asks every selected bean in the item's groups for its
            // status. It then replaces any pending finish with one 1 s later.
            MainController.syncDevice();
            //尽快同步 这边开启
            for (LightItem.LightDevice item_device : item.getDevices()) {
                for (DeviceBean bean : MeshService.selected_list) {
                    if (item_device.group_id == bean.groupId) {
                        ControllerAct.get_light_status(bean.getvAddr());
                    }
                }
            }
            mHandler.removeCallbacks(sync_finish_runnable);
            mHandler.postDelayed(sync_finish_runnable,1000);
        }
    };

    private Runnable sync_finish_runnable = new Runnable() {
        @Override
        public void run() {
            // Ends a refresh started by the refresh button and clears the sync flag set there.
            progressDialog.dismiss();
            Constant.isSync_Rgb = false;
        }
    };

    public void onEventMainThread(SyncPingEvent event) {
        // Each ping pushes the sync start back to 500 ms after the latest ping, so it runs once
        // the pings stop.
        mHandler.removeCallbacks(sync_start_runnable);
        mHandler.postDelayed(sync_start_runnable,500);
    }
    /**
     * 根据索引计算颜色值
     * @param i
     * @return
     */
    public int getSide_RGB2(int i) {
        // Maps a 4-bit value onto 0–255 in reverse, using 17 = 255/15 as the step: 0 gives 255, 3
        // gives 204 and 15 gives 0.
        int index = 15-i;
            float scaled = index * 17;

        return ((int) scaled);
    }

}
