/*
 * Does the same work as the LightItem list adapter, but for LightBean rows, each drawn with two
 * TextViews from the item_array_light layout. The adapter owns a private list. setDatas refills
 * it, and remove and insert edit it in place. Each of these changes calls notifyDataSetChanged so
 * the list redraws.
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

import jp.co.elrelin.smt.remote03.guide.LightBean;
import jp.co.elrelin.smt.remote10.R;

public class AMDragRateAdapter_light extends BaseAdapter {

    List<LightBean> items;
    private Context context;

    public AMDragRateAdapter_light(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    /**
     * Clears and refills the adapter's own list from the argument, so the caller's list object is
     * not stored.
     */
    public void setDatas(List<LightBean> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public List<LightBean> getDatas() {return items;}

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
     * position must lie between 0 and the current size; a position equal to the size appends the
     * bean at the end.
     */
    public void insert(LightBean data, int position){
        items.add(position,data);
        notifyDataSetChanged();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LightBean item = (LightBean) getItem(position);
        ViewHolder holder = null;
        View view = null;
        // A new row is inflated only when there is no recycled view; otherwise the holder saved as
        // the view's tag gives back both TextViews without calling findViewById again.
        if(convertView == null){
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_array_light,null);
            holder.tv_lightset_name = (TextView) view.findViewById(R.id.tv_lightset_name);
            holder.tv_lightset_mac = (TextView) view.findViewById(R.id.tv_lightset_mac);
            view.setTag(holder);
        }else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // The view named tv_lightset_name receives the bean's id, and tv_lightset_mac receives its
        // name.
        holder.tv_lightset_name.setText(item.getId());
        holder.tv_lightset_mac.setText(item.getName());

        return view;
    }

    class ViewHolder{
        TextView tv_lightset_name;
        TextView tv_lightset_mac;
    }
}
