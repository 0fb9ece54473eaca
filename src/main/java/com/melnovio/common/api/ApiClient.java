/*
 * Builds the app's backend requests as RxJava Observables. Each method uses RxHttpHelper to start
 * a GET, PUT or POST, adds body or query fields, headers, a cache mode and sometimes a host
 * choice, then parses the reply into a response class. A single shared instance comes from
 * getInstance. Its one instance field is the volatile loggedIn flag, which updateLoginState sets
 * after a response on a register, login or misc-info path. Payment reports share
 * addCampaignParams, which splits a campaign string into two fields on the same request. A few
 * methods reshape the stream: checkEmail turns a server code into a Boolean and recovers from one
 * error, and uploadLogFile deletes its file when the stream ends.
 */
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
import rxhttp.wrapper.param.RxHttpJsonParam;

public class ApiClient {

    /**
     * Starts false and can only change to true, because markLoggedIn is its one writer and nothing
     * in this class sets it back. It is volatile so a value written on a network thread is seen on
     * other threads without locking.
     */
    private volatile boolean loggedIn = false;

    public static void initProject(String url, String ak, String sk) {
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private ApiClient() {
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void markLoggedIn() {
        this.loggedIn = true;
    }

    /**
     * Compares only the encoded path by prefix, so the host and query string play no part and the
     * response status is not read. For example, a path of /login or /loginHistory sets the flag,
     * while /app/login matches none of the three prefixes.
     */
    public void updateLoginState(HttpUrl httpUrl, Response response) {
        // A null URL or response leaves the flag unchanged, and once the flag is true later calls
        // return before any path work.
        if (httpUrl == null || response == null)
            return;
        if (loggedIn)
            return;

        String path = httpUrl.encodedPath();
        if (path.startsWith("/app/user/register") || path.startsWith("/login") || path.startsWith("/user/misc-info")) {
            markLoggedIn();
        }
    }

    private volatile static ApiClient instance = null;

    /**
     * Uses double-checked locking. The first unlocked check skips the lock once the instance
     * exists. The second check, inside the lock, stops two threads that both saw null from each
     * creating one. The volatile field ensures no thread sees a partly built object.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Requires AppConfigManager.getMacInfo() to be non-null, because its macAddress is read
     * directly. The org, device and auth type come from ApiConstants and the username and password
     * from the caller.
     */
    public Observable<LoginInfo> login(String username, String password) {
        return RxHttpHelper.put("login")
                .add("org", ApiConstants.ORG)
                .add("device", ApiConstants.DEVICE)
                .add("mac", AppConfigManager.getMacInfo().macAddress)
                .add("username", username)
                .add("password", password)
                .add("auth_type", ApiConstants.AUTH_TYPE)
                .asResponse(LoginInfo.class);
    }

    public Observable<BaseResponse> replyTicket(int id, String message, List<String> images) {
        // The ticket id goes both into the path and into the id body field, and the image list is
        // sent as one list value.
        return RxHttpHelper.put("/ticket/" + id)
                .setDomainToHostsIfAbsent()
                .add("id", id)
                .add("content", message)
                .add("images", images)
                .asResponse(BaseResponse.class);
    }

    public Observable<BaseResponse> logout() {
        // Sends no fields and does not change the loggedIn flag.
        return RxHttpHelper.post("logout")
                .asResponse(BaseResponse.class);
    }

    public Observable<GoodsView> getGoodsView(int type) {
        // Besides device and org, sends the app package name from AppUtils and a fixed abtesting
        // value of 2. ONLY_NETWORK means a cached reply is never used for this call.
        return RxHttpHelper.get("/charges/good-views")
                .add("device", ApiConstants.DEVICE)
                .add("org", ApiConstants.ORG)
                .add("package_name", AppUtils.getPackageName())
                .add("abtesting", 2)
                .setCacheMode(CacheMode.ONLY_NETWORK)
                .asResponse(GoodsView.class);
    }

    public Observable<GoodListInfo> getGoodList(String list) {
        // The plan filter is a fixed comma-separated list of three plans, so the caller chooses
        // only the type.
        return RxHttpHelper.get("/goods")
                .add("type", list)
                .add("device", ApiConstants.DEVICE)
                .add("org", ApiConstants.ORG)
                .add("plan", "monthly-promotion,monthly,yearly")
                .setCacheMode(CacheMode.ONLY_NETWORK)
                .asResponse(GoodListInfo.class);
    }

    public Observable<ThirdPayMethod> getPaymentMethods() {
        return RxHttpHelper.get("/charges/payment-methods")
                .asResponse(ThirdPayMethod.class);
    }

    /**
     * purchasePlan must be non-null, because its campaign is read without a check. Campaign fields
     * are added first; the rest are added to the same request object.
     */
    public Observable<ChargeWebInfo> createChargeOrder(String email, String productId, String googleExternalTransactionToken, String externalTransactionRegionCode, String method, PurchasePlan purchasePlan) {
        // The email, product and method fields are added while the argument is built.
        // addCampaignParams then adds campaign fields to that same object and returns it, so
        // request is the one request being assembled.
        RxHttpJsonParam request = addCampaignParams(purchasePlan.campaign, RxHttpHelper.put("/charges/pay")
                .add("email", email)
                .add("product_id", productId)
                .add("payment_method", method));

        // The region code is sent only together with a non-empty token. With a null or empty token
        // neither field is added, even if a region code was passed.
        if (!TextUtils.isEmpty(googleExternalTransactionToken)) {
            request.add("google_external_transaction_token", googleExternalTransactionToken);
            request.add("google_external_transaction_region_code", externalTransactionRegionCode);
        }
        return request.asResponse(ChargeWebInfo.class);
    }

    public Observable<ChargeWebInfo> createChargeWeb(String productId) {
        // Hits the same endpoint as createChargeOrder but sends only the product id, with no
        // email, method or campaign fields.
        return RxHttpHelper.put("/charges/pay")
                .add("product_id", productId)
                .asResponse(ChargeWebInfo.class);
    }

    public Observable<OrderListInfo> getOrders() {
        // Always asks for page 1 with 30 orders per page, so later pages cannot be requested
        // through this method.
        return RxHttpHelper.post("/orders")
                .add("page", 1)
                .add("per_page", 30)
                .asResponse(OrderListInfo.class);
    }

    public Observable<BaseResponse> changePassword(String oldPwd, String newPwd,String newPwd2) {
        // Both copies of the new password are sent as given, and this method does not compare
        // them.
        return RxHttpHelper.post("/user/change-password")
                .add("oldpassword",oldPwd)
                .add("newpassword1", newPwd)
                .add("newpassword2", newPwd2)
                .asResponse(BaseResponse.class);
    }



    /**
     * 注销用户
     */
    public Observable<BaseResponse> deleteAccount() {
        return RxHttpHelper.get("/user/delete")
                .setDomainToHostsIfAbsent()
                .asResponse(BaseResponse.class);
    }

    public Observable<BaseResponse> reportConnectionInfo(ReqConnectionInfo item) {
        // Copies each ReqConnectionInfo field into a body field of the same name, so item must be
        // non-null.
        return RxHttpHelper.put("/log/connection-info")
                .setDomainToHostsIfAbsent()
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
                .asResponse(BaseResponse.class);
    }

    public Observable<RegisterInfo> register() {
        // Identifies the device by DeviceIdUtils' id for the app context. This path is one of the
        // prefixes updateLoginState treats as logged in.
        return RxHttpHelper.put("/app/user/register")
                .add("org", ApiConstants.ORG)
                .add("id", DeviceIdUtils.getDeviceId(FobApp.getAppContext()))
                .asResponse(RegisterInfo.class);
    }

    public Observable<Update> getUpdateInfo(boolean isAto) {
        // isAto true sends check=auto and false sends check=manual.
        // REQUEST_NETWORK_FAILED_READ_CACHE tries the network first and falls back to a cached
        // reply only if that fails.
        return RxHttpHelper.get("/app/update-info")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .add("device", ApiConstants.DEVICE)
                .add("check", isAto ? "auto" : "manual")
                .asResponse(Update.class);

    }

    public Observable<VerifyEmailInfo> requestPasswordReset(String email) {
        return RxHttpHelper.post("/user/forget-password")
                .add("email", email)
                .asResponse(VerifyEmailInfo.class);
    }

    public Observable<? extends BaseResponse> resetPassword(String email, String paymentId) {
        // Passes only email to requestPasswordReset on the shared instance. paymentId is not sent,
        // and the result is that method's VerifyEmailInfo stream.
        return getInstance().requestPasswordReset(email);
    }

    public Observable<VerifyEmailInfo> verifyEmail(String email, String action) {
        // The action string is sent unchanged. checkEmail uses this same endpoint with the action
        // fixed to check.
        return RxHttpHelper.post("/user/email")
                .add("action", action)
                .add("email", email)
                .asResponse(VerifyEmailInfo.class);
    }

    /**
     * Emits true when the server answers with code 40005, either in the body or as an error.
     */
    public Observable<Boolean> checkEmail(String email) {
        // A successful body maps to whether its code is 40005, so any other code in a normal reply
        // emits false. The cast selects the Function overload of onErrorResumeNext, so the method
        // reference is treated as a resume function.
        return RxHttpHelper.post("/user/email")
                .add("action", "check")
                .add("email", email)
                .asResponse(VerifyEmailInfo.class)
                .map(info -> isEmailCheckHit(info))
                .onErrorResumeNext((io.reactivex.functions.Function<Throwable, io.reactivex.ObservableSource<Boolean>>) ApiClient::resumeEmailCheck);
    }

    private static Boolean isEmailCheckHit(VerifyEmailInfo info) throws Exception {
        return info.getCode() == 40005;
    }

    private static io.reactivex.ObservableSource<Boolean> resumeEmailCheck(Throwable e) throws Exception {
        // Only a TikServerException whose error code string equals 40005 becomes a single true.
        // Any other error, including a server error with code 40001, is re-emitted unchanged
        // through Observable.error.
        if (e instanceof TikServerException && "40005".equals(((TikServerException) e).getErrorCode())) {
            return Observable.just(Boolean.TRUE);
        }
        return Observable.error(e);
    }

    public Observable<BaseResponse> registerUser(String email, String password) {
        // Creates the account with the fixed action register and the org constant, and returns
        // only the generic BaseResponse.
        return RxHttpHelper.put("/user/setup")
                .add("org", ApiConstants.ORG)
                .add("action", "register")
                .add("email", email)
                .add("password", password)
                .asResponse(BaseResponse.class);
    }

    public Observable<UserInfo> getMiscUserInfo() {
        // Its path, /user/misc-info, is one of the prefixes updateLoginState accepts as proof of
        // login.
        return RxHttpHelper.get("/user/misc-info")
                .setDomainToHostsIfAbsent()
                .asResponse(UserInfo.class);
    }

    public Observable<Notifications> getNotifications() {
        // Asks only for unread items of the two listed types, sent as one comma-separated value.
        return RxHttpHelper.get("/app/notifications")
                .add("type", "user_message,upload_log")
                .add("unread", true)
                .asResponse(Notifications.class);
    }

    public Observable<BaseResponse> markAllTicketsRead() {
        return RxHttpHelper.put("/ticket/read")
                .setDomainToHostsIfAbsent()
                .add("all", true)
                .asResponse(BaseResponse.class);
    }

    public Observable<BaseResponse> markNotificationRead(int notificationId) {
        // Formats with Locale.US so the id is written in ASCII digits whatever the device locale.
        // For example, id 12 gives /app/notifications/12/read.
        return RxHttpHelper.put(String.format(Locale.US, "/app/notifications/%d/%s", notificationId, "read"))
                .asResponse(BaseResponse.class);
    }

    public Observable<ChargeOrderStatus> getChargeOrderStatus(String orderId) {
        return RxHttpHelper.get("/charges/pay")
                .add("id", orderId)
                .asResponse(ChargeOrderStatus.class);
    }

    public Observable<ChargeReportInfo> reportPlayCharge(String inAppPurchaseData, String inAppDataSignature, String campId, boolean restore) {
        // restore is sent as the string 1 or 0. A non-empty campaign id adds allapp_event and
        // allapp_key after the purchase fields.
        return addCampaignParams(campId, RxHttpHelper.put("/charges/play")
                .add("inapp_purchase_data", inAppPurchaseData)
                .add("inapp_data_signature", inAppDataSignature)
                .add("restore", restore ? String.valueOf(1) : String.valueOf(0)))
                .asResponse(ChargeReportInfo.class);
    }

    public Observable<ChargeOrderStatus> getChargeOrderStatusById(String orderId) {
        // Builds exactly the same request as getChargeOrderStatus.
        return RxHttpHelper.get("/charges/pay")
                .add("id", orderId)
                .asResponse(ChargeOrderStatus.class);
    }

    public Observable<ChargeReportInfo> reportHuaweiCharge(String result, String signature, String campId, boolean restore) {
        // Uses the same field layout as reportPlayCharge, including the 1 or 0 restore flag and
        // the campaign fields, but sends to its own charge endpoint.
        return addCampaignParams(campId, RxHttpHelper.put("/charges/huawei")
                .add("inapp_purchase_data", result)
                .add("inapp_data_signature", signature)
                .add("restore", String.valueOf(restore ? 1 : 0)))
                .asResponse(ChargeReportInfo.class);
    }

    public Observable<RuleInfo> getRules() {
        // Tries the network first and falls back to the cached rules if that fails.
        return RxHttpHelper.get("/app/rules")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .asResponse(RuleInfo.class);
    }


    public Observable<AdsInfo> getAdsWithCache(CacheMode cacheMode) {
        // The caller picks the cache policy for the ads request.
        return RxHttpHelper.get("/app/ads")
                .setCacheMode(cacheMode)
                .asResponse(AdsInfo.class);
    }

    @Nullable
    public AdsInfo getCachedAds() {
        try {
            // Reads the stored ads reply in ONLY_CACHE mode, without going to the network.
            return RxHttpHelper.readFromCache(RxHttpHelper.get("/app/ads")
                            .setCacheMode(CacheMode.ONLY_CACHE),
                    AdsInfo.class);
        } catch (Throwable t) {
            // Any Throwable from the read is printed and turned into null, so callers must handle
            // a null result.
            t.printStackTrace();
            return null;
        }
    }
    public Observable<AdsInfo> getAds() {
        // Adds the DevTryPSR header with value true. It reads the cache first and goes to the
        // network only when the cache read fails.
        return RxHttpHelper.get("/app/ads")
                .addHeader("DevTryPSR", Boolean.TRUE.toString())
                .setCacheMode(CacheMode.READ_CACHE_FAILED_REQUEST_NETWORK)
                .asResponse(AdsInfo.class);
    }

    /**
     * Splits campId on colons and adds fields to the given request in place, returning that same
     * object so calls can be chained. A null or empty campId adds nothing.
     */
    private RxHttpJsonParam addCampaignParams(String campId, RxHttpJsonParam request) {
        if (!TextUtils.isEmpty(campId)) {
            String[] split = campId.split(":");
            String allappEvent = split[0];
            if (!TextUtils.isEmpty(allappEvent)) {
                // Worked cases: "evt:abc" gives event evt and key abc, and "evt" or "evt:" gives
                // event evt with an empty key. "evt:abc:def" drops def, and ":abc" has an empty
                // event, so no fields are added.
                String allappKey = split.length > 1 ? split[1] : "";
                request.add("allapp_event", allappEvent);
                request.add("allapp_key", allappKey);
            }
        }
        return request;
    }

    /**
     * 国家-地区-线路列表
     */
    public Observable<CountryRegionLines> getCountryRegionLines() {
        // All three country-region-line methods send the same request and differ only in cache
        // policy, and only this one adds the DevTryPSR header. This one reads the cache first,
        // getCachedCountryRegionLines tries the network first, and getOfflineCountryRegionLines
        // never goes to the network.
        return RxHttpHelper.get("/line/category_country_region")
                .add("supportVLESS", Boolean.TRUE)
                .addHeader("DevTryPSR", Boolean.TRUE.toString())
                .setCacheMode(CacheMode.READ_CACHE_FAILED_REQUEST_NETWORK)
                .setDomainToLinesIfAbsent()
                .asResponse(CountryRegionLines.class);
    }

    public Observable<CountryRegionLines> getCachedCountryRegionLines() {
        return RxHttpHelper.get("/line/category_country_region")
                .add("supportVLESS", Boolean.TRUE)
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setDomainToLinesIfAbsent()
                .asResponse(CountryRegionLines.class);
    }

    public Observable<CountryRegionLines> getOfflineCountryRegionLines() {
        // ONLY_CACHE means this stream can only return a previously stored reply.
        return RxHttpHelper.get("/line/category_country_region")
                .add("supportVLESS", Boolean.TRUE)
                .setCacheMode(CacheMode.ONLY_CACHE)
                .setDomainToLinesIfAbsent()
                .asResponse(CountryRegionLines.class);
    }


    public Observable<AppInfo> getAppInfo() {
        // Requires a non-null MacInfo, because its macAddress is read directly and sent as the id
        // field.
        return RxHttpHelper.get("/app/static-data")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .add("id", AppConfigManager.getMacInfo().macAddress)
                .add("device", ApiConstants.DEVICE)
                .add("org", ApiConstants.ORG)
                .asResponse(AppInfo.class);
    }

    public Observable<TicketDetail> getTicketDetail(int ticketID) {
        // The ticket id is sent both in the path and as the id field.
        return RxHttpHelper.get("/ticket/" + ticketID)
                .setDomainToHostsIfAbsent()
                .add("id", ticketID)
                .asResponse(TicketDetail.class);
    }

    public Observable<TicketList> getTicketList() {
        // Fixed to the first page of 20 tickets, with new_reply set to false.
        return RxHttpHelper.get("/ticket/list")
                .setDomainToHostsIfAbsent()
                .add("new_reply", Boolean.FALSE)
                .add("page", 1)
                .add("page_size", 20)
                .asResponse(TicketList.class);
    }

    public Observable<BaseResponse> createTicket(String title) {
        // Always sends an empty images list rather than leaving the field out.
        return RxHttpHelper.put("/ticket")
                .setDomainToHostsIfAbsent()
                .add("title", title)
                .add("images", new ArrayList<>())
                .asResponse(BaseResponse.class);
    }

    public Observable<RspPicFile> uploadTicketFiles(List<File> files) {
        // setMultiForm makes the body a multipart form, so the files can go under the uploads
        // field beside the action field.
        return RxHttpHelper.post("/uploads/file")
                .setDomainToHostsIfAbsent()
                .setMultiForm()
                .add("action", "ticket")
                .addFiles("uploads", files)
                .asResponse(RspPicFile.class);
    }

    public Observable<ChatResponse> sendChatMessage(String conversationId, String content, List<String> images) {
        // The read timeout is raised to 30 seconds (30000 ms via toMillis) for this call only. The
        // parenthesised expression is the request after that setting.
        return (RxHttpHelper.put("/app/customer/chat")
                .add("conversation_id", conversationId)
                .add("message", content)
                .add("images", images)
                .readTimeout(TimeUnit.SECONDS.toMillis(30)))
                .asResponse(ChatResponse.class);
    }

    public Observable<BaseResponse> sendContactMessage(String email, String message) {
        return RxHttpHelper.put("/app/customer/contact")
                .add("email", email)
                .add("description", message)
                .asResponse(BaseResponse.class);
    }

    public Observable<QAResponse> getGreeting(String language) {
        return RxHttpHelper.get("/app/customer/greeting")
                .add("langue", language.toLowerCase(Locale.ROOT))
                .readTimeout(TimeUnit.SECONDS.toMillis(30))
                .asResponse(QAResponse.class);
    }

    public Observable<BaseResponse> submitInvitationCode(String invitationCode) {
        return RxHttpHelper.put("/app/invitation")
                .add("invitation_code", invitationCode)
                .asResponse(BaseResponse.class);
    }

    public Observable<BaseResponse> submitFeedback(String content, String contact) {
        // content is sent as description and contact as contact.
        return RxHttpHelper.put("/app/feedbacks")
                .add("contact", contact)
                .add("description", content)
                .asResponse(BaseResponse.class);
    }

    public Observable<BaseResponse> reportKochavaDevice(Map<String, String> data, Map<String, String> auth) {
        // Each entry of data becomes a top-level body field, while the auth map is nested under
        // extra.
        return RxHttpHelper.put("/app/kochava/device")
                .addAll(data)
                .add("extra", auth)
                .asResponse(BaseResponse.class);
    }

    public Observable<BaseResponse> reportAdClick(String adId) {
        // The click IP is read from AppConfigManager's stored IpInfo at call time, so getIpInfo()
        // must return non-null there.
        String ip = AppConfigManager.getInstance().getIpInfo().getIp();
        return RxHttpHelper.put("/app/ads/report")
                .add("ad_id", adId)
                .add("click_ip", ip)
                .asResponse(BaseResponse.class);
    }

    public Observable<BaseResponse> uploadLogs(String request_id, Collection<LogsBean> logs, String logStore) {
        // project is fixed. The caller's request id, log store and logs collection are sent as
        // given.
        return RxHttpHelper.put("/log")
                .setDomainToHostsIfAbsent()
                .add("project", "tikvpn")
                .add("logstore", logStore)
                .add("request_id", request_id)
                .add("logs", logs)
                .asResponse(BaseResponse.class);
    }
    public Observable<BaseResponse> uploadLogsWithPsr(Collection<LogsBean> logs, String logStore, boolean psr,boolean psrLazy, RequestInterceptor requestInterceptor) {
        RxHttpJsonParam req = RxHttpHelper.put("/log")
                .setDomainToHostsIfAbsent()
                .add("project", "tikvpn")
                .add("logstore", logStore)
                .add("logs", logs);
        // The headers and the interceptor tag are applied only when psr is true. For example, psr
        // false with psrLazy true adds neither header, and the interceptor is also skipped.
        if (psr) {
            req.addHeader("DevTryPSR", Boolean.TRUE.toString());
            if (psrLazy){
                req.addHeader("DevTryPSRLazy", Boolean.TRUE.toString());
            }
            if (requestInterceptor != null) {
                // Attaches the interceptor as a request tag keyed by RequestInterceptor.class, so
                // it can later be fetched from the request by that type.
                req.tag(RequestInterceptor.class,requestInterceptor);
            }
        }
        return req.asResponse(BaseResponse.class);
    }

    public Observable<RegionList> getCategoryRegionList() {
        // When no MacInfo is stored, falls back to the MAC read from the application, unlike login
        // and getAppInfo.
        MacInfo info = AppConfigManager.getMacInfo();
        return RxHttpHelper.get("/line/bycategory")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setDomainToLinesIfAbsent()
                .add("mac", info == null ? AppUtils.getMacAddress(FobApp.application) : info.macAddress)
                .add("device", ApiConstants.DEVICE)
                .asResponse(RegionList.class);
    }

    public Observable<RegionList> getRegionList() {
        // Same as getCategoryRegionList, including the MAC fallback, but for the /line/region
        // path.
        MacInfo info = AppConfigManager.getMacInfo();
        return RxHttpHelper.get("/line/region")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setDomainToLinesIfAbsent()
                .add("mac", info == null ? AppUtils.getMacAddress(FobApp.application) : info.macAddress)
                .add("device", ApiConstants.DEVICE)
                .asResponse(RegionList.class);
    }

    public Observable<RewardResultRsp> claimReward(String customId) {
        return RxHttpHelper.get("/google/reward")
                .setDomainToHostsIfAbsent()
                .add("custom_id",customId)
                .asResponse(RewardResultRsp.class);
    }

    public Observable<Response> downloadFile(String url) {
        // The url is handed to RxHttpHelper.get as is, and the raw OkHttp Response is emitted
        // without parsing. The caller reads the body and must close it.
        return RxHttpHelper.get(url)
                .setCacheMode(CacheMode.ONLY_NETWORK)
                .asOkResponse();
    }

    public Observable<BaseResponse> uploadLogFile(File file) {
        return RxHttpHelper.post("/log/file")
                .setDomainToHostsIfAbsent()
                .addFile("file", file)
                .asResponse(BaseResponse.class)
                .doFinally(() -> deleteUploadedLog(file));
    }

    private static void deleteUploadedLog(File file) throws Exception {
        LogUtils.i("upload logs complete");
        file.delete();
    }

    public Observable<OfficalPaymentInfo> getOfficialLinks() {
        return RxHttpHelper.get("/app/links")
                .asResponse(OfficalPaymentInfo.class);
    }

    public Observable<IpInfo> getIpInfo() {
        // ONLY_NETWORK means each call does a fresh lookup and never returns a cached IP reply.
        return RxHttpHelper.get("/ip")
                .setCacheMode(CacheMode.ONLY_NETWORK)
                .asResponse(IpInfo.class);
    }

    public Observable<OkResponse<BaseResponse>> redeemGiftCode(String code) {
        // asOkResponse keeps the HTTP wrapper around the parsed body, so callers can read the
        // status and headers as well as the BaseResponse.
        return RxHttpHelper.put("/charges/redeem")
                .add("gift_code", code)
                .asOkResponse(BaseResponse.class);
    }


}
