/*
 * Adapts the waterfall to AdDisplay. Readiness comes from asking each slot loader for a loaded
 * reward ad. release and requestReload start another round, wrapping after the last, when nothing
 * is ready. pause and resume do nothing.
 */
package com.melnovio.common.ad.patch;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.melnovio.common.ad.AdDisplay;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.operator.AbstractAdOperator;

import java.util.concurrent.Callable;

public class AdWaterfallImpl extends AdWaterfall implements AdDisplay {

    public AdWaterfallImpl(AdTimeoutScheduler sched, Callable<BaseAdLoader2> callable) {
        super(sched, callable);
    }

    @Override
    public boolean isReady() {
        return anyInstanceReady();
    }

    @Override
    public void release() {
        if(!anyInstanceReady()) {
            forceLoadNext();
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public boolean show(Activity activity, String placementId, @NonNull AdRequestInfo requestInfo) {
        return super.show(activity, placementId, requestInfo);
    }

    public void requestReload() {
        release();
    }

    @Override
    public boolean hasError() {
        // True when some slot holds a ready ad, via firstLoadedInstance.
        return firstLoadedInstance()!=null;
    }

    /**
     * Casts every loader to AbstractAdOperator, so the factory must build that type or this throws
     * ClassCastException.
     */
    public boolean anyInstanceReady() {
        for (AdSlot slot : this.slots) {
            if (((AbstractAdOperator) slot.loader).hasLoadedRewardAd()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isFinished() {
        // True when any slot has a ready or loading ad.
        return firstPendingInstance()!=null;
    }

    public String getCustomTag() {
        return null;
    }
}
