/*
 * Turns ad lifecycle callbacks into reports. Each callback records the event in ReportManager's
 * cache holder and drives the per-unit ad builder, whose build().send() is the real-time report.
 * Several callbacks also log through BaseAdLoader's analytics helpers. What each callback reports
 * goes by its body, not its name: onAdReward reports load success, onAdClosed reports show begin,
 * onAdShown reports show failure, onAdPrepared reports show success and onAdLoaded records a
 * reward. ExpiringAdLoader's report methods call listener methods by these same names.
 */
package com.melnovio.common.ad;

import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.report.ReportManager;

import java.util.Map;

public class AdEventReporter implements AdListener2 {

    @Override
    public void onAdRequest(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean source, String unitId) {
        // Logs the loader's start event first, then records load begin. The builder is started and
        // given load-start data but not built or sent here.
        loader.reportStart();
        ReportManager.getInstance().getCacheHolder().onLoadBegin(source, unitId);
        ReportManager.getInstance().getAdBuilder(source.getUnit_id()).start().loadStart(source, unitId);
    }

    @Override
    public void onAdError(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean source, String unitId, Throwable error) {
        // BaseAdLoader returns "" for this unless a subclass overrides getDebugInfo.
        String adUnit = loader.getDebugInfo();
        // A thrown error carries no code, so the code reported is always "0".
        String errorCode = String.valueOf(0);
        // For example, an IllegalStateException with message "x" gives "IllegalStateException@x",
        // and a null message gives "IllegalStateException@null".
        String errorMsg = error.getClass().getSimpleName() + "@" + error.getMessage();

        // 缓存
        ReportManager.getInstance().getCacheHolder().onLoadFail(source, unitId, adUnit, errorCode, errorMsg, null);
        // 实时
        ReportManager.getInstance().getAdBuilder(source.getUnit_id())
                .fail(adUnit, errorCode, errorMsg).fail(null)
                .build().send();
    }

    /**
     * Releasing a unit reports nothing.
     */
    @Override
    public void onAdReleased(AdUnit loader) {
    }

    @Override
    public void onAdTracked(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean source, String unitId, String unitName,
                            String errorCode, String errorMsg, Map<String, String> map) {
        // BaseAdLoader.reportFail builds the event name from the code alone: prefix P and code "3"
        // log "P_3".
        loader.reportFail(errorMsg, errorCode);

        ReportManager.getInstance().getCacheHolder().onLoadFail(source, unitId, unitName, errorCode, errorMsg, map);
        // 实时
        ReportManager.getInstance().getAdBuilder(source.getUnit_id()).fail(unitName, String.valueOf(errorCode), errorMsg)
                .fail(map).build().send();
    }

    /**
     * An empty result reports nothing.
     */
    @Override
    public void onAdEmpty() {
    }

    @Override
    public void onAdPrepared(AdUnit loader, AdsInfo.AdListBean.AdSourceBean source, AdLoadInfo info) {

        // 缓存统计
        ReportManager.getInstance().getCacheHolder().onShowSuccess(source,
                info.getReason(), info.getName(), info.getType(), info.getUnitId());

        // The show reason stored in info is sent as the media adapter.
        ReportManager.getInstance().getAdBuilder(source.getUnit_id()).showSuccess().mediaAdapter(info.getReason())
                .build().send();

        // Also logged to analytics as ad type, reason and info type.
        AnalyticsLogger.getAnalyticsDelegate().trackEvent(source.getAd_type(), info.getReason(), info.getType());
    }

    @Override
    public void onAdLoaded(AdUnit loader, AdsInfo.AdListBean.AdSourceBean source, AdLoadInfo info, String requestType) {
        // Only the cache holder records this; nothing is sent in real time.
        ReportManager.getInstance().getCacheHolder().onRewarded(source,
                info.getName(), info.getType(), info.getUnitId(), requestType);
    }

    @Override
    public void onAdReward(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean source, String unitId, String unitName) {

        // Reports a successful load: the loader's success event, then cache, then a real-time send
        // with the unit id as the adapter.
        loader.reportSuccess();
        // 缓存
        ReportManager.getInstance().getCacheHolder().onLoadSuccess(source, unitId, unitName);
        // 实时
        ReportManager.getInstance().getAdBuilder(source.getUnit_id())
                .loadSuccess().mediaAdapter(unitId).build().send();

    }

    @Override
    public void onAdClosed(BaseAdLoader loader,
                           AdsInfo.AdListBean.AdSourceBean source,
                           AdLoadInfo info) {
        // 统计
        ReportManager.getInstance().getCacheHolder().onShowBegin(source,
                info.getName(), info.getType(), info.getUnitId());

        // 实时
        ReportManager.getInstance().getAdBuilder(source.getUnit_id()).start()
                .show(source, info.getName(), info.getType(), info.getUnitId());
    }

    @Override
    public void onAdShown(BaseAdLoader loader,
                          AdsInfo.AdListBean.AdSourceBean source, AdLoadInfo info,
                          String errorCode, String errorMsg) {
        // 缓存统计
        ReportManager.getInstance().getCacheHolder().onAdapterShowFail(source,
                info.getName(), info.getType(), info.getUnitId(), errorCode, errorMsg);

        // 实时
        ReportManager.getInstance().getAdBuilder(source.getUnit_id()).error(null, errorCode, errorMsg)
                .mediaAdapter(info.getReason())
                .showFail().build().send();
    }

}
