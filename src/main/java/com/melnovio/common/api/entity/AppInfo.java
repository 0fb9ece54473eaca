/*
 * Holds remotely supplied app configuration as public fields with built-in defaults, and evaluates
 * channel flow rules against a region, a secondary region and a currency. Rule strings from
 * geo_flows or mkt_flows are parsed into FlowRule objects and cached; getFlowBase returns the
 * flags of the first rule whose channel and sets match. When a rule list or the EEA code list is
 * null, a lazily built default instance supplies thirty EEA codes and six prebuilt geo rules.
 * getLimitChecks likewise falls back to a process-wide list built from connect_check_url.
 */
package com.melnovio.common.api.entity;

import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.base.BaseResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@Keep
public class AppInfo extends BaseResponse {

    public static final int VERSION = 6;

    @RemoteField
    public String apk_download_url;
    public String live_chat_url = "https://tawk.to/chat/YOUR_PROPERTY_ID/default";
    public String feedback_url = "https://www.app-vendor.example/help-center/feedback";
    public String award_rules = "https://www.app-vendor.example/account/award-rules-app";
    /**
     * 48 hours in seconds: 48 × 3600 = 172800.
     */
    public Long chat_window_second = TimeUnit.HOURS.toSeconds(48);
    public String update_website;
    public String help_center_url = "https://www.app-vendor.example/help-center/app";
    //官网
    public String offical_website_url = "https://www.app-vendor.example/download/android";
    public String official_download_url = "https://www.app-vendor.example/download/android";
    public String upgrade_package_name;
    public String qq_key;
    //当前版本
    public String version;
    //强制升级
    public boolean force_update;
    //客服
    public String customer_support_num;
    public String qq_group_num;
    public String qq_group_uin;
    //登入页跑马灯公告
    public String login_notice;
    public String help_url;
    public String tv_qq_group_qr_code;
    public String wxchat_account;
    public String alipay_account;
    public String paypal_account;
    public String ads_free_before;
    public String banner_ads_control;
    public String native_ads_control;
    public String boot_ads_control;
    public String admob_native_ads;
    public String admob_interstitial_ads;
    public String admob_app_id;
    public String share_content;
    public String share_url;
    @RemoteField
    public String allapp_activity_2023 = "";

    public boolean enable_subscription;
    public boolean ads_free;

    public String boot_jump_url;
    public String boot_image_url;
    public boolean enable_boost_service;

    //push
    public String android_push_msg;
    public String android_push_url;

    public String pc_push_msg;
    public String pc_push_url;
    public String profile_banner_url;

    public int kill_switch_check_times = 10;

    public int ad_max_click = 5;
    public int build_version;
    public boolean is_gts_go = true;
    public boolean is_ss_udp_relay = true;
    //贴片广告1分钟限制
    public int banner_limit_time = 60;
    // 结果页全屏广告限制时间
    public int result_limit_time = 10;
    public boolean is_launch_show_ad = true;

    public String enable_buy_goods;
    public List<SnsConfig.V1> sns_config;

    public int freeBase = 0;

    @Deprecated
    public String sns_jscode;

    public String db_pay_enabled;

    public int boot_ads_freq;
    public int reward_ad_load_time;
    public boolean android_enable_sponsor;
    public String left_button_link;
    public String left_button_text;
    public String left_button_image;
    public boolean left_button_display;
    public String right_button_link;
    public String right_button_text;
    public String right_button_image;
    public boolean right_button_display;

    public String rootview_banner_url;
    public String rootview_banner_direct;
    public String topview_banner_url;
    @RemoteField
    public Map<String, AdInfo> other_ads_info;

    public boolean has_dangbei_tv;
    public String tv_download_link;
    public String tv_google_download_link;
    public String tv_force_version;
    public int tv_build_version;

    public boolean is_enable_aliyun_log;

    public int aliyun_log_interval;
    public String ip_checker_domain;
    public String connect_check_url = "https://www.google.com";
    public String connect_check204_url = "https://www.google.com/generate_204";
    public String join_group_url;
    @RemoteField
    public Integer working_ver;
    public boolean is_launcher = true;

    public MessageInfo messages;

    public boolean is_app_wall_enabled;

    // protobuf names
    @RemoteField
    public String protoScenes;

    public int http_check_timeout = 8000;
    public int tcp_check_timeout = 3000;
    public int udp_check_timeout = 3000;

    /**
     * Boxed, so an absent value (null) stays distinct from false.
     */
    @Nullable
    public Boolean allapp_pasteboard_open;
    @RemoteField
    public boolean pre_ticket_onetime = true;

    @RemoteField
    public String huawei_notice_country;

    @RemoteField
    public String secondary_quality_src_regions = "RU";

    @RemoteField
    public int secondary_quality_src_pick_size = 3;

    @RemoteField
    public String fallback_gp_sub_year_price_dollar = "29.99";

    @RemoteField
    public String fallback_gp_sub_month_price_dollar = "5.99";

    @RemoteField
    public boolean trojan_manually_doh = true;

    @RemoteField
    public boolean ss_dns_auto_switch = true;

    @RemoteField
    public boolean clash_dns_via_proxy = true;

    @RemoteField
    public boolean experiment_always_conn_multi = true;

    @RemoteField
    public boolean experiment_clash_for_single = false;

    @RemoteField
    public boolean experiment_allow_custom_single_mode = true;

    @RemoteField
    public int request_multi_count = 10;

    @RemoteField
    public String gp_third_pay_learn_more_url = "https://support.google.com/googleplay/answer/11174377";

    @Nullable
    @RemoteField
    public String pre_qc_supports;

    @RemoteField
    public List<String> eea_codes = null;

    @RemoteField
    public List<String> mkt_flows = null;

    @RemoteField
    public List<String> geo_flows = null;

    @RemoteField
    public int valid_prpa_pattern = 0;

    @RemoteField
    public int valid_prpa_pattern_dst = 0;

    public int ut_interval_sec = 300;
    public int ut_tolerance_ms = 300;
    public int ut_concurrency = 3;
    public boolean ut_enhanced_test = false;

    @RemoteField
    public int remoteConfigVersion;

    public static final int MANUALLY_MODE_DISABLED = 2;

    /**
     * One parsed rule: a channel name, optional upper-case sets of regions (R), currencies (C) and
     * secondary regions (G), and the flags returned on a match. A null or empty set, or one
     * containing "*", matches any value. A fresh instance has channel "" and flags 0, so it never
     * matches a non-empty channel.
     */
    private static class FlowRule implements model.ApiModel {
        private String channel = "";
        @Nullable
        private Set<String> currencies = null;
        @Nullable
        private Set<String> regions = null;
        @Nullable
        private Set<String> exRegions = null;
        private int flags = 0;

        private boolean isWildcardOrEmpty(@Nullable Collection<String> values) {
            return values == null || values.isEmpty() || values.contains("*");
        }

        /**
         * The value is upper-cased before lookup, so sets must hold upper-case tokens. The token
         * "EEA" admits any value the caller judged to be in the EEA. A null value fails unless the
         * set is a wildcard.
         */
        private boolean matchesSet(@Nullable Set<String> rules, @Nullable String value, boolean isInEEA) {
            if (isWildcardOrEmpty(rules)) {
                return true;
            }

            if (isInEEA && rules.contains("EEA")) {
                return true;
            }

            return value != null && rules.contains(value.toUpperCase(Locale.ROOT));
        }

        /**
         * There is no EEA token here; with {EUR, USD}, "eur" matches but "CHF" and null do not.
         */
        public boolean matchesCurrency(@Nullable String currency) {
            return isWildcardOrEmpty(currencies)
                    || (currency != null && currencies.contains(currency.toUpperCase(Locale.ROOT)));
        }

        /**
         * A missing secondary region matches only a rule without G values (null, empty, or the
         * single token ""). A rule that lists G regions therefore never matches a call that passes
         * none, such as every geo lookup.
         */
        public boolean matchesExRegion(@Nullable String exRegion, boolean isInEEA) {
            if (exRegion == null || exRegion.isEmpty()) {
                return exRegions == null || exRegions.isEmpty() || exRegions.size() == 1 && exRegions.contains("");
            }
            return matchesSet(exRegions, exRegion, isInEEA);
        }

        public boolean matchesRegion(@Nullable String region, boolean isInEEA) {
            return matchesSet(regions, region, isInEEA);
        }
    }

    /**
     * Parsed rules keyed by the raw rule string, at most 30 before the least recently used one is
     * dropped and must be parsed again. It is transient, so it is not part of the serialized
     * state.
     */
    private final transient LruCache<String, FlowRule> _infoCache = new LruCache<>(30);

    /**
     * A non-null list is returned unchanged, even when empty; only null selects the fixed
     * thirty-code list.
     */
    @NonNull
    private static List<String> getEEA_Codes(@Nullable List<String> eeaCodes) {
        return eeaCodes != null ? eeaCodes : Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR",
            "DE", "GR", "HU", "IS", "IE", "IT", "LV", "LI", "LT", "LU",
            "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE"
        );
    }

    /**
     * Returns 0 unless info, channel and rules are all present. Otherwise it scans the rules in
     * order and returns the flags of the first whose channel equals the given one, ignoring case,
     * and whose three sets all match. Example with the default rules and null eea_codes: channel
     * "official", region "DE", currency "EUR" skips the first rule on its channel and returns 12
     * from the second, whose sets are wildcards.
     */
    private int getFlowBase(@Nullable String channel, @Nullable String region, @Nullable String exRegion,
                            @Nullable String currency, @Nullable AppInfo info, @Nullable List<String> rules) {
        if (info == null || TextUtils.isEmpty(channel) || rules == null || rules.isEmpty()) {
            return 0;
        }

        // EEA membership comes from this instance's codes, even when info is the default instance.
        final boolean isInEEA = existCodeEEA(region);
        final boolean isExInEEA = existCodeEEA(exRegion);

        String targetChannel = channel.toLowerCase(Locale.ROOT);
        for (String rule : rules) {

            FlowRule localeConf = getLocaleConf(info, rule);
            if (targetChannel.equalsIgnoreCase(localeConf.channel)) {

                if (localeConf.matchesRegion(region, isInEEA)
                        && localeConf.matchesExRegion(exRegion, isExInEEA)
                        && localeConf.matchesCurrency(currency)) {
                    return localeConf.flags;
                }
            }
        }

        return 0;
    }

    /**
     * Reads the cache of the instance that owns the rule list. A rule that fails to parse is
     * logged and cached as an empty FlowRule, so while it stays cached it is skipped without being
     * parsed or logged again.
     */
    @NonNull
    private FlowRule getLocaleConf(@NonNull AppInfo info, @NonNull String rule) {
        FlowRule flowRule = info._infoCache.get(rule);
        if (flowRule == null) {
            try {
                flowRule = parseLocaleConfLine(rule);
            } catch (Throwable throwable) {
                AnalyticsLogger.getInstance().recordException2(throwable);
                flowRule = new FlowRule();
            }

            info._infoCache.put(rule, flowRule);
        }
        return flowRule;
    }

    /**
     * Null, empty, and a single null or empty element all count as empty, so a list of [""] means
     * no rules.
     */
    private boolean isEmpty(List<String> list) {
        return list == null || list.isEmpty() || (list.size() == 1) && (list.get(0) == null || list.get(0).isEmpty());
    }

    /**
     * Reads only this instance's fields, with no fallback to the default rules, so a null
     * geo_flows counts as empty here even though getFlowFlagsBaseOnGeo would use the defaults.
     */
    public boolean shouldOnlyProcessGeoFlow() {
        return !isEmpty(geo_flows) && isEmpty(mkt_flows);
    }

    public boolean shouldSkipFlow() {
        return isEmpty(geo_flows) && isEmpty(mkt_flows);
    }

    /**
     * Built at most once per instance under double-checked locking; volatile publishes the fully
     * initialised object.
     */
    private volatile transient AppInfo _default;

    @NonNull
    private AppInfo loadDefault() {
        if (_default == null) {
            synchronized (this) {
                if (_default == null) {
                    AppInfo defaultObj = new AppInfo();
                    // Takes this instance's eea_codes if set, else the fallback list. mkt_flows
                    // stays null, so market lookups against the default return 0.
                    defaultObj.eea_codes = getEEA_Codes(eea_codes);
                    loadDefaultOption(defaultObj);
                    _default = defaultObj;
                }
            }
        }

        return _default;
    }

    /**
     * Plain names like these have no URI authority, so parseLocaleConfLine would turn them into
     * empty rules. Caching prebuilt rules under the same strings lets getLocaleConf find them
     * first.
     */
    private static void loadDefaultOption(@NonNull AppInfo defaultInfo) {
        List<String> rules = new ArrayList<>(
        Arrays.asList(
            "google",
            "official",
            "telegram",
            "huawei",
            "xiaomi",
            "chuanyin"
        ));

        // One set object is shared by five rules and must not be modified.
        Set<String> wildcard = new HashSet<>(Collections.singleton("*"));

        for (String rule : rules) {
            FlowRule flowRule = new FlowRule();
            flowRule.channel = rule;
            flowRule.flags = 12;

            // The first channel is limited to ten region tokens, including EEA, and eight
            // currencies; the rest match anything.
            if ("google".equals(rule)) {
                flowRule.regions = new HashSet<>(
                    Arrays.asList("EEA", "AU", "BR", "IN", "ID", "JP", "ZA", "US", "RU", "IR")
                );

                flowRule.currencies = new HashSet<>(
                    Arrays.asList("EUR", "AUD", "BRL", "INR", "IDR",  "JPY", "ZAR", "USD")
                );
            } else {
                flowRule.regions = wildcard;
                flowRule.currencies = wildcard;
            }

            defaultInfo._infoCache.put(rule, flowRule);
        }

        defaultInfo.geo_flows = rules;
    }

    private static FlowRule parseLocaleConfLine(String line) {
        FlowRule flowRule = new FlowRule();
        if (TextUtils.isEmpty(line)) {
            return flowRule;
        }

        Uri uri = Uri.parse(line);
        String authority = uri.getAuthority();
        // Without an authority, the rule keeps channel "" and matches nothing.
        if (!TextUtils.isEmpty(authority)) {

            final String[] flags = {"R", "C", "G"};
            Map<String, Set<String>> rules = new HashMap<>();

            for (String f : flags) {
                String p = uri.getQueryParameter(f);

                if (p == null || p.isEmpty()) {
                    continue;
                }

                Set<String> parts = new HashSet<>();

                // Tokens are trimmed and upper-cased, and blank ones are dropped. If no tokens are
                // left, the set stays null and therefore matches anything.
                for (String s : p.split("_")) {
                    s = s.trim();
                    if (!TextUtils.isEmpty(s)) {
                        parts.add(s.toUpperCase(Locale.ROOT));
                    }
                }

                if (!parts.isEmpty()) {
                    rules.put(f, parts);
                }
            }

            flowRule.currencies = rules.get("C");
            flowRule.regions = rules.get("R");
            flowRule.exRegions = rules.get("G");
            flowRule.channel = authority;

            // F tokens are upper-cased but not trimmed, and unknown tokens are ignored.
            String f = uri.getQueryParameter("F");
            if (f != null && !TextUtils.isEmpty(f)) {
                f = f.toUpperCase(Locale.ROOT);

                Set<String> values = new HashSet<>(Arrays.asList(f.split("_")));
                String[] features = ("ABOF"
                        + "_AGR_PIC_WEB_CR"
                        + "_PBO_ABO_ILC").split("_");

                int fs = 0;

                // each listed feature sets bit (index + 1)
                for (int i = 0; i < features.length; i++) {
                    String s = features[i];
                    if (values.contains(s)) {
                        // The eight tokens map to values 2 through 256; ABOF gives 2 and ILC gives
                        // 256, so all eight give 510. If none match, flags stay 0.
                        fs |= (int) Math.pow(2, i + 1);
                    }
                }

                if (fs != 0) {
                    flowRule.flags = fs;
                }
            }
        }

        return flowRule;
    }

    /**
     * Null gives false, and an empty code list makes every code false; the code is upper-cased
     * first.
     */
    public boolean existCodeEEA(@Nullable String code) {
        if (code == null) {
            return false;
        }

        List<String> eeaCodes = this.eea_codes;
        if (eeaCodes == null) {
            eeaCodes = loadDefault().eea_codes;
        }

        return eeaCodes != null && !eeaCodes.isEmpty() && eeaCodes.contains(code.toUpperCase(Locale.ROOT));
    }

    /**
     * No secondary region is passed, so only geo rules without G values can match.
     */
    public int getFlowFlagsBaseOnGeo(@Nullable String channel, @Nullable String region, @Nullable String currency) {
        AppInfo info = this;
        if (this.geo_flows == null) {
            info = loadDefault();
        }

        return getFlowBase(channel, region, null, currency, info, info.geo_flows);
    }

    /**
     * countryCode is checked against each rule's R set and region against its G set.
     */
    public int getFlowFlagsBaseOnMkt(@Nullable String channel, @Nullable String countryCode,
                                     @Nullable String region, @Nullable String currency) {
        AppInfo info = this;
        if (this.mkt_flows == null) {
            info = loadDefault();
        }

        return getFlowBase(channel, countryCode, region, currency, info, info.mkt_flows);
    }

    @Keep
    @RemoteField
    public static class AdInfo implements model.ApiModel {
        public Integer reward_is_open;
        public Integer reward_second;
        public Integer interstitial_is_open;
        public Integer interstitial_second;
    }

    /**
     * Null when other_ads_info is absent or has no entry for the channel.
     */
    @Nullable
    public AdInfo getInfoForChannel(@NonNull String channel) {
        Map<String, AdInfo> map = other_ads_info;
        return map == null ? null : map.get(channel);
    }

    @RemoteField
    @Keep
    public static class HealthCheckMeta implements model.ApiModel {
        public String url;

        public HealthCheckMeta() {}

        public HealthCheckMeta(@NonNull String url) {
            this.url = url;
        }
    }

    @RemoteField
    public List<HealthCheckMeta> limit_checks;

    private static volatile List<HealthCheckMeta> DEFAULT_CHECKS;
    /**
     * A non-empty server list is returned as is. Otherwise every instance shares one static list,
     * built once per process from the connect_check_url of the first instance that gets here. It
     * holds one check, or none if that URL was empty, and callers all receive the same list
     * object.
     */
    @NonNull
    public List<HealthCheckMeta> getLimitChecks() {
        if (limit_checks == null || limit_checks.isEmpty()) {
             if (DEFAULT_CHECKS == null) {
                 synchronized (AppInfo.class) {
                     if (DEFAULT_CHECKS == null) {
                         List<HealthCheckMeta> list = new ArrayList<>();
                         if (!TextUtils.isEmpty(connect_check_url)) {
                             list.add(new HealthCheckMeta(connect_check_url));
                         }

                         DEFAULT_CHECKS = list;
                     }
                 }
             }

            return DEFAULT_CHECKS;
        }

        return limit_checks;
    }

    public boolean enable_smartun;
}
