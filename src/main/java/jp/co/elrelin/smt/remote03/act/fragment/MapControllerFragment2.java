/*
 * Fragment for a map of light items: dragging an item's point sets its colour from the horizontal
 * position and its brightness from the vertical one, and the item's lights get mesh commands
 * through ControllerAct and MeshService. The host passes items to onRefresh, which drops empty
 * items and items whose group is already listed, then hands the rest to MapControllerView. View
 * callbacks set the focused item, shape the function panel and send commands; buttons, the colour
 * picker, the colour ball and the spot seek bar send more. Static fields in MainController and
 * here hold shared colour and group state, and a static Handler runs delayed flag resets. onAttach
 * must run before onCreateView, because the views call into the host stored there.
 */
package jp.co.elrelin.smt.remote03.act.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.BottomSlideDialog;
import jp.co.elrelin.smt.remote03.act.adapter.GroupSelectAdapter;
import jp.co.elrelin.smt.remote03.act.module.ControllerAct;
import jp.co.elrelin.smt.remote03.act.module.LinerRGBActivity;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.act.view.ColorPicker;
import jp.co.elrelin.smt.remote03.act.view.ItemPoint;
import jp.co.elrelin.smt.remote03.act.view.MapControllerView;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.entity.LightItem.LightDevice;
import jp.co.elrelin.smt.remote03.event.SyncPingEvent;
import jp.co.elrelin.smt.remote03.event.SyncResponseEvent;
import jp.co.elrelin.smt.remote03.utils.ColorBallControl;
import jp.co.elrelin.smt.remote03.utils.ColorControl;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.Define;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.UtilDeviceFW;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

/**
 * Implements every listener itself, so one onClick switch handles all function buttons, and
 * MapControllerView reports focus, drag, merge and dialog requests through the
 * OnItemUpdateListener methods below.
 */
public class MapControllerFragment2 extends ControllerFragment implements MapControllerView.OnItemUpdateListener,
        View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

    private static final String TAG = "MapControllerFragment";
    /**
     * Group of the focused item's first device; onItemPointLostFocus resets it to 255 when focus
     * is lost. Being static, it is shared by every instance.
     */
    public static int group_id = 255;
    private SharedPreferences sp;
    private MapControllerView ble_ctl_view;
    private ImageView img_indicate;
    private View layout_func;
    private View layout_seek_spot;
    private TextView txt_name;
    /**
     * Null whenever no point has focus; the button handlers and listeners check it before sending.
     */
    private LightItem curr_item;
    /**
     * Last non-null focused item, kept after focus is lost, so color_loop_control still has a
     * target then.
     */
    private LightItem curr_item_temp;
    private List<LightItem> mItems;
    private ImageButton imgbtn_all, imgbtn_sel_609_all;
    private ImageButton imgbtn_map_controller_reconnect, iv_to_rgb, iv_color_change, iv_spot_on, iv_spot_off, iv_switch_on,
            iv_switch_off, iv_color_loop_start, iv_color_loop_stop, iv_nightlight, iv_memory, iv_beam_mid, iv_beam_wide;
    private LinearLayout ll_title, layout_night, layout_memory, layout_loop_start, layout_loop_stop, layout_to_rgb,
            layout_change_color, layout_spot_on, layout_spot_off, layout_beam_mid, layout_beam_wide;
    private MainController mAct;
    private ImageView img_menu, img_select;
    private BottomSlideDialog selectDialog;
    /**
     * Static so the static runnables can post through it; onCreateView replaces it, and later
     * posts use whichever Handler was set last.
     */
    private static Handler mHandler = new Handler();
    private ColorPicker picker;
    private RelativeLayout layout_picker_circle;
    private SeekBar seek_spot;
    private boolean recv_from_other_group = false;
    private boolean loop_switch_flag = true;
    /**
     * Combined flags of the focused item's devices, worked out in onItemPointFocus: 3 beats 1 or 2
     * for rgb_flag and spot_flag, and beam_flag is 1 if any device has it.
     */
    int rgb_flag = 0;
    int spot_flag = 0;
    int beam_flag = 0;
    /**
     * Mode string of the last device of the focused item; for product code 0x0F, "00" and "10"
     * hide some buttons in onItemPointFocus.
     */
    private String Lc_615_mode = "11";

    /**
     * Stores the values in the bean's rgb array and saves them under "<address>:rgb" as
     * "r:g:b:rate"; commit writes at once, before the method returns. Example: 255, 128, 0, 50
     * saves "255:128:0:50".
     */
    private void save_rgb(DeviceBean db, int r, int g, int b, int rate) {
        db.rgb[0] = r;
        db.rgb[1] = g;
        db.rgb[2] = b;
        db.rgb[3] = rate;
        String id = db.getBtAddrStr() + ":rgb";
        String data = String.format("%d:%d:%d:%d", r, g, b, rate);
        sp.edit().putString(id, data).commit();
        LogUtil.d(TAG, db.getBtAddrStr() + " " + r + " " + g + " " + b + " " + rate);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity == null) {
            return;
        }
        // The host must be a MainController or the cast throws; save_rgb depends on the
        // preferences opened next.
        mAct = (MainController) activity;
        mAct.setSceneLayout();
        sp = mAct.getSharedPreferences("ble-light-sp", Activity.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Table in reverse order, so cSide_index[i] equals 15 - i.
     */
    final static int[] cSide_index = {15, 14, 13, 12,11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};

    /**
     * Finds where index sits in the table, scales that position by rate and returns the entry
     * there. Example: index 0 sits at position 15; with rate 0.5 the position becomes 7, and the
     * entry there is 8. Index 15 sits at position 0 and gives 15 for any rate. An index outside
     * 0..15 leaves position 15 and gives 0. The position must stay within 0..15, so rate may not
     * exceed 1.
     */
    public static int getSideIndexPos(int index, float rate) {
        int pos = cSide_index.length - 1;
        for(int i=0; i<cSide_index.length; i++) {
            if (index == cSide_index[i]) {
                pos = (int)(i*rate);
            }
        }
        return cSide_index[pos];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no views are built, ble_ctl_view stays null and onRefresh returns
        // early.
        if (container == null) {
            return null;
        }
        // Registered here but unregistered only in onDestroy, so the bus can deliver sync events
        // while the view exists.
        EventBus.getDefault().register(this);
        View mRoot = inflater.inflate(R.layout.fragment_map_controller, container, false);
        ll_title = (LinearLayout) mRoot.findViewById(R.id.ll_title);
        txt_name = (TextView) mRoot.findViewById(R.id.txt_map_controller_title);
        img_select = (ImageView) mRoot.findViewById(R.id.iv_select);
        img_indicate = (ImageView) mRoot.findViewById(R.id.img_map_controller_indicate);
        imgbtn_all = (ImageButton) mRoot.findViewById(R.id.imgbtn_map_controller_all);
        imgbtn_sel_609_all = (ImageButton) mRoot.findViewById(R.id.imgbtn_map_select_609_all);
        layout_func = mRoot.findViewById(R.id.layout_map_controller_func);
        layout_seek_spot = mRoot.findViewById(R.id.layout_seek_spot);
        layout_night = (LinearLayout) mRoot.findViewById(R.id.linearLayout_nightlight);
        layout_memory = (LinearLayout) mRoot.findViewById(R.id.linearLayout_memory);
        layout_change_color = (LinearLayout) mRoot.findViewById(R.id.linearLayout_change_color);
        layout_spot_on = (LinearLayout) mRoot.findViewById(R.id.linearLayout_spot_on);
        layout_spot_off = (LinearLayout) mRoot.findViewById(R.id.linearLayout_spot_off);
        layout_loop_start = (LinearLayout) mRoot.findViewById(R.id.linearLayout_loop_start);
        layout_loop_stop = (LinearLayout) mRoot.findViewById(R.id.linearLayout_loop_stop);
        layout_to_rgb = (LinearLayout) mRoot.findViewById(R.id.linearLayout_jump_rgb);
        layout_picker_circle = (RelativeLayout) mRoot.findViewById(R.id.layout_picker_circle);
        //beam
        layout_beam_mid = (LinearLayout) mRoot.findViewById(R.id.linearLayout_beam_mid);
        layout_beam_wide = (LinearLayout) mRoot.findViewById(R.id.linearLayout_beam_wide);

        iv_to_rgb = (ImageButton) mRoot.findViewById(R.id.iv_to_rgb);
        iv_color_change = (ImageButton) mRoot.findViewById(R.id.btn_operation_expand_func_change_color);
        iv_spot_on = (ImageButton) mRoot.findViewById(R.id.btn_operation_expand_func_spot_on);
        iv_spot_off = (ImageButton) mRoot.findViewById(R.id.btn_operation_expand_func_spot_off);
        iv_switch_on = (ImageButton) mRoot.findViewById(R.id.btn_operation_expand_func_switch_on);
        iv_switch_off = (ImageButton) mRoot.findViewById(R.id.btn_operation_expand_func_switch_off);
        iv_color_loop_start = (ImageButton) mRoot.findViewById(R.id.iv_loop_start);
        iv_color_loop_stop = (ImageButton) mRoot.findViewById(R.id.iv_loop_stop);

        iv_nightlight = (ImageButton) mRoot.findViewById(R.id.btn_operation_expand_func_nightlight);
        iv_memory = (ImageButton) mRoot.findViewById(R.id.btn_operation_expand_func_memory);
        imgbtn_map_controller_reconnect = (ImageButton) mRoot.findViewById(R.id.imgbtn_map_controller_reconnect);
        //beam
        iv_beam_mid = (ImageButton) mRoot.findViewById(R.id.btn_operation_expand_func_beam_mid);
        iv_beam_wide = (ImageButton) mRoot.findViewById(R.id.btn_operation_expand_func_beam_wide);
        ivPointerBall = (ImageView) mRoot.findViewById(R.id.ivPointerBall);
        ivColorBall = (ImageView) mRoot.findViewById(R.id.ivColorBall);
        // Every touch on the colour ball goes to onTouch, which passes it to mColorControl;
        // moveActionBall then sends the resulting position.
        ivColorBall.setOnTouchListener(this);

        mColorControl = new ColorBallControl(ivPointerBall, ivColorBall, moveActionBall);

        img_menu = (ImageView) mRoot.findViewById(R.id.img_menu);
        img_menu.setOnClickListener(this);
        ll_title.setOnClickListener(this);
        iv_to_rgb.setOnClickListener(this);
        iv_color_change.setOnClickListener(this);
        iv_spot_on.setOnClickListener(this);
        iv_spot_off.setOnClickListener(this);
        iv_switch_on.setOnClickListener(this);
        iv_switch_off.setOnClickListener(this);
        iv_color_loop_start.setOnClickListener(this);
        iv_color_loop_stop.setOnClickListener(this);

        iv_nightlight.setOnClickListener(this);
        iv_memory.setOnClickListener(this);
        iv_memory.setOnLongClickListener(this);
        imgbtn_map_controller_reconnect.setOnClickListener(this);
        //beam
        iv_beam_mid.setOnClickListener(this);
        iv_beam_wide.setOnClickListener(this);
        ble_ctl_view = (MapControllerView) mRoot.findViewById(R.id.map_controller_view);
        // Background depends on LightApp.USE_PWM; onRefresh repeats this choice every time it
        // runs.
        if(LightApp.USE_PWM) {
            ble_ctl_view.setBackGround(R.drawable.bg_map_controller_color);
        }else{
            ble_ctl_view.setBackGround(R.drawable.bg_map_controller_brightness);
        }
        seek_spot = (SeekBar)mRoot.findViewById(R.id.seek_item_operation_spot);

        ble_ctl_view.setOnItemUpdateListener(this);
        imgbtn_all.setOnClickListener(this);
        imgbtn_sel_609_all.setOnClickListener(this);
        seek_spot.setOnSeekBarChangeListener(seekbar_listener);
        // The screen starts in all mode with the "all" title, until a point takes focus.
        mAct.setAllMode(true, txt_name, imgbtn_all, imgbtn_sel_609_all);
        mAct.onWindowAreaHigh();
        txt_name.setText(R.string.map_all);
        // New Handler on the view's thread; the static runnables posted later use this one.
        mHandler = new Handler();

        picker = (ColorPicker) mRoot.findViewById(R.id.picker);
        picker.setShowOldCenterColor(false);
        // Runs when the picker is released: it stores the colour's channels in MainController,
        // sends side RGB levels to devices with rgb_flag 2 or 3, turns the hue into one colour
        // value for devices with rgb_flag 1 or 3, and last broadcasts that value to the mesh.
        picker.setOnColorUpChangedListener(new ColorPicker.OnColorUpChangedListener() {
            @Override
            public void onColorUpChanged(int color) {
                int r0 = 0;
                int g0 = 0;
                int b0 = 0;

                int color_0 = picker.getColor();

                // The picker colour is ARGB; the shifts and masks give each 0..255 channel.
                MainController.rgb_r = (picker.getColor() >> 16) & 0xFF;
                MainController.rgb_g = (picker.getColor() >> 8) & 0xFF;
                MainController.rgb_b = picker.getColor() & 0xFF;
                int color_temp = 1786;
                int[] arr=new int[3];

                int rr, gg, bb;
                // Turns each channel into a 0..15 index counted down from full. Example: red 200
                // gives 200/16 = 12.5, cut to 12, so rr = 3; red 255 gives rr = 0.
                rr = 15 - (int)(MainController.rgb_r/16.0f) ;
                gg = 15 - (int)(MainController.rgb_g/16.0f) ;
                bb = 15 - (int)(MainController.rgb_b/16.0f) ;
                arr[0] = getSideIndexPos(rr, MainController.rgb_rate);
                arr[1] = getSideIndexPos(gg, MainController.rgb_rate);
                arr[2] = getSideIndexPos(bb, MainController.rgb_rate);

                LogUtil.d(TAG, "rgb " + MainController.rgb_r + " " + MainController.rgb_g + " " + MainController.rgb_b + " rate" + MainController.rgb_rate + "arr " + arr[0] + " " + arr[1] + " " + arr[2]);
                // The MainController channels are already updated, so they change even when
                // nothing has focus and no command goes out.
                if (curr_item == null) {
                    return;
                }

                // First pass: side RGB levels for devices that have side RGB.
                for (LightDevice db : curr_item.getDevices()) {
                    LogUtil.d(TAG, "rgb_flag = " + db.rgb_flag + "group: " + db.group_id);

                    if (db.rgb_flag == 2 || db.rgb_flag == 3) {
                        // Group -1 marks a single device, matched to mesh beans by MAC; any other
                        // group reaches every bean with that groupId. Neither loop breaks, so
                        // every matching bean gets the command and is saved.
                        if (db.group_id == -1) {
                            for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                                if (MeshService.getInstance().API_get_list().get(i).getBtAddrStr().equals(db.getMac())) {

                                    ControllerAct.setlight_side_rgb_memory(MeshService.getInstance().API_get_list().get(i), (byte)arr[0],(byte)arr[1],(byte)arr[2]);
                                    // The saved rate is rate_save, not rgb_rate, so
                                    // onItemPointFocus later reads back the 1..100 seek bar value.
                                    save_rgb(MeshService.getInstance().API_get_list().get(i), MainController.rgb_r, MainController.rgb_g, MainController.rgb_b, MainController.rate_save);
                                }
                            }
                        } else {

                            for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {

                                LogUtil.d(TAG, "list " + MeshService.getInstance().API_get_list().get(i).groupId + "group: " + db.group_id);

                                if (MeshService.getInstance().API_get_list().get(i).groupId == db.group_id) {

                                    ControllerAct.setlight_side_rgb_memory(MeshService.getInstance().API_get_list().get(i), (byte)arr[0],(byte)arr[1],(byte)arr[2]);
                                    save_rgb(MeshService.getInstance().API_get_list().get(i), MainController.rgb_r, MainController.rgb_g, MainController.rgb_b, MainController.rate_save);
                                }
                            }
                        }
                    }
                }
                // Each pair of adjacent channels forms a hue segment of 19 steps; a segment is 0
                // when either of its channels is 0, and also when neither is 255. Example: red
                // 255, green 128, blue 0 gives r0 = 1786 + 128*19/255 = 1786 + 9 = 1795; g0 and b0
                // are 0 because blue is 0.
                if (MainController.rgb_r == 0 || MainController.rgb_g == 0) {
                    r0 = 0;
                } else {
                    //luse red
                    if (MainController.rgb_r == 255) {
                        r0 = 1786 + MainController.rgb_g * 19 / 255;
                    }
                    //luse green
                    else if (MainController.rgb_g == 255) {
                        r0 = 1805 + (255 - MainController.rgb_r) * 19 / 255;
                    }
                }

                if (MainController.rgb_g == 0 || MainController.rgb_b == 0) {
                    g0 = 0;
                } else {
                    //luse green
                    if (MainController.rgb_g == 255) {
                        g0 = 1824 + MainController.rgb_b * 19 / 255;
                    }
                    //luse blue
                    else if (MainController.rgb_b == 255) {
                        g0 = 1843 + (255 - MainController.rgb_g) * 19 / 255;
                    }
                }

                if (MainController.rgb_b == 0 || MainController.rgb_r == 0) {
                    b0 = 0;
                } else {
                    //luse blue
                    if (MainController.rgb_b == 255) {
                        b0 = 1862 + MainController.rgb_r * 19 / 255;
                    }
                    //luse red
                    else if (MainController.rgb_r == 255) {
                        b0 = 1881 + (255 - MainController.rgb_b) * 19 / 255;
                    }
                }

                // Pure primaries get fixed values, since every segment formula yields 0 when two
                // channels are 0. White (255, 255, 255) sets all three segments, and blue's 1881
                // wins; black leaves all at 0, so color_temp becomes 0.
                if(MainController.rgb_r == 255 && MainController.rgb_g == 0 && MainController.rgb_b == 0) {
                    color_temp = 1786;
                }else if(MainController.rgb_r == 0 && MainController.rgb_g == 255 && MainController.rgb_b == 0) {
                    color_temp = 1824;
                }else if(MainController.rgb_r == 0 && MainController.rgb_g == 0 && MainController.rgb_b == 255) {
                    color_temp = 1862;
                }else{
                    // the last matching hue segment wins
                    color_temp = b0 != 0 ? b0 : (g0 != 0 ? g0 : r0);
                }

                // Second pass: the hue value goes to devices with main RGB, flags 1 or 3.
                for (LightDevice db : curr_item.getDevices()) {
                    if (db.rgb_flag == 1 || db.rgb_flag == 3) {
                        if (db.group_id == -1) {
                            ControllerAct.send_single_rgb(db.getvAddr(), color_temp, 6);
                        } else {
                            // Grouped devices get a group send and their group is added to the
                            // mesh group mask ahead of the broadcast below.
                            ControllerAct.send_group_rgb(color_temp, 6, db.group_id);
                            MeshService.insert_group_mask(db.group_id);

                        }
                    }
                }
                // Splits the value for the broadcast: the low byte, and the high byte ORed with 6.
                // Example: 1795 is 0x703, giving 0x03 and 0x07.
                byte tmp0 = (byte) (color_temp & 0xFF);
                byte tmp1 = (byte) (((color_temp >> 8) & 0xFF | 6));
                // Sent even when no device had rgb_flag 1 or 3.
                MeshService.sendGroup_new(tmp0, tmp1, 0xC4);

            }
        });

        // Left empty, so dragging on the picker sends nothing; only the release listener above
        // sends commands.
        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {

            }
        });


        return mRoot;
    }

    @Override
    public void onRefresh(final List<LightItem> items, List<DeviceBean> devices) {
        items_temp.clear();
        groupID_temp.clear();

        if (ble_ctl_view == null) {
            return;
        }
        if(LightApp.USE_PWM) {
            ble_ctl_view.setBackGround(R.drawable.bg_map_controller_color);
        } else {
            ble_ctl_view.setBackGround(R.drawable.bg_map_controller_brightness);
        }
        // Takes items with no devices out of the caller's own list, not only out of the list shown
        // here.
        Iterator<LightItem> itere = items.iterator();
        while (itere.hasNext()) {
            if (itere.next().getDevices().size() == 0) {
                itere.remove();
            }
        }


        // Keeps the first item, then drops any later item with a device whose group is already
        // recorded. Example: A in group 3, B in group 3 and C in group 5 give A and C. Ungrouped
        // devices share their group id too, so a second item whose id is already listed is dropped
        // unless its device has product code 15 or 74.
        Iterator<LightItem> it2 = items.iterator();
        while (it2.hasNext()) {
            boolean flag_same_group = false;
            LightItem item2 = it2.next();
            if(items_temp.size() == 0) {
                items_temp.add(item2);
                for(LightDevice db: item2.getDevices()) {
                    groupID_temp.add(db.group_id);
                }
            } else {
                for(LightDevice db: item2.getDevices()) {
                    for(Integer groupID: groupID_temp) {
                        if (db.group_id == groupID){
                            // a group already listed is shown once, except for product codes 15 and 74
                            if(db.product_code != 15 && db.product_code != 74) {
                                flag_same_group = true;
                            }
                        }
                    }
                }
                if (!flag_same_group) {
                    items_temp.add(item2);
                    for(LightDevice db: item2.getDevices()) {
                        groupID_temp.add(db.group_id);
                    }
                }
            }
        }
        // mItems is the same list object as items_temp, so the next refresh clears and refills it
        // in place.
        mItems = items_temp;
        //设备切换组时,要更新新组的值
        if(curr_item != null && seek_spot != null) {
            // Copies the stored spot level by item name. The seek bar runs five times wider than
            // the stored level, which onStopTrackingTouch divides by 5; a level of 12 sets
            // progress 60.
            for(LightItem item : mItems) {
                if(item.getName().equals(curr_item.getName())){
                    curr_item.setSpot_progress(item.getSpot_progress());
                    seek_spot.setProgress(item.getSpot_progress()*5);
                }
            }
        }

        ble_ctl_view.setItems(items_temp);
        ble_ctl_view.refresh();
        // The group picker opens from the title (see onClick) only when this selector icon is
        // visible.
        img_select.setVisibility(mItems.size() > 1 ? View.VISIBLE : View.GONE);
        if (imgbtn_sel_609_all != null) {
            refrech609SelAll();
        }
        refreshView();
    }

    /**
     * With nothing focused only the scene control is turned off; otherwise the map is shown, the
     * picker is hidden and the button rows are set from rgb_flag.
     */
    private void refreshView() {

        if (ble_ctl_view == null || picker == null || imgbtn_all == null || curr_item == null) {
            mAct.enable_scene(false);
            return;
        }
        ble_ctl_view.setVisibility(View.VISIBLE);
        picker.setVisibility(View.GONE);
        layout_picker_circle.setVisibility(View.GONE);

        imgbtn_all.setVisibility(View.VISIBLE);
        refresh_layout();
        mAct.enable_scene(false);
    }

    /**
     * True when any device of any shown item is a 609 device; the result is also stored in
     * MainController.isContains609. When LightApp.mode is 3, the button keeps whatever visibility
     * it had.
     */
    private void refrech609SelAll() {
        boolean isContains609 = false;
        if (mItems != null) {
            for (LightItem item : mItems) {
                for (LightDevice device : item.getDevices()) {
                    isContains609 = device.is609 ? true : isContains609;
                }
            }
        }
        MainController.isContains609 = isContains609;
        if (isContains609) {
            if(LightApp.mode != 3) {
                imgbtn_sel_609_all.setVisibility(View.VISIBLE);
                imgbtn_sel_609_all.setEnabled(true);
            }
        } else {
            imgbtn_sel_609_all.setVisibility(View.GONE);
        }
    }

    /**
     * Same rgb_flag table as in onItemPointFocus: 0 hides loop and RGB buttons, 1 or 3 shows them
     * with the plain RGB icon, 2 with the side RGB icon. Night, memory and colour change are
     * always shown here, while onItemPointFocus may hide them for product code 0x0F, so both
     * copies must be changed together.
     */
    private void refresh_layout() {
        if (rgb_flag == 0) {
            layout_loop_start.setVisibility(View.GONE);
            layout_loop_stop.setVisibility(View.GONE);
            layout_to_rgb.setVisibility(View.GONE);
        }
        else if (rgb_flag == 1 || rgb_flag == 3) {
            layout_loop_start.setVisibility(View.VISIBLE);
            layout_loop_stop.setVisibility(View.VISIBLE);
            layout_to_rgb.setVisibility(View.VISIBLE);
            iv_to_rgb.setBackgroundResource(R.drawable.selector_to_rgb);
        } else if (rgb_flag == 2) {

            layout_loop_start.setVisibility(View.VISIBLE);
            layout_loop_stop.setVisibility(View.VISIBLE);
            layout_to_rgb.setVisibility(View.VISIBLE);
            iv_to_rgb.setBackgroundResource(R.drawable.selector_to_side_rgb);
        }

        layout_night.setVisibility(View.VISIBLE);
        layout_memory.setVisibility(View.VISIBLE);
        layout_change_color.setVisibility(View.VISIBLE);
    }

    //单个组灯的情况
    @Override
    public void onItemPointFocus(ItemPoint item) {
        mAct.setAllMode(false, txt_name, imgbtn_all, imgbtn_sel_609_all);
        layout_func.setVisibility(View.VISIBLE);
        curr_item = item.item;
        //设备切换组时,要更新新组的值
        if(curr_item != null && seek_spot != null) {
            for(LightItem item3 : mItems) {
                if(item3.getName().equals(curr_item.getName())){
                    curr_item.setSpot_progress(item3.getSpot_progress());
                    seek_spot.setProgress(item3.getSpot_progress()*5);
                }
            }
        }
        if(curr_item != null) {
            curr_item_temp = curr_item;
        }
        // For a single device the last bean with its MAC wins; for a group the first bean with its
        // groupId wins because of the break. A stored rate of 0 never replaces rate_save.
        for(LightDevice db: curr_item.getDevices()){
            if(db.rgb_flag == 2 || db.rgb_flag == 3){
                if(db.group_id == -1) {
                    for(int i=0; i<MeshService.getInstance().API_get_list().size(); i++) {
                        if(MeshService.getInstance().API_get_list().get(i).getBtAddrStr().equals(db.getMac())){
                            MainController.rgb_r = MeshService.getInstance().API_get_list().get(i).rgb[0];
                            MainController.rgb_g = MeshService.getInstance().API_get_list().get(i).rgb[1];
                            MainController.rgb_b = MeshService.getInstance().API_get_list().get(i).rgb[2];
                            if(MeshService.getInstance().API_get_list().get(i).rgb[3] != 0){
                                MainController.rate_save = MeshService.getInstance().API_get_list().get(i).rgb[3];
                            }
                        }
                    }

                } else {
                    for(int i=0; i<MeshService.getInstance().API_get_list().size(); i++) {
                        if(MeshService.getInstance().API_get_list().get(i).groupId == db.group_id){
                            MainController.rgb_r = MeshService.getInstance().API_get_list().get(i).rgb[0];
                            MainController.rgb_g = MeshService.getInstance().API_get_list().get(i).rgb[1];
                            MainController.rgb_b = MeshService.getInstance().API_get_list().get(i).rgb[2];
                            if(MeshService.getInstance().API_get_list().get(i).rgb[3] != 0) {
                                MainController.rate_save = MeshService.getInstance().API_get_list().get(i).rgb[3];
                            }
                            break;
                        }
                    }
                }
            }
        }
        // The first device's group becomes the static group_id used outside this fragment.
        group_id = curr_item.getDevices().get(0).group_id;
        //所有组灯显示
        layout_night.setVisibility(View.VISIBLE);
        layout_memory.setVisibility(View.VISIBLE);
        layout_change_color.setVisibility(View.VISIBLE);

        //设备模式
        rgb_flag = 0;
        spot_flag = 0;
        beam_flag = 0;
        for (LightDevice db : curr_item.getDevices()) {
            if (db.rgb_flag == 3) {
                rgb_flag = db.rgb_flag;
            } else if ((db.rgb_flag == 1 || db.rgb_flag == 2) && rgb_flag != 3) {
                rgb_flag = db.rgb_flag;
            }

            // Overwritten on each pass, so the last device's mode decides the 0x0F layout below.
            Lc_615_mode = db.getLC_615_mode();

            if (db.side_flag == 3) {
                spot_flag = db.side_flag;
            } else if ((db.side_flag == 1 || db.side_flag == 2) && spot_flag != 3) {
                spot_flag = db.side_flag;
            }

            if(db.beam_flag == 1){
                beam_flag = db.beam_flag;
            }
        }
        //开关spot
        layout_seek_spot.setVisibility(spot_flag != 0 ? View.VISIBLE : View.GONE);
        layout_spot_on.setVisibility(spot_flag != 0 ? View.VISIBLE : View.GONE);
        layout_spot_off.setVisibility(spot_flag != 0 ? View.VISIBLE : View.GONE);

        //beam
        if(Define.SHOW_BEAM_LIGHT) {
            if(beam_flag == 1 && spot_flag == 0){
                layout_beam_wide.setVisibility(View.VISIBLE);
                layout_beam_mid.setVisibility(View.VISIBLE);
            }else{
                layout_beam_wide.setVisibility(View.GONE);
                layout_beam_mid.setVisibility(View.GONE);
            }
        }


        if (rgb_flag == 0) {
            layout_loop_start.setVisibility(View.GONE);
            layout_loop_stop.setVisibility(View.GONE);
            layout_to_rgb.setVisibility(View.GONE);
        }
        else if (rgb_flag == 1 || rgb_flag == 3) {
            layout_loop_start.setVisibility(View.VISIBLE);
            layout_loop_stop.setVisibility(View.VISIBLE);
            layout_to_rgb.setVisibility(View.VISIBLE);
            iv_to_rgb.setBackgroundResource(R.drawable.selector_to_rgb);
        } else if (rgb_flag == 2) {
            layout_loop_start.setVisibility(View.VISIBLE);
            layout_loop_stop.setVisibility(View.VISIBLE);
            layout_to_rgb.setVisibility(View.VISIBLE);
            iv_to_rgb.setBackgroundResource(R.drawable.selector_to_side_rgb);
        }

        // Only the first device's product code is checked: mode "00" hides night and colour
        // change, "10" hides colour change, and any other mode shows all three.
        if (curr_item.getDevices().get(0).product_code == 0x0F) {
            if (Lc_615_mode.equals("00")) {
                layout_night.setVisibility(View.GONE);
                layout_memory.setVisibility(View.VISIBLE);
                layout_change_color.setVisibility(View.GONE);
            } else if (Lc_615_mode.equals("10")) {
                layout_night.setVisibility(View.VISIBLE);
                layout_memory.setVisibility(View.VISIBLE);
                layout_change_color.setVisibility(View.GONE);
            } else {
                layout_night.setVisibility(View.VISIBLE);
                layout_memory.setVisibility(View.VISIBLE);
                layout_change_color.setVisibility(View.VISIBLE);
            }
        }

        // Focus uses the low window layout, and all mode the high one.
        mAct.onWindowAreaLow();

    }

    @Override
    public void onItemPointLostFocus(ItemPoint item) {
        layout_func.setVisibility(View.GONE);
        curr_item = null;
        group_id = 255;
        txt_name.setText(R.string.map_all);
        mAct.setAllMode(true, txt_name, imgbtn_all, imgbtn_sel_609_all);
        mAct.onWindowAreaHigh();
    }

    /**
     * Time of the last live send while dragging; onItemPositionUpdate uses it to space sends at
     * least 200 ms apart.
     */
    long lstTouchTime = 0;

    /**
     * Sends nothing unless MeshService.connection_st is set. Callers pass (100 - bright)/5, which
     * lies in 0..20, and 20 is cut to 19. Example: brightness 0 gives 20 and then 19. The force
     * argument does not change what is sent.
     */
    public static void set_light(LightItem item, int color, int bright, boolean force) {


        if(MeshService.connection_st) {
            if(bright == 20) {
                bright = 19;
            }
            for (LightDevice db : item.getDevices()) {
                // Ungrouped 0x0F devices are addressed directly; the channel index comes from the
                // name's last character minus one, so "...2" gives 1, and the name must end in a
                // digit or parseInt throws.
                if (db.group_id == 0xff && db.product_code == 0x0F) {
                    int name_len = db.getName().length();
                    int LC_615_index = Integer.parseInt(db.getName().substring(name_len - 1, name_len)) - 1;
                    MainController.LC615_send_flag = true;
                    // Removing and reposting restarts the timer, so LC615_send_flag stays true
                    // until one second after the last such send.
                    mHandler.removeCallbacks(LC615_runnable);
                    mHandler.postDelayed(LC615_runnable, 1000);
                    ControllerAct.setlight(db.getvAddr(), color, bright, LC_615_index);
                } else {
                    ControllerAct.sendgroup(db.group_id, color, bright);
                    MeshService.insert_group_mask(db.group_id);
                }
            }
            // After the per-device sends, the same colour and brightness are broadcast once with
            // 0xC1.
            MeshService.sendGroup_new(color, bright, 0xC1);
            item.setLight_liner_onoff(true);
        }
    }

    /**
     * Clears the flag that set_light and runnable raise before each direct send to a 0x0F device.
     */
    static Runnable LC615_runnable = new Runnable() {
        @Override
        public void run() {
            MainController.LC615_send_flag = false;
        }
    };

    //同一组多个灯: 异色、组灯同色、组灯息屏
    static int total_num;
    /**
     * Shared state for runnable: the item, the device position reached so far, the device count,
     * the two values to send, and whether the run has finished.
     */
    static int index;
    static int temp_x, temp_y;
    static LightItem temp_item;
    static boolean finish_flag = true;
    /**
     * Per device: ungrouped 609 devices get a direct command, other ungrouped devices a colour
     * change, and grouped devices a group command. Brightness 0 maps to 19, otherwise (100 -
     * bright)/5, so 40 gives 12; colour 75 gives 15. Unlike set_light, it raises no LC615 flag and
     * sends no broadcast.
     */
    public static void change_color_all(LightItem item, int color, int bright) {
        if(MeshService.connection_st) {
            for (int i = 0; i <item.getDevices().size(); i++) {
                if(item.getDevices().get(i).group_id == 255) {
                    //LC-615
                    if(item.getDevices().get(i).is609) {
                        int name_len = item.getDevices().get(i).getName().length();
                        int LC_615_index = Integer.parseInt(item.getDevices().get(i).getName().substring(name_len - 1, name_len)) - 1;
                        //メッシュ挙動
                        ControllerAct.setlight_lc615(item.getDevices().get(i).getvAddr(), (color/5), bright == 0 ? 19 : (100 - bright) / 5, LC_615_index);
                    } else {
                        ControllerAct.light_change_color(item.getDevices().get(i).getvAddr());
                    }
                } else {
                    //メッシュ挙動
                    ControllerAct.sendgroup_new(item.getDevices().get(i).group_id, color/5, bright == 0 ? 19 : (100 - bright) / 5);
                }
            }
        }
    }
    //同一组多个灯: 异色、组灯同色、组灯息屏
    static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(temp_item.getDevices().get(index).group_id == 255 && temp_item.getDevices().get(index).product_code == 0x0F) {
                //LC-615
                int LC_615_index = 0;
                if(temp_item.getDevices().get(index).product_code == 0x0F) {
                    int name_len = temp_item.getDevices().get(index).getName().length();
                    LC_615_index = Integer.parseInt(temp_item.getDevices().get(index).getName().substring(name_len - 1, name_len)) - 1;
                    MainController.LC615_send_flag = true;
                    mHandler.removeCallbacks(LC615_runnable);
                    mHandler.postDelayed(LC615_runnable, 1000);
                }
                //メッシュ挙動
                ControllerAct.setlight(temp_item.getDevices().get(index).getvAddr(), temp_x, temp_y,  LC_615_index);
            } else {
                //メッシュ挙動
                ControllerAct.sendgroup(temp_item.getDevices().get(index).group_id, temp_x, temp_y);
            }
            index++;
            if(index == total_num) {
                finish_flag = true;
            }
            else {
                mHandler.postDelayed(runnable, 0);
            }
        }
    };

    @Override
    public void onItemPositionUpdate(int type, ItemPoint item, boolean needUpdate) {
        item.item.setBright((int) ((1.0f - (item.yY * 1.0f / (ItemPoint.parent_height - item.height))) * 100));
        item.item.setColor((int) (item.xX * 1.0f / (ItemPoint.parent_width - item.width) * 100));

        switch (type) {
            // 1 and 3 send the final position and stop here
            case 1:
            case 3:
                img_indicate.setVisibility(View.INVISIBLE);
                if(item.item != null) {
                    // set_light reads the first device's values. Example: colour 50 gives 10, and
                    // brightness 75 gives (100 - 75)/5 = 5.
                    set_light(item.item, item.item.getDevices().get(0).getColor() / 5, (100 - item.item.getDevices().get(0).getBright()) / 5, true);
                }
                return;
            // Type 0 updates only the title and the indicator, then falls through to the throttled
            // send below, as type 2 does; any other type returns.
            case 0:
                if (item.item.isContains609()) {
                    txt_name.setTextColor(Color.parseColor("#FF98BF13"));
                } else {
                    txt_name.setTextColor(Color.WHITE);
                }
                String name = "";

                for (LightDevice db : item.item.getDevices()) {

                }
                if (item.item.getDevices().size() == 1) {
                    name = item.item.getDevices().get(0).getName();
                    txt_name.setText(name);
                } else {
                    StringBuffer sb = new StringBuffer();
                    for (LightDevice device : item.item.getDevices()) {
                        sb.append(device.getName() + "/");
                    }
                    // Cuts the trailing slash: "A/B/" becomes "A/B".
                    txt_name.setText(sb.substring(0, sb.length() - 1));
                }
                if (item.item.getDevices().size() >= 2 && item.item.getDevices().size() <= 4) {
                    // Items with 2, 3 or 4 devices use ITEM_INDICATE entries 0, 1 or 2.
                    img_indicate.setImageResource(ITEM_INDICATE[item.item.getDevices().size() - 2]);
                    img_indicate.setVisibility(View.VISIBLE);
                } else {
                    if (ble_ctl_view.isSelectMode()) {
                        img_indicate.setVisibility(View.VISIBLE);
                        img_indicate.setImageResource(R.drawable.ic_linear_item_group_0);
                    } else {
                        img_indicate.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case 2:
                break;
            default:
                return;
        }
        // Live sends while dragging are skipped for disconnected items and items with more than
        // four devices, and are spaced at least 200 ms apart.
        if (needUpdate && item.item != null && item.item.isConnected()) {
            if (item.item.getDevices().size() > 4) return;
            if (System.currentTimeMillis() - lstTouchTime > 200) {
                lstTouchTime = System.currentTimeMillis();
                //メッシュ挙動
                set_light(item.item, item.item.getDevices().get(0).getColor() / 5, (100 - item.item.getDevices().get(0).getBright()) / 5, false);
            }
        }
    }

    @Override
    public void onItemOverlay(ItemPoint device_left, ItemPoint device_right) {
        mAct.onNeedMerge(device_left.item, device_right.item);
        MapControllerView.SYNC_DATA_FLAG = true;
        ble_ctl_view.refresh();
    }

    @Override
    public void onItemLongOnclick(ItemPoint item) {
        MapControllerView.SYNC_DATA_FLAG = true;
        mAct.onNeedSingle(item.item);
        ble_ctl_view.refresh();
    }

    @Override
    public void onDialogShow(int type) {
        Message msg = new Message();
        msg.arg1 = type;
        handler.sendMessage(msg);
    }

    /**
     * Type 0 asks to merge and its OK calls overlayGroup; any other type asks to split and calls
     * separateGroup. Cancel only closes the dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final int type = msg.arg1;
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setCancelable(false);
            View mRoot = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_group_overlay, null);
            TextView txt_content = (TextView) mRoot.findViewById(R.id.txt_dialog_overlay);
            if (type == 0) {
                txt_content.setText(getActivity().getResources().getString(R.string.dialog_overlay_content2));
            } else {
                txt_content.setText(getActivity().getResources().getString(R.string.dialog_overlay_content1));
            }
            TextView txt_ok = (TextView) mRoot.findViewById(R.id.txt_dialog_overlay_ok);
            TextView txt_cancel = (TextView) mRoot.findViewById(R.id.txt_dialog_overlay_cancel);
            dialog.setView(mRoot);
            final AlertDialog show = dialog.create();
            show.show();
            Window window=show.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Width is set after show() so it applies to the created window; 90 percent of a
            // 1080-pixel screen is 972.
            lp.width =  ScreenUtils.getScreenSize(getActivity())[0] * 9 / 10;
            window.setAttributes(lp);
            txt_ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (type == 0) {
                        ble_ctl_view.overlayGroup();
                    } else {
                        ble_ctl_view.separateGroup();
                    }
                    show.dismiss();
                }
            });
            txt_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    show.dismiss();
                }
            });
        }
    };

    /**
     * Lists reused by every onRefresh; mItems points at items_temp.
     */
    List<LightItem> items_temp = new ArrayList<>();
    List<Integer> groupID_temp = new ArrayList<>();

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // color_loop_control uses curr_item_temp, so the loop commands go to the last focused
            // item.
            case R.id.iv_loop_start:
                color_loop_control(true);
                curr_item.setLight_liner_onoff(true);
                break;
            case R.id.iv_loop_stop:
                color_loop_control(false);
                break;
            case R.id.img_menu:
                mAct.showMenu();
                break;

            case R.id.ll_title:
                // Works only while the selector icon is visible, which means more than one item is
                // shown. A placeholder item named "all" is put at position 0, and choosing it
                // passes that placeholder to setCurrentPoint.
                if (img_select.getVisibility() == View.VISIBLE) {
                    final List<LightItem> list = new ArrayList<LightItem>(mItems);
                    Iterator<LightItem> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        LightItem item = iterator.next();
                        LogUtil.e(TAG, "Dialog -- item" + item.getName());
                    }
                    LightItem tg = new LightItem();
                    tg.setName(getResources().getString(R.string.map_all));
                    list.add(0, tg);
                    View mRoot = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select, null);
                    selectDialog = new BottomSlideDialog(getActivity(), R.style.BottomSlideDialog);
                    selectDialog.setContentView(mRoot);
                    selectDialog.initWindow();
                    RecyclerView rv_select = (RecyclerView) mRoot.findViewById(R.id.rv_group_select);
                    TextView txt_cancel = (TextView) mRoot.findViewById(R.id.tv_cancel);
                    GroupSelectAdapter adapter = new GroupSelectAdapter(R.layout.item_group_select, list);
                    rv_select.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                    rv_select.setAdapter(adapter);
                    adapter.setOnItemClickListener(new OnItemClickListener() {

                        @Override
                        public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                            ble_ctl_view.setCurrentPoint(list.get(position));
                            selectDialog.dismiss();
                        }
                    });
                    txt_cancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            selectDialog.dismiss();
                        }
                    });
                    selectDialog.show();
                    Window window=selectDialog.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width =  ScreenUtils.getScreenSize(getActivity())[0] * 9 / 10;
                    window.setAttributes(lp);
                }
                break;
            case R.id.btn_operation_expand_func_switch_on:
                // The switch, night, memory and colour change buttons do nothing when no point has
                // focus.
                if (curr_item == null) return;
                mAct.onSwitchCallback(curr_item, true);
                recv_from_other_group = false;
                curr_item.setLight_liner_onoff(true);
                break;
            case R.id.btn_operation_expand_func_switch_off:
                if (curr_item == null) return;
                mAct.onSwitchCallback(curr_item, false);
                recv_from_other_group = false;
                break;
            case R.id.btn_operation_expand_func_nightlight:
                if (curr_item == null) return;
                mAct.onNightCallback(curr_item, true);
                curr_item.setLight_liner_onoff(true);
                break;
            case R.id.btn_operation_expand_func_spot_on:
                // The argument is inverted here: switch_spot_control sends !value, so "spot on"
                // passes false.
                switch_spot_control(false);
                break;
            case R.id.btn_operation_expand_func_spot_off:
                switch_spot_control(true);
                break;

            case R.id.btn_operation_expand_func_memory:
                if (curr_item == null) return;
                //メモリー初期化
                MainController.isNeedUpdateChangeBtn = false;
                mAct.onMemoryCallback(curr_item,0);
                break;
            case R.id.btn_operation_expand_func_change_color:
                if (curr_item == null) return;
                //色が変更可能
                int color_temp_curr = 100 - curr_item.getDevices().get(0).getColor();
                curr_item.setColor(color_temp_curr);
                int bright_curr = curr_item.getDevices().get(0).getBright();
                int color_temp = color_temp_curr / 5;
                if(color_temp > 20) {
                    color_temp = 20;
                }
                for(LightDevice db: curr_item.getDevices()) {
                    if(db.group_id == 255 && db.product_code == 0x0F) {
                        if(db.is609) {
                            int name_len = db.getName().length();
                            int LC_615_index = Integer.parseInt(db.getName().substring(name_len - 1, name_len)) - 1;
                            //メッシュ挙動
                            ControllerAct.setlight_lc615(db.getvAddr(), color_temp, bright_curr == 0 ?  19 : (100 - bright_curr) / 5, LC_615_index);
                        } else {
                            //メッシュ挙動
                            ControllerAct.light_change_color(db.getvAddr());
                        }
                    } else {
                        //メッシュ挙動
                        ControllerAct.sendgroup_new(db.group_id, color_temp, bright_curr == 0 ? 19 : (100 - bright_curr)/5);
                    }
                    // Waits 50 ms after each device on the UI thread, so three devices hold the
                    // thread for 150 ms.
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                curr_item.setLight_liner_onoff(true);
                ble_ctl_view.refresh();
                break;
            // Mid beam sets area mode 1 with command 0x42; wide beam sets mode 2 with 0x43.
            case R.id.btn_operation_expand_func_beam_mid:
                curr_item.setArea_mode(1);
                ControllerAct.send_CMD_Beam(curr_item,0x42);
                break;
            case R.id.btn_operation_expand_func_beam_wide:
                curr_item.setArea_mode(2);
                ControllerAct.send_CMD_Beam(curr_item,0x43);
                break;
            // If any selected device's first address byte is 0x00, all devices are pinged and the
            // full sync starts a second later; otherwise only status is requested and the spinner
            // is closed after a second. The sync events below can push these timers back.
            case R.id.imgbtn_map_controller_reconnect:
                mAct.showProgressbar();
                Constant.isSync_flag = true;

                for (DeviceBean b : MeshService.selected_list) {
                    if (b.getvAddr()[0] == 0x00) {
                        MeshService.getInstance().API_ping_all();
                        mHandler.postDelayed(sync_start_runnable, 1000);
                        // Returns instead of breaking, so the direct status request below is
                        // skipped.
                        return;
                    }
                }
                ControllerAct.get_light_status(MeshService.broadcast_addr);
                mHandler.postDelayed(sync_finish_runnable, 1000);
                break;
            case R.id.iv_to_rgb:
                // The item is passed as a Serializable, with rgb_flag as "type" and spot_flag as
                // "type_side", inside a bundle stored under "bundle".
                Intent intent = new Intent(getActivity(), LinerRGBActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", curr_item);
                bundle.putInt("type", rgb_flag);
                bundle.putInt("type_side", spot_flag);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;
            case R.id.imgbtn_map_controller_all:
                setAllMode();
                break;
            case R.id.imgbtn_map_select_609_all:
                ble_ctl_view.setAll();
                mAct.set609Mode(true, txt_name, imgbtn_all, imgbtn_sel_609_all);
                mAct.onWindowAreaHigh();
                break;
            default:
                break;
        }
    }

    /**
     * A value of true turns the spot off; every command sends !value. An ungrouped 0x0F first
     * device gets side RGB commands (spot_flag 2 or 3) and spot commands (1 or 3) directly.
     * Otherwise each mesh bean whose groupId matches a device gets side RGB on/off, or spot on/off
     * when Constant.isNeedPingState is set. Without that flag, spot uses the group broadcast
     * below.
     */
    public void switch_spot_control(boolean value) {
        if (curr_item != null) {
            if ((curr_item.getDevices().get(0).group_id == 255 && curr_item.getDevices().get(0).product_code == 0x0F)) {
                if(spot_flag == 2 || spot_flag == 3) {
                    for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                        if (MeshService.getInstance().API_get_list().get(i).getBtAddrStr().equals(curr_item.getDevices().get(0).getMac())) {
                            ControllerAct.setlight_side_rgb_on_off_memory(MeshService.getInstance().API_get_list().get(i), !value);
                        }
                    }
                }
                if(spot_flag == 1 || spot_flag == 3) {
                    ControllerAct.setlight_spot_on_off(curr_item.getDevices().get(0).getvAddr(), !value);
                }
            } else {
                if(spot_flag != 0) {
                    for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                        for (LightDevice db : curr_item.getDevices()) {
                            if (MeshService.getInstance().API_get_list().get(i).groupId == db.group_id) {
                                if(UtilDeviceFW.isCeilingSideRGB((byte)MeshService.getInstance().API_get_list().get(i).productId)) {
                                    ControllerAct.setlight_side_rgb_on_off_memory(MeshService.getInstance().API_get_list().get(i), !value);
                                }else if(UtilDeviceFW.isCeilingSideSpot((byte)MeshService.getInstance().API_get_list().get(i).productId) && Constant.isNeedPingState) {
                                    ControllerAct.setlight_spot_on_off(MeshService.getInstance().API_get_list().get(i).getvAddr(), !value);
                                }
                            }
                        }
                    }

                }
                if(!Constant.isNeedPingState && (spot_flag == 1 || spot_flag == 3)) {
                    for (LightDevice db : curr_item.getDevices()) {
                        if (!value) {
                            //ON
                            MeshService.sendGroup_new_side(0x50, 0, 0xC2, db.group_id);

                        } else {
                            //OFF
                            MeshService.sendGroup_new_side((byte) 0xa0, 0, 0xC2, db.group_id);
                        }
                    }

                }
            }
        }

    }

    /**
     * Requires that some point has had focus, since curr_item_temp starts null. Order: per-device
     * loop on/off, a 0xC2 broadcast (0xAA start, 0xBB stop), per-group RGB loop commands, and last
     * a 0xB5 broadcast with 1 or 0. Single devices (group -1) get both direct commands in the
     * first pass and nothing in the second.
     */
    public void color_loop_control(boolean value) {

        for(LightDevice db: curr_item_temp.getDevices()) {
            if(db.group_id == -1) {
                ControllerAct.setlight_side_rgb_loop_on_off(db.getvAddr(), value);
                ControllerAct.send_single_rgb_loop(value, db.getvAddr());
            } else {
                ControllerAct.sendgroup_rgb_loop_on_off(db.group_id, value);
                MeshService.insert_group_mask(db.group_id);
            }
        }
        if(value){
            MeshService.sendGroup_new((byte)0xAA, (byte)0xAA, 0xC2);
        } else {
            MeshService.sendGroup_new((byte)0xBB, (byte)0xBB, 0xC2);
        }

        for(LightDevice db: curr_item_temp.getDevices()) {
            if (db.group_id != -1) {
                ControllerAct.send_group_rgb_loop(value, db.group_id);
                MeshService.insert_group_mask(db.group_id);
            }
        }
        if(value){
            MeshService.sendGroup_new((byte)0x00, (byte)0x01, 0xB5);
        } else {
            MeshService.sendGroup_new((byte)0x00, (byte)0x00, 0xB5);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.btn_operation_expand_func_memory) {
            if(curr_item != null) {
                mAct.onMemoryCallback(curr_item, 1);
            }
        }
        return true;
    }

    /**
     * Runs after the ping: it syncs devices, requests status, then restarts the one-second timer
     * that closes the spinner.
     */
    private Runnable sync_start_runnable = new Runnable() {

        @Override
        public void run() {
            MainController.syncDevice();
            ControllerAct.get_light_status(MeshService.broadcast_addr);
            mHandler.removeCallbacks(sync_finish_runnable);
            mHandler.postDelayed(sync_finish_runnable, 1000);

        }
    };

    /**
     * Ends a reconnect: hides the spinner and clears Constant.isSync_flag.
     */
    private Runnable sync_finish_runnable = new Runnable() {

        @Override
        public void run() {
            mAct.disProgressbar();
            Constant.isSync_flag = false;
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(curr_item == null) {
            return;
        }
        //UI可拖动
        curr_item.setSpot(seekBar.getProgress());

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Sends only when the thumb is released; moving it sends nothing.
     */
    private SeekBar.OnSeekBarChangeListener seekbar_listener = new SeekBar.OnSeekBarChangeListener(){
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            final int side_value = seekBar.getProgress();
            // A progress of 0 becomes rate 0.01 and saved rate 1, so the stored rate is never 0,
            // which onItemPointFocus would ignore. Example: progress 60 gives rgb_rate 0.6,
            // rate_save 60 and a stored level of 12.
            if (seekBar.getProgress() == 0) {
                MainController.rgb_rate = 0.01f;
                MainController.rate_save = 1;
            } else {
                MainController.rgb_rate = seekBar.getProgress() / 100.0f;
                MainController.rate_save = seekBar.getProgress();
            }
            if(curr_item != null) {
                curr_item.setSpot_progress(side_value == 0 ? 0 : side_value / 5);
            }
            if(spot_flag !=0) {
                int r0,g0,b0;
                int[] arr = new int[3];
                // Same channel-to-index steps as the picker, using the MainController colour last
                // set by the picker or by onItemPointFocus.
                r0 = 15 - (int) (MainController.rgb_r / 16.0f);
                g0 = 15 - (int) (MainController.rgb_g / 16.0f);
                b0 = 15 - (int) (MainController.rgb_b / 16.0f);
                arr[0] = getSideIndexPos(r0, MainController.rgb_rate);
                arr[1] = getSideIndexPos(g0, MainController.rgb_rate);
                arr[2] = getSideIndexPos(b0, MainController.rate_save / 100.0f);

                // Assumes a focused item whenever spot_flag is non-zero, which holds while
                // onItemPointFocus has set it.
                for (LightDevice db : curr_item.getDevices()) {
                    for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                        if (MeshService.getInstance().API_get_list().get(i).groupId == (db.group_id)) {

                            if (UtilDeviceFW.isCeilingSideRGB((byte) MeshService.getInstance().API_get_list().get(i).productId)) {
                                ControllerAct.setlight_side_rgb_memory(MeshService.getInstance().API_get_list().get(i), (byte) arr[0], (byte) arr[1], (byte) arr[2]);
                                save_rgb(MeshService.getInstance().API_get_list().get(i), MainController.rgb_r, MainController.rgb_g, MainController.rgb_b, MainController.rate_save);

                            } else if (UtilDeviceFW.isCeilingSideSpot((byte) MeshService.getInstance().API_get_list().get(i).productId) && Constant.isNeedPingState) {
                                // Spot level from progress: (100 - 60)/11 = 3, progress 0 gives 9
                                // and progress 100 gives 0.
                                ControllerAct.setlight_spot(MeshService.getInstance().API_get_list().get(i).getvAddr(), (100-side_value)/11);
                            }
                        }
                    }
                }

            }
            // Without ping state, spot devices get the level here: ungrouped 0x0F devices
            // directly, others by group, with the side group mask updated.
            if(!Constant.isNeedPingState && (spot_flag == 1 || spot_flag == 3)) {
                for (LightDevice db : curr_item.getDevices()) {
                    if(db.group_id == 255 && db.product_code == 0x0F) {
                        //メッシュ挙動
                        ControllerAct.setlight_spot(db.getvAddr(), (100-side_value)/11);
                    } else {
                        ControllerAct.sendgroup_spot(db.group_id, (100 - side_value) / 11);
                        MeshService.insert_group_mask_side(db.group_id);
                    }
                }
            }
        }
    };

    @Override
    public void setAllMode() {
        ble_ctl_view.setAll();
        mAct.setAllMode(true, txt_name, imgbtn_all, imgbtn_sel_609_all);
        mAct.onWindowAreaHigh();
    }

    private ColorControl mColorControl;
    /**
     * Sends the ball position to each device's group, so devices that share a group get the same
     * data more than once.
     */
    protected ColorControl.IFMoveAction moveActionBall = new ColorControl.IFMoveAction() {
        @Override
        public void syncPointer(float x, float y, Rect rect) {
        }

        @Override
        public void onAction(float x, float y) {
            if (curr_item != null) {
                //メッシュ挙動
                for (int i = 0; i < curr_item.getDevices().size(); i++) {
                    MeshService.getInstance()
                            .sendRGBdataByBall(curr_item.getDevices().get(i).group_id, (int) x, (int) y);
                }
            }
        }
    };

    private ImageView ivPointerBall;
    private ImageView ivColorBall;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        LogUtil.e(TAG, "onTouch: ");
        if (mColorControl != null) {
            mColorControl.onTouch(event);
        } else {
            LogUtil.e(TAG, "mColorControl = null ");
        }
        return true;
    }

    /**
     * Each response pushes the spinner's end to 500 ms after the latest one, so it stays up while
     * responses keep arriving.
     */
    public void onEventMainThread(SyncResponseEvent event) {
        mHandler.removeCallbacks(sync_finish_runnable);
        mHandler.postDelayed(sync_finish_runnable, 500);
    }

    /**
     * Each ping reply pushes the sync start to 500 ms after the latest reply.
     */
    public void onEventMainThread(SyncPingEvent event) {
        mHandler.removeCallbacks(sync_start_runnable);
        mHandler.postDelayed(sync_start_runnable, 500);
    }
}
