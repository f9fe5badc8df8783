/*
 * Declares the refresh and mode hooks that controller screens implement, the group indicator
 * icons, and the callback interface through which rows report switch, night, memory, merge and
 * single requests.
 */
package jp.co.elrelin.smt.remote03.act.fragment;

import android.app.Fragment;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.util.List;

import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote10.R;

/**
 * Base fragment for the controller screens; light function operations are reported through
 * {@link FuncCallback}.
 */
public abstract class ControllerFragment extends Fragment {
    public static final int[] ITEM_INDICATE = {
            R.drawable.ic_linear_item_group_2,
            R.drawable.ic_linear_item_group_3,
            R.drawable.ic_linear_item_group_4,
    };
    public static final boolean _DBG_ = false;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        printf("onDestroyView!!!!");
    }

    public void printf(String format, Object... args) {
    }

    public abstract void onRefresh(List<LightItem> group, List<DeviceBean> selection);
    public abstract void setAllMode();

    public interface FuncCallback {
        void onSwitchCallback(LightItem item, boolean checked);
        void onNightCallback(LightItem item, boolean checked);
        /**
         * LinearControllerAdapter passes kind 0 for a click on the memory button and 1 for a long
         * click.
         */
        void onMemoryCallback(LightItem item, int kind);
        void onNeedMerge(LightItem group, LightItem selection);
        void onNeedSingle(LightItem item);
    }
}
