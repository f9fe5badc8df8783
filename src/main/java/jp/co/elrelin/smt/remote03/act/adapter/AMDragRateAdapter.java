/*
 * Feeds a list of LightItem rows to a list widget, with one TextView per row showing the item's
 * name. The adapter keeps its own list. setDatas replaces its contents, and remove and insert edit
 * it in place. Each of these three calls notifyDataSetChanged so the attached view redraws.
 */
package jp.co.elrelin.smt.remote03.act.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote10.R;

public class AMDragRateAdapter extends BaseAdapter {

    List<LightItem> items;
    private Context context;

    public AMDragRateAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<LightItem>();
    }

    /**
     * Copies the given elements into the adapter's own list instead of keeping the caller's list,
     * so later changes to the argument do not show until setDatas is called again.
     */
    public void setDatas(List<LightItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, so changes made through it reach the view only after a later
     * notify call.
     */
    public List<LightItem> getDatas() {return items;}

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void remove(int position){
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Uses List.add(index, element): inserting at 2 in a four-item list shifts the old items at 2
     * and 3 to positions 3 and 4.
     */
    public void insert(LightItem data,int position){
        items.add(position,data);
        notifyDataSetChanged();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LightItem item = (LightItem) getItem(position);
        ViewHolder holder = null;
        View view = null;
        // A row is inflated only when no recycled view is given; otherwise the ViewHolder stored
        // as the view's tag returns the TextView without another lookup.
        if(convertView == null){
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_array,null);
            holder.tvName = (TextView) view.findViewById(R.id.item_array_name);
            view.setTag(holder);
        }else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.tvName.setText(item.getName());

        return view;
    }

    class ViewHolder{
        TextView tvName;
    }
}
