/*
 * Shows each LightItem as an expandable row. The group row carries the title, a count indicator,
 * and brightness and color seek bars. Its single child row carries switch, night and spot check
 * boxes and a memory button. Each bind stores the item in the widgets' tags and registers this
 * adapter as their shared listener, so the listener methods read the tag to learn which item was
 * touched. Seek bar drags write straight into the item. Switch, night and memory actions go to the
 * FuncCallback, which must be set with setFuncCallback before the user touches a control.
 */
package jp.co.elrelin.smt.remote03.act.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import jp.co.elrelin.smt.remote03.entity.CFormat;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;
import jp.tpadsz.ihome.singleradio.CustomCheckBox;

/**
 * Expandable list adapter showing the light items; function operations are reported through
 * {@link ControllerFragment.FuncCallback}.
 */
public class LinearControllerAdapter extends BaseExpandableListAdapter
        implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        View.OnClickListener, View.OnLongClickListener{
    /**
     * Indicator icons indexed by item count minus two: a count of 2 uses index 0, 3 uses index 1,
     * and 4 uses index 2.
     */
    private static final int[] ITEM_INDICATE = {
            R.drawable.ic_linear_item_group_2,
            R.drawable.ic_linear_item_group_3,
            R.drawable.ic_linear_item_group_4,
    };

    private LayoutInflater mInflater;
    private Context mContext;
    private List<LightItem> mItems;
    /**
     * mGroupHolder and mChildHolder hold only the holder of the row being bound at that moment.
     * getGroupView must set mGroupHolder before setGroupSeekShown runs, because that method reads
     * the field instead of taking the holder as a parameter.
     */
    private ViewGroupHolder mGroupHolder;
    private ViewChildHolder mChildHolder;
    private ControllerFragment.FuncCallback mCallback;

    /**
     * One row for each of the items given; the list is read as it stands on each redraw.
     */
    public LinearControllerAdapter(Context con, List<LightItem> items) {
        mContext = con;
        mItems = items;
        mInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setFuncCallback(ControllerFragment.FuncCallback callback) {
        mCallback = callback;
    }

    @Override
    public int getGroupCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every item gets exactly one child row, the function buttons, and getChild returns the
        // same LightItem as its group.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions, and every child id is 0 because each group has one child.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A fresh row is inflated and its views looked up only when no recycled view is given;
        // otherwise the holder is read back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_operation_preview_list, null);
            mGroupHolder = new ViewGroupHolder();
            mGroupHolder.txt_title = (TextView) convertView.findViewById(R.id.txt_item_operation_title);
            mGroupHolder.img_indicate = (ImageView) convertView.findViewById(R.id.img_item_operation_indicate);
            mGroupHolder.layout_bright = convertView.findViewById(R.id.layout_seek_bright);
            mGroupHolder.layout_color = convertView.findViewById(R.id.layout_seek_color);
            mGroupHolder.seek_func_bright = (SeekBar) convertView.findViewById(R.id.seek_item_operation_bright);
            mGroupHolder.seek_func_color = (SeekBar) convertView.findViewById(R.id.seek_item_operation_color);
            convertView.setTag(mGroupHolder);
        } else {
            mGroupHolder = (ViewGroupHolder) convertView.getTag();
        }
        LightItem item = (LightItem) getGroup(groupPosition);
        CFormat.ProductorCode code = item.obtainCode();
        // Use the device title as group title, if the items count great than 1, just add the indicator
        // need check the icon matched with group item size
        int size = item.getCount();
        // The seek bars show the first device's brightness and color, so an item must contain at
        // least one device.
        LightItem.LightDevice device = item.getDevices().get(0);
        mGroupHolder.txt_title.setText(item.getName());
        // Example: an item whose getCount is 3 picks ITEM_INDICATE[1]. A count of 1 clears the
        // image, so a recycled row does not keep another item's icon.
        if (size > 1) {
            mGroupHolder.img_indicate.setImageResource(ITEM_INDICATE[size - 2]);
        } else {
            mGroupHolder.img_indicate.setImageBitmap(null);
        }
        setGroupSeekShown(code);
        // Listeners and tags are attached before setProgress, so the two setProgress calls below
        // reach onProgressChanged with fromUser false and are ignored there.
        setGroupUI(item.isConnected(), item
                , mGroupHolder.seek_func_bright
                , mGroupHolder.seek_func_color);
        mGroupHolder.seek_func_bright.setProgress(device.getBright());
        mGroupHolder.seek_func_color.setProgress(device.getColor());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_operation_expand_func, null);
            mChildHolder = new ViewChildHolder();
            mChildHolder.ccb_func_night = (CustomCheckBox) convertView.findViewById(R.id.btn_operation_expand_func_nightlight);
            mChildHolder.imgbtn_func_memory = (ImageButton) convertView.findViewById(R.id.btn_operation_expand_func_memory);
            mChildHolder.ccb_func_spot = (CustomCheckBox) convertView.findViewById(R.id.btn_operation_expand_func_spot);
            mChildHolder.ccb_func_switch = (CustomCheckBox) convertView.findViewById(R.id.btn_operation_expand_func_switch);
            convertView.setTag(mChildHolder);
        } else {
            mChildHolder = (ViewChildHolder) convertView.getTag();
        }
        LightItem item = (LightItem) getGroup(groupPosition);
        // The child's controls are tagged with the group's item, so their listeners act on the
        // item whose row was expanded.
        setChildUI(item.isConnected(), item
                , mChildHolder.imgbtn_func_memory
                , mChildHolder.ccb_func_night
                , mChildHolder.ccb_func_spot
                , mChildHolder.ccb_func_switch);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Enables the seek bars only for a connected item and ties each bar to its item through the
     * tag, which onProgressChanged reads.
     */
    private void setGroupUI(boolean b, Object item, SeekBar... seeks) {
        for (SeekBar seek : seeks) {
            seek.setFocusable(b);
            seek.setEnabled(b);
            seek.setOnSeekBarChangeListener(this);
            seek.setTag(item);
        }
    }

    /**
     * Does for the child controls what setGroupUI does for the seek bars: the enabled state
     * follows the connection, the tag carries the item, and this adapter handles the click, long
     * click and check changes.
     */
    private void setChildUI(boolean b, Object obj, ImageButton imgBtn, CustomCheckBox... ccbs) {
        imgBtn.setEnabled(b);
        imgBtn.setTag(obj);
        imgBtn.setOnClickListener(this);
        imgBtn.setOnLongClickListener(this);
        for (CustomCheckBox ccb : ccbs) {
            ccb.setEnabled(b);
            ccb.setTag(obj);
            ccb.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Only the listed product codes set the visibility. LC604, LC607 and LC608 show brightness
     * alone, and the other listed codes show both bars. Any other code leaves both layouts as the
     * inflated or recycled view had them.
     */
    private void setGroupSeekShown(CFormat.ProductorCode code) {
        switch (code) {
            case LC604:
            case LC607:
            case LC608:
                mGroupHolder.layout_bright.setVisibility(View.VISIBLE);
                mGroupHolder.layout_color.setVisibility(View.GONE);
                break;
            case LC605:
                mGroupHolder.layout_bright.setVisibility(View.VISIBLE);
                mGroupHolder.layout_color.setVisibility(View.VISIBLE);
                break;
            case LCD_M08_L04:
            case LCD_M12_L04:
                mGroupHolder.layout_bright.setVisibility(View.VISIBLE);
                mGroupHolder.layout_color.setVisibility(View.VISIBLE);
                break;
            case LCD_M14_BI:
            case LCD_M12_BI:
            case LCD_M10_BI:
            case LCD_M06_BI:
            case LCD_M08_BI:
                mGroupHolder.layout_bright.setVisibility(View.VISIBLE);
                mGroupHolder.layout_color.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag set in setChildUI identifies the item. The spot check box has no case here, so
        // its changes are not reported.
        LightItem item = (LightItem) buttonView.getTag();
        int vid = buttonView.getId();
        switch (vid) {
            case R.id.btn_operation_expand_func_switch:
                mCallback.onSwitchCallback(item, isChecked);
                break;
            case R.id.btn_operation_expand_func_nightlight:
                mCallback.onNightCallback(item, isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // A short press reports memory kind 0 and then redraws every row.
        LightItem item = (LightItem) v.getTag();
        mCallback.onMemoryCallback(item, 0);
        notifyDataSetChanged();
    }

    @Override
    public boolean onLongClick(View v) {
        LightItem item = (LightItem) v.getTag();
        mCallback.onMemoryCallback(item, 1);
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        LogUtil.e("onProgressChanged adapter", String.format("progress=[%d]", progress));
        // not user change
        if (!fromUser) {
            return;
        }
        LightItem item = (LightItem) seekBar.getTag();
        int value = 0;
        switch (seekBar.getId()) {
            case R.id.seek_item_operation_bright:
                value = seekBar.getProgress();
                item.setBright(value);
                break;
            case R.id.seek_item_operation_color:
                value = seekBar.getProgress();
                item.setColor(value);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        LogUtil.e("onStartTrackingTouch(A)", "");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        LogUtil.e("onStopTrackingTouch(A)", "");
    }

    static class ViewGroupHolder {
        public View    layout_spot;
        public View    layout_bright;
        public View    layout_color;
        public ImageView img_indicate;
        public SeekBar  seek_func_bright;
        public SeekBar  seek_func_color;
        public SeekBar  seek_func_spot;
        public TextView txt_title;
    }
    static class ViewChildHolder {
        public ImageButton imgbtn_func_memory;
        public CustomCheckBox  ccb_func_switch;
        public CustomCheckBox  ccb_func_night;
        public CustomCheckBox  ccb_func_spot;
    }
}
