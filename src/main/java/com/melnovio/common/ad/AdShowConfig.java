/*
 * Mutable per-request show options with fluent setters, which BaseAdLoader2.tryShow reads before
 * showing and then fills with the outcome through rejectShow or accept.
 */
package com.melnovio.common.ad;

import com.melnovio.common.ad.entity.AdsInfo;

import java.util.List;

public class AdShowConfig {

    public boolean autoLoad = true;  // 判断是否可以加载广告的标志
    public boolean silent = false;   // 控制是否使用静默模式
    public boolean shown = false;    // 控制广告是否已经展示过
    public boolean closeable = false; // 控制广告是否可以关闭

    public boolean consumed = false;

    public int priority = 0;
    public int timeout = 0;
    public int itemCount = 0;
    public String tag = "";
    public String placement;

    public AdsInfo.AdListBean.AdSourceBean adSource;

    public AdShowConfig setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
        return this;
    }

    public AdShowConfig setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public AdShowConfig setCloseable(boolean closeable) {
        this.closeable = closeable;
        return this;
    }

    public AdShowConfig markConsumed() {
        this.consumed = true;
        return this;
    }

    public AdShowConfig setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public AdShowConfig setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public AdShowConfig setTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * A null list counts as zero items; otherwise the list size is stored.
     */
    public AdShowConfig setItemCount(List<?> items) {
        this.itemCount = (items == null) ? 0 : items.size();
        return this;
    }

    /**
     * Clears shown and returns false so a caller can return the rejection directly; adSource and
     * placement keep any earlier values.
     */
    public boolean rejectShow() {
        shown = false;
        return false;
    }

    /**
     * Marks the ad as shown and records the source and placement that served it, returning true
     * for the same direct-return use.
     */
    public boolean accept(AdsInfo.AdListBean.AdSourceBean adSource, String placement) {
        this.shown = true;
        this.adSource = adSource;
        this.placement = placement;
        return true;
    }
}
