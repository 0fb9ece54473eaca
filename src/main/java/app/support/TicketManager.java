/*
 * Tracks the state of a support chat and serves the QA greeting template. The conversation
 * channel, title and session id live in volatile fields and are mirrored to preference keys, so
 * they can be restored after the fields are cleared. loadTicketForSid builds a TicketInfo from
 * that state and creates a random session id when none exists. startChat and sendChatMessage read
 * that TicketInfo back, and adopt a conversation id from the response when the ticket had no
 * channel. Expiry compares the last message time with the configured chat window. The QA template
 * is read from a per-language cache file while it is under 30 minutes old, and is fetched remotely
 * otherwise.
 */
package app.support;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.melnovio.common.api.error.ApiError;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.melnovio.common.ResourceIds;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.CommonParams;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.entity.AppInfo;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.app.ChatResponse;
import com.melnovio.common.app.QAResponse;
import com.melnovio.common.ticket.entity.TicketInfo;
import com.melnovio.common.ticket.entity.TicketList;
import com.melnovio.common.utils.SafePreferences;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okio.Okio;

//单例
@SuppressLint("CheckResult")
public class TicketManager {
    /**
     * Set from a response's offset time whenever that response has a positive server time;
     * getElapsedSinceOffset subtracts it from the wall clock.
     */
    private volatile long serverOffsetMs = 0L;
    /**
     * getSessionId falls back to the value stored under SESSION_LOCAL_KEY while this field is
     * empty.
     */
    private volatile String sessionId;
    private final String simpleName = getClass().getSimpleName();
    /**
     * Elapsed-realtime stamp of when the channel was last adopted. refreshConversationIfStale
     * measures the chat window from it, and clearSession resets it to zero.
     */
    private volatile long conversationElapsedMs;
    /**
     * Holds the first entry of the latest non-empty ticket list, or whatever setTicket stored.
     */
    private volatile TicketInfo ticket;
    /**
     * Conversation id and title adopted from chat responses; an empty channel means no
     * conversation is held in memory.
     */
    private volatile String channel, title;
    /**
     * Wall-clock milliseconds, set at construction and replaceable through setCheckUpdateTime.
     */
    private long checkUpdateTime = 0L;
    /**
     * Conversation time is written when a channel is adopted and message time on each send;
     * clearSession zeroes both.
     */
    private static final String CONVERSATION_TIME_KEY = "key_tt_conversation_time";
    private static final String MESSAGE_TIME_KEY = "key_tt_message_time";
    /**
     * These QA keys hold the wall-clock fetch time, the language and the greeting of the last
     * successful template fetch.
     */
    private static final String QA_TEMPLATE_MS_KEY = "key_tt_qa_template_ms";
    private static final String QA_TEMPLATE_LC_KEY = "key_tt_qa_template_lc";
    private static final String QA_TEMPLATE_HELLO_KEY = "key_tt_qa_template_hello";
    private static final String SESSION_LOCAL_KEY = "key_tt_session_local";
    private static final String CONVERSATION_KEY = "key_tt_conversation";
    private static volatile TicketManager instance;
    /**
     * Zero means this process has not stamped a fetch, so isTemplateFresh falls back to the stored
     * wall-clock time.
     */
    private volatile long templateFetchElapsedMs = 0L;
    /**
     * Loaded lazily from QA_TEMPLATE_LC_KEY when empty.
     */
    private volatile String templateLanguage = "";

    public TicketManager() {
        checkUpdateTime = System.currentTimeMillis();
    }

    public static void setInstance(TicketManager instance) {
        TicketManager.instance = instance;
    }

    /**
     * Uses double-checked locking on the class, and the volatile field publishes the new instance
     * to other threads. setInstance can replace the instance, and peekInstance returns it without
     * creating one.
     */
    public static TicketManager getInstance() {
        if (instance == null) {
            synchronized (TicketManager.class) {
                if (instance == null) {
                    instance = new TicketManager();
                }
            }
        }
        return instance;
    }

    public static TicketManager peekInstance() {
        return instance;
    }

    public TicketInfo getTicket() {
        return ticket;
    }

    /**
     * Emits the list unchanged while caching its first entry as the current ticket.
     */
    public Observable<TicketList> fetchTicketList() {
        return ApiClient.getInstance().getTicketList()
            .doOnNext(list -> cacheFirstTicket(list));
    }

    /**
     * Makes no API call: after a 200 ms timer on the io scheduler it builds a local response whose
     * message is the preset text. The message time is stored when this method is called, not when
     * the stream is subscribed.
     */
    public Observable<ChatResponse> startChat(TicketInfo ticketInfo, String content, String preset) {
        String channel = ticketInfo.getChannel();
        String ticket_title = ticketInfo.getTitle();
        String deviceId = ticketInfo.getDevice();
        SafePreferences.putLong(MESSAGE_TIME_KEY, ServerTimeUtils.getCurrentTime());
        return Observable.timer(200L, TimeUnit.MILLISECONDS)
            .map(val -> buildChatResponse(preset, deviceId, channel, ticket_title, val))
            .subscribeOn(Schedulers.io());
    }

    public Observable<BaseResponse> sendReply(int sid, String message, List<String> pendingImageUrls) {
        return ApiClient.getInstance().replyTicket(sid, message, pendingImageUrls)
            .doOnNext(val -> checkSubmitResponse(val));
    }

    /**
     * Storing the message time before the request makes the expiry window count from the latest
     * send. The response then goes through applyChatResponse, which takes on the conversation id
     * when the ticket carried no channel.
     */
    public Observable<ChatResponse> sendChatMessage(TicketInfo ticketInfo, String message, List<String> images) {
        String finalChannel = ticketInfo.getChannel();
        String ticket_title = ticketInfo.getTitle();
        String deviceId = ticketInfo.getDevice();

        SafePreferences.putLong(MESSAGE_TIME_KEY, ServerTimeUtils.getCurrentTime());
        return ApiClient.getInstance().sendChatMessage(finalChannel, message, images)
            .map(response -> applyChatResponse(deviceId, finalChannel, ticket_title, response));
    }

    public void setCheckUpdateTime(long checkUpdateTime) {
        this.checkUpdateTime = checkUpdateTime;
    }

    public void setTicket(TicketInfo ticket) {
        this.ticket = ticket;
    }

    /**
     * Results are delivered on the main thread. A list updates the icon and the cached ticket,
     * while an error goes to TicketIconCallback, which resets the icon.
     */
    public void loadSupportIcon(ImageView ivSupport) {
        ApiClient.getInstance().getTicketList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(list -> updateSupportIcon(ivSupport, list), new TicketIconCallback(this, ivSupport));
    }

    /**
     * The conversation is stale when no channel is held, or when more than chat_window_second
     * seconds have passed since adoption. For example, with a 600 s window, 700,000 ms since
     * adoption calls checkConversationExpired, which clears the session only if the last message
     * is also past its window.
     */
    public void refreshConversationIfStale() {
        boolean stale = TextUtils.isEmpty(channel)
            || SystemClock.elapsedRealtime() - conversationElapsedMs
            > TimeUnit.SECONDS.toMillis(AppConfigManager.getInstance().getAppInfo().chat_window_second);
        if (stale) {
            checkConversationExpired();
        }
    }

    public Observable<QAResponse> loadQaTemplate(Context context) {
        String language = CommonParams.getLanguage();
        // Lowercasing uses Locale.ROOT, so language EN maps to cache/qa/qa_en.json on every device
        // locale.
        File qaFile = new File(new File(context.getCacheDir(), "qa"),
            String.format("qa_%s.json", language).toLowerCase(Locale.ROOT));
        Observable<QAResponse> result = isTemplateFresh(language)
            ? readQaFromFile(qaFile)
            : Observable.error(new FileNotFoundException());
        // A stale template, a missing file or bad JSON all end up in the remote fetch, which
        // rewrites the cache on success.
        return result.onErrorResumeNext((Throwable val) -> fetchQaFallback(language, qaFile, val));
    }

    /**
     * Clears both the fields and the stored keys, so a later buildTicketInfo yields an empty
     * channel and a new session id.
     */
    public void clearSession() {
        SafePreferences.putString(CONVERSATION_KEY, "");
        SafePreferences.putString(SESSION_LOCAL_KEY, "");
        channel = "";
        title = "";
        sessionId = "";
        conversationElapsedMs = 0L;
        SafePreferences.putLong(CONVERSATION_TIME_KEY, 0L);
        SafePreferences.putLong(MESSAGE_TIME_KEY, 0L);
    }

    public Observable<TicketInfo> loadTicketForSid(String sid) {
        // map runs at subscription, so the channel and session are read then rather than when this
        // method is called.
        return Observable.just(0)
            .map(ignore -> buildTicketInfo(sid, ignore));
    }

    public String getSessionId() {
        return TextUtils.isEmpty(sessionId) ? SafePreferences.get(SESSION_LOCAL_KEY, "") : sessionId;
    }

    public String getDeviceId(@NonNull TicketInfo ticket) {
        return ticket.getDevice();
    }

    public long getCheckUpdateTime() {
        return checkUpdateTime;
    }

    public String getQaHello() {
        return SafePreferences.get(QA_TEMPLATE_HELLO_KEY, "");
    }

    public long getServerTime(ChatResponse response) {
        long serverMs = response.getServerTimeMs();
        // Uses the device wall clock when the response has no positive server time.
        return serverMs <= 0L ? System.currentTimeMillis() : serverMs;
    }

    public long getAdjustedTime(ChatResponse response, long elapsedOffsetMs) {
        long serverMs = response.getServerTimeMs();
        long latencyMs = response.getOffsetTimeMs();
        // serverMs cancels out, leaving now minus latency minus elapsedOffsetMs; for example, now
        // 10,000, latency 300 and offset 50 give 9,650.
        return serverMs + (System.currentTimeMillis() - serverMs - latencyMs) - elapsedOffsetMs;
    }

    public long getElapsedSinceOffset() {
        return System.currentTimeMillis() - serverOffsetMs;
    }

    // ===== helpers / lambdas =====
    private ChatResponse buildChatResponse(String preset, String deviceId, String channel, String title, Long elapsed) {
        // Builds the response locally with the preset as its message. Channel and title are
        // adopted only when the ticket had no channel and the payload carries a non-empty
        // conversation id.
        ChatResponse resp = new ChatResponse();
        resp.data = new ChatResponse.ChatPayload();
        resp.data.message = preset;
        if (resp.getServerTimeMs() > 0) serverOffsetMs = resp.getOffsetTimeMs();
        if (resp.data != null) {
            // The ticket's device value, which is the session id set in buildTicketInfo, is
            // attached to the payload.
            resp.data.localDraft = deviceId;
            if (TextUtils.isEmpty(channel) && !TextUtils.isEmpty(resp.data.conversationId)) {
                this.channel = resp.data.conversationId;
                conversationElapsedMs = SystemClock.elapsedRealtime();
                this.title = title;
                com.melnovio.common.utils.SafePreferences.putString(CONVERSATION_KEY, resp.data.conversationId);
                com.melnovio.common.utils.SafePreferences.putLong(CONVERSATION_TIME_KEY, ServerTimeUtils.getCurrentTime());
            }
        }
        return resp;
    }

    private static void checkSubmitResponse(BaseResponse val) {
    }

    private ChatResponse applyChatResponse(String deviceId, String finalChannel, String ticket_title, ChatResponse response) {
        // The null check on response guards both the offset update and the payload handling.
        if (response != null && response.getServerTimeMs() > 0) serverOffsetMs = response.getOffsetTimeMs();
        if (response != null && response.data != null) {
            response.data.localDraft = deviceId;
            // Any returned conversation id is taken on when the ticket had no channel, and it is
            // also stored with the current time so expiry checks can find it.
            if (TextUtils.isEmpty(finalChannel)) {
                this.channel = response.data.conversationId;
                conversationElapsedMs = SystemClock.elapsedRealtime();
                this.title = ticket_title;
                SafePreferences.putString(CONVERSATION_KEY, response.data.conversationId);
                SafePreferences.putLong(CONVERSATION_TIME_KEY, ServerTimeUtils.getCurrentTime());
            }
        }
        return response;
    }

    private void updateSupportIcon(ImageView ivSupport, TicketList list) {
        // A null or empty list leaves both the icon and the cached ticket unchanged.
        if (list != null && !CollectionUtils.isEmpty(list.getList())) {
            ticket = list.getList().get(0);
            // A new reply on the first ticket selects the records drawable; otherwise the plain
            // feedback icon is shown.
            if (ticket.isNew_reply()) {
                ivSupport.setImageResource(ResourceIds.DrawableRes.nav_icon_records_2_act);
            } else {
                ivSupport.setImageResource(ResourceIds.DrawableRes.nav_icon_feedback);
            }
        }
    }

    /**
     * Static bridge that lets TicketIconCallback reach the private error handler.
     */
    public static void applyIconUpdate(TicketManager manager, ImageView icon, ApiError err) {
        manager.updateIconFromTicket(icon, err);
    }

    private void updateIconFromTicket(ImageView ivSupport, ApiError error) {
        ivSupport.setImageResource(ResourceIds.DrawableRes.nav_icon_feedback);
        LogUtils.i(simpleName + "  getTicketList " + error.getMessage());
    }

    private ObservableSource<QAResponse> fetchQaFallback(String language, File qaFile, Throwable err) {
        // Goes through getInstance rather than this, and cacheQaResponse stores only responses
        // that report success.
        return getInstance().fetchQaRemote(language)
            .doOnNext(resp -> cacheQaResponse(language, qaFile, resp));
    }

    private Observable<QAResponse> fetchQaRemote(String language) {
        return ApiClient.getInstance().getGreeting(language);
    }

    private Observable<QAResponse> readQaFromFile(File qaFile) {
        // fromCallable delays the read until subscription, so file and parse errors become stream
        // errors that loadQaTemplate can recover from.
        return Observable.fromCallable(() -> readFileText(qaFile))
            .map(contents -> parseQaResponse(contents));
    }

    private static QAResponse parseQaResponse(String contents) throws Exception {
        return JsonUtils.fromJson(contents, QAResponse.class);
    }

    private static String readFileText(File qaFile) throws Exception {
        // An absent file fails fast with the same exception type that loadQaTemplate uses to force
        // a remote fetch.
        if (!qaFile.exists()) throw new FileNotFoundException();
        try (InputStream inputStream = new FileInputStream(qaFile)) {
            byte[] byteArray = Okio.buffer(Okio.source(inputStream)).readByteArray();
            return new String(byteArray, StandardCharsets.UTF_8);
        }
    }

    /**
     * Measures from the last message time, not the conversation time, and a message time of zero
     * never expires. Returns true after clearing the session.
     */
    private boolean checkConversationExpired() {
        long savedTime = SafePreferences.getLong(CONVERSATION_TIME_KEY, 0L);
        long saveMs = SafePreferences.getLong(MESSAGE_TIME_KEY, 0L);
        long nowMs = ServerTimeUtils.getCurrentTime();
        AppInfo appInfo = AppConfigManager.getInstance().getAppInfo();
        long chatWindowSec = appInfo.chat_window_second;
        long windowMs = TimeUnit.SECONDS.toMillis(chatWindowSec);
        long minWindowMs = TimeUnit.MINUTES.toMillis(3);
        // Windows of three minutes or less are replaced by 48 hours. For example,
        // chat_window_second 120 gives 120,000 ms, which is not above 180,000, so the window
        // becomes 172,800,000 ms.
        if (windowMs <= minWindowMs) windowMs = TimeUnit.HOURS.toMillis(48);
        boolean expired = saveMs > 0 && nowMs - saveMs > windowMs;
        if (expired) {
            clearSession();
            return true;
        }
        return false;
    }

    private void cacheQaResponse(String language, File qaFile, QAResponse resp) throws Exception {
        // Records an elapsed-realtime stamp for checks in this process and a wall-clock time for
        // checks after a restart.
        if (resp != null && resp.isSuccess()) {
            long nowMs = System.currentTimeMillis();
            resp.dlMs = nowMs;
            templateFetchElapsedMs = SystemClock.elapsedRealtime();
            templateLanguage = language;
            SafePreferences.putLong(QA_TEMPLATE_MS_KEY, nowMs);
            SafePreferences.putString(QA_TEMPLATE_LC_KEY, language);
            SafePreferences.putString(QA_TEMPLATE_HELLO_KEY, resp.greeting);
            writeFile(qaFile, JsonUtils.toJson(resp));
        }
    }

    /**
     * Errors are recorded to analytics instead of thrown, so a failed cache write does not fail
     * the remote template stream.
     */
    private void writeFile(File qaFile, String json) {
        try {
            File parent = qaFile.getParentFile();
            // Missing parent directories are created first; if that fails the write is skipped.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new FileNotFoundException(parent.getPath());
            }
        } catch (Throwable ex) {
            AnalyticsLogger.getInstance().recordException2(ex);
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(qaFile)) {
            fos.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ex) {
            AnalyticsLogger.getInstance().recordException2(ex);
        }
    }

    private TicketInfo buildTicketInfo(String sid, Integer ignore) {
        String finalChannel = channel;
        String finalSessionId = sessionId;
        // With no channel in memory, expiry decides between starting blank and restoring both the
        // channel and session id from preferences.
        if (TextUtils.isEmpty(finalChannel)) {
            boolean expired = checkConversationExpired();
            if (expired) {
                finalChannel = "";
                finalSessionId = "";
            } else {
                finalChannel = SafePreferences.get(CONVERSATION_KEY, "");
                finalSessionId = SafePreferences.get(SESSION_LOCAL_KEY, "");
            }
        }
        if (TextUtils.isEmpty(finalSessionId)) {
            // Masking with Long.MAX_VALUE clears the sign bit, so the id is always a non-negative
            // decimal string.
            finalSessionId = String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
            SafePreferences.putString(SESSION_LOCAL_KEY, finalSessionId);
            sessionId = finalSessionId;
        }
        TicketInfo info = new TicketInfo();
        // The sid is stored as the title and the session id as the device; startChat and
        // sendChatMessage later read both back.
        info.setTitle(sid);
        info.setDevice(finalSessionId);
        info.setChannel(finalChannel);
        return info;
    }

    /**
     * The template is fresh only if its language matches and it was fetched within 30 minutes.
     * Fetched 20 minutes ago it is fresh; fetched 40 minutes ago it forces a refetch.
     */
    private boolean isTemplateFresh(String language) {
        if (TextUtils.isEmpty(templateLanguage)) {
            templateLanguage = SafePreferences.get(QA_TEMPLATE_LC_KEY, "");
        }
        if (!TextUtils.equals(language, templateLanguage)) return false;
        long fetchMs = templateFetchElapsedMs;
        long nowMs = SystemClock.elapsedRealtime();
        long halfHourMs = TimeUnit.MINUTES.toMillis(30);
        // With no stamp from this process, the stored wall-clock time decides. When fresh, the
        // current elapsed time is stored, so later checks measure the 30 minutes from now.
        if (fetchMs <= 0L) {
            long wallMs = SafePreferences.getLong(QA_TEMPLATE_MS_KEY, 0L);
            boolean fresh = System.currentTimeMillis() - wallMs <= halfHourMs;
            if (fresh) templateFetchElapsedMs = nowMs;
            return fresh;
        }
        return nowMs - fetchMs <= halfHourMs;
    }

    private void cacheFirstTicket(TicketList list) {
        // Keeps the previously cached ticket when the list is null or empty.
        if (list == null || CollectionUtils.isEmpty(list.getList())) return;
        ticket = list.getList().get(0);
    }
}
