/*
 * Resolves an event in two steps: pageId selects a branch, then a string switch on clickId picks
 * the name, so the same click can map differently per page. For example, clickGetMoreByRewardVideo
 * gives homeRewardAds on pageIdMainAct but landingRewardAds on pageIdConnSuccessAct.
 */
package com.melnovio.common.analytics;

import android.text.TextUtils;

/**
 * Maps a page id and click id to the analytics event name, or null when there is none.
 */
public final class ClickEventMapper {
    public static String mapClickEvent(String pageId, String clickId) {
        // This check has to run first because a switch on a null String throws
        // NullPointerException.
        if (TextUtils.isEmpty(pageId) || TextUtils.isEmpty(clickId)) {
            return null;
        }
        if (AnalyticsEvents.pageIdWebAct.equals(pageId)) {
            switch (clickId) {
                case AnalyticsEvents.clickEarnMoreConnected:
                    return AnalyticsEvents.webRewardClick;
                case AnalyticsEvents.clickEarnMoreRunOutOf:
                    return AnalyticsEvents.webEndRewardClick;
            }
        } else if (AnalyticsEvents.pageIdMainAct.equals(pageId)) {
            switch (clickId) {
                case AnalyticsEvents.clickConnectByRewardVideo:
                    return AnalyticsEvents.homeRewardConnAds;
                case AnalyticsEvents.clickGetMoreByRewardVideo:
                    return AnalyticsEvents.homeRewardAds;
                case AnalyticsEvents.clickGetMoreByRewardInterstitial:
                    return AnalyticsEvents.homeFreeAds;
            }
        } else if (AnalyticsEvents.pageIdConnSuccessAct.equals(pageId)) {
            switch (clickId) {
                case AnalyticsEvents.clickGetMoreByRewardVideo:
                    return AnalyticsEvents.landingRewardAds;
                case AnalyticsEvents.clickGetMoreByRewardInterstitial:
                    return AnalyticsEvents.landingFreeAds;
                // dialogClickGetMoreByRewardVideo is matched only on this page.
                case AnalyticsEvents.dialogClickGetMoreByRewardVideo:
                    return AnalyticsEvents.landingTipsRewardAds;
            }
        }
        // Reached when no branch or case matches, since none of the switches has a default.
        return null;
    }
}
