/*
 * Holds shared string and int constants for ad types, ad platform names, placement and page keys,
 * connection results, and the load states that CallbackQueue stores. Many names carry the same
 * value: TYPE_INTERSTITIAL, TYPE_INTERSTITIAL_ALT, TYPE_INTERSTITIAL_2 to _6 and
 * AD_TYPE_INTERSTITIAL all equal "interstitial". Any equals check therefore treats them as one
 * type. AdTypeChecks compares only against the AD_TYPE_ names and TYPE_NATIVE_ALT.
 */
package com.melnovio.common.ad;

public interface AdConstants {
    // ==================== 广告类型 ====================
    String TYPE_SPLASH = "splash";
    String TYPE_NATIVE = "native";
    String TYPE_OPEN = "open";
    String TYPE_INTERSTITIAL = "interstitial";
    String TYPE_REWARD_VIDEO = "reward_video";
    /**
     * The value keeps a capital I, and String.equals is case sensitive, so "reward_interstitial"
     * would not match it.
     */
    String TYPE_REWARD_INTERSTITIAL = "reward_Interstitial";
    /**
     * The _ALT and numbered names repeat earlier values, so changing one of them alone makes the
     * pair stop matching.
     */
    String TYPE_NATIVE_ALT = "native";
    String TYPE_OPEN_ALT = "open";
    String TYPE_INTERSTITIAL_ALT = "interstitial";
    String TYPE_REWARD_VIDEO_ALT = "reward_video";
    String TYPE_REWARD_INTERSTITIAL_ALT = "reward_Interstitial";
    String TYPE_INTERSTITIAL_2 = "interstitial";
    String TYPE_REWARD_VIDEO_2 = "reward_video";
    String TYPE_INTERSTITIAL_3 = "interstitial";
    String TYPE_REWARD_VIDEO_3 = "reward_video";
    String TYPE_REWARD_INTERSTITIAL_3 = "reward_Interstitial";
    String TYPE_INTERSTITIAL_4 = "interstitial";
    String TYPE_REWARD_VIDEO_4 = "reward_video";
    String TYPE_REWARD_INTERSTITIAL_4 = "reward_Interstitial";
    String TYPE_INTERSTITIAL_5 = "interstitial";
    String TYPE_REWARD_VIDEO_5 = "reward_video";
    String TYPE_REWARD_INTERSTITIAL_5 = "reward_Interstitial";
    String TYPE_INTERSTITIAL_6 = "interstitial";
    String TYPE_REWARD_VIDEO_6 = "reward_video";
    String TYPE_REWARD_INTERSTITIAL_6 = "reward_Interstitial";
    String REWARD_ADS_MAIN = "reward_ads_main";
    String REWARD_INTERSTITIAL_MAIN = "reward_Interstitial_main";
    String REWARD_ADS_MAIN_ALT = "reward_ads_main";
    String PLATFORM_TOPON = "topon";
    String PLATFORM_IRONSOURCE = "ironSource";
    String PLATFORM_UNITY = "unity";
    String PLATFORM_FACEBOOK = "facebook";
    String PLATFORM_HUAWEI = "huawei";
    String PLATFORM_PANGLE = "pangle";
    String PLATFORM_APPLOVIN = "applovin";
    String PLATFORM_MYTARGET = "myTarget";
    String PLATFORM_YANDEX = "yandex";
    String PLATFORM_BIGO = "bigo";
    String PLATFORM_ADMOB = "admob";

    /**
     * AdTypeChecks classifies a type string by comparing it with these three values.
     */
    String AD_TYPE_INTERSTITIAL = "interstitial";
    String AD_TYPE_REWARD_VIDEO = "reward_video";
    String AD_TYPE_REWARD_INTERSTITIAL = "reward_Interstitial";

    int CODE_10001 = 10001;
    int CODE_10002 = 10002;
    int DEFAULT_TIMEOUT = 30;
    String AD_CLICK_TIMES = "ad_click_times";
    String TIK_AD_TAG = "TikAd";
    String NATIVE_AD_SHOW_TIMES = "native_ad_show_times";

    String REGION_LIST = "region_list";
    String QUICK_LINES = "quick_lines";
    String WEB_BACK = "web_back";
    String BACK_HOME = "back_home";
    String RESULT_BACK = "result_back";

    String PAGE_MAIN = "main";
    String OTHER_INTERSTITIAL = "other_interstitial";
    String HOME_BANNER = "home_banner";
    String DIS_CONN = "dis_conn";
    String CONNECT_RESULT = "connect_result";
    String OTHER_REWARD = "other_reward";
    // ==================== 连接状态 ====================
    String CONN_OK = "conn_ok";
    String CONN_FAIL = "conn_fail";
    // ==================== 广告状态 ====================
    int STATE_IDLE = 0;           // 空闲
    int STATE_LOADING = 1001;     // 加载中
    int STATE_LOADED = 1002;
    int STATE_FAILED = 1003;
}
