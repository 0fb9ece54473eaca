/*
 * Classifies an ad by comparing its type string with equals, so a null type gives false. Reward
 * video covers both "reward_video" and "reward_Interstitial".
 */
package com.melnovio.common.ad;

/**
 * 广告类型判断辅助类
 */
public final class AdTypeChecks {

    public static boolean isRewardVideo(String scene, String type) {
        return AdConstants.AD_TYPE_REWARD_VIDEO.equals(type)
                || AdConstants.AD_TYPE_REWARD_INTERSTITIAL.equals(type);
    }

    public static boolean isInterstitial(String scene, String type) {
        return AdConstants.AD_TYPE_INTERSTITIAL.equals(type);
    }

    public static boolean isNative(String scene, String type) {
        return AdConstants.TYPE_NATIVE_ALT.equals(type);
    }
}
