/*
 * Generic RecyclerView adapter that inflates one fixed layout for every row and leaves drawing to
 * subclasses through bindData, passing each row's data element and position. It keeps the list
 * given to the constructor by reference, so setDatas rewrites that same list. It stores click and
 * long-click listeners but does not call them itself.
 */
package jp.co.elrelin.smt.remote03.act.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    private Context context;

    private List<T> datas;

    private int layoutId;

    private LayoutInflater inflater;
    protected OnItemClickListner onItemClickListner;
    protected OnItemLongClickListner onItemLongClickListner;

    private boolean clickFlag = true;

    /**
     * Does nothing, not even a refresh, when the adapter was built with a null list. When the
     * caller passes the adapter's own list, clearing it first would empty it, so the copy is
     * skipped and only the refresh runs.
     */
    public void setDatas(List<T> datas){
        if(this.datas == null)return;
        if(this.datas != datas){
            this.datas.clear();
            this.datas.addAll(datas);
        }
        this.notifyDataSetChanged();
    }

    public BaseRecyclerViewAdapter(Context context, List<T> datas, int layoutId) {
        this.context = context;
        this.datas = datas;
        this.layoutId = layoutId;
        this.inflater=LayoutInflater.from(context);
    }


    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

         View itemView = inflater.inflate(layoutId,parent,false);
        BaseViewHolder viewHolder = new BaseViewHolder(itemView);
         itemView.setTag(viewHolder);
        // Marked not recyclable, so RecyclerView does not reuse this holder for another position.
        viewHolder.setIsRecyclable(false);


        return viewHolder;

    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {

        // Subclasses get the element at this position from the shared list, so the list must not
        // shrink between getItemCount and binding.
        bindData(holder,datas.get(position),position);


    }


    @Override
    public int getItemCount() {
        return datas==null?0:datas.size();
    }

    protected abstract void bindData(BaseViewHolder holder, T data, final int position);

   public interface OnItemClickListner{
        void onItemClickListner(View view,int position);
    }

    public void setOnItemClickListner( OnItemClickListner onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }
    public interface OnItemLongClickListner{
        void onItemLongClickListner(View view,int position);
    }

    public void setOnItemLongClickListner( OnItemLongClickListner onItemLongClickListner) {
        this.onItemLongClickListner = onItemLongClickListner;
    }
}
