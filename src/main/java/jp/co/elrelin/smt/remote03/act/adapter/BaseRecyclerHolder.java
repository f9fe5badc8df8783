/*
 * Wraps a RecyclerView row view and looks up each child view by id only once, keeping every found
 * view in a SparseArray keyed by id. Instances come from the static getRecyclerHolder factory. The
 * setText and image setters fetch their views through getView and return the holder, so calls can
 * be chained.
 */
package jp.co.elrelin.smt.remote03.act.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BaseRecyclerHolder extends RecyclerView.ViewHolder {

    private Context context;

    private SparseArray<View> views;

    private BaseRecyclerHolder(Context context,View itemView) {
        super(itemView);
        this.context=context;
        this.views=new SparseArray<View>();
    }

    public static  BaseRecyclerHolder getRecyclerHolder(Context context,View itemView){

        return new BaseRecyclerHolder(context,itemView);

    }

    public SparseArray<View> getViews(){

            return views;
    }

    /**
     * The cast to T is unchecked: asking for an ImageView with the id of a TextView fails with
     * ClassCastException where the caller assigns the result.
     */
    public <T extends View> T getView(int viewId){

        View view = views.get(viewId);
        if(view == null){
            view = itemView.findViewById(viewId);
            views.put(viewId,view);
        }

        return (T) view;
    }
    public BaseRecyclerHolder setText(int viewId,String str){
        TextView tv = getView(viewId);
        tv.setText(str);
        return this;
    }

    public BaseRecyclerHolder setImageResource(int viewId, int imageResource) {
        ImageView iv  = getView(viewId);
        iv.setImageResource(imageResource);
        return this;

    }


    public BaseRecyclerHolder setImageBitmap(int viewId, Bitmap bitmap) {
        ImageView iv  = getView(viewId);
        iv.setImageBitmap(bitmap);
        return this;

    }

    public BaseRecyclerHolder setImageByUrl(int viewId, String url) {
        return this;

    }

}
