/*
 * An EventBus payload with final fields. The constructor stores both list references as given,
 * without copying or null checks, and the getters return those same lists. A receiver that
 * reorders them therefore reorders the sender's lists too.
 */
package jp.co.elrelin.smt.remote03.utils;

import java.util.List;

import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.guide.LightBean;

/**
 * Carries a new order of the light items (type 0) or of the lights (type 1) for the sort screen.
 */
public class LightItemArrayEvent {
    private final List<LightItem> lightItemList;
    private final List<LightBean> lightBeanList;

    public LightItemArrayEvent(List<LightItem> lightItemList, List<LightBean> lightBeanList) {
        this.lightItemList = lightItemList;
        this.lightBeanList = lightBeanList;
    }

    public List<LightItem> getLightItemList() {
        return lightItemList;
    }

    public List<LightBean> getLightBeanList() {
        return lightBeanList;
    }
}
