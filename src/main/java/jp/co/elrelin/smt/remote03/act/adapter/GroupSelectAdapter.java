/*
 * Binds LightItem rows in a BaseQuickAdapter list, writing each item's name into the tv_name view
 * of the layout whose id the constructor passes on.
 */
package jp.co.elrelin.smt.remote03.act.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote10.R;

public class GroupSelectAdapter
        extends BaseQuickAdapter<LightItem, com.chad.library.adapter.base.viewholder.BaseViewHolder> {

    public GroupSelectAdapter(int layoutResId, List<LightItem> list) {
        super(layoutResId, list);
    }

    @Override
    protected void convert(com.chad.library.adapter.base.viewholder.BaseViewHolder helper, LightItem item) {
        helper.setText(R.id.tv_name, item.getName());
    }
}
