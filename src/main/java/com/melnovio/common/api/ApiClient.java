package com.melnovio.common.api;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.DeviceIdUtils;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.entity.RewardResultRsp;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.base.RequestInterceptor;
import com.melnovio.common.api.entity.AppInfo;
import com.melnovio.common.api.entity.ReqConnectionInfo;
import com.melnovio.common.api.error.TikServerException;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.app.ChatResponse;
import com.melnovio.common.app.IpInfo;
import com.melnovio.common.app.Notifications;
import com.melnovio.common.app.QAResponse;
import com.melnovio.common.app.RuleInfo;
import com.melnovio.common.app.Update;
import com.melnovio.common.line.CountryRegionLines;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.overwrite.RxHttpHelper;
import com.melnovio.common.pay.PurchasePlan;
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

import io.reactivex.z;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import na.f_2;

import okhttp3.HttpUrl;
import okhttp3.Response;

import rxhttp.wrapper.cache.CacheMode;
import rxhttp.wrapper.param.y_2;

/**
 * Process-wide entry point for backend calls, reached only through getInstance() because the
 * constructor is private. Each method fixes one endpoint's path, its constant parameters and the
 * class the reply is read into.
 */
public class ApiClient {

    /**
     * Volatile so a value set on one thread is seen by isLoggedIn() on any other. Only
     * markLoggedIn() assigns it, always to true, so once set it stays set for the life of the
     * instance.
     */
    private volatile boolean loggedIn = false;

    public static void initProject(String url, String ak, String sk) {
    }

    private ApiClient() {
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void markLoggedIn() {
        this.loggedIn = true;
    }

    /**
     * Sets the login flag the first time a reply arrives on one of the listed paths. Null
     * arguments, or a flag that is already set, return early. The response is checked only for
     * null, so the path alone decides.
     */
    public void updateLoginState(HttpUrl httpUrl, Response response) {
        if (httpUrl == null || response == null)
            return;
        if (loggedIn)
            return;

        String path = httpUrl.encodedPath();
        // These are prefix matches on the encoded path, so a longer path that begins with one of
        // these strings also counts.
        if (path.startsWith("/app/user/register") || path.startsWith("login") || path.startsWith("/user/misc-info")) {
            markLoggedIn();
        }
    }

    /**
     * Volatile is what makes the double-checked locking below correct: without it another thread
     * could see a non-null reference to an instance that is not fully constructed.
     */
    private volatile static ApiClient instance = null;

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                // Checked again under the lock because two threads can both pass the outer check
                // before either one creates the instance.
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Expects AppConfigManager.getMacInfo() to be non-null here. Unlike the region-list calls,
     * there is no fallback for the MAC address.
     */
    public z<LoginInfo> login(String username, String password) {
        return RxHttpHelper.put("login")
                .j1("org", ApiConstants.ORG)
                .j1("device", ApiConstants.DEVICE)
                .j1("mac", AppConfigManager.getMacInfo().macAddress)
                .j1("username", username)
                .j1("password", password)
                .j1("auth_type", ApiConstants.AUTH_TYPE)
                .f(LoginInfo.class);
    }

    public z<BaseResponse> replyTicket(int id, String message, List<String> images) {
        // The ticket id goes both into the path and into the body as "id".
        return RxHttpHelper.put("/ticket/" + id)
                .Q0()
                .j1("id", id)
                .j1("content", message)
                .j1("images", images)
                .f(BaseResponse.class);
    }

    public z<BaseResponse> logout() {
        return RxHttpHelper.post("logout")
                .f(BaseResponse.class);
    }

    public z<GoodsView> getGoodsView(int type) {
        // Reads only from the network, so the goods view is always fetched fresh.
        return RxHttpHelper.get("/charges/good-views")
                .j1("device", ApiConstants.DEVICE)
                .j1("org", ApiConstants.ORG)
                .j1("package_name", AppUtils.getPackageName())
                .j1("abtesting", 2)
                .K0(CacheMode.ONLY_NETWORK)
                .f(GoodsView.class);
    }

    public z<GoodListInfo> getGoodList(String list) {
        return RxHttpHelper.get("/goods")
                .j1("type", list)
                .j1("device", ApiConstants.DEVICE)
                .j1("org", ApiConstants.ORG)
                .j1("plan", "monthly-promotion,monthly,yearly")
                .K0(CacheMode.ONLY_NETWORK)
                .f(GoodListInfo.class);
    }

    public z<ThirdPayMethod> getPaymentMethods() {
        return RxHttpHelper.get("/charges/payment-methods")
                .f(ThirdPayMethod.class);
    }

    /**
     * purchasePlan must be non-null, because its campId is read without a check. Campaign fields
     * are added first; the rest are added to the same request object.
     */
    public z<ChargeWebInfo> createChargeOrder(String email, String productId, String googleExternalTransactionToken, String externalTransactionRegionCode, String method, PurchasePlan purchasePlan) {
        y_2 request = addCampaignParams(purchasePlan.campId, RxHttpHelper.put("/charges/pay")
                .j1("email", email)
                .j1("product_id", productId)
                .j1("payment_method", method));

        // The external-transaction token and region code are sent together and only when the token
        // is non-empty. The region code is then sent as given, even if it is empty.
        if (!TextUtils.isEmpty(googleExternalTransactionToken)) {
            request.j1("google_external_transaction_token", googleExternalTransactionToken);
            request.j1("google_external_transaction_region_code", externalTransactionRegionCode);
        }
        return request.f(ChargeWebInfo.class);
    }

    public z<ChargeWebInfo> createChargeWeb(String productId) {
        return RxHttpHelper.put("/charges/pay")
                .j1("product_id", productId)
                .f(ChargeWebInfo.class);
    }

    public z<OrderListInfo> getOrders() {
        // Only the first page is requested, holding at most 30 orders.
        return RxHttpHelper.post("/orders")
                .j1("page", 1)
                .j1("per_page", 30)
                .f(OrderListInfo.class);
    }

    public z<BaseResponse> changePassword(String oldPwd, String newPwd,String newPwd2) {
        // Both new-password entries are sent as typed. Nothing here checks that they match.
        return RxHttpHelper.post("/user/change-password")
                .j1("oldpassword",oldPwd)
                .j1("newpassword1", newPwd)
                .j1("newpassword2", newPwd2)
                .f(BaseResponse.class);
    }



    /**
     * 注销用户
     */
    public z<BaseResponse> deleteAccount() {
        return RxHttpHelper.get("/user/delete")
                .Q0()
                .f(BaseResponse.class);
    }

    public z<BaseResponse> reportConnectionInfo(ReqConnectionInfo item) {
        return RxHttpHelper.put("/log/connection-info")
                .Q0()
                .j1("user_ip", item.user_ip)
                .j1("server_id", item.server_id)
                .j1("server_ip", item.server_ip)
                .j1("proto", item.proto)
                .j1("total_duration", item.total_duration)
                .j1("http_success", item.http_success)
                .j1("http_duration", item.http_duration)
                .j1("icmp_delay", item.icmp_delay)
                .j1("icmp_loss", item.icmp_loss)
                .j1("bandwidth", item.bandwidth)
                .j1("dns_success", item.dns_success)
                .j1("dns_duration", item.dns_duration)
                .f(BaseResponse.class);
    }

    public z<RegisterInfo> register() {
        return RxHttpHelper.put("/app/user/register")
                .j1("org", ApiConstants.ORG)
                .j1("id", DeviceIdUtils.getDeviceId(FobApp.getAppContext()))
                .f(RegisterInfo.class);
    }

    /**
     * Uses the network first and falls back to the cached reply only if the network request fails.
     * The "check" field is "auto" when isAto is true and "manual" otherwise.
     */
    public z<Update> getUpdateInfo(boolean isAto) {
        return RxHttpHelper.get("/app/update-info")
                .K0(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .j1("device", ApiConstants.DEVICE)
                .j1("check", isAto ? "auto" : "manual")
                .f(Update.class);

    }

    public z<VerifyEmailInfo> requestPasswordReset(String email) {
        return RxHttpHelper.post("/user/forget-password")
                .j1("email", email)
                .f(VerifyEmailInfo.class);
    }

    public z<? extends BaseResponse> resetPassword(String email, String paymentId) {
        return getInstance().requestPasswordReset(email);
    }

    public z<VerifyEmailInfo> verifyEmail(String email, String action) {
        return RxHttpHelper.post("/user/email")
                .j1("action", action)
                .j1("email", email)
                .f(VerifyEmailInfo.class);
    }

    /**
     * Emits true when the server answers with code 40005, either in the body or as an error.
     */
    public z<Boolean> checkEmail(String email) {
        return RxHttpHelper.post("/user/email")
                .j1("action", "check")
                .j1("email", email)
                .f(VerifyEmailInfo.class)
                .A3(info -> isEmailCheckHit(info))
                .g4(e -> resumeEmailCheck(e));
    }

    private static Boolean isEmailCheckHit(VerifyEmailInfo info) throws Exception {
        return info.getCode() == 40005;
    }

    private static io.reactivex.e0_2 resumeEmailCheck(Throwable e) throws Exception {
        if (e instanceof TikServerException && "40005".equals(((TikServerException) e).getErrorCode())) {
            return z.m3(Boolean.TRUE);
        }
        return z.f2(e);
    }

    public z<BaseResponse> registerUser(String email, String password) {
        return RxHttpHelper.put("/user/setup")
                .j1("org", ApiConstants.ORG)
                .j1("action", "register")
                .j1("email", email)
                .j1("password", password)
                .f(BaseResponse.class);
    }

    public z<UserInfo> getMiscUserInfo() {
        return RxHttpHelper.get("/user/misc-info")
                .Q0()
                .f(UserInfo.class);
    }

    public z<Notifications> getNotifications() {
        return RxHttpHelper.get("/app/notifications")
                .j1("type", "user_message,upload_log")
                .j1("unread", true)
                .f(Notifications.class);
    }

    public z<BaseResponse> markAllTicketsRead() {
        return RxHttpHelper.put("/ticket/read")
                .Q0()
                .j1("all", true)
                .f(BaseResponse.class);
    }

    public z<BaseResponse> markNotificationRead(int notificationId) {
        return RxHttpHelper.put(String.format(Locale.US, "/app/notifications/%d/%s", notificationId, "read"))
                .f(BaseResponse.class);
    }

    /**
     * Builds exactly the same request as getChargeOrderStatusById.
     */
    public z<ChargeOrderStatus> getChargeOrderStatus(String orderId) {
        return RxHttpHelper.get("/charges/pay")
                .j1("id", orderId)
                .f(ChargeOrderStatus.class);
    }

    /**
     * restore is sent as the string "1" or "0", not as a boolean. Campaign fields are added only
     * if campId yields a non-empty event.
     */
    public z<ChargeReportInfo> reportPlayCharge(String inAppPurchaseData, String inAppDataSignature, String campId, boolean restore) {
        return addCampaignParams(campId, RxHttpHelper.put("/charges/play")
                .j1("inapp_purchase_data", inAppPurchaseData)
                .j1("inapp_data_signature", inAppDataSignature)
                .j1("restore", restore ? String.valueOf(1) : String.valueOf(0)))
                .f(ChargeReportInfo.class);
    }

    public z<ChargeOrderStatus> getChargeOrderStatusById(String orderId) {
        return RxHttpHelper.get("/charges/pay")
                .j1("id", orderId)
                .f(ChargeOrderStatus.class);
    }

    public z<ChargeReportInfo> reportHuaweiCharge(String result, String signature, String campId, boolean restore) {
        return addCampaignParams(campId, RxHttpHelper.put("/charges/huawei")
                .j1("inapp_purchase_data", result)
                .j1("inapp_data_signature", signature)
                .j1("restore", String.valueOf(restore ? 1 : 0)))
                .f(ChargeReportInfo.class);
    }

    public z<RuleInfo> getRules() {
        // Uses the network first and falls back to the cache only if the network request fails.
        return RxHttpHelper.get("/app/rules")
                .K0(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .f(RuleInfo.class);
    }


    public z<AdsInfo> getAdsWithCache(CacheMode cacheMode) {
        return RxHttpHelper.get("/app/ads")
                .K0(cacheMode)
                .f(AdsInfo.class);
    }

    /**
     * Reads the cache only and makes no network call. Any Throwable is caught and turned into
     * null, so callers must treat null as "nothing usable".
     */
    @Nullable
    public AdsInfo getCachedAds() {
        try {
            return RxHttpHelper.readFromCache(RxHttpHelper.get("/app/ads")
                            .K0(CacheMode.ONLY_CACHE),
                    AdsInfo.class);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
    public z<AdsInfo> getAds() {
        // Cache first; the network is used only if reading the cache fails.
        return RxHttpHelper.get("/app/ads")
                .P("DevTryPSR", Boolean.TRUE.toString())
                .K0(CacheMode.READ_CACHE_FAILED_REQUEST_NETWORK)
                .f(AdsInfo.class);
    }

    /**
     * campId has the form "event:key" and the same request object is returned. For example,
     * "spring:abc" adds event "spring" with key "abc", "spring" adds key "", and ":abc" adds
     * nothing because the event part is empty. A null or empty campId leaves the request
     * unchanged.
     */
    private y_2 addCampaignParams(String campId, y_2 request) {
        if (!TextUtils.isEmpty(campId)) {
            String[] split = campId.split(":");
            String allappEvent = split[0];
            if (!TextUtils.isEmpty(allappEvent)) {
                String allappKey = split.length > 1 ? split[1] : "";
                request.j1("allapp_event", allappEvent);
                request.j1("allapp_key", allappKey);
            }
        }
        return request;
    }

    /**
     * 国家-地区-线路列表
     */
    public z<CountryRegionLines> getCountryRegionLines() {
        // Cache first; the network is used only if reading the cache fails. The same endpoint is
        // also read network-first and cache-only by the two methods below.
        return RxHttpHelper.get("/line/category_country_region")
                .j1("supportVLESS", Boolean.TRUE)
                .P("DevTryPSR", Boolean.TRUE.toString())
                .K0(CacheMode.READ_CACHE_FAILED_REQUEST_NETWORK)
                .R0()
                .f(CountryRegionLines.class);
    }

    /**
     * Despite its name, this goes to the network first and reads the cache only if that request
     * fails.
     */
    public z<CountryRegionLines> getCachedCountryRegionLines() {
        return RxHttpHelper.get("/line/category_country_region")
                .j1("supportVLESS", Boolean.TRUE)
                .K0(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .R0()
                .f(CountryRegionLines.class);
    }

    public z<CountryRegionLines> getOfflineCountryRegionLines() {
        // Reads only from the cache, with no network request.
        return RxHttpHelper.get("/line/category_country_region")
                .j1("supportVLESS", Boolean.TRUE)
                .K0(CacheMode.ONLY_CACHE)
                .R0()
                .f(CountryRegionLines.class);
    }


    public z<AppInfo> getAppInfo() {
        // The MAC address is sent as "id". Like login(), this expects getMacInfo() to be non-null.
        return RxHttpHelper.get("/app/static-data")
                .K0(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .j1("id", AppConfigManager.getMacInfo().macAddress)
                .j1("device", ApiConstants.DEVICE)
                .j1("org", ApiConstants.ORG)
                .f(AppInfo.class);
    }

    public z<TicketDetail> getTicketDetail(int ticketID) {
        return RxHttpHelper.get("/ticket/" + ticketID)
                .Q0()
                .j1("id", ticketID)
                .f(TicketDetail.class);
    }

    public z<TicketList> getTicketList() {
        // Only the first page is requested, holding up to 20 tickets.
        return RxHttpHelper.get("/ticket/list")
                .Q0()
                .j1("new_reply", Boolean.FALSE)
                .j1("page", 1)
                .j1("page_size", 20)
                .f(TicketList.class);
    }

    public z<BaseResponse> createTicket(String title) {
        return RxHttpHelper.put("/ticket")
                .Q0()
                .j1("title", title)
                .j1("images", new ArrayList<>())
                .f(BaseResponse.class);
    }

    public z<RspPicFile> uploadTicketFiles(List<File> files) {
        return RxHttpHelper.post("/uploads/file")
                .Q0()
                .W1()
                .j1("action", "ticket")
                .t1("uploads", files)
                .f(RspPicFile.class);
    }

    public z<ChatResponse> sendChatMessage(String conversationId, String content) {
        return (RxHttpHelper.put("/app/customer/chat")
                .j1("conversation_id", conversationId)
                .j1("message", content)
                .D0(TimeUnit.SECONDS.toMillis(30)))
                .f(ChatResponse.class);
    }

    public z<BaseResponse> sendContactMessage(String email, String message) {
        return RxHttpHelper.put("/app/customer/contact")
                .j1("email", email)
                .j1("description", message)
                .f(BaseResponse.class);
    }

    public z<QAResponse> getGreeting(String language) {
        return RxHttpHelper.get("/app/customer/greeting")
                .j1("langue", language.toLowerCase(Locale.ROOT))
                .D0(TimeUnit.SECONDS.toMillis(30))
                .f(QAResponse.class);
    }

    public z<BaseResponse> submitInvitationCode(String invitationCode) {
        return RxHttpHelper.put("/app/invitation")
                .j1("invitation_code", invitationCode)
                .f(BaseResponse.class);
    }

    public z<BaseResponse> submitFeedback(String content, String contact) {
        return RxHttpHelper.put("/app/feedbacks")
                .j1("contact", contact)
                .j1("description", content)
                .f(BaseResponse.class);
    }

    public z<BaseResponse> reportKochavaDevice(Map<String, String> data, Map<String, String> auth) {
        return RxHttpHelper.put("/app/kochava/device")
                .n1(data)
                .j1("extra", auth)
                .f(BaseResponse.class);
    }

    public z<BaseResponse> reportAdClick(String adId) {
        // The IP is read when this method is called, not when the request is later sent.
        String ip = AppConfigManager.getInstance().getIpInfo().getIp();
        return RxHttpHelper.put("/app/ads/report")
                .j1("ad_id", adId)
                .j1("click_ip", ip)
                .f(BaseResponse.class);
    }

    public z<BaseResponse> uploadLogs(String request_id, Collection<LogsBean> logs, String logStore) {
        return RxHttpHelper.put("/log")
                .Q0()
                .j1("project", "tikvpn")
                .j1("logstore", logStore)
                .j1("request_id", request_id)
                .j1("logs", logs)
                .f(BaseResponse.class);
    }
    public z<BaseResponse> uploadLogsWithPsr(Collection<LogsBean> logs, String logStore, boolean psr,boolean psrLazy, RequestInterceptor requestInterceptor) {
        y_2 req = RxHttpHelper.put("/log")
                .Q0()
                .j1("project", "tikvpn")
                .j1("logstore", logStore)
                .j1("logs", logs);
        // Both DevTryPSRLazy and the interceptor are applied only when psr is true. For example,
        // psr=false with psrLazy=true adds neither.
        if (psr) {
            req.P("DevTryPSR", Boolean.TRUE.toString());
            if (psrLazy){
                req.P("DevTryPSRLazy", Boolean.TRUE.toString());
            }
            if (requestInterceptor != null) {
                req.c(RequestInterceptor.class,requestInterceptor);
            }
        }
        return req.f(BaseResponse.class);
    }

    public z<RegionList> getCategoryRegionList() {
        MacInfo info = AppConfigManager.getMacInfo();
        return RxHttpHelper.get("/line/bycategory")
                .K0(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .R0()
                .j1("mac", info == null ? AppUtils.getMacAddress(FobApp.application) : info.macAddress)
                .j1("device", ApiConstants.DEVICE)
                .f(RegionList.class);
    }

    public z<RegionList> getRegionList() {
        MacInfo info = AppConfigManager.getMacInfo();
        return RxHttpHelper.get("/line/region")
                .K0(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .R0()
                .j1("mac", info == null ? AppUtils.getMacAddress(FobApp.application) : info.macAddress)
                .j1("device", ApiConstants.DEVICE)
                .f(RegionList.class);
    }

    public z<RewardResultRsp> claimReward(String customId) {
        return RxHttpHelper.get("/google/reward")
                .Q0()
                .j1("custom_id",customId)
                .f(RewardResultRsp.class);
    }

    public z<Response> downloadFile(String url) {
        // The url is used exactly as passed and the reply is read only from the network.
        return RxHttpHelper.get(url)
                .K0(CacheMode.ONLY_NETWORK)
                .e();
    }

    public z<BaseResponse> uploadLogFile(File file) {
        return RxHttpHelper.post("/log/file")
                .Q0()
                .o1("file", file)
                .f(BaseResponse.class)
                .Q1(() -> deleteUploadedLog(file));
    }

    /**
     * Logs completion, then removes the local file. The boolean returned by File.delete() is not
     * checked.
     */
    private static void deleteUploadedLog(File file) throws Exception {
        LogUtils.i("upload logs complete");
        file.delete();
    }

    public z<OfficalPaymentInfo> getOfficialLinks() {
        return RxHttpHelper.get("/app/links")
                .f(OfficalPaymentInfo.class);
    }

    public z<IpInfo> getIpInfo() {
        // Reads only from the network, so the reported IP is never a cached one.
        return RxHttpHelper.get("/ip")
                .K0(CacheMode.ONLY_NETWORK)
                .f(IpInfo.class);
    }

    public z<f_2<BaseResponse>> redeemGiftCode(String code) {
        return RxHttpHelper.put("/charges/redeem")
                .j1("gift_code", code)
                .d(BaseResponse.class);
    }


}
