/*
 * The adapter keeps its own copy of the rows, so later changes to the caller's list appear only
 * after setData(List) is called again. Every change ends in notifyDataSetChanged so the list
 * redraws. getView inflates a row only when no recycled view is offered, stores a ViewHolder in
 * that view's tag and reuses it on recycling. It then always hands the row to the subclass's
 * setData to bind it.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over rows of T: each row is inflated from the item layout of its view type
 * (getItemViewType indexes the layout ids given to the constructor) and bound by setData through
 * a ViewHolder that caches the row's views.
 */
public abstract class AbsBaseAdapterMore<T> extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final int[] mLayoutIds;
    private final List<T> mDatas = new ArrayList<>();

    public AbsBaseAdapterMore(Context context, int... layoutIds) {
        mInflater = LayoutInflater.from(context);
        // The varargs array is held as given, and getItemViewType must return an index into it.
        mLayoutIds = layoutIds;
    }

    /**
     * Binds one row.
     */
    public abstract void setData(ViewHolder holder, T data, int position);

    /**
     * Shows a copy of the list; a null list shows nothing.
     */
    public void setData(List<T> list) {
        // The copy is cleared first, so a null list leaves the adapter empty rather than showing
        // the old rows.
        mDatas.clear();
        if (list != null) {
            mDatas.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mDatas.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever rows are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // BaseAdapter needs at least one view type, so an empty id list still reports 1.
        return Math.max(1, mLayoutIds.length);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // BaseAdapter's default getItemViewType returns 0, so a single-layout adapter always
            // inflates mLayoutIds[0]. Subclasses with more layouts override it to return 0..n-1.
            convertView = mInflater.inflate(mLayoutIds[getItemViewType(position)], parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled view comes back only for the same view type, so its tag is the ViewHolder
            // stored when it was inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        setData(holder, getItem(position), position);
        return convertView;
    }

    public static class ViewHolder {
        private final View mItemView;
        private final SparseArray<View> mViews = new SparseArray<>();

        ViewHolder(View itemView) {
            mItemView = itemView;
        }

        /**
         * The row's view with this id, looked up once and then cached.
         */
        public View getView(int viewId) {
            View view = mViews.get(viewId);
            if (view == null) {
                view = mItemView.findViewById(viewId);
                // A missing id caches null, which SparseArray.get treats as absent, so that id is
                // looked up again on the next call.
                mViews.put(viewId, view);
            }
            return view;
        }
    }
}
