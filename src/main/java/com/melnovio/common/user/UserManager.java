/*
 * Owns the signed-in account as a lazily created singleton: the constructor restores LoginInfo and
 * UserInfo from preferences and drops them from memory when the device fingerprint changes.
 * Account setup is a chain of Rx steps: register an anonymous account unless registerInfo is
 * already held, log in with those credentials, then fetch the user info, save it and announce it
 * on the EventBus. clearUserInfo wipes memory and preferences and posts logout events. Helpers
 * track how often the app is opened, detect a new user by install date, check the quick-connect
 * version and derive a device group from the device id.
 */
package com.melnovio.common.user;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.DeviceIdUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.entity.LoginInfo;
import com.melnovio.common.user.entity.RegisterInfo;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.utils.DisposableUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.support.TicketManager;

import okio.ByteString;

import org.greenrobot.eventbus.EventBus;

import com.melnovio.common.api.error.ApiError;

public class UserManager {

    /**
     * key: login info
     */
    private static final String KEY_LOGIN_INFO = "key_login_info";

    /**
     * key: user info
     */
    private static final String KEY_USER_INFO = "key_user_info";

    /**
     * open app times
     */
    private static final String KEY_OPEN_APP_TIMES = "key_open_app_times";

    /**
     * install date
     */
    private static final String KEY_INSTALL_DATE = "key_install_date";

    /**
     * quick connect version
     */
    private static final String KEY_QUICK_CONNECT_VERSION = "key_quick_connect_version";

    /**
     * name of instance
     */
    private final String tag = getClass().getSimpleName();

    /**
     * fingerprint of the device build
     */
    private static final String KEY_APP_INFO = "key_app_info";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    @Nullable
    private volatile static UserManager instance;

    /**
     * Returns null until getInstance has run once, and never creates the manager.
     */
    @Nullable
    public static UserManager peekInstance() {
        return instance;
    }

    /**
     * Set true by clearUserInfo and back to false by saveUserInfo; when nothing is cached it lets
     * only one clear run until new user info is saved.
     */
    private final AtomicBoolean clearing = new AtomicBoolean(false);

    private final RewardTimeLimiter rewardTimeLimit = new RewardTimeLimiter();

    /**
     * is newUser
     *
     * @return true or false
     */
    public static boolean isNewUser() {
        //获取本地存储的安装日期
        String date = (String) PrefsUtils.get(KEY_INSTALL_DATE, "");
        //获取当前系统时间
        String currDate = com.melnovio.common.utils.AppUtils.formatDateUtc8(new Date(), "yyyy-MM-dd");
        if (TextUtils.isEmpty(date)) {
            //如果为空,表示是第一次启动应用，或者是用户手动清除过应用数据
            PrefsUtils.put(KEY_INSTALL_DATE, currDate);
            date = currDate;
        }
        //如果上次安装日期与当前日期相同时,表示是新用户
        return date.equals(currDate);
    }

    private static void logCheckRegisterSuccess(UserInfo info) throws Exception {
        LogUtils.i("checkRegister = > success");
    }

    private static void logCheckRegisterError(ApiError it) {
        LogUtils.w("checkRegister = > " + it.toString());
    }

    /**
     * Entry point for LogConsumer; it only logs the error.
     */
    public static void onCheckRegisterError(ApiError error) {
        logCheckRegisterError(error);
    }

    /**
     * Restores cached login and user JSON; checkDeviceChange may then drop both, so it must run
     * after they are loaded.
     */
    private UserManager() {
        loginInfo = JsonUtils.fromJson((String) PrefsUtils.get(KEY_LOGIN_INFO, ""), LoginInfo.class);
        userInfo = JsonUtils.fromJson((String) PrefsUtils.get(KEY_USER_INFO, ""), UserInfo.class);
        checkDeviceChange();
        LogUtils.i(tag, "getCacheLogin --> " + loginInfo);
        LogUtils.i(tag, "getCacheUser --> " + userInfo);
        checkTime = System.currentTimeMillis();
        // On a first run this call also stores today's date as the install date.
        LogUtils.i(tag, "newUser --> " + isNewUser());
    }

    private void checkDeviceChange() {
        String appInfo = (String) PrefsUtils.get(KEY_APP_INFO, "");
        // MD5 hex of seven Build fields, so a change in board, brand, device, hardware, build id,
        // model or product gives a new fingerprint.
        String newInfo = ByteString.encodeUtf8(String.format("%s_%s_%s_%s_%s_%s_%s",
                Build.BOARD, Build.BRAND, Build.DEVICE,
                Build.HARDWARE, Build.ID, Build.MODEL, Build.PRODUCT)).md5().hex();
        if (!TextUtils.equals(appInfo, newInfo)) {
            PrefsUtils.put(KEY_APP_INFO, newInfo);
            // An empty old value means a first run: the fingerprint is stored and the cache is
            // kept. Only a change between two stored fingerprints drops loginInfo and userInfo,
            // and only in memory, since the stored JSON is not touched here.
            if (!TextUtils.isEmpty(appInfo)) {
                // Device info changed
                loginInfo = null;
                userInfo = null;
            }
        }
    }

    /**
     * A null or non-numeric string gives 0.
     */
    private static int parseIntSafe(final String s) {
        try {
            return Integer.parseInt(s);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    @NonNull
    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                    // Posted once, inside the lock, so subscribers learn the restored user, which
                    // may be null, at startup.
                    EventBus.getDefault().post(new UserInfoEvent(instance.userInfo));
                }
            }
        }
        return instance;
    }

    @Nullable
    private Disposable registerDisposable;

    /**
     * Credentials from the anonymous register call; while this is set, fetchUserInfoOrRegister
     * logs in with them instead of registering again. Only clearUserInfo sets it back to null.
     */
    @Nullable
    private volatile RegisterInfo registerInfo;

    @Nullable
    private LoginInfo loginInfo;

    @Nullable
    private UserInfo userInfo;
    /**
     * -1 means not yet computed; getDeviceGroup fills it lazily and resetDeviceGroup returns it to
     * -1.
     */
    private volatile int deviceGroup = -1;
    private long checkTime = 0;

    /**
     * Errors go to LogConsumer; the returned Disposable lets callers cancel a check that is still
     * running.
     */
    private Disposable checkRegister() {
        return fetchUserInfo()
                .subscribe(info -> logCheckRegisterSuccess(info), new LogConsumer());
    }

    private void saveUserInfo(UserInfo data) {
        // Analytics classification
        if (data != null) {
            AnalyticsLogger.getInstance().setUserProperty("tu", data.region);
        }
        // Back to false so the next clearUserInfo is not skipped when nothing is cached.
        clearing.set(false);
        userInfo = data;
        AnalyticsLogger.getInstance().setUserId2(String.valueOf(userInfo.user_id));
        // 保存用户消息并推送刷新消息
        PrefsUtils.put(KEY_USER_INFO, JsonUtils.toJson(data));
        EventBus.getDefault().post(new UserInfoEvent(data));

        // Clearing the group makes the next getDeviceGroup recompute it.
        resetDeviceGroup();
    }

    @NonNull
    public static String getAuthHeader(@Nullable LoginInfo loginInfo) {
        // With no login or no token the result is "", which getAccessToken treats as a reason to
        // clear user data; for example type Bearer with token abc gives "Bearer abc".
        if (loginInfo == null || loginInfo.token == null) {
            return "";
        }
        LoginInfo.TokenInfo token = loginInfo.token;
        return String.format("%s %s", token.token_type, token.access_token);
    }

    /**
     * Disposes whatever registerDisposable holds and clears the field; it runs from doOnSubscribe
     * of the register calls.
     */
    private void disposeSubscription(@Nullable Disposable d) {
        DisposableUtils.dispose(registerDisposable);
        registerDisposable = null;
    }

    public int getUserId() {
        // Reads the field once, so the null check and the use see the same object.
        UserInfo userInfo = this.userInfo;
        return userInfo != null ? userInfo.user_id : 0;
    }

    @NonNull
    public String getUserIdText() {
        return String.valueOf(resolveUserId());
    }

    /**
     * Prefers UserInfo.user_id, then the string user_id in LoginInfo parsed as an int; with no
     * UserInfo, "42" gives 42 and "abc" or a missing id gives 0.
     */
    public int resolveUserId() {
        UserInfo userInfo = this.userInfo;
        if (userInfo != null) {
            return userInfo.user_id;
        }
        LoginInfo loginInfo = this.loginInfo;
        String uid = loginInfo == null ? null : loginInfo.user_id;
        return TextUtils.isEmpty(uid) ? 0 : parseIntSafe(uid);
    }

    public UserInfo getUserInfoOrEmpty() {
        UserInfo userInfo = this.userInfo;
        // Never returns null; the empty UserInfo is new on each call and not stored.
        return userInfo == null ? new UserInfo() : userInfo;
    }

    public boolean isAdsExpiryAligned() {
        // Reads through getInstance; for a user who is not expired, exactly one of this and
        // isVipInfo holds, depending on whether the two expiry times match.
        return getInstance().getUserInfoOrEmpty().expire_at_time == getInstance().getUserInfoOrEmpty().ads_expire_at_time && !getInstance().getUserInfoOrEmpty().expired;
    }

    public boolean hasRegisterInfo() {
        return registerInfo != null;
    }

    public boolean isLoggedIn() {
        return loginInfo != null;
    }

    public boolean isPurchaseRequired() {
        // Only logged-in users count; with a login but no user info, the fields of an empty
        // UserInfo decide.
        return isLoggedIn() && (getUserInfoOrEmpty().expired || !getUserInfoOrEmpty().purchased);
    }

    public boolean isAccountLogin() {
        // Device logins are excluded: true only with both a login and user info not flagged
        // is_device_login.
        return loginInfo != null && userInfo != null && !userInfo.is_device_login;
    }

    public boolean isEmailVerified() {
        return isAccountLogin() && userInfo.email_verified;
    }

    public boolean isVip() {
        return isVipInfo(userInfo);
    }

    public boolean isVipInfo(@Nullable UserInfo userInfo) {
        return userInfo != null && !userInfo.expired && userInfo.expire_at_time != userInfo.ads_expire_at_time;
    }

    /**
     * An error at any step ends the stream, and the later steps are skipped.
     */
    public Observable<UserInfo> loginWithPassword(String email, String password) {
        return ApiClient.getInstance().login(email, password)
                .flatMap(info -> onLoginSuccess(info)) // node 响应的那一个，包括token，user_id
                .flatMap(loginInfo -> onUserInfoFetched(loginInfo));// 个人信息 => 存
    }

    @NonNull
    private ObservableSource<UserInfo> onLoginSuccess(LoginInfo it) throws Exception {
        LogUtils.i("Login success = > ");
        loginInfo = it;
        // The login is kept in memory and preferences before user info is fetched, so if that
        // fetch fails isLoggedIn still reports true.
        PrefsUtils.put(KEY_LOGIN_INFO, JsonUtils.toJson(it));
        return ApiClient.getInstance().getMiscUserInfo();
    }

    @NonNull
    private ObservableSource<UserInfo> onUserInfoFetched(UserInfo it) throws Exception {
        LogUtils.i("user get success => ");
        saveUserInfo(it);
        EventBus.getDefault().post(new UserEvents.LoginSuccessEvent());
        //load server
        LineManager.getInstance().loadCountries(true, true)
                .as(RxErrorUtils.noopSingleTransformer());
        return Observable.just(userInfo);
    }

    public synchronized long incrementOpenAppTimes(@Nullable String sessionId) {
        try {
            long openTimes = getOpenAppTimes();
            // Counts once per distinct sessionId: with a stored count of 4, ids "a", "a", "b"
            // return 5, 5, 6. A null id always counts, and lastAccessToken lives only in memory,
            // so after a restart the first id counts again.
            if (sessionId == null || !TextUtils.equals(lastAccessToken, sessionId)) {
                lastAccessToken = sessionId;
                PrefsUtils.put(KEY_OPEN_APP_TIMES, ++openTimes);
            }
            return openTimes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns 1 when reading or saving the count fails.
        return 1;
    }

    /**
     * Last sessionId counted; guarded by the lock of incrementOpenAppTimes.
     */
    private String lastAccessToken = null;

    public void refreshUserIfNeeded() {
        // Does nothing when ApiClient already reports a login; otherwise, with no cached login, it
        // disposes the old register check and starts a new one.
        if (ApiClient.getInstance().isLoggedIn()) {
            return;
        }
        if (!isLoggedIn()) {
            DisposableUtils.dispose(registerDisposable);
            registerDisposable = checkRegister();
        }
    }

    /**
     * Request the info of user, replacing a pending request.
     */
    public void refreshUserInfoAsync() {
        AtomicReference<Disposable> ar = new AtomicReference<>(null);
        // doFinally clears pendingRequest only if it still holds this request, because
        // compareAndSet compares against the value in ar, so a newer request is left alone.
        ar.set(loadUserInfo()
                .doFinally(() -> clearPendingRequest(ar))
                .as(RxErrorUtils.noopSingleTransformer()));
        // Swaps in the new request and disposes the one that was pending before.
        DisposableUtils.dispose(pendingRequest.getAndSet(ar.get()));
    }

    public Observable<UserInfo> fetchUserInfo() {
        return fetchUserInfoOrRegister(false);
    }

    public Observable<UserInfo> fetchUserInfoOrRegister(boolean register) {
        // With registerInfo held, it logs in with those credentials when there is no login and
        // only reloads user info when there is one. The register flag only decides whether a
        // failed register call is sent to analytics.
        if (registerInfo != null) {
            ApiClient.getInstance().markLoggedIn();
            if (loginInfo == null) {
                return loginWithPassword(registerInfo.username, registerInfo.password);
            } else {
                return loadUserInfo();
            }
        }
        // Wrapping in just(0) defers fetchRegisterInfo until subscription, so registerInfo is
        // checked again at that moment.
        return Observable.just(0)
                .flatMap(it -> fetchRegisterInfo(register, it)) // node 响应的那一个，包括username,password
                .flatMap(info -> onRegisterSuccess(info));
    }


    @NonNull
    private ObservableSource<RegisterInfo> fetchRegisterInfo(boolean register, Integer it) throws Exception {
        // Checks again because registerInfo may have been set after the chain was built.
        RegisterInfo registerInfo = this.registerInfo;
        if (registerInfo != null) {
            return Observable.just(registerInfo);
        }
        return ApiClient.getInstance().register()
                .doOnSubscribe(ang -> disposeSubscription(ang))
                .doOnError(th -> logConnRegisterFail(register, th));
    }

    private static void logConnRegisterFail(boolean register, Throwable th) throws Exception {
        // Logs conn_register_fail only for register calls; the region comes from ReportManager,
        // then from the user region, and is left out when both are empty.
        if (!register) {
            return;
        }
        Bundle b = AnalyticsLogger.getInstance().buildErrorBundle(th);
        String r = ReportManager.getInstance().getRegionCode();
        if (TextUtils.isEmpty(r)) {
            // Fall back to the user region
            r = AppConfigManager.getInstance().getUserRegion();
        }
        if (!TextUtils.isEmpty(r)) {
            b.putString("region", r);
        }
        AnalyticsLogger.getInstance().logEventWithBundle("conn_register_fail", b);
    }

    /**
     * Holds the running refreshUserInfoAsync request; it is replaced on each new request and
     * cleared when that request finishes.
     */
    private final AtomicReference<Disposable> pendingRequest = new AtomicReference<>(null);

    @NonNull
    private ObservableSource<UserInfo> onRegisterSuccess(RegisterInfo it) throws Exception {
        ApiClient.getInstance().markLoggedIn();
        AppConfigManager.getInstance().saveRegRegionFromIp();
        // Stored before the login, so a retry after a failed login reuses these credentials
        // instead of registering again.
        registerInfo = it;
        return loginWithPassword(it.username, it.password);
    }


    /**
     * register and login
     */
    public Observable<UserInfo> registerAndLogin(String email, String password) {
        // Registers an email account, ignores the response body, then logs in with the same email
        // and password.
        return ApiClient.getInstance().registerUser(email, password)
                .doOnSubscribe(ang -> disposeSubscription(ang))
                .flatMap(it -> onRegisterResponse(email, password, it));
    }

    private void clearPendingRequest(AtomicReference<Disposable> ar) throws Exception {
        pendingRequest.compareAndSet(ar.get(), null);
    }

    public Observable<UserInfo> loadUserInfo() {
        // Unlike the login path, a refresh also pushes the VIP state to AdController and posts
        // ProfileRefreshEvent rather than LoginSuccessEvent.
        return ApiClient.getInstance().getMiscUserInfo()
                .flatMap(this::onUserInfoRefreshed);
    }

    @NonNull
    private ObservableSource<UserInfo> onUserInfoRefreshed(UserInfo it) throws Exception {
        saveUserInfo(it);
        AdController.getInstance().setVip(isVip());
        EventBus.getDefault().post(new ProfileRefreshEvent());
        return Observable.just(it);
    }

    public boolean isQuickConnectVersionChanged() {
        try {
            //获取快捷连接功能版本号
            String quickVer = (String) PrefsUtils.get(KEY_QUICK_CONNECT_VERSION, "");
            //获取当前App版本号
            String curVer = AppUtils.getVersionName(FobApp.getAppContext());
            //如果之前未记录过quickVer，或者passVer与curVer不相同
            boolean newer = false;
            // True on a first run or after the app version changes; the current version is saved
            // every time, so a second call in the same version returns false. Any exception
            // returns true.
            if (TextUtils.isEmpty(quickVer) || !TextUtils.equals(quickVer, curVer)) {
                newer = true;
            }
            //保存版本号
            PrefsUtils.put(KEY_QUICK_CONNECT_VERSION, curVer);
            return newer;
        } catch (Exception e) {
            return true;
        }
    }

    public boolean shouldShowReward() {
        long openTimes = getOpenAppTimes();
        if (isVip()) {
            return false;
        }
        // Non-VIP users see it on the first open and then every third open: counts 0, 1, 4, 7 and
        // 10 give true, while 2, 3, 5 and 6 give false.
        return openTimes <= 1 || (openTimes - 1) % 3 == 0;
    }

    private ObservableSource<UserInfo> onRegisterResponse(String email, String password, BaseResponse mr) throws Exception {
        // 保存设备ip所在的国家
        AppConfigManager.getInstance().saveRegRegionFromIp();
        return loginWithPassword(email, password);
    }

    public long getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    private int calcDeviceGroup() {
        try {
            String deviceId = DeviceIdUtils.getDeviceId(FobApp.getAppContext());
            if (TextUtils.isEmpty(deviceId)) {
                return -1;
            }
            // Splits devices by the parity of the last character's code: an id ending in 'a' (97)
            // gives 1 and one ending in 'b' (98) gives 2. An empty id or any error gives -1.
            return deviceId.charAt(deviceId.length() - 1) % 2 == 1 ? 1 : 2;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * clear user information
     */
    public void logout() {
        clearUserInfo(false);
    }

    /**
     * @param auto is auto clear user info
     */
    public void clearUserInfo(boolean auto) {
        resetDeviceGroup();
        // With nothing cached, compareAndSet lets only the first clear since the last saveUserInfo
        // run, and later calls return early; with any data cached, the clear always runs.
        if (loginInfo == null && userInfo == null && registerInfo == null && !clearing.compareAndSet(false, true)) {
            return;
        }
        LogUtils.w("clearUserInfo ");
        LineManager.getInstance().setSelectedRegionAndSave(null);
        loginInfo = null;
        userInfo = null;
        registerInfo = null;
        clearing.set(true);
        String su = null;
        String sl = null;
        try {
            // The stored JSON is read before being blanked, so an automatic clear can tell whether
            // anything was stored; a read failure counts as nothing stored.
            su = (String) PrefsUtils.get(KEY_USER_INFO, "");
            sl = (String) PrefsUtils.get(KEY_LOGIN_INFO, "");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        PrefsUtils.put(KEY_LOGIN_INFO, "");
        PrefsUtils.put(KEY_USER_INFO, "");
        SubsPayManager.getPayService().release();
        AnalyticsLogger.getInstance().setUserId2("");
        TicketManager.getInstance().clearSession();
        // A manual clear always posts LogoutEvent and a null UserInfoEvent; an automatic clear
        // posts them only if login or user JSON was stored.
        if (!auto || !TextUtils.isEmpty(sl) || !TextUtils.isEmpty(su)) {
            EventBus.getDefault().post(new UserEvents.LogoutEvent());

            EventBus.getDefault().post(new UserInfoEvent(null));
        }
    }

    public void ensureAccount() {
        if (!isLoggedIn()) {
            // Without a login, starts the register check; with one, marks ApiClient as logged in
            // and starts an async refresh.
            registerDisposable = checkRegister();
        } else {
            ApiClient.getInstance().markLoggedIn();

            UserManager.getInstance().refreshUserInfoAsync();
        }
    }

    public String getAccessToken() {
        String accessToken = getAuthHeader(loginInfo);
        // An empty header triggers clearUserInfo(true), so reading the token while logged out also
        // wipes leftover user data, and the empty string is still returned.
        if (TextUtils.isEmpty(accessToken)) {
            LogUtils.w("getAccessToken == isNull clear user Info ");
            clearUserInfo(true);
        }
        return accessToken;
    }

    public @IntRange(from = 0) long getOpenAppTimes() {
        try {
            // The cast expects the Long written by incrementOpenAppTimes; any other type or error
            // yields 0, and negative values become 0.
            long openTimes = (Long) PrefsUtils.get(KEY_OPEN_APP_TIMES, 0L);
            return openTimes < 0 ? 0 : openTimes;
        } catch (Exception e) {
            return 0;
        }
    }

    @Nullable
    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    @Nullable
    public UserInfo getUserInfo() {
        return userInfo;
    }

    public int getDeviceGroup() {
        return deviceGroup < 0 ? updateDeviceGroup() : deviceGroup;
    }

    public void resetDeviceGroup() {
        this.deviceGroup = -1;
    }

    public int updateDeviceGroup() {
        int g = calcDeviceGroup();
        if (g < 0) {
            // A failed calculation returns 1 without caching it, so the next getDeviceGroup tries
            // again; otherwise 1 or 2 is cached, and the parity remap leaves those unchanged.
            return 1;
        }
        return this.deviceGroup = (g % 2 == 1) ? 1 : 2;
    }

    public RewardTimeLimiter getRewardTimeLimit() {
        return rewardTimeLimit;
    }
}
