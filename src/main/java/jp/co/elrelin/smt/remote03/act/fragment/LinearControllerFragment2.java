/*
 * Shows the lighting items of a mesh network as a draggable list of rows with brightness, colour
 * and side sliders, and turns taps on those rows into mesh commands. The host activity, cast to
 * MainController in onAttach, calls onRefresh with items and selected devices; onRefresh drops
 * empty and duplicate-group items, sorts the rest by index and redraws through MyAdapter, whose
 * getView binds every control of a row to the item at that position. At most one row is expanded
 * at a time, tracked by isItemClick and clickPosition, and the arrow and slider handlers act only
 * on that row or when none is open. DragListView reports drags and long presses back through
 * onOverLay2 and onItemLong, and a Handler turns them into merge or split dialogs. The reconnect
 * button starts a sync whose progress bar is closed by runnables that EventBus ping and response
 * events keep postponing.
 */
package jp.co.elrelin.smt.remote03.act.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ypy.eventbus.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.ControllerAct;
import jp.co.elrelin.smt.remote03.act.module.ItemArrayAct;
import jp.co.elrelin.smt.remote03.act.module.LinerRGBActivity;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.act.view.DragListView;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.event.SyncPingEvent;
import jp.co.elrelin.smt.remote03.event.SyncResponseEvent;
import jp.co.elrelin.smt.remote03.guide.DeviceGroup;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.Define;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.UtilDeviceFW;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

/**
 * Implements OverLayCallback2 so DragListView can report drag-over and long-press results;
 * initView registers this instance as that callback.
 */
public class LinearControllerFragment2 extends ControllerFragment implements View.OnClickListener, DragListView.OverLayCallback2 {
    private String TAG = "LinearControllerFragment";
    private TextView txt_list_controller_title;
    private DragListView dragListView;
    private ImageButton imgbtn_all, imgbtn_sel_609_all;

    private MyAdapter adapter;
    /**
     * Rows shown by the list, in index order after onRefresh; after the first refresh it is the
     * same list object as items_temp, so clearing items_temp also clears it.
     */
    private List<LightItem> mItems = new ArrayList<LightItem>();
    /**
     * Copy of the selections passed to onRefresh; getView matches these devices by group id to
     * decide whether a row shows the colour slider.
     */
    private List<DeviceBean> meshDevices = new ArrayList<DeviceBean>();
    /**
     * Host activity, set in onAttach; most handlers below use it without a null check, so the
     * fragment must be attached to a MainController.
     */
    private MainController mAct;
    private ImageView img_liner_reconnect, img_liner_array, img_menu;

    int rgb_flag = 1;
    //SharedPreferences
    private SharedPreferences sp;
    /**
     * Read in onCreateView for the two ping flags; sp, set in onAttach, holds the colour strings
     * written by save_rgb.
     */
    private SharedPreferences sp_state;

    /**
     * Caches the host and its "ble-light-sp" preferences; this runs before onCreateView, which
     * reads sp.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity == null){
            return;
        }
        // The cast throws ClassCastException if the host activity is not a MainController.
        mAct = (MainController) activity;
        if (mAct != null) {
            sp = mAct.getSharedPreferences("ble-light-sp", MainController.MODE_PRIVATE);
            mAct.changeSceneLayout();
        }
    }

    /**
     * Static, so it is shared by every instance; 0xFF is the same value other branches here
     * compare device group ids against.
     */
    public static int group_id = 0xFF;

    /**
     * Updates the device's in-memory rgb array and persists the same four values under a
     * per-device key built from its address and under the shared key "rgb". For r=255, g=128, b=0,
     * rate=50 the stored string is "255:128:0:50". Each commit writes synchronously on the calling
     * thread.
     */
    private void save_rgb(DeviceBean item, int r, int g, int b, int rate) {
        LogUtil.e(TAG, "save_rgb");
        item.rgb[0] = r;
        item.rgb[1] = g;
        item.rgb[2] = b;
        item.rgb[3] = rate;
        String key = item.getBtAddrStr() + ":rgb";
        String value = String.format("%d:%d:%d:%d", r, g, b, rate);
        // Both keys receive the same string, so the shared "rgb" key always holds the colour saved
        // last, for whichever device that was.
        sp.edit().putString(key, value).commit();

        sp.edit().putString("rgb", value).commit();

        LogUtil.d("Linear", item.getBtAddrStr() + " " + r + " " + g + " " + b + " " + rate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach the view to, so no view is created and none
        // of the view fields below are set.
        if (container == null) {
            return null;
        }
        sp_state = getActivity().getSharedPreferences("first_pref", Context.MODE_PRIVATE);
        // Row warning icons stay hidden until both of these flags are true; they are read once
        // each time the view is created.
        isPing_fe = sp_state.getBoolean("isPing_fe", false);
        isPing_70 = sp_state.getBoolean("isPing_70", false);

        View view = inflater.inflate(R.layout.fragment_linear_controller4, container, false);
        // Pairs with the unregister in onDestroyView; the onEventMainThread methods below receive
        // posts only between those two calls.
        EventBus.getDefault().register(this);

        sp.getString("rgb", "");

        // No extra open row at start; onItemLongClick and onOverLay2 shift positions only when
        // currOpen is not -1.
        currOpen = -1;
        imgbtn_all = (ImageButton) view.findViewById(R.id.imgbtn_list_controller_all);
        imgbtn_all.setOnClickListener(this);
        imgbtn_sel_609_all = (ImageButton) view.findViewById(R.id.imgbtn_list_select_609_all);
        imgbtn_sel_609_all.setOnClickListener(this);
        txt_list_controller_title = (TextView) view.findViewById(R.id.txt_list_controller_title);


        img_liner_reconnect = (ImageView) view.findViewById(R.id.img_liner_reconnect);
        img_liner_array = (ImageView) view.findViewById(R.id.img_liner_array);
        img_liner_reconnect.setOnClickListener(this);
        img_liner_array.setOnClickListener(this);


        img_menu = (ImageView) view.findViewById(R.id.img_menu);
        img_menu.setOnClickListener(this);
        if (mAct != null) {
            // Puts the host into all-devices mode, which updates the title and both all-buttons
            // passed in.
            mAct.setAllMode(true, txt_list_controller_title, imgbtn_all, imgbtn_sel_609_all);
            mAct.changeSceneLayout();
        }

        // Starts with no expanded row; while clickPosition is -1 the arrow buttons of every row
        // act.
        isItemClick = false;
        clickPosition = -1;
        // initView creates the adapter; refreshView skips the list update until it exists.
        initView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rebuilds mItems from the host's items: the passed list loses items without devices (it is
     * changed in place), items sharing a group with an already kept item are dropped, the rest are
     * sorted by index, and the all-buttons and list are refreshed.
     */
    @Override
    public void onRefresh(List<LightItem> items, List<DeviceBean> mSelections) {
        // Clearing items_temp also empties mItems, since a previous refresh made them one list.
        this.items_temp.clear();
        this.items_temp2.clear();
        this.groupID_temp.clear();
        meshDevices.clear();
        // Keeps its own list of the selected devices for getView's colour-bar check.
        meshDevices.addAll(mSelections);

        // Removing through the iterator avoids ConcurrentModificationException while the caller's
        // list is edited in place.
        for (Iterator<LightItem> it = items.iterator(); it.hasNext(); ) {
            if(it.next().getDevices().size() == 0) {
                it.remove();
            }
        }
        //去除重复group_id的ITEM
        for (LightItem itm : items) {
            // The first item is always kept and seeds the recorded group ids. A later item is
            // dropped when any of its devices has a recorded group id and a product code other
            // than 15 or 74. Example: kept item A has group 3; item B with a group-3 device of
            // code 20 is dropped, while B with a group-3 device of code 15 is kept and its groups
            // are recorded too.
            if (items_temp.size() == 0) {
                items_temp.add(itm);
                for (LightItem.LightDevice lightDevice : itm.getDevices()) {
                    groupID_temp.add(lightDevice.group_id);
                }
            } else {
                boolean isContains = false;
                for (LightItem.LightDevice lightDevice : itm.getDevices()) {
                    for (Integer groupID : groupID_temp) {
                        if (lightDevice.group_id == groupID && lightDevice.product_code != 15 && lightDevice.product_code != 74)
                            isContains = true;
                    }
                }
                // Only kept items add their group ids, so a dropped item's other groups never
                // block later items.
                if (!isContains) {
                    items_temp.add(itm);
                    for (LightItem.LightDevice lightDevice : itm.getDevices()) {
                        groupID_temp.add(lightDevice.group_id);
                    }
                }
            }
        }
        mItems = items_temp;
        // Ascending by getIndex; equal indexes compare as 0, and Collections.sort is stable, so
        // they keep their deduplicated order.
        Collections.sort(mItems, new Comparator<LightItem>() {
            @Override
            public int compare(LightItem lhs, LightItem rhs) {
                if (lhs.getIndex() > rhs.getIndex())
                    return 1;
                if (lhs.getIndex() == rhs.getIndex())
                    return 0;
                return -1;
            }
        });

        // True when any row is currently expanded; it decides whether the all-button is enabled.
        boolean ispushed = false;

        for (LightItem it : mItems) {
            if (it.isPush()) {
                ispushed = it.isPush();
                break;
            }
        }

        // Exceptions from the button or host calls are logged and swallowed so the 609 refresh and
        // the redraw below still run.
        try {
            // With no row pushed and LightApp.mode equal to 3, the button's enabled state is left
            // as it was.
            if (ispushed) {
                imgbtn_all.setEnabled(true);
            } else if (LightApp.mode != 3) {
                imgbtn_all.setEnabled(false);
            }

            if (mItems != null && mItems.size() > 5) {
                mAct.onWindowAreaHigh();
            } else {
                mAct.onWindowAreaHigh();
            }

        } catch (Exception e) {
            LogUtil.e("Exception", "Exception -- " + e.toString());
        }

        // Recomputes whether any row holds an is609 device and shows or hides the matching
        // select-all button.
        if (imgbtn_sel_609_all != null) {
            refrech609SelAll();
        }
        refreshView();
    }

    /**
     * Before initView has made the adapter the list is not touched; the host's scene layout is
     * refreshed either way.
     */
    private void refreshView() {
        if(adapter != null) {
            // DragListView is given the current list each time because onRefresh may have replaced
            // mItems with another list object.
            dragListView.setItem(mItems);
            adapter.notifyDataSetChanged();
        }
        if (mAct != null)
            mAct.changeSceneLayout(); //Refresh Scene View.
    }

    /**
     * Sets the shared MainController.isContains609 from the rows: true as soon as any device of
     * any row has is609. The button is shown and enabled only when such a device exists and
     * LightApp.mode is not 3, and hidden when none exists; with mode 3 and such a device its
     * visibility is left unchanged.
     */
    private void refrech609SelAll() {
        boolean isContains609 = false;

        if (mItems != null) {
            for (LightItem lightItem : mItems) {
                for (LightItem.LightDevice lightDevice : lightItem.getDevices()) {
                    if (lightDevice.is609)
                        isContains609 = true;
                }
            }
        }
        MainController.isContains609 = isContains609;

        if (MainController.isContains609) {
            if (LightApp.mode != 3) {
                imgbtn_sel_609_all.setVisibility(View.VISIBLE);
                imgbtn_sel_609_all.setEnabled(true);
            }

        } else {
            imgbtn_sel_609_all.setVisibility(View.GONE);
        }
    }

    /**
     * Returning to the screen collapses every row and clears the single-row selection, so sliders
     * are locked again and the all-button stays disabled until a row is expanded.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainController.isNeedUpdateChangeBtn = true;
        for(LightItem item: mItems) {
            item.setPush(false);
        }
        isItemClick = false;
        clickPosition = -1;

        imgbtn_all.setEnabled(false);
        txt_list_controller_title.setVisibility(View.VISIBLE);

        mAct.changeSceneAlpha(false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Asks the host to split an item into single devices when it has more than one device, and
     * returns true in that case; single-device items return false.
     */
    public boolean onItemLongClick(int position) {
        // An open row at currOpen takes an extra list position, so positions after it shift down
        // by one; e.g. currOpen 2 and position 5 map to item 4.
        if (currOpen != -1 && position > currOpen) {
            position -= 1;
        }
        // The adjusted position must lie inside mItems, or get throws IndexOutOfBoundsException.
        final LightItem item = mItems.get(position);
        if (item.getDevices().size() > 1) {
            if (mAct != null)
                mAct.onNeedSingle(item);
            return true;
        }
        return false;
    }

    /**
     * List position of an extra open row, with -1 meaning none; onCreateView resets it.
     */
    int currOpen = -1;

    /**
     * onClick
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        // Handles the fragment-level buttons; every action is ignored while the host's drawer is
        // open.
        if (mAct.is_drawer_open)
            return;
        switch (v.getId()) {
            case R.id.img_liner_array:
                // Hands the current rows to ItemArrayAct through the app singleton, replacing
                // whatever that list held, and opens it with type 0.
                LightApp.getInstance().getmItems().clear();
                LightApp.getInstance().getmItems().addAll(mItems);
                Intent intent_array = new Intent(getActivity(), ItemArrayAct.class);
                intent_array.putExtra("type", 0);
                isItemClick = false;
                startActivity(intent_array);
                break;
            case R.id.imgbtn_list_select_609_all:
                if (mAct != null)
                    mAct.set609Mode(true, txt_list_controller_title, imgbtn_all, imgbtn_sel_609_all);
                break;

            case R.id.imgbtn_list_controller_all:
                // Returning to all-mode collapses every row: the push flags are cleared and the
                // list redraws with locked sliders.
                setAllMode();
                imgbtn_all.setEnabled(false);
                mAct.changeSceneAlpha(false);
                txt_list_controller_title.setVisibility(View.VISIBLE);
                isItemClick = false;
                clickPosition = -1;

                for (LightItem item : mItems) {
                    item.setPush(false);
                }
                dragListView.setItem(mItems);
                adapter.notifyDataSetChanged();
                break;
            case R.id.img_menu:
                mAct.showMenu();
                break;

            case R.id.img_liner_reconnect:
                // Starts a status sync under a progress bar. If any selected device has a zero
                // first virtual-address byte, the network is pinged and sync_start_runnable runs 1
                // s later, or 500 ms after the last SyncPingEvent; otherwise status is requested
                // at once and sync_finish_runnable closes the bar after 1 s, pushed back by each
                // SyncResponseEvent.
                if(LightApp.mode == 3){
                    setAllMode();
                }
                mAct.showProgressbar();
                // Stays true until sync_finish_runnable clears it.
                Constant.isSync_flag = true;
                for (DeviceBean device : MeshService.selected_list) {
                    // One such device is enough; the return skips the direct status request below.
                    if (device.getvAddr()[0] == 0) {
                        MeshService.getInstance().API_ping_all();
                        handler.postDelayed(sync_start_runnable, 1000);
                        return;
                    }
                }
                // Status is requested from every device at once through the broadcast address.
                ControllerAct.get_light_status(MeshService.broadcast_addr);
                handler.postDelayed(sync_finish_runnable, 1000);
                break;
        }
    }

    /**
     * Clears the expanded-row state, puts the host into all-mode, renames rows from the host's
     * group table and redraws the list.
     */
    @Override
    public void setAllMode(){
        isItemClick = false;
        clickPosition = -1;
        if (mAct != null) {
            mAct.setAllMode(true, txt_list_controller_title, imgbtn_all, imgbtn_sel_609_all);
            ble_dev_update_group_name(mAct.getGroups());
        }
        dragListView.setItem(mItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Renames each grouped device with its group's name and rebuilds the row name as the device
     * names joined by "/"; devices whose group_id is 0xff keep their own name. Example: devices in
     * groups 1 and 4 named Living and Hall give the row "Living/Hall". mGroups is indexed directly
     * by group_id, so it needs an entry for every group id in the rows.
     */
    private void ble_dev_update_group_name(DeviceGroup[] mGroups) {
        if (mItems != null) {
            for (LightItem item : mItems) {
                StringBuffer s = new StringBuffer();
                for(int j = 0; j < item.getDevices().size() ; j++){
                    if(item.getDevices().get(j).group_id != 0xff){
                        LogUtil.d("", "ble_dev_update_group_name: " + mGroups[(item.getDevices().get(j).group_id)].getGroupName());
                        item.getDevices().get(j).setName(mGroups[(item.getDevices().get(j).group_id)].getGroupName());
                        s.append(mGroups[(item.getDevices().get(j).group_id)].getGroupName() + "/");
                    }else {
                        s.append(item.getDevices().get(j).getName() + "/");
                    }

                }
                // Drops the trailing slash; this needs at least one device per row, which
                // onRefresh ensures by removing empty items.
                String spot_name = String.valueOf(s.deleteCharAt(s.length()-1));
                item.setName(spot_name);
            }
        }
    }

    /**
     * EventBus delivers posted LightItem objects here on the main thread; every row with the same
     * name takes the posted spot progress, and the list redraws.
     */
    public void onEventMainThread(LightItem itm) {
        for (LightItem item : mItems
        ) {
            if (item.getName().equals(itm.getName())) {
                item.setSpot_progress(itm.getSpot_progress());
            }
        }
        dragListView.setItem(mItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Index i holds 15 - i, so looking a level up and reading it back mirrors it.
     */
    static final int[] cSide_index = new int[]{15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};

    /**
     * Scales a side level 0..15 by rate and mirrors it through cSide_index: it finds i with
     * cSide_index[i] == data (i = 15 - data), takes pos = (int)(i * rate) and returns 15 - pos.
     * Example: data 0 and rate 0.5 give i 15, pos 7, result 8; data 15 gives i 0 and result 15 for
     * any rate. A data value outside 0..15 leaves pos at 15 and returns 0.
     */
    public static int getSideIndexPos(int data, float rate) {
        int pos = cSide_index.length - 1;
        for (int i = 0; i < cSide_index.length; i++) {
            if (data == cSide_index[i]) {
                pos = (int) (i * rate);
            }
        }
        return cSide_index[pos];
    }

    /**
     * Builds one row per mItems entry; rows are reached through mItems by position only.
     */
    public class MyAdapter extends BaseAdapter{
        private Context context;
        public MyAdapter(Context ctx){
            this.context = ctx;
        }

        @Override
        public int getCount() {
            if (mItems != null){
                return mItems.size();
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Fixed values; neither the list nor the handlers here read them.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycles row views through ViewHolder and rebinds everything on each call: labels,
         * indicator, which control groups are visible from the devices' flags, every listener
         * (capturing this position), and the slider positions from the item's stored progress.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A new row inflates the layout once and caches its child views in the tag; recycled
            // rows reuse them, so every state below must be set again on each call.
            if(convertView == null){
                holder = new ViewHolder();
                convertView = View.inflate(context,
                        R.layout.item_liner_recyclerview, null);

                holder.txt_liner_group = (TextView) convertView.findViewById(R.id.txt_liner_group);
                holder.img_warn = (ImageView) convertView.findViewById(R.id.img_warn);
                holder.img_indicate = (ImageView) convertView.findViewById(R.id.img_liner_controller_indicate);

                holder.img_liner_seek_bright_left = (ImageView) convertView.findViewById(R.id.img_liner_seek_bright_left);
                holder.img_liner_seek_bright_right = (ImageView) convertView.findViewById(R.id.img_liner_seek_bright_right);
                holder.img_liner_seek_color_left = (ImageView) convertView.findViewById(R.id.img_liner_seek_color_left);
                holder.img_liner_seek_color_right = (ImageView) convertView.findViewById(R.id.img_liner_seek_color_right);
                holder.img_liner_seek_side_left = (ImageView) convertView.findViewById(R.id.img_liner_seek_side_left);
                holder.img_liner_seek_side_right = (ImageView) convertView.findViewById(R.id.img_liner_seek_side_right);

                holder.seek_item_operation_bright = (SeekBar) convertView.findViewById(R.id.seek_item_liner_bright);
                holder.seek_item_operation_color = (SeekBar) convertView.findViewById(R.id.seek_item_liner_color);
                holder.seek_item_operation_side = (SeekBar) convertView.findViewById(R.id.seek_item_liner_side);

                holder.btn_liner_push_detail = (ImageButton) convertView.findViewById(R.id.btn_liner_push_detail);
                holder.btn_liner_spot_on = (ImageButton) convertView.findViewById(R.id.btn_liner_spot_on);
                holder.btn_liner_spot_off = (ImageButton) convertView.findViewById(R.id.btn_liner_spot_off);
                holder.btn_liner_switch_on = (ImageButton) convertView.findViewById(R.id.btn_liner_switch_on);
                holder.btn_liner_switch_off = (ImageButton) convertView.findViewById(R.id.btn_liner_switch_off);

                holder.btn_liner_nightlight = (ImageButton) convertView.findViewById(R.id.btn_liner_nightlight);
                holder.btn_liner_memory = (ImageButton) convertView.findViewById(R.id.btn_liner_memory);
                holder.btn_liner_change_color = (ImageButton) convertView.findViewById(R.id.btn_liner_change_color);
                holder.iv_liner_loop_start = (ImageButton) convertView.findViewById(R.id.iv_liner_loop_start);
                holder.iv_liner_loop_stop = (ImageButton) convertView.findViewById(R.id.iv_liner_loop_stop);
                holder.iv_liner_to_rgb = (ImageButton) convertView.findViewById(R.id.iv_liner_to_rgb);

                holder.layout_push_detail = (LinearLayout) convertView.findViewById(R.id.layout_push_detail);
                holder.layout_item_liner = (LinearLayout) convertView.findViewById(R.id.layout_item_liner);
                holder.layout_detail_control = (LinearLayout) convertView.findViewById(R.id.layout_detail_control);
                holder.layout_seek_side = (LinearLayout) convertView.findViewById(R.id.layout_seek_side);
                holder.layout_liner_rgb = (LinearLayout) convertView.findViewById(R.id.layout_liner_rgb);
                holder.linearLayout_spot_on = (LinearLayout) convertView.findViewById(R.id.linearLayout_spot_on);
                holder.linearLayout_spot_off = (LinearLayout) convertView.findViewById((R.id.linearLayout_spot_off));
                holder.iv_beam_mid = (ImageButton) convertView.findViewById(R.id.btn_liner_beam_mid);
                holder.iv_beam_wide = (ImageButton) convertView.findViewById((R.id.btn_liner_beam_wide));
                holder.linearLayout_beam_mid = (LinearLayout) convertView.findViewById(R.id.linearLayout_beam_mid);
                holder.linearLayout_beam_wide = (LinearLayout) convertView.findViewById((R.id.linearLayout_beam_wide));
                holder.layout_seek_color = (LinearLayout) convertView.findViewById(R.id.layout_seek_color);

                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            holder.txt_liner_group.setText(mItems.get(position).getName());

            // Rows whose name contains LC615 use the 609 font colour.
            if (mItems.get(position).getName().contains("LC615"))
                holder.txt_liner_group.setTextColor(getResources().getColor(R.color.font_609_color));
            else
                holder.txt_liner_group.setTextColor(getResources().getColor(R.color.font_color));

            //=========== PINGするまで、警告アイコンを表示しない。==========
            if (isPing_70 && isPing_fe) {
                // Disconnected items show the warning icon once both ping flags are set; without
                // both flags the icon is hidden.
                if (!mItems.get(position).isConnected())
                    holder.img_warn.setVisibility(View.VISIBLE);
            } else {
                holder.img_warn.setVisibility(View.GONE);
            }

            // Clears the previous background first because the row may be recycled.
            holder.img_indicate.setBackgroundResource(0);
            // Rows with 2 to 4 devices use ITEM_INDICATE[count - 2], e.g. 3 devices use index 1;
            // any other count, including 1, uses the single group icon.
            if (mItems.get(position).getDevices().size() >= 2 && mItems.get(position).getDevices().size() <= 4) {
                holder.img_indicate.setBackgroundResource(ITEM_INDICATE[mItems.get(position).getDevices().size()-2]);
                holder.img_indicate.setVisibility(View.VISIBLE);
            } else {
                holder.img_indicate.setVisibility(View.VISIBLE);
                holder.img_indicate.setBackgroundResource(R.drawable.ic_linear_item_group_0);
            }

            // Merges the devices' flags into one value per row. For rgb_flag and side_flag, 3 wins
            // over everything; otherwise the last device with 1 or 2 sets it, and 0 means no
            // device has the feature. Example: side flags [2, 1] give 1, [3, 1] give 3. beam_flag
            // becomes 1 when any device has it.
            List<Integer> group_id_List = new ArrayList<Integer>();
            int spot_flag = 0;
            // This local shadows the field of the same name within getView.
            int rgb_flag = 0;
            int beam_flag = 0;
            for (LightItem.LightDevice device : mItems.get(position).getDevices()) {
                if (device.rgb_flag == 3) {
                    rgb_flag = device.rgb_flag;
                } else if (device.rgb_flag == 1 || device.rgb_flag == 2) {
                    if (rgb_flag != 3)
                        rgb_flag = device.rgb_flag;
                }

                if (device.side_flag == 3) {
                    spot_flag = device.side_flag;
                } else if (device.side_flag == 1 || device.side_flag == 2) {
                    if (spot_flag != 3)
                        spot_flag = device.side_flag;
                }

                if(device.beam_flag == 1){
                    beam_flag = 1;
                }

                // These group ids are matched against meshDevices for the colour-bar check below.
                group_id_List.add(device.group_id);
            }
            // hide the color bar when every matching device supports lightness only
            boolean isNoColor = true;
            // The break leaves only the inner loop; once false the flag stays false. When no
            // selected device shares a group id with the row, the colour bar is hidden, the same
            // as for lightness-only devices.
            for(DeviceBean bean : meshDevices){
                for(Integer group_id: group_id_List){
                    if(bean.groupId == group_id && !UtilDeviceFW.isOnlyLightness(bean.productId)){
                        isNoColor = false;
                        break;
                    }
                }
            }
            holder.layout_seek_color.setVisibility(isNoColor ? View.GONE : View.VISIBLE);
            // The side slider and both spot buttons appear only when at least one device has a
            // side feature.
            holder.layout_seek_side.setVisibility(spot_flag == 0 ? View.GONE : View.VISIBLE);
            holder.linearLayout_spot_on.setVisibility(spot_flag == 0 ? View.GONE : View.VISIBLE);
            holder.linearLayout_spot_off.setVisibility(spot_flag == 0 ? View.GONE : View.VISIBLE);

            // Beam buttons show only for rows with a beam device and no side feature; when
            // Define.SHOW_BEAM_LIGHT is false their visibility is not set here.
            if(Define.SHOW_BEAM_LIGHT){
                if(beam_flag == 1 && spot_flag == 0){
                    holder.linearLayout_beam_mid.setVisibility(View.VISIBLE);
                    holder.linearLayout_beam_wide.setVisibility(View.VISIBLE);
                }else {
                    holder.linearLayout_beam_mid.setVisibility(View.GONE);
                    holder.linearLayout_beam_wide.setVisibility(View.GONE);
                }
            }

            // rgb_flag chooses the RGB button's artwork: 1 uses the plain RGB selector, 2 and 3
            // the side RGB selector, and 0 hides the block.
            if (rgb_flag == 0) {
                holder.layout_liner_rgb.setVisibility(View.GONE);
            } else if (rgb_flag == 1) {
                holder.layout_liner_rgb.setVisibility(View.VISIBLE);
                holder.iv_liner_to_rgb.setBackgroundResource(R.drawable.selector_to_rgb);
            } else if (rgb_flag == 2 || rgb_flag == 3) {
                holder.layout_liner_rgb.setVisibility(View.VISIBLE);
                holder.iv_liner_to_rgb.setBackgroundResource(R.drawable.selector_to_side_rgb);
            }

            // The beam buttons store area mode 1 or 2 on the item and send the matching beam
            // command for the whole item.
            holder.iv_beam_mid.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItems.get(position).setArea_mode(0x01);
                    ControllerAct.send_CMD_Beam(mItems.get(position), 0x42);
                }
            });
            holder.iv_beam_wide.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItems.get(position).setArea_mode(0x02);
                    ControllerAct.send_CMD_Beam(mItems.get(position), 0x43);
                }
            });

            // Sliders start locked: a touch listener returning true consumes the event before
            // SeekBar sees it. These listeners are replaced below depending on whether the row is
            // expanded.
            holder.seek_item_operation_bright.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) { return true; }});
            holder.seek_item_operation_color.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) { return true; }});
            holder.seek_item_operation_side.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) { return true; }});

            // Nothing is sent while the thumb moves; values go out once the finger lifts.
            holder.seek_item_operation_bright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mAct.is_drawer_open)
                        return;
                    mItems.get(position).setBright_progress(holder.seek_item_operation_bright.getProgress());
                    // Brightness release: data is brightness progress × 5 and old_data is the raw
                    // colour progress, with change type 0. Example: brightness 12 and colour 8
                    // send data 60 and old_data 8.
                    send_led_data(mItems.get(position), holder.seek_item_operation_bright.getProgress() * 5, holder.seek_item_operation_color.getProgress(), 0);
                    mItems.get(position).setBright(holder.seek_item_operation_bright.getProgress() * 5);
                    mItems.get(position).setColor(holder.seek_item_operation_color.getProgress() * 5);
                    // Stores the 0..100 values (progress × 5) on every device so later actions
                    // such as the change-colour button read the new values.
                    syncDeviceData(mItems.get(position), holder.seek_item_operation_bright.getProgress() * 5, holder.seek_item_operation_color.getProgress() * 5);
                }
            });

            holder.seek_item_operation_color.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mAct.is_drawer_open)
                        return;

                    mItems.get(position).setColor_progress(holder.seek_item_operation_color.getProgress());
                    // Colour release: data is colour progress × 5 and old_data is the raw
                    // brightness progress, with change type 1.
                    send_led_data(mItems.get(position), holder.seek_item_operation_color.getProgress() * 5, holder.seek_item_operation_bright.getProgress(), 1);
                    mItems.get(position).setBright(holder.seek_item_operation_bright.getProgress() * 5);
                    mItems.get(position).setColor(holder.seek_item_operation_color.getProgress() * 5);
                    syncDeviceData(mItems.get(position), holder.seek_item_operation_bright.getProgress() * 5, holder.seek_item_operation_color.getProgress() * 5);
                }
            });

            holder.seek_item_operation_side.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mAct.is_drawer_open)
                        return;

                    // Before sending, copies the stored RGB and rate of each side-RGB device
                    // (rgb_flag 2 or 3) into MainController's static colour fields, which
                    // send_side_data reads. Devices with group_id -1 are matched by MAC address
                    // and the last match wins; grouped devices are matched by group id, stopping
                    // at the first. A stored rate of 0 leaves rate_save unchanged.
                    for (LightItem.LightDevice lightDevice : mItems.get(position).getDevices()) {
                        if (lightDevice.rgb_flag == 2 || lightDevice.rgb_flag == 3) {
                            if (lightDevice.group_id == -1) {
                                for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                                    if (MeshService.getInstance().API_get_list().get(i).getBtAddrStr().equals(lightDevice.getMac())) {
                                        MainController.rgb_r = MeshService.getInstance().API_get_list().get(i).rgb[0];
                                        MainController.rgb_g = MeshService.getInstance().API_get_list().get(i).rgb[1];
                                        MainController.rgb_b = MeshService.getInstance().API_get_list().get(i).rgb[2];
                                        if (MeshService.getInstance().API_get_list().get(i).rgb[3] != 0) {
                                            MainController.rate_save = MeshService.getInstance().API_get_list().get(i).rgb[3];
                                        }
                                    }
                                }
                            } else {
                                for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                                    if (MeshService.getInstance().API_get_list().get(i).groupId == (lightDevice.group_id)) {
                                        MainController.rgb_r = MeshService.getInstance().API_get_list().get(i).rgb[0];
                                        MainController.rgb_g = MeshService.getInstance().API_get_list().get(i).rgb[1];
                                        MainController.rgb_b = MeshService.getInstance().API_get_list().get(i).rgb[2];
                                        if (MeshService.getInstance().API_get_list().get(i).rgb[3] != 0) {
                                            MainController.rate_save = MeshService.getInstance().API_get_list().get(i).rgb[3];
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // The side level goes out as progress × 5, and the raw progress is saved on
                    // the item afterwards.
                    send_side_data(mItems.get(position), holder.seek_item_operation_side.getProgress() * 5);
                    mItems.get(position).setSpot_progress(holder.seek_item_operation_side.getProgress());
                }
            });

            // Collapsed rows hide the detail panel, use a transparent background and keep the
            // sliders locked; expanded rows unlock them by returning false, which lets SeekBar
            // handle the touch.
            if (!mItems.get(position).isPush()) {
                holder.btn_liner_push_detail.setBackgroundResource(R.drawable.detail_close);
                holder.layout_detail_control.setVisibility(View.GONE);
                holder.layout_item_liner.setBackgroundColor(Color.parseColor("#00000000"));

                holder.seek_item_operation_bright.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View v, MotionEvent event) { return true; }});
                holder.seek_item_operation_color.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View v, MotionEvent event) { return true; }});
                holder.seek_item_operation_side.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View v, MotionEvent event) { return true; }});

            } else {
                holder.btn_liner_push_detail.setBackgroundResource(R.drawable.detail_open);
                holder.layout_detail_control.setVisibility(View.VISIBLE);
                holder.layout_item_liner.setBackgroundColor(getResources().getColor(R.color.list_item_color));

                holder.seek_item_operation_bright.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View v, MotionEvent event) { return false; }});
                holder.seek_item_operation_color.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View v, MotionEvent event) { return false; }});
                holder.seek_item_operation_side.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View v, MotionEvent event) { return false; }});

            }

            // Arrow buttons step a slider by one and send the same values as releasing that
            // slider. In LightApp.mode 3 any row control only returns to all-mode. A step is sent
            // when no row is expanded or this row is the expanded one, because && binds tighter
            // than ||.
            holder.img_liner_seek_bright_left.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAct.is_drawer_open)
                        return;
                    if(LightApp.mode == 3){
                        setAllMode();
                        return;
                    }

                    dragListView.stopDrag();
                    if (isItemClick && clickPosition == position || clickPosition == -1) {
                        // SeekBar clamps setProgress to its range, so a step past either end sends
                        // the end value again.
                        holder.seek_item_operation_bright.setProgress(holder.seek_item_operation_bright.getProgress() - 1);
                        mItems.get(position).setBright_progress(holder.seek_item_operation_bright.getProgress());
                        send_led_data(mItems.get(position), holder.seek_item_operation_bright.getProgress() * 5, holder.seek_item_operation_color.getProgress(), 0);
                        mItems.get(position).setBright(holder.seek_item_operation_bright.getProgress() * 5);
                        mItems.get(position).setColor(holder.seek_item_operation_color.getProgress() * 5);
                        syncDeviceData(mItems.get(position), holder.seek_item_operation_bright.getProgress() * 5, holder.seek_item_operation_color.getProgress() * 5);
                    }
                }
            });
            // Same as the left arrow with a +1 step.
            holder.img_liner_seek_bright_right.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAct.is_drawer_open)
                        return;
                    if(LightApp.mode == 3){
                        setAllMode();
                        return;
                    }

                    dragListView.stopDrag();
                    if (isItemClick && clickPosition == position || clickPosition == -1) {
                        holder.seek_item_operation_bright.setProgress(holder.seek_item_operation_bright.getProgress() + 1);
                        mItems.get(position).setBright_progress(holder.seek_item_operation_bright.getProgress());
                        send_led_data(mItems.get(position), holder.seek_item_operation_bright.getProgress() * 5, holder.seek_item_operation_color.getProgress(), 0);
                        mItems.get(position).setBright(holder.seek_item_operation_bright.getProgress() * 5);
                        mItems.get(position).setColor(holder.seek_item_operation_color.getProgress() * 5);
                        syncDeviceData(mItems.get(position), holder.seek_item_operation_bright.getProgress() * 5, holder.seek_item_operation_color.getProgress() * 5);
                    }
                }
            });
            // The colour arrows send the same values as the colour slider's release handler, with
            // change type 1.
            holder.img_liner_seek_color_left.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAct.is_drawer_open)
                        return;
                    if(LightApp.mode == 3){
                        setAllMode();
                        return;
                    }

                    dragListView.stopDrag();
                    if (isItemClick && clickPosition == position || clickPosition == -1) {
                        holder.seek_item_operation_color.setProgress(holder.seek_item_operation_color.getProgress() - 1);
                        mItems.get(position).setColor_progress(holder.seek_item_operation_color.getProgress());
                        send_led_data(mItems.get(position), holder.seek_item_operation_color.getProgress() * 5, holder.seek_item_operation_bright.getProgress(), 1);
                        mItems.get(position).setBright(holder.seek_item_operation_bright.getProgress() * 5);
                        mItems.get(position).setColor(holder.seek_item_operation_color.getProgress() * 5);
                        syncDeviceData(mItems.get(position), holder.seek_item_operation_bright.getProgress() * 5, holder.seek_item_operation_color.getProgress() * 5);
                    }
                }
            });
            holder.img_liner_seek_color_right.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAct.is_drawer_open)
                        return;
                    if(LightApp.mode == 3){
                        setAllMode();
                        return;
                    }

                    dragListView.stopDrag();
                    if (isItemClick && clickPosition == position || clickPosition == -1) {
                        holder.seek_item_operation_color.setProgress(holder.seek_item_operation_color.getProgress() + 1);
                        mItems.get(position).setColor_progress(holder.seek_item_operation_color.getProgress());
                        send_led_data(mItems.get(position), holder.seek_item_operation_color.getProgress() * 5, holder.seek_item_operation_bright.getProgress(), 1);
                        mItems.get(position).setBright(holder.seek_item_operation_bright.getProgress() * 5);
                        mItems.get(position).setColor(holder.seek_item_operation_color.getProgress() * 5);
                        syncDeviceData(mItems.get(position), holder.seek_item_operation_bright.getProgress() * 5, holder.seek_item_operation_color.getProgress() * 5);
                    }
                }
            });
            // The side arrows reload the stored RGB into MainController the same way as the side
            // slider before stepping and sending.
            holder.img_liner_seek_side_left.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAct.is_drawer_open)
                        return;
                    if(LightApp.mode == 3){
                        setAllMode();
                        return;
                    }

                    dragListView.stopDrag();
                    if (isItemClick && clickPosition == position || clickPosition == -1) {
                        for (LightItem.LightDevice lightDevice : mItems.get(position).getDevices()) {
                            if (lightDevice.rgb_flag == 2 || lightDevice.rgb_flag == 3) {
                                if (lightDevice.group_id == -1) {
                                    for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                                        if (MeshService.getInstance().API_get_list().get(i).getBtAddrStr().equals(lightDevice.getMac())) {
                                            MainController.rgb_r = MeshService.getInstance().API_get_list().get(i).rgb[0];
                                            MainController.rgb_g = MeshService.getInstance().API_get_list().get(i).rgb[1];
                                            MainController.rgb_b = MeshService.getInstance().API_get_list().get(i).rgb[2];
                                            if (MeshService.getInstance().API_get_list().get(i).rgb[3] != 0) {
                                                MainController.rate_save = MeshService.getInstance().API_get_list().get(i).rgb[3];
                                            }
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                                        if (MeshService.getInstance().API_get_list().get(i).groupId == lightDevice.group_id) {
                                            MainController.rgb_r = MeshService.getInstance().API_get_list().get(i).rgb[0];
                                            MainController.rgb_g = MeshService.getInstance().API_get_list().get(i).rgb[1];
                                            MainController.rgb_b = MeshService.getInstance().API_get_list().get(i).rgb[2];
                                            if (MeshService.getInstance().API_get_list().get(i).rgb[3] != 0) {
                                                MainController.rate_save = MeshService.getInstance().API_get_list().get(i).rgb[3];
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        holder.seek_item_operation_side.setProgress(holder.seek_item_operation_side.getProgress() - 1);
                        send_side_data(mItems.get(position), holder.seek_item_operation_side.getProgress() * 5);
                        mItems.get(position).setSpot_progress(holder.seek_item_operation_side.getProgress());
                    }

                }
            });
            holder.img_liner_seek_side_right.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAct.is_drawer_open)
                        return;
                    if(LightApp.mode == 3){
                        setAllMode();
                        return;
                    }

                    dragListView.stopDrag();

                    if (isItemClick && clickPosition == position || clickPosition == -1) {
                        for (LightItem.LightDevice lightDevice : mItems.get(position).getDevices()) {
                            if (lightDevice.rgb_flag == 2 || lightDevice.rgb_flag == 3) {
                                if (lightDevice.group_id == -1) {
                                    for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                                        if (MeshService.getInstance().API_get_list().get(i).getBtAddrStr().equals(lightDevice.getMac())) {
                                            MainController.rgb_r = MeshService.getInstance().API_get_list().get(i).rgb[0];
                                            MainController.rgb_g = MeshService.getInstance().API_get_list().get(i).rgb[1];
                                            MainController.rgb_b = MeshService.getInstance().API_get_list().get(i).rgb[2];
                                            if (MeshService.getInstance().API_get_list().get(i).rgb[3] != 0) {
                                                MainController.rate_save = MeshService.getInstance().API_get_list().get(i).rgb[3];
                                            }
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                                        if (MeshService.getInstance().API_get_list().get(i).groupId == lightDevice.group_id) {
                                            MainController.rgb_r = MeshService.getInstance().API_get_list().get(i).rgb[0];
                                            MainController.rgb_g = MeshService.getInstance().API_get_list().get(i).rgb[1];
                                            MainController.rgb_b = MeshService.getInstance().API_get_list().get(i).rgb[2];
                                            if (MeshService.getInstance().API_get_list().get(i).rgb[3] != 0) {
                                                MainController.rate_save = MeshService.getInstance().API_get_list().get(i).rgb[3];
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        holder.seek_item_operation_side.setProgress(holder.seek_item_operation_side.getProgress() + 1);
                        send_side_data(mItems.get(position), holder.seek_item_operation_side.getProgress() * 5);
                        mItems.get(position).setSpot_progress(holder.seek_item_operation_side.getProgress());
                    }

                }
            });

            // Toggles a row's expanded state. A collapsed row opens only when no row is open; it
            // then unlocks its sliders, records clickPosition, enables the all-button and sets the
            // title to its device names. An open row closes when it is the recorded one or none is
            // recorded, and the fragment returns to all-mode.
            holder.btn_liner_push_detail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAct.is_drawer_open)
                        return;

                    if(LightApp.mode == 3){
                        setAllMode();
                        return;
                    }

                    dragListView.stopDrag();

                    LogUtil.e("==", "push_detail " + mItems.get(position).isPush());
                    if (!mItems.get(position).isPush()) {
                        Log.e("==jk==", "isItemClick -- " + isItemClick);
                        if (!isItemClick) {
                            holder.seek_item_operation_bright.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) { return false; }
                            });
                            holder.seek_item_operation_color.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) { return false; }
                            });
                            holder.seek_item_operation_side.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) { return false; }
                            });
                            holder.layout_detail_control.setVisibility(View.VISIBLE);
                            holder.btn_liner_push_detail.setBackgroundResource(R.drawable.detail_open);
                            mItems.get(position).setPush(true);

                            // The recorded position blocks the arrow buttons and detail toggles of
                            // every other row until this row closes.
                            clickPosition = position;

                            holder.layout_item_liner.setBackgroundColor(getResources().getColor(R.color.list_item_color));
                            isItemClick = true;
                            imgbtn_all.setEnabled(true);
                            // changeSceneAlpha receives true while a row is expanded; the all-mode
                            // paths pass false.
                            mAct.changeSceneAlpha(true);

                            StringBuffer sb = new StringBuffer();
                            for (LightItem.LightDevice device : mItems.get(position).getDevices()) {
                                sb.append(device.getName() + "/");
                            }
                            // Joins device names with "/" and cuts the last slash; e.g. Desk and
                            // Wall give "Desk/Wall".
                            txt_list_controller_title.setText(sb.substring(0, sb.length() - 1));
                        }
                    }
                    else if (isItemClick && clickPosition == position || clickPosition == -1) {
                        holder.seek_item_operation_bright.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) { return true; }
                        });
                        holder.seek_item_operation_color.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) { return true; }
                        });
                        holder.seek_item_operation_side.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) { return true; }
                        });
                        holder.layout_detail_control.setVisibility(View.GONE);
                        holder.btn_liner_push_detail.setBackgroundResource(R.drawable.detail_close);
                        mItems.get(position).setPush(false);

                        clickPosition = -1;
                        holder.layout_item_liner.setBackgroundColor(Color.parseColor("#00000000"));

                        isItemClick = false;
                        imgbtn_all.setEnabled(false);
                        mAct.changeSceneAlpha(false);

                        // setAllMode also redraws the list, restoring every row from its push
                        // flag.
                        setAllMode();
                    }
            }


            });

            // Kept final so the long-press listener can hand this row's view to DragListView.
            final View finalConvertView = convertView;
            holder.layout_item_liner.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press starts a drag only while no row is expanded; it always consumes
                    // the event so no click follows it.
                    if(LightApp.mode == 3){
                        setAllMode();
                        return true;
                    }

                    if(!isItemClick) {
                        // The drag result comes back through onOverLay2 or onItemLong.
                        dragListView.start(finalConvertView, position);
                    }
                    return true;
                }
            });

            // A plain tap on the row body only stops a drag.
            holder.layout_item_liner.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAct.is_drawer_open)
                        return;

                    if(LightApp.mode == 3){
                        setAllMode();
                        return;
                    }

                    dragListView.stopDrag();
                }
            });

            // The spot buttons pass the inverse of their label: spot-on calls switch_spot_control
            // with false and spot-off with true, and that method inverts the value again when
            // sending.
            holder.btn_liner_spot_on.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAct.is_drawer_open)
                        return;
                    if(LightApp.mode == 3){
                        setAllMode();
                        return;
                    }

                    dragListView.stopDrag();
                    switch_spot_control(mItems.get(position), false);
                }
            });
            holder.btn_liner_spot_off.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAct.is_drawer_open)
                        return;
                    if(LightApp.mode == 3){
                        setAllMode();
                        return;
                    }

                    dragListView.stopDrag();
                    switch_spot_control(mItems.get(position), true);
                }
            });

            // Power on and off are delegated to the host for the whole item.
            holder.btn_liner_switch_on.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAct.is_drawer_open)
                        return;
                    if(LightApp.mode == 3){
                        setAllMode();
                        return;
                    }

                    dragListView.stopDrag();
                    mAct.onSwitchCallback(mItems.get(position), true);
                }
            });

            holder.btn_liner_switch_off.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAct.is_drawer_open)
                        return;
                    if(LightApp.mode == 3){
                        setAllMode();
                        return;
                    }

                    dragListView.stopDrag();
                    mAct.onSwitchCallback(mItems.get(position), false);
                }
            });

            holder.iv_liner_loop_start.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAct.is_drawer_open)
                        return;

                    if(LightApp.mode == 3){
                        setAllMode();
                        return;
                    }

                    dragListView.stopDrag();
                    color_loop_control(mItems.get(position), true);
                }
            });

            holder.iv_liner_loop_stop.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAct.is_drawer_open)
                        return;
                    if(LightApp.mode == 3){
                        setAllMode();
                        return;
                    }

                    dragListView.stopDrag();
                    color_loop_control(mItems.get(position), false);
                }
            });

            holder.btn_liner_nightlight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAct.is_drawer_open)
                        return;
                    if(LightApp.mode == 3){
                        setAllMode();
                        return;
                    }

                    dragListView.stopDrag();
                    // Night light and memory are delegated to the host; a short press on memory
                    // passes 0 and a long press passes 1.
                    mAct.onNightCallback(mItems.get(position), true);
                }
            });

            holder.btn_liner_memory.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAct.is_drawer_open)
                        return;
                    if(LightApp.mode == 3){
                        setAllMode();
                        return;
                    }

                    dragListView.stopDrag();
                    mAct.onMemorySave_liner(mItems.get(position), 0);
                }
            });
            // The long press runs without the drawer and mode 3 checks of the short press.
            holder.btn_liner_memory.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mAct.onMemorySave_liner(mItems.get(position), 1);
                    return true;
                }
            });

            // Flips the item's colour: the first device's colour c becomes 100 - c and the colour
            // progress p becomes 20 - p, then one command per device is sent with the flipped
            // colour and the first device's brightness. This handler does not check the drawer or
            // LightApp.mode.
            holder.btn_liner_change_color.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dragListView.stopDrag();
                    int color = 100 - mItems.get(position).getDevices().get(0).getColor();
                    mItems.get(position).setColor(color);
                    int bright = mItems.get(position).getDevices().get(0).getBright();
                    mItems.get(position).setColor_progress(20 - mItems.get(position).getColor_progress());
                    holder.seek_item_operation_color.setProgress(mItems.get(position).getColor_progress());
                    for (LightItem.LightDevice device : mItems.get(position).getDevices()) {
                        // Devices with group 0xFF and product code 15 are sent one by one; is609
                        // picks which command.
                        if(device.group_id == 0xFF && device.product_code == 15) {
                            if(device.is609){
                                int current_pos = device.getName().length();
                                // The 609 device's name must end in a digit; that digit minus one
                                // selects the light, e.g. a name ending in 2 gives index 1. Any
                                // other ending throws NumberFormatException.
                                int current_no = Integer.parseInt(device.getName().substring(current_pos - 1, current_pos)) - 1;//get 609 current light;
                                byte[] Vadsss = device.getvAddr();
                                int color_value = color / 5;
                                // Brightness 0 sends 0x13, otherwise (100 - bright) / 5; e.g.
                                // brightness 60 gives 8, and colour 30 gives colour_value 6.
                                int bright_value = bright == 0 ? 0x13 : ((100 - bright) / 5);
                                ControllerAct.setlight_lc615(Vadsss,color_value,bright_value,current_no);
                            }else
                                ControllerAct.light_change_color(device.getvAddr());
                        }else {
                            // Other devices are addressed by group id with the same colour and
                            // brightness values.
                            ControllerAct.sendgroup_new(
                                    device.group_id,
                                    color / 5,
                                    bright == 0 ? 0x13 : ((100 - bright) / 5));
                        }
                    }
                }
            });


            // Copied into finals so the RGB screen receives the flags computed for this row when
            // it was bound.
            final int finalRgb_flag = rgb_flag;
            final int finalSpot_flag = spot_flag;
            holder.iv_liner_to_rgb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dragListView.stopDrag();
                    isItemClick = false;
                    Intent intent = new Intent(getActivity(), LinerRGBActivity.class);
                    Bundle bundle = new Bundle();
                    // The cast throws ClassCastException at runtime if the item is not
                    // Serializable.
                    bundle.putSerializable("item", (Serializable) mItems.get(position));
                    // type and type_side carry the merged rgb and side flags of this row.
                    bundle.putInt("type", finalRgb_flag);
                    bundle.putInt("type_side", finalSpot_flag);
                    intent.putExtra("bundle", bundle);
                    startActivity(intent);
                }
            });

//==================== Default Data =============================
            holder.seek_item_operation_bright.setProgress(mItems.get(position).getBright_progress());
            holder.seek_item_operation_color.setProgress(mItems.get(position).getColor_progress());
            holder.seek_item_operation_side.setProgress(mItems.get(position).getSpot_progress());



            // Items marked off show all three sliders at zero; only the display changes, the
            // stored progress is kept.
            if (!mItems.get(position).isLight_liner_onoff()) {
                holder.seek_item_operation_bright.setProgress(0);
                holder.seek_item_operation_color.setProgress(0);
                holder.seek_item_operation_side.setProgress(0);
            }
            // The button set depends on the first device only and changes only for product code
            // 15: mode "00" shows memory, "10" adds night light, and any other mode shows all
            // three.
            String is_Mode = mItems.get(position).getDevices().get(0).getLC_615_mode();
            if (mItems.get(position).getDevices().get(0).product_code == 15) {
                if (is_Mode.equals("00")) {
                    holder.btn_liner_nightlight.setVisibility(View.GONE);
                    holder.btn_liner_memory.setVisibility(View.VISIBLE);
                    holder.btn_liner_change_color.setVisibility(View.GONE);
                } else if (is_Mode.equals("10")) {
                    holder.btn_liner_nightlight.setVisibility(View.VISIBLE);
                    holder.btn_liner_memory.setVisibility(View.VISIBLE);
                    holder.btn_liner_change_color.setVisibility(View.GONE);
                } else {
                    holder.btn_liner_nightlight.setVisibility(View.VISIBLE);
                    holder.btn_liner_memory.setVisibility(View.VISIBLE);
                    holder.btn_liner_change_color.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }

        }

    /**
     * Holds one row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        ImageView img_warn, img_indicate, img_liner_seek_bright_left, img_liner_seek_color_left, img_liner_seek_side_left, img_liner_seek_bright_right, img_liner_seek_color_right, img_liner_seek_side_right;
        ImageButton btn_liner_push_detail, btn_liner_spot_on, btn_liner_spot_off, btn_liner_switch_on, btn_liner_switch_off, btn_liner_nightlight, btn_liner_memory, btn_liner_change_color, iv_beam_mid, iv_beam_wide;
        ImageButton iv_liner_loop_start, iv_liner_loop_stop, iv_liner_to_rgb;
        SeekBar seek_item_operation_bright, seek_item_operation_color, seek_item_operation_side;
        LinearLayout layout_push_detail, layout_item_liner, layout_detail_control, layout_seek_side, layout_liner_rgb, linearLayout_spot_on, linearLayout_spot_off, linearLayout_beam_mid,
                linearLayout_beam_wide, layout_seek_color;
        TextView txt_liner_group;
    }

    /**
     * Connects the DragListView to this fragment and to a new MyAdapter; after this, refreshView
     * and onRefresh can update the list.
     */
    private void initView(View view) {
        dragListView = (DragListView) view.findViewById(R.id.lv);
        // DragListView reports drag-over and long-press results through onOverLay2 and onItemLong.
        dragListView.setOverLayCallback(this);
        adapter = new MyAdapter(getActivity());
        dragListView.setAdapter(adapter);
        if(mItems != null)
        dragListView.setItem(mItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Maps the dragged and target list positions to mItems indexes, skipping the open row at
     * currOpen as onItemLongClick does, and asks the host to merge the dragged item into the
     * target. Example: currOpen 1, drag 3 onto 0 merges item 2 into item 0.
     */
    @Override
    public void onOverLay2(int dragPosition, int overLayPosition) {
        int temp = dragPosition;
        if (currOpen != -1) {
            if (temp > currOpen) {
                temp -= 1;
            }

            int temp1 = overLayPosition;
            if (temp1 > currOpen) {
                temp1 -= 1;
            }
            overLayPosition = temp1;
        }
        if (mAct != null)
            mAct.onNeedMerge(mItems.get(temp), mItems.get(overLayPosition));
    }

    /**
     * Splits only items whose count is above 1, handing the position to onItemLongClick, which
     * applies the currOpen shift and asks the host.
     */
    public void separateGroup(int overLayPosition) {
        if (mItems.get(overLayPosition).getCount() > 1) {
            onItemLongClick(overLayPosition);
        }
    }

    /**
     * Shows the merge or split confirmation for messages from onItemLong: arg2 is the list
     * position. The no-argument Handler uses the looper of the thread that creates the fragment,
     * so the dialog is built there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int isOverlay = msg.arg1;
            final int position = msg.arg2;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Not cancelable, so only the two buttons close the dialog.
            builder.setCancelable(false);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_group_overlay, null);

            TextView txt_dialog_overlay = (TextView) view.findViewById(R.id.txt_dialog_overlay);
            // arg1 0 selects the merge text, any other value the split text.
            if (isOverlay == 0)
                txt_dialog_overlay.setText(getActivity().getResources().getString(R.string.dialog_overlay_content2));
            else
                txt_dialog_overlay.setText(getActivity().getResources().getString(R.string.dialog_overlay_content1));

            TextView txt_dialog_overlay_ok = (TextView) view.findViewById(R.id.txt_dialog_overlay_ok);
            TextView txt_dialog_overlay_cancel = (TextView) view.findViewById(R.id.txt_dialog_overlay_cancel);

            builder.setView(view);
            final AlertDialog dialog = builder.create();
            dialog.show();

            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The dialog is 90% of the screen width, e.g. 972 px on a 1080 px screen.
            lp.width = ScreenUtils.getScreenSize(getActivity())[0] * 9 / 10;
            dialogWindow.setAttributes(lp);

            txt_dialog_overlay_ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Merge lets DragListView finish its pending overlay; split goes through
                    // separateGroup with the stored position.
                    if (isOverlay == 0) {
                        dragListView.overlayGroup();
                    } else {
                        LogUtil.e(TAG, "position" + position);
                        separateGroup(position);
                    }
                    dialog.dismiss();
                }
            });

            txt_dialog_overlay_cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        }

    };

    /**
     * Called by DragListView; forwards the choice as a message so the dialog is built by the
     * handler and not inside the list's callback.
     */
    @Override
    public void onItemLong(int isOverlay, int position) {
        Message msg = new Message();
        msg.arg1 = isOverlay;
        msg.arg2 = position;
        handler.sendMessage(msg);
    }

    /**
     * Sends a side level for an item. With any side feature it sets MainController's rate,
     * converts the stored RGB to side levels and, for each mesh device in one of the item's
     * groups, sends side RGB and saves it for side-RGB products, or a spot level for side-spot
     * products when Constant.isNeedPingState is set. Without isNeedPingState, items with merged
     * flag 1 or 3 get spot levels per device or group instead.
     */
    private void send_side_data(LightItem item, int data) {
        int spot_flag = 0;
        for (LightItem.LightDevice device : item.getDevices()) {

            if (device.side_flag == 3)
                spot_flag = device.side_flag;
            else if (device.side_flag == 1 || device.side_flag == 2) {
                if (spot_flag != 3)
                    spot_flag = device.side_flag;
            }

        }

        if (spot_flag != 0) {
            if (data != 0) {
                // Example: data 50 gives rgb_rate 0.5 and rate_save 50; data 0 falls to the branch
                // below with 0.01 and 1.
                MainController.rgb_rate = data / 100.0F;
                MainController.rate_save = data;
            } else {
                MainController.rgb_rate = (float) 0.01;
                MainController.rate_save = 1;
            }

            int rgb_side_r, rgb_side_g, rgb_side_b;
            //side
            rgb_side_r = 15 - (int) (MainController.rgb_r / 16.0);
            rgb_side_g = 15 - (int) (MainController.rgb_g / 16.0);
            rgb_side_b = 15 - (int) (MainController.rgb_b / 16.0);
            // Each channel 0..255 first becomes 15 - channel / 16 and is then scaled by the rate;
            // e.g. r 255 gives 0, and with rate 0.5 getSideIndexPos(0, 0.5) returns 8.
            rgb_side_r = getSideIndexPos(rgb_side_r, MainController.rgb_rate);
            rgb_side_g = getSideIndexPos(rgb_side_g, MainController.rgb_rate);
            rgb_side_b = getSideIndexPos(rgb_side_b, MainController.rgb_rate);

            for (LightItem.LightDevice lightDevice : item.getDevices()) {
                for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                    if (MeshService.getInstance().API_get_list().get(i).groupId == lightDevice.group_id) {
                        if (UtilDeviceFW.isCeilingSideRGB((byte) MeshService.getInstance().API_get_list().get(i).productId)) {
                            ControllerAct.setlight_side_rgb_memory(MeshService.getInstance().API_get_list().get(i), (byte) rgb_side_r, (byte) rgb_side_g, (byte) rgb_side_b);
                            save_rgb(MeshService.getInstance().API_get_list().get(i), MainController.rgb_r, MainController.rgb_g, MainController.rgb_b, MainController.rate_save);
                        } else if (UtilDeviceFW.isCeilingSideSpot((byte) MeshService.getInstance().API_get_list().get(i).productId)) {
                            // The spot level is (100 - data) / 11 with integer division: data 0
                            // gives 9, 50 gives 4, 100 gives 0.
                            if (Constant.isNeedPingState)
                                ControllerAct.setlight_spot(MeshService.getInstance().API_get_list().get(i).getvAddr(), (100 - data) / 11);
                        }
                    }
                }
            }
        }

        if (!Constant.isNeedPingState) {
            if (spot_flag == 1 || spot_flag == 3) {
                for (LightItem.LightDevice lightDevice : item.getDevices()) {
                    // Devices with group 0xFF and product code 15 get their own address; all
                    // others are sent by group, and their group is added to the side mask.
                    if (lightDevice.group_id == 0xFF && lightDevice.product_code == 15)
                        ControllerAct.setlight_spot(lightDevice.getvAddr(), (100 - data) / 11);
                    else {
                        ControllerAct.sendgroup_spot(lightDevice.group_id, (100 - data) / 11);
                        MeshService.insert_group_mask_side(lightDevice.group_id);
                    }
                }
            }
        }
    }

    /**
     * Turns the side RGB and spot features of an item on or off, sending !on_off. When the first
     * device has group 0xFF and product code 15 only that device is used: side RGB for side flag 2
     * or 3, spot for 1 or 3. Other items go through every mesh device in their groups, as in
     * send_side_data, plus raw group side commands when Constant.isNeedPingState is false and the
     * merged flag is 1 or 3.
     */
    public void switch_spot_control(LightItem item, boolean on_off) {
        int spot_flag = 0;
        for (LightItem.LightDevice device : item.getDevices()) {

            if (device.side_flag == 3)
                spot_flag = device.side_flag;
            else if (device.side_flag == 1 || device.side_flag == 2) {
                if (spot_flag != 3)
                    spot_flag = device.side_flag;
            }

        }
        if (item != null) {
            // Only the first device decides whether the single-device path is taken.
            if (item.getDevices().get(0).group_id == 0xFF && item.getDevices().get(0).product_code == 15) {
                if (item.getDevices().get(0).side_flag == 2 || item.getDevices().get(0).side_flag == 3) {
                    for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                        // Every mesh device whose address matches the first device's MAC receives
                        // the command.
                        if (MeshService.getInstance().API_get_list().get(i).getBtAddrStr().equals(item.getDevices().get(0).getMac())) {
                            ControllerAct.setlight_side_rgb_on_off_memory(
                                    MeshService.getInstance().API_get_list().get(i), !on_off
                            );
                        }
                    }

                }
                if (item.getDevices().get(0).side_flag == 1 || item.getDevices().get(0).side_flag == 3)
                    ControllerAct.setlight_spot_on_off(item.getDevices().get(0).getvAddr(), !on_off);
            } else {
                // Group path: per-device commands go out only when some device has a side feature.
                if (spot_flag != 0) {
                    for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                        for (LightItem.LightDevice lightDevice : item.getDevices()) {
                            if (MeshService.getInstance().API_get_list().get(i).groupId == lightDevice.group_id) {
                                if (UtilDeviceFW.isCeilingSideRGB((byte) MeshService.getInstance().API_get_list().get(i).productId)) {
                                    ControllerAct.setlight_side_rgb_on_off_memory(MeshService.getInstance().API_get_list().get(i), !on_off);
                                } else if (UtilDeviceFW.isCeilingSideSpot((byte) MeshService.getInstance().API_get_list().get(i).productId)) {
                                    if (Constant.isNeedPingState)
                                        ControllerAct.setlight_spot_on_off(MeshService.getInstance().API_get_list().get(i).getvAddr(), !on_off);
                                }
                            }
                        }
                    }
                }

                if (!Constant.isNeedPingState) {
                    if (spot_flag == 1 || spot_flag == 3) {
                        for (LightItem.LightDevice lightDevice : item.getDevices()) {
                            // on_off picks the first argument of the raw command; the other
                            // arguments are the same for both.
                            if (!on_off) {
                                MeshService.sendGroup_new_side(0x50, 0x0, 0xC2, lightDevice.group_id);
                            } else
                                MeshService.sendGroup_new_side(-96, 0x0, 0xC2, lightDevice.group_id);
                        }
                    }
                }
            }
        }

    }


    /**
     * Starts or stops colour cycling for an item. Devices with group_id -1 get two commands at
     * their own address; grouped devices get a group command and their group added to the mask.
     * Then a group-wide command chosen by on_off, a second per-group loop command for grouped
     * devices and a final group-wide command chosen by on_off are sent, in that order.
     */
    public void color_loop_control(LightItem item, boolean on_off) {
        // The item is marked on even when cycling is being stopped.
        item.setLight_liner_onoff(true);

            for (LightItem.LightDevice lightDevice : item.getDevices()) {
                // -1 marks devices without a group; they are addressed by their virtual address.
                if (lightDevice.group_id == -1) {
                    ControllerAct.setlight_side_rgb_loop_on_off(lightDevice.getvAddr(), on_off);
                    ControllerAct.send_single_rgb_loop(on_off, lightDevice.getvAddr());
                } else {
                    ControllerAct.sendgroup_rgb_loop_on_off(lightDevice.group_id, on_off);
                    MeshService.insert_group_mask(lightDevice.group_id);
                }
            }
        if (on_off) {
            MeshService.sendGroup_new(-86, -86, 0xC2);
        } else
            MeshService.sendGroup_new(-69, -69, 0xC2);
            for (LightItem.LightDevice lightDevice : item.getDevices()) {
                if (lightDevice.group_id != -1) {
                    ControllerAct.send_group_rgb_loop(on_off, lightDevice.group_id);
                    MeshService.insert_group_mask(lightDevice.group_id);
                }
            }

        if (on_off) {
            MeshService.sendGroup_new(0x00, 0x01, 0xB5);
        } else
            MeshService.sendGroup_new(0x00, 0x00, 0xB5);
    }

    /**
     * Turns slider values into a colour step temp (0..20) and a brightness step light (0..19) and
     * sends them through MapControllerFragment2.set_light; nothing happens while
     * MeshService.connection_st is false. Type 0: temp is old_data and light is data / 5; type 1:
     * temp is data / 5 and light is old_data; any other type sends 0 and 0. Example: brightness
     * progress 12 gives data 60, light 12, and 7 is sent.
     */
    public void send_led_data(LightItem item, int data, int old_data, int change_type) {
        LogUtil.d("send_led_data", "progress :" + data + "bright:" + item.getDevices().get(0).getBright() + "color :" + item.getDevices().get(0).getColor());
        if (!MeshService.connection_st) {
            return;
        }
        // Marks the item on, so getView stops showing its sliders at zero.
        item.setLight_liner_onoff(true);
        int light, temp;
        if (change_type == 1) {
            temp = data / 5;
            if (old_data < 0) {
                light = 0;
            } else {
                light = old_data;
            }

            // With type 1, old_data is the brightness progress; 20 is capped at 19 so the inverted
            // value 19 - light is 0, not -1.
            if (old_data == 20) {
                light = 19;
            }
        } else {
            if (change_type == 0) {
                temp = old_data;
                light = data / 5;
            } else
                light = temp = 0;
        }

        // Clamping keeps both steps in range whatever progress values arrive.
        if (light > 19) {
            light = 19;
        } else if (light < 0) {
            light = 0;
        }

        if (temp > 20) {
            temp = 20;
        } else if (temp < 0) {
            temp = 0;
        }

            // Brightness is inverted: full brightness (light 19) is sent as 0 and zero brightness
            // as 19.
            MapControllerFragment2.set_light(item, temp, 19 - light, false);
    }

    /**
     * Only updates the in-memory values of every device in the item; nothing is sent. Callers pass
     * the 0..100 scale (progress × 5).
     */
    public void syncDeviceData(LightItem item, int brightness, int colortemperature) {
        LogUtil.d(TAG, "Save Scene -- " + brightness + "  " + colortemperature);
        for (LightItem.LightDevice device : item.getDevices()) {
            device.setBright(brightness);
            device.setColor(colortemperature);
        }
    }

    /**
     * True while a row is expanded; clickPosition then holds that row's list position, and -1
     * means none.
     */
    private boolean isItemClick = false;
    private int clickPosition = -1;
    /**
     * Both are loaded from first_pref in onCreateView; row warnings need both to be true.
     */
    private boolean isPing_fe = false;
    private boolean isPing_70 = false;
    /**
     * Working lists for onRefresh's deduplication; items_temp becomes mItems, and items_temp2 is
     * only cleared.
     */
    List<LightItem> items_temp = new ArrayList<LightItem>();
    List<LightItem> items_temp2 = new ArrayList<LightItem>();
    List<Integer> groupID_temp = new ArrayList<Integer>();

    /**
     * Each status response pushes the finish back to 500 ms after the latest one, so the progress
     * bar closes once responses stop.
     */
    public void onEventMainThread(SyncResponseEvent event) {
        handler.removeCallbacks(sync_finish_runnable);
        handler.postDelayed(sync_finish_runnable, 500);
    }

    /**
     * Each ping reply pushes the status request back to 500 ms after the latest reply, so it runs
     * once replies stop.
     */
    public void onEventMainThread(SyncPingEvent event) {
        handler.removeCallbacks(sync_start_runnable);
        handler.postDelayed(sync_start_runnable, 500);
    }

    /**
     * Runs once pings settle: syncs devices in the host, requests status from the broadcast
     * address and schedules the finish 1 s later, replacing any finish already queued.
     */
    private Runnable sync_start_runnable = new Runnable() {
        public void run() {
            MainController.syncDevice();
            ControllerAct.get_light_status(MeshService.broadcast_addr);
            handler.removeCallbacks(sync_finish_runnable);
            handler.postDelayed(sync_finish_runnable, 1000);
        }
    };

    /**
     * Ends a sync by hiding the host's progress bar and clearing Constant.isSync_flag.
     */
    private Runnable sync_finish_runnable = new Runnable() {
        public void run() {
            mAct.disProgressbar();
            Constant.isSync_flag = false;
        }
    };

}
