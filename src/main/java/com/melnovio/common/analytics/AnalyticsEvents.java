/*
 * Holds analytics event names, page ids and click ids as string constants. Interface fields are
 * implicitly public static final compile-time constants, which lets ClickEventMapper use them as
 * switch case labels. Only the string values reach comparisons such as equals and switch, and they
 * mix letter case (for example "Ads_click" against "GOODS_CLICK"). Renaming a field is therefore
 * local, but editing a value changes what is matched and emitted.
 */
package com.melnovio.common.analytics;

public interface AnalyticsEvents {

    /**
     * Account click names come before the generic ad names, which split into load, load success,
     * load fail, show call and show call success for the splash and main prefixes.
     */
    String accountAdClick = "account_ad_click";
    String accountRenewClick = "account_renew_click";
    String adsClick = "Ads_click";
    String adsFailures = "Ads_failures";
    String adsShow = "Ads_show";
    String adsSplashLoad = "Ads_splash_load";
    String adsSplashLoadSuccess = "Ads_splash_load_success";
    String adsSplashLoadFail = "Ads_splash_load_fail";
    String adsMainLoad = "Ads_main_load";
    String adsMainLoadSuccess = "Ads_main_load_success";
    String adsMainLoadFail = "Ads_main_load_fail";
    String adsShowCall = "Ads_show_call";
    String adsShowCallSuccess = "Ads_show_call_success";
    String adsFailNotForeground = "Ads_fail_not_foreground";

    /**
     * Rewarded load names follow the same start, success and fail pattern as the splash and main
     * load names.
     */
    String adsRewardedLoad = "Ads_rewarded_load";
    String adsRewardedLoadSuccess = "Ads_rewarded_load_success";
    String adsRewardedLoadFail = "Ads_rewarded_load_fail";

    /**
     * These are fallback and show-call names for rewarded ads; the _rw_inter value is a separate
     * event from the plain fallback.
     */
    String adsRewardedFallbackShow = "Ads_rewarded_fallback_show";
    String adsRewardedFallbackShowRwInter = "Ads_rewarded_fallback_show_rw_inter";
    String adsRewardedShowCall = "Ads_rewarded_show_call";
    String adsRewardedShowCallSuccess = "Ads_rewarded_show_call_success";

    String adsRewardedNoneShow = "Ads_rewarded_none_show";

    /**
     * The rewarded interstitial group repeats the rewarded layout under its own prefix and ends
     * with the none-shown name adsRewardedInterNoneShow.
     */
    String adsRewardedInterstitialLoad = "Ads_rewarded_interstitial_load";
    String adsRewardedInterstitialLoadSuccess = "Ads_rewarded_interstitial_load_success";
    String adsRewardedInterstitialLoadFail = "Ads_rewarded_interstitial_load_fail";

    String adsRewardedInterFallbackShow = "Ads_rewarded_inter_fallback_show";
    String adsRewardedInterFallbackShowSelf = "Ads_rewarded_inter_fallback_show_self";
    String adsRewardedInterShowCall = "Ads_rewarded_inter_show_call";
    String adsRewardedInterShowCallSuccess = "Ads_rewarded_inter_show_call_success";

    String adsRewardedInterNoneShow = "Ads_rewarded_inter_none_show";
    /**
     * These click ids, with dialogClickGetMoreByRewardVideo, are the clickId inputs that
     * ClickEventMapper recognises; clickEarnMoreBrowsing appears in none of its cases.
     */
    String clickGetMoreByRewardInterstitial = "click_get_more_by_reward_interstitial";
    String clickGetMoreByRewardVideo = "click_get_more_by_reward_video";
    String clickEarnMoreConnected = "click_earn_more_connected";
    String clickEarnMoreRunOutOf = "click_earn_more_run_out_of";
    String clickEarnMoreBrowsing = "click_earn_more_browsing";
    String clickConnectByRewardVideo = "click_connect_by_reward_video";
    String dialogClickGetMoreByRewardVideo = "dialog_click_get_more_by_reward_video";

    /**
     * The First_sub names share one prefix across the click, show, success, close and sign steps,
     * and the verification names follow them.
     */
    String firstSubClick = "First_sub_click";
    String firstSubShow = "First_sub_show";
    String firstSubSuccess = "First_sub_success";
    String firstSubClose = "First_sub_close";
    String firstSubSign = "First_sub_sign";
    String verifiedBack = "verified_back";
    String verifiedClick = "verified_click";
    String verifyedResend = "verifyed_resend";
    String verifiedLaterClick = "verified_later_click";
    String gainFreePremium = "gain_free_premium";

    String goodsClick = "GOODS_CLICK";
    String goodsYearlyShow = "goods_yearly_show";
    String home099Click = "home_099_click";
    String goods099Show = "goods_099_show";
    String goods099Buy = "goods_099_buy";
    String screenViewMain = "Screen_view_main";
    String menuShow = "menu_show";
    String connRegisterFail = "conn_register_fail";
    String goodsFormHome = "goods_form_home";
    String closeGoodsView = "close_goods_view";
    String goodsFormAccount = "goods_form_account";
    String screenViewSplashFresh = "Screen_view_splash_fresh";
    String spScreenElapsed = "sp_screen_elapsed";
    /**
     * pageIdWebAct, pageIdMainAct and pageIdConnSuccessAct are the only pageId values
     * ClickEventMapper matches; any other page yields null there.
     */
    String pageIdWebAct = "page_id_web_act";
    String pageIdMainAct = "page_id_main_act";
    String pageIdConnSuccessAct = "page_id_conn_success_act";
    String menuGoodsClick = "menu_goods_click";
    String connectBegin = "connect_begin";
    String connectSuccess = "connect_success";
    String connectFail = "connect_fail";
    String connectClick = "connect_click";
    String disconnectClick = "disconnect_click";
    String connectionEndTimeout = "connection_end_timeout";
    String signInClick = "sign_in_click";
    String signUpClick = "sign_up_click";
    /**
     * Deprecated constants stay compile-time constants, so existing references still build, but
     * with a deprecation warning.
     */
    @Deprecated
    String vpnSwitchFrequency = "vpn_switch_frequency";
    @Deprecated
    String vpnSwitchFrequencyData = "vpn_switch_frequency_data";
    String screenRefer = "screen_refer";
    String gameVipLineClick = "game_vip_line_click";
    String streamingVipLineClick = "streaming_vip_line_click";
    String normalVipLineClick = "normal_vip_line_click";
    String lineViewClick = "line_view_click";

    /**
     * The notification names for connect, disconnect and start app are separate from the in-app
     * connect and disconnect click names above.
     */
    String notifyConnect = "notify_connect";
    String notifyDisconnect = "notify_disconnect";
    String notifyStartApp = "notify_start_app";
    String rewardGetMoreTime = "reward_get_more_time";
    String rewardGetButMax = "reward_get_but_max";
    String killSwitchClick = "kill_switch_click";
    /**
     * The two dns_auto_switch names and dnsBenchmarkAfter are deprecated, while the two benchmark
     * mode names are not.
     */
    @Deprecated
    String dnsAutoSwitchRecommend = "dns_auto_switch_recommend";
    @Deprecated
    String dnsAutoSwitchAfter = "dns_auto_switch_after";
    @Deprecated
    String dnsBenchmarkAfter = "dns_benchmark_after";
    String dnsBenchmarkModeAuto = "dns_benchmark_mode_auto";
    String dnsBenchmarkModeQuality = "dns_benchmark_mode_quality";
    String homeAdsClick = "home_ads_click";
    String homeBottomServerOpen = "Home_bottom_server_open";
    String homeBottomServerUpgrade = "Home_bottom_server_upgrade";
    /**
     * The 2h names come in four ad variants (rewarded, rewarded interstitial, interstitial and
     * none), alongside the plain Home_conn_2h and Home_conn_15m.
     */
    String homeConn2h = "Home_conn_2h";
    String homeConn15m = "Home_conn_15m";
    String homeAdsRwConn2h = "Home_ads_rw_conn2h";
    String homeAdsRwInterConn2h = "Home_ads_rw_inter_conn2h";
    String homeAdsInterConn2h = "Home_ads_inter_conn2h";
    String homeAdsNoneConn2h = "Home_ads_none_conn2h";
    String helpCenterClick = "help_center_click";
    String tiktokUseGuide = "tiktok_use_guide";
    String shareClick = "share_click";
    String region = "region";

    String mwRegister = "mw_register";
    String mwRegisterOk = "mw_register_ok";
    String httpsOverDnsError = "https_over_dns_error";
    String localDnsLookupError = "local_dns_lookup_error";
    String netHostFistTestAllFailed = "net_host_fist_test_all_failed";
    String hostRacingError = "host_racing_error";
    String netDiscoverPreConnFailed = "net_discover_pre_conn_failed";

    /**
     * Every constant from here to the end is an output of ClickEventMapper: the Web names for
     * pageIdWebAct, the landing names for pageIdConnSuccessAct and the Home names for
     * pageIdMainAct.
     */
    String webRewardClick = "Web_reward_click";
    String webEndRewardClick = "Web_end_reward_click";
    String landingRewardAds = "landing_reward_ads";
    String landingFreeAds = "landing_free_ads";
    String landingTipsRewardAds = "landing_tips_reward_ads";
    String homeRewardAds = "Home_reward_ads";
    String homeFreeAds = "Home_free_ads";
    String homeRewardConnAds = "Home_reward_conn_ads";
}
