/*
 * Builds the app's HTTP calls to its backend. Each public method starts a GET, POST or PUT from
 * HttpRequest on a fixed path and adds form fields, headers, a cache mode or a domain setting. It
 * then returns an RxJava Observable that parses the reply into a response class. One shared
 * instance is reached through get() and created lazily under double-checked locking. Apart from
 * requests, the instance keeps one volatile flag that checkUserAccess raises when a reply arrives
 * on a register, login or user-info path; existUserAccess reads it back, and nothing here lowers
 * it. Purchase and web-order calls pass through withChargeCampaign to add campaign fields.
 */
package com.melnovio.common.api;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.IdUtils;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.entity.RewardResultRsp;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.base.IRequestRebuilder;
import com.melnovio.common.api.entity.AppInfo;
import com.melnovio.common.api.entity.ReqConnectionInfo;
import com.melnovio.common.api.error.TikServerException;
import com.melnovio.common.app.AppConfigHolder;
import com.melnovio.common.app.ChatResponse;
import com.melnovio.common.app.IpInfo;
import com.melnovio.common.app.Notifications;
import com.melnovio.common.app.QAResponse;
import com.melnovio.common.app.RuleInfo;
import com.melnovio.common.app.Update;
import com.melnovio.common.line.CountryRegionLines;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.overwrite.HttpRequest;
import com.melnovio.common.pay.ChargePlan;
import com.melnovio.common.pay.entity.ChargeOrderStatus;
import com.melnovio.common.pay.entity.ChargeReportInfo;
import com.melnovio.common.pay.entity.ChargeWebInfo;
import com.melnovio.common.pay.entity.GoodListInfo;
import com.melnovio.common.pay.entity.GoodsView;
import com.melnovio.common.pay.entity.OfficalPaymentInfo;
import com.melnovio.common.pay.entity.OrderListInfo;
import com.melnovio.common.pay.entity.ThirdPayMethod;
import com.melnovio.common.report.LogsBean;
import com.melnovio.common.ticket.entity.RspPicFile;
import com.melnovio.common.ticket.entity.TicketDetail;
import com.melnovio.common.ticket.entity.TicketList;
import com.melnovio.common.user.entity.LoginInfo;
import com.melnovio.common.user.entity.RegisterInfo;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.user.entity.VerifyEmailInfo;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rxhttp.wrapper.entity.OkResponse;

import okhttp3.HttpUrl;
import okhttp3.Response;

import rxhttp.wrapper.cache.CacheMode;
import rxhttp.wrapper.param.RxHttpFormParam;


public class TikRequest {

    /**
     * Volatile is required by the double-checked locking in get(): without it, another thread
     * could see a non-null reference to an instance whose construction is not yet visible.
     */
    private volatile static TikRequest singleton;
    /**
     * Only ever moves from false to true, through setUserAccessFlag. Volatile makes a write from
     * one thread visible to readers of existUserAccess on other threads.
     */
    private volatile boolean userAccessFlag = false;

    public static void setupLinkTogether(String sdk_key, String servicename, String app_guid) {
    }
    /**
     * Private, so get() is the only way an instance is created.
     */
    private TikRequest() {
    }
    public static TikRequest get() {
        // The first null check skips locking once the instance exists. The second check, inside
        // the lock, stops two threads that both saw null from each creating an instance.
        if (singleton == null) {
            synchronized (TikRequest.class) {
                if (singleton == null) {
                    singleton = new TikRequest();
                }
            }
        }
        return singleton;
    }

    // campaignValue has the form "event:key"
    private RxHttpFormParam withChargeCampaign(String campaignValue, RxHttpFormParam requestParam) {
        // A null or empty campaign leaves the request unchanged.
        if (!TextUtils.isEmpty(campaignValue)) {
            // For example, "promo:summer" gives event "promo" and key "summer". "promo" or
            // "promo:" gives key "", because split drops trailing empty strings. In "a:b:c" only
            // "b" is used as the key, and ":x" has an empty event, so no fields are added.
            String[] campaign = campaignValue.split(":");
            String event = campaign[0];
            if (!TextUtils.isEmpty(event)) {
                String key = campaign.length <= 1 ? "" : campaign[1];
                requestParam.add("allapp_event", event);
                requestParam.add("allapp_key", key);
            }
        }
        // Returns the same parameter object it received, so callers can keep chaining on it, for
        // example with asClass.
        return requestParam;


    }

    public Observable<BaseResponse> customerContact(String email, String description) {
        return HttpRequest.post("/app/customer/contact")
                .add("email", email)
                .add("description", description)
                .asClass(BaseResponse.class);
    }

    public Observable<ChatResponse> ask(String conversation_id, String message) {
        // The read timeout for this call is set to 30 seconds, passed as 30000 milliseconds.
        return HttpRequest.post("/app/customer/chat").add("conversation_id", conversation_id)
                .add("message", message)
                .readTimeout(TimeUnit.SECONDS.toMillis(30))
                .asClass(ChatResponse.class);
    }

    /**
     * Each entry of linkTogether becomes its own form field, while paramMap is sent as a single
     * field named "extra".
     */
    public Observable<BaseResponse> bindDeviceLinks(Map<String, String> linkTogether, Map<String, String> paramMap) {
        return HttpRequest.post("/app/kochava/device")
                .addAll(linkTogether)
                .add("extra", paramMap)
                .asClass(BaseResponse.class);
    }

    /**
     * Both copies of the new password are sent as given; nothing here checks that they match.
     */
    public Observable<BaseResponse> changePwd(String old, String new1, String new2) {
        return HttpRequest.put("/user/change-password")
                .add("oldpassword", old)
                .add("newpassword1", new1)
                .add("newpassword2", new2)
                .asClass(BaseResponse.class);
    }

    public Observable<ChargeReportInfo> chargeReport(String data, String signature, String allapp_campaign, boolean restore) {
        // The restore flag is encoded as "1" or "0". Campaign fields are appended after the
        // purchase data, and asClass is called on the object that withChargeCampaign returns.
        return withChargeCampaign(allapp_campaign, HttpRequest.post("/charges/play")
                .add("inapp_purchase_data", data)
                .add("inapp_data_signature", signature)
                .add("restore", restore ? String.valueOf(1) : String.valueOf(0)))
                .asClass(ChargeReportInfo.class);
    }

    
    /**
     * Same fields as chargeReport, but posted to "/charges/huawei"; String.valueOf(restore?1:0)
     * produces the same "1" or "0".
     */
    public Observable<ChargeReportInfo> chargeReportHW(String data, String signature, String allapp_campaign, boolean restore) {
        return withChargeCampaign(allapp_campaign, HttpRequest.post("/charges/huawei")
                .add("inapp_purchase_data", data)
                .add("inapp_data_signature", signature)
                .add("restore", String.valueOf(restore?1:0)))
                .asClass(ChargeReportInfo.class);
    }

    // code 40005 means the email is already registered
    public Observable<Boolean> checkEmailRegistered(String email) {
        // Yields true when the parsed body's code is 40005. It also yields true when the call
        // fails with a TikServerException whose error code is the string "40005". Any other body
        // code yields false, and every other error is passed on unchanged.
        return HttpRequest.put("/user/email")
                .add("action", "check")
                .add("email", email)
                .asClass(VerifyEmailInfo.class)
                .map(verifyEmailInfo -> 40005 == verifyEmailInfo.getCode())
                .onErrorResumeNext(throwable -> {
                   if (throwable instanceof TikServerException){
                       if ("40005".equals(((TikServerException) throwable).getErrorCode())) {
                           return Observable.just(true);
                       }
                   }
                   return Observable.error(throwable);
                });

    }


    /**
     * The cache mode tries the network first and falls back to the cached reply if the request
     * fails. The "check" field tells the server whether the check was automatic or manual.
     */
    public Observable<Update> checkUpdate(boolean auto) {
        return HttpRequest.get("/app/update-info")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .add("device", ApiData.DEVICE)
                .add("check", auto ? "auto" : "manual")
                .asClass(Update.class);
    }

    /**
     * Raises the flag when a non-null reply arrives for a URL whose encoded path starts with one
     * of three prefixes. The response is only checked for null, so its status does not matter.
     * Because the match uses startsWith, longer paths such as "/login/…" also count.
     */
    public void checkUserAccess(HttpUrl url, Response response) {
        // Once the flag is set, the path checks are skipped.
        if (url != null && response != null && !userAccessFlag &&
                (url.encodedPath().startsWith("/app/user/register")
                        || url.encodedPath().startsWith("/login")
                        || url.encodedPath().startsWith("/user/misc-info"))) {
            setUserAccessFlag();
        }
    }

    public Observable<ChargeWebInfo> createChargeWebOrder(String productId) {
        return HttpRequest.post("/charges/pay")
                .add("product_id", productId)
                .asClass(ChargeWebInfo.class);
    }

    public Observable<BaseResponse> createTicket(String content) {
        // The content is sent in the "title" field, and "images" is sent as an empty list.
        return HttpRequest.post("/ticket")
                .setDomainToHostsIfAbsent()
                .add("title", content)
                .add("images", new ArrayList<String>())
                .asClass(BaseResponse.class);

    }

    /**
     * The campaign comes from plan.campaignData, and the channel argument is sent as "product_id".
     * The plan must be non-null, because its field is read before anything else happens.
     */
    public Observable<ChargeWebInfo> createWebOrderV2(String email, String channel, String token, String region, String method, ChargePlan plan) {
        RxHttpFormParam param = withChargeCampaign(plan.campaignData, HttpRequest.post("/charges/pay")
                .add("email", email)
                .add("product_id", channel)
                .add("payment_method", method));
        // The two Google external-transaction fields are added only when a token is present.
        // Region is then sent as given, even if empty.
        if (!TextUtils.isEmpty(token)) {
            param.add("google_external_transaction_token", token);
            param.add("google_external_transaction_region_code", region);
        }
        return param.asClass(ChargeWebInfo.class);
    }


    public Observable<BaseResponse> deleteUser() {
        // Account deletion is requested with a GET and no parameters.
        return HttpRequest.get("/user/delete")
                .setDomainToHostsIfAbsent()
                .asClass(BaseResponse.class);
    }

    public boolean existUserAccess() {
        return userAccessFlag;
    }

    public Observable<VerifyEmailInfo> forgetPwd(String email) {
        return HttpRequest.put("/user/forget-password")
                .add("email", email)
                .asClass(VerifyEmailInfo.class);
    }

    public Observable<AdsInfo> getAds(CacheMode cacheMode) {
        return HttpRequest.get("/app/ads")
                .setCacheMode(cacheMode)
                .asClass(AdsInfo.class);
    }

    /**
     * Reads the ads reply from the cache only and never goes to the network. Any Throwable raised
     * while reading or parsing is printed and turned into null, so callers must handle null.
     */
    @Nullable
    public AdsInfo getAdsCacheSafely() {
        try {
            return HttpRequest.parseCache(HttpRequest.get("/app/ads")
                    .setCacheMode(CacheMode.ONLY_CACHE), AdsInfo.class);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tries the network first and falls back to the cache; "supportVLESS" is always sent as true.
     */
    public Observable<CountryRegionLines> getCountryRegions() {
        return HttpRequest.get("/line/category_country_region")
                .add("supportVLESS", true)
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setDomainToLinesIfAbsent()
                .asClass(CountryRegionLines.class);
    }

    /**
     * Same path and fields as getCountryRegions, but answered from the cache only.
     */
    public Observable<CountryRegionLines> getCountryRegionsOnlyCache() {
        return HttpRequest.get("/line/category_country_region")
                .add("supportVLESS", true)
                .setCacheMode(CacheMode.ONLY_CACHE)
                .setDomainToLinesIfAbsent()
                .asClass(CountryRegionLines.class);
    }

    /**
     * Lowercasing with Locale.ROOT turns "EN" into "en" whatever the device locale is. A null
     * language throws NullPointerException before any request is built. The field name is spelled
     * "langue".
     */
    public Observable<QAResponse> getGreeting(String language) {
        return HttpRequest.get("/app/customer/greeting")
                .add("langue", language.toLowerCase(Locale.ROOT))
                .readTimeout(TimeUnit.SECONDS.toMillis(30))
                .asClass(QAResponse.class);
    }

    public Observable<OfficalPaymentInfo> getOfficalPaymentInfo() {
        return HttpRequest.get("/app/links").asClass(OfficalPaymentInfo.class);
    }

    public Observable<RegionList> getRegions() {
        // Uses the MAC address held by AppConfigHolder when there is one, and otherwise asks
        // AppUtils for it.
        MacInfo mac = AppConfigHolder.getMacInfo();
        return HttpRequest.get("/line/region")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setDomainToLinesIfAbsent()
                .add("mac", mac == null ? AppUtils.getMac(FobApp.appContext) : mac.macAddress)
                .add("device", ApiData.DEVICE)
                .asClass(RegionList.class);
    }
    public Observable<RegionList> getRegionsCatetory() {
        // Same MAC fallback and cache mode as getRegions, but on the "/line/bycategory" path.
        MacInfo mac = AppConfigHolder.getMacInfo();
        return HttpRequest.get("/line/bycategory")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setDomainToLinesIfAbsent()
                .add("mac", mac == null ? AppUtils.getMac(FobApp.appContext) : mac.macAddress)
                .add("device", ApiData.DEVICE)
                .asClass(RegionList.class);
    }

    /**
     * Fetches any URL the caller gives, from the network only, and hands back the raw OkHttp
     * Response without parsing it.
     */
    public Observable<Response> getResponse(String url) {
        return HttpRequest.get(url).setCacheMode(CacheMode.ONLY_NETWORK).asOkResponse();
    }

    public Observable<ThirdPayMethod> getThirdPayMethods() {
        return HttpRequest.get("/charges/payment-methods").asClass(ThirdPayMethod.class);
    }

    public Observable<TicketDetail> getTicketDetail(int id) {
        // The id appears both in the path and as a field; for example, 7 becomes "/ticket/7" with
        // id=7.
        return HttpRequest.get("/ticket/" + id)
                .setDomainToHostsIfAbsent()
                .add("id", id)
                .asClass(TicketDetail.class);
    }

    public Observable<TicketList> getTicketList() {
        // Only the first page of up to 20 tickets is requested, with "new_reply" set to false.
        return HttpRequest.get("/ticket/list")
                .setDomainToHostsIfAbsent()
                .add("new_reply", false)
                .add("page", 1)
                .add("page_size", 20)
                .asClass(TicketList.class);
    }

    public Observable<UserInfo> getUserInfo() {
        // This path is one that checkUserAccess recognises.
        return HttpRequest.get("/user/misc-info")
                .setDomainToHostsIfAbsent()
                .asClass(UserInfo.class);
    }

    public Observable<RewardResultRsp> googleReward(String custom_data) {
        return HttpRequest.get("/google/reward")
                .setDomainToHostsIfAbsent()
                .add("custom_id", custom_data)
                .asClass(RewardResultRsp.class);
    }

    public Observable<LoginInfo> login(String email, String pwd) {
        // getMacInfo() is read without a null check, so it must already be set. A null throws
        // NullPointerException while the request is being built.
        return HttpRequest.post("login").add("org", ApiData.ORG).add("device", ApiData.DEVICE)
                .add("mac", AppConfigHolder.getMacInfo().macAddress)
                .add("username", email)
                .add("password", pwd)
                .add("auth_type", ApiData.DEFAULT_AUTH)
                .asClass(LoginInfo.class);
    }

    public Observable<BaseResponse> logout() {
        // Sends a PUT with no fields.
        return HttpRequest.put("logout")
                .asClass(BaseResponse.class);
    }

    public Observable<BaseResponse> readNotify(int id) {
        // For example, id 12 gives "/app/notifications/12/read"; Locale.US keeps the number in
        // ASCII digits.
        return HttpRequest.post(String.format(Locale.US, "/app/notifications/%d/%s", id, "read"))
                .asClass(BaseResponse.class);
    }

    public Observable<BaseResponse> readTicket() {
        return HttpRequest.post("/ticket/read")
                .setDomainToHostsIfAbsent()
                .add("all", true)
                .asClass(BaseResponse.class);
    }

    public Observable<ChargeOrderStatus> recheckOrder(String id) {
        // Looks up an order's status with a GET on the same path that createChargeWebOrder posts
        // to.
        return HttpRequest.get("/charges/pay")
                .add("id", id)
                .asClass(ChargeOrderStatus.class);
    }

    public Observable<ChargeOrderStatus> recheckWebOrderV2(String id) {
        // Sends exactly the same request as recheckOrder.
        return HttpRequest.get("/charges/pay")
                .add("id", id)
                .asClass(ChargeOrderStatus.class);
    }

    public Observable<RegisterInfo> register() {
        // The device id comes from IdUtils. This path is one that checkUserAccess recognises.
        return HttpRequest.post("/app/user/register")
                .add("org", ApiData.ORG)
                .add("id", IdUtils.get(FobApp.getAppContext()))
                .asClass(RegisterInfo.class);
    }

    public Observable<BaseResponse> replyTicket(int id, String msg, List<String> pc) {
        return HttpRequest.post("/ticket/" + id)
                .setDomainToHostsIfAbsent()
                .add("id", id)
                .add("content", msg)
                .add("images", pc)
                .asClass(BaseResponse.class);
    }

    public Observable<BaseResponse> reportExpAd(String id) {
        // The click IP comes from the cached IpInfo, which must be non-null when this is called.
        return HttpRequest.post("/app/ads/report")
                .add("ad_id", id)
                .add("click_ip", AppConfigHolder.getInstance().getIpInfoCache().getIp())
                .asClass(BaseResponse.class);
    }

    public Observable<BaseResponse> reportLogs( String request_id, Collection<LogsBean> logList, String logStore) {
        // Unlike the five-argument reportLogs below, this overload sends a request_id and never
        // adds the extra headers.
        return HttpRequest.post("/log")
                .setDomainToHostsIfAbsent()
                .add("project","tikvpn")
                .add("logstore",logStore)
                .add("request_id", request_id)
                .add("logs", logList)
                .asClass(BaseResponse.class);
    }
    public Observable<GoodListInfo> reqGoods(String type) {
        // Always asks for the same three plans, as one comma-separated value, and always from the
        // network.
        return HttpRequest.get("/goods")
                .add("type", type)
                .add("device", ApiData.DEVICE)
                .add("org", ApiData.ORG)
                .add("plan", "monthly-promotion,monthly,yearly")
                .setCacheMode(CacheMode.ONLY_NETWORK)
                .asClass(GoodListInfo.class);
    }

    public Observable<GoodsView> reqGoodsView(int testKind) {
        // Sends the package name and a fixed "abtesting" value of 2, always from the network.
        return HttpRequest.get("/charges/good-views")
                .add("device", ApiData.DEVICE)
                .add("org", ApiData.ORG)
                .add("package_name",AppUtils.getPackageName())
                .add("abtesting", 2)
                .setCacheMode(CacheMode.ONLY_NETWORK)
                .asClass(GoodsView.class);
    }

    public Observable<AppInfo> reqInfo() {
        // The "id" field carries the MAC address from getMacInfo(), which must be non-null.
        return HttpRequest.get("/app/static-data")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .add("id", AppConfigHolder.getMacInfo().macAddress)
                .add("device", ApiData.DEVICE)
                .add("org", ApiData.ORG)
                .asClass(AppInfo.class);
    }

    public Observable<Notifications> reqNotifications() {
        // Asks for two notification types, as one comma-separated value, and only unread ones.
        return HttpRequest.get("/app/notifications")
                .add("type", "user_message,upload_log")
                .add("unread", true)
                .asClass(Notifications.class);
    }

    public Observable<OrderListInfo> reqOrders() {
        // Requests the first page of up to 30 orders, using a PUT.
        return HttpRequest.put("/orders")
                .add("page", 1)
                .add("per_page", 30)
                .asClass(OrderListInfo.class);
    }

    public Observable<RuleInfo> reqRule() {
        // Tries the network first and falls back to the cached rules if the request fails.
        return HttpRequest.get("/app/rules")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .asClass(RuleInfo.class);
    }

    public Observable<AdsInfo> requestAdsWithPsr() {
        // Reads the cache first and goes to the network only if the cache read fails. The
        // DevTryPSR header is sent as "true".
        return HttpRequest.get("/app/ads")
                .addHeader("DevTryPSR", Boolean.TRUE.toString())
                .setCacheMode(CacheMode.READ_CACHE_FAILED_REQUEST_NETWORK)
                .asClass(AdsInfo.class);
    }

    public Observable<CountryRegionLines> requestCountryRegionsCacheWithPsr() {
        // Same path and fields as getCountryRegions, but with the DevTryPSR header and the cache
        // read first.
        return HttpRequest.get("/line/category_country_region")
                .add("supportVLESS", true)
                .addHeader("DevTryPSR", Boolean.TRUE.toString())
                .setCacheMode(CacheMode.READ_CACHE_FAILED_REQUEST_NETWORK)
                .setDomainToLinesIfAbsent()
                .asClass(CountryRegionLines.class);
    }

    public Observable<IpInfo> requestIp() {
        // The network-only mode means every call goes to the server instead of using a stored
        // reply.
        return HttpRequest.get("/ip")
                .setCacheMode(CacheMode.ONLY_NETWORK)
                .asClass(IpInfo.class);
    }

    public Observable<? extends BaseResponse> resendSubscribeActiveEmail(String paymentMethod, String orderId) {
        return forgetPwd(paymentMethod);
    }

    public void setUserAccessFlag() {
        // Nothing in this class ever sets the flag back to false.
        userAccessFlag = true;
    }

    public Observable<BaseResponse> setup(String email, String Pwd) {
        // Posts the email and password with the action "register".
        return HttpRequest.post("/user/setup")
                .add("org", ApiData.ORG)
                .add("action", "register")
                .add("email", email)
                .add("password", Pwd)
                .asClass(BaseResponse.class);
    }
    public Observable<BaseResponse> submitFeedback(String pc, String comment) {
        // The pc argument is sent as "description" and comment as "contact".
        return HttpRequest.post("/app/feedbacks")
                .add("contact", comment)
                .add("description", pc)
                .asClass(BaseResponse.class);
    }

    public Observable<OkResponse<BaseResponse>> submitGiftCode(String giftCode) {
        // Wraps the parsed BaseResponse in an OkResponse rather than returning the body on its
        // own.
        return HttpRequest.post("/charges/redeem")
                .add("gift_code", giftCode)
                .asOkResponse(BaseResponse.class);
    }

    public Observable<BaseResponse> submitInviteCode(String invitation_code) {
        return HttpRequest.post("/app/invitation")
                .add("invitation_code", invitation_code)
                .asClass(BaseResponse.class);
    }



    public Observable<BaseResponse> summitConnectionInfo(ReqConnectionInfo item) {
        // Copies the item's twelve fields, one form field each, under the same names. The item
        // must be non-null.
        return HttpRequest.post("/log/connection-info").setDomainToHostsIfAbsent()
                .add("user_ip", item.user_ip)
                .add("server_id", item.server_id)
                .add("server_ip", item.server_ip)
                .add("proto", item.proto)
                .add("total_duration", item.total_duration)
                .add("http_success", item.http_success)
                .add("http_duration", item.http_duration)
                .add("icmp_delay", item.icmp_delay)
                .add("icmp_loss", item.icmp_loss)
                .add("bandwidth", item.bandwidth)
                .add("dns_success", item.dns_success)
                .add("dns_duration", item.dns_duration)
                .asClass(BaseResponse.class);
    }

    public Observable<RspPicFile> uploadFile(List<File> filelist) {
        // Sent as a multipart form, with every file under the "uploads" field and the action
        // "ticket".
        return HttpRequest.put("/uploads/file")
                .setDomainToHostsIfAbsent()
                .setMultiForm()
                .add("action", "ticket")
                .addFiles("uploads", filelist)
                .asClass(RspPicFile.class);
    }

    // the log file is deleted once the upload finishes, whatever the result
    public Observable<BaseResponse> uploadLogs(File file) {
        return HttpRequest.put("/log/file")
                .setDomainToHostsIfAbsent()
                .addFile("file", file)
                .asClass(BaseResponse.class)
                .doFinally(() -> {
                    LogUtils.i("upload logs complete");
                    // doFinally also runs when the subscriber disposes before the upload finishes.
                    // The boolean returned by delete is ignored.
                    file.delete();
                });
    }

    public Observable<VerifyEmailInfo> verifyEmail(String email, String action) {
        // Uses the same endpoint as checkEmailRegistered, but the caller chooses the action and
        // receives the parsed VerifyEmailInfo as is.
        return HttpRequest.put("/user/email")
                .add("action", action)
                .add("email", email)
                .asClass(VerifyEmailInfo.class);
    }

    public Observable<BaseResponse> reportLogs(Collection<LogsBean> logList, String logStore, boolean psr, boolean lazy, IRequestRebuilder requestRebuilder) {
        RxHttpFormParam param = HttpRequest.post("/log")
                .setDomainToHostsIfAbsent()
                .add("project","tikvpn")
                .add("logstore",logStore)
                .add("logs", logList);
        // The header and the tag are added only when psr is true. For example, psr=false with
        // lazy=true adds nothing, and psr=true with lazy=false adds only DevTryPSR.
        if (psr) {
            param.addHeader("DevTryPSR", Boolean.TRUE.toString());
            if (lazy) {
                param.addHeader("DevTryPSRLazy", Boolean.TRUE.toString());
            }
            if (requestRebuilder != null) {
                // The rebuilder is attached to the request as a tag keyed by
                // IRequestRebuilder.class, and only when it is non-null.
                param.tag(IRequestRebuilder.class, requestRebuilder);
            }
        }
        return param.asClass(BaseResponse.class);
    }
}
