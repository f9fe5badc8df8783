/*
 * RecyclerView row holder that caches child views by id in a SparseArray, so each id is looked up
 * once per holder; getRootView returns the row view itself.
 */
package jp.co.elrelin.smt.remote03.act.adapter;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {


    private SparseArray<View> views;

    public BaseViewHolder(View itemView) {
        super(itemView);
        this.views=new SparseArray<View>();
    }

    public <T extends View> T getView(int viewId){

        View view = views.get(viewId);
        if(view==null){
            view = itemView.findViewById(viewId);
            views.put(viewId,view);
        }

        return (T) view;
    }

    public View getRootView(){
        return itemView;
    }

}
