/*
 * Links ad and reward callbacks to a timer bus that grants usage time. The four load methods all
 * go through reportReward, which looks up a reward interval for the placement, reports it, and
 * then either replaces the bus's pending reward or sends the reward, possibly as a ticket.
 * RewardBus is one static instance built on TikClock.Bus: it keeps tickets and pending rewards in
 * maps, publishes remaining time through LiveData, and hands pending rewards to a new timer on the
 * first ServiceTarget event after a StatusFlags event. It also gathers per-session traffic
 * parameters, skips repeated session callbacks using in-memory sets and a saved list of handled
 * session ids, and posts low-time alerts.
 */
package com.melnovio.svpn.rewards;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.tordevio.core.util.ToastUtils;
import com.tordevio.ext.clock.ClockController;
import com.tordevio.ext.clock.TikClock;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.vpn.VpnMessages;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.SafePreferences;
import com.melnovio.svpn.R;

import app.connect.model.ConnectSession;
import reward.RewardAdController;
import reward.RewardAdController.LoadOptions;
import reward.RewardAdController.RewardDetail;
import reward.RewardAdController.RewardInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RewardManager implements RewardAdController {

    /**
     * Double-checked locking on the volatile instance field, so only one manager is built even
     * when threads race on first use.
     */
    public static RewardManager getInstance() {
        if (instance == null) {
            synchronized (RewardManager.class) {
                if (instance == null) {
                    instance = new RewardManager();
                }
            }
        }
        return instance;
    }

    private static void reportReward(String from, String place, String tag, int reward, Object target) {
        // Reward type 1 is refused while no ServiceTarget event has set claimed since the last
        // StatusFlags event; the user only gets a toast.
        if (reward == 1 && !RewardBus.instance.claimed.get()) {
            //this reward type needs an active connection
            ToastUtils.showAppResource(R.string.reward_but_on_disconnected);
            return;
        }

        long rewardTime;
        // Type 3 uses the default interval for the placement, and every other type uses the
        // placement's own interval; a result of zero or less ends the call with nothing reported
        // or granted.
        if(reward == 3) rewardTime = UserManager.getInstance().getRewardTimeLimit().getDefaultInterval(place);
        else rewardTime = UserManager.getInstance().getRewardTimeLimit().getIntervalForPlace(place);

        if (rewardTime <= 0L) return;
        //report
        Integer index = null;
        // Maps the calling page to a report index; the main page splits into 1 for type 3 and 2
        // otherwise, and an unknown page skips the report but still grants the reward.
        switch (from) {
            case "page_id_conn_success_act":
                index = 0;
                break;
            case "page_id_main_act":
                if (reward == 3) index = 1;
                else index = 2;
                break;
            case "page_id_web_act":
                index = 3;
                break;
        }
        if (index != null) {
            // Only exactly one or two hours is reported, e.g. 3,600,000 ms reports (index, 1)
            // while 5,400,000 ms reports nothing.
            if (rewardTime == TimeUnit.HOURS.toMillis(1L)) {
                ReportManager.getInstance().getRewardListener().reward(index, 1);
            } else if (rewardTime == TimeUnit.HOURS.toMillis(2L)) {
                ReportManager.getInstance().getRewardListener().reward(index, 2);
            }
        }

        // A type 3 reward becomes the bus's only pending reward, waiting for the next timer start;
        // other types are granted through sendReward.
        if (reward == 3) {
            RewardBus.instance.replaceReward(tag, rewardTime);
            EventBus.getDefault().post(new RewardDetail(tag, rewardTime, target));
        } else {
            // Type 2 passes true as the ticket flag, so sendReward also keeps it in the tickets
            // map until it is released or granted.
            boolean finish = reward == 2;
            // A reporting failure is caught so the reward below is still sent.
            try{
                ReportManager.getInstance().getEarnReporter().reportEarn(from, place, rewardTime, finish);
            }catch (Exception e){
                e.printStackTrace();
            }
            //give user rewards
            RewardBus.instance.sendReward(tag, rewardTime, finish, target);
        }
    }

    @Override
    public void loadRewardAd(String pageId, AdHolders.AdLoadParams event, LoadOptions showScene, String rewardTag, int finishLoadedRewardAd) {
        reportReward(pageId, event.placement, rewardTag, finishLoadedRewardAd, showScene);
    }

    @Override
    public void releaseTicket(String rewardTag) {
        // Moves the ticket into pending rewards, which the next ServiceTarget event hands to the
        // timer; an unknown tag does nothing.
        RewardBus.instance.promoteTicket(rewardTag);
    }

    @Override
    public boolean isAvailable() {
        return RewardBus.instance.hasTickets();
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void loadRewardVideo(String pageId, AdHolders.AdLoadParams event, String rewardTag, int finishLoadedRewardAd) {
        reportReward(pageId, event.placement, rewardTag, finishLoadedRewardAd, event.payload);
    }

    @Override
    public LiveData<Long> getAvailableTimeData() {
        return RewardBus.instance.remainingTime;
    }

    @Override
    public void init(Context context, String processName, boolean main) {
        // The clock factory is installed before any restore or receiver registration, which use
        // it.
        ClockController.ClockGeneratorHolder.setGenerator(new TikClock.ClockFactory());

        // Only a process whose name ends in ":background" restores the clock, and only the main
        // process listens for events.
        if (processName != null && processName.endsWith(":background")) {
            TikClock.requestRestore(context);
        }

        if (main) {
            RewardBus.instance.registerReceiver();
        }
    }

    @Override
    public boolean isShowing() {
        // True while pending rewards wait for the next timer start.
        return RewardBus.instance.hasRewards();
    }

    private static volatile RewardManager instance;

    @Override
    public void loadRewardTicket(String form, LoadOptions showScene, String tag, String target, int rewardType) {
        reportReward(form, tag, target, rewardType, showScene);
    }

    @Override
    public void loadInterstitialAd(String pageId, AdHolders.RequestHolder event, LoadOptions showScene, String tag, String target, int rewardType) {
        reportReward(pageId, tag, target, rewardType, showScene);
    }

    /**
     * Shared state between ad callbacks, VPN events and the timer; its maps are mostly touched
     * from main-thread EventBus handlers and the callbacks below.
     */
    public static class RewardBus extends TikClock.Bus {

        @SuppressLint("StaticFieldLeak")
        public static final RewardBus instance;

        static {
            instance = new RewardBus();
        }

        /**
         * Computed once per class load and used as the notification id, so each new low-time alert
         * in a process replaces the one before.
         */
        private static final int sessionId = (int) System.currentTimeMillis();

        /**
         * Starts at 0 and is updated with postValue, so timer callbacks may write it from any
         * thread.
         */
        public final MutableLiveData<Long> remainingTime = new MutableLiveData<>(0L);

        /**
         * Set by the first ServiceTarget event and cleared by StatusFlags; it gates type 1 rewards
         * and ensures that only one timer start happens per cycle.
         */
        private final AtomicBoolean claimed = new AtomicBoolean(false);
        /**
         * Reward tag to milliseconds for rewards sent as tickets, removed when released or
         * granted.
         */
        private final Map<String, Long> tickets = new HashMap<>();
        /**
         * Reward tag to milliseconds waiting to be handed to the next timer started by a
         * ServiceTarget event.
         */
        private final Map<String, Long> pendingRewards = new HashMap<>();

        public RewardBus() {
            super(FobApp.getAppContext());
        }

        public void replaceReward(String rewardTag, long time) {
            // Drops the tag's ticket and every other pending reward, so only this reward is left
            // to apply.
            tickets.remove(rewardTag);
            pendingRewards.clear();
            pendingRewards.put(rewardTag, time);
        }

        public boolean hasRewards() {
            return !pendingRewards.isEmpty();
        }

        public boolean hasTickets() {
            return !tickets.isEmpty();
        }

        /**
         * Id of the alert currently shown; set to -1 whenever it is cancelled.
         */
        private int notificationId;

        public void promoteTicket(String rewardTag) {
            Long time = tickets.remove(rewardTag);
            if (time != null) {
                pendingRewards.put(rewardTag, time);
            }
        }

        private void cancelNotification() {
            // Any failure, including a missing context, is swallowed so callers in the timer
            // callbacks are not interrupted.
            try {
                Context context = BaseApp.getAppContext2();
                if (context == null) {
                    return;
                }
                NotificationManagerCompat manager = NotificationManagerCompat.from(context);
                cancelNotificationById(manager);
            } catch (Throwable t) {

            }
        }

        private void cancelNotificationById(NotificationManagerCompat manager) {
            // The field is reset before cancelling, so it reads -1 even if cancel throws.
            int id = notificationId;
            notificationId = -1;
            try {
                manager.cancel(id);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        protected void onAlertCleared() {
            super.onAlertCleared();
            cancelNotification();
        }

        @Override
        protected void onAlert(long remainingTime) {
            super.onAlert(remainingTime);
            try {
                // The remaining value is cast to int and used as is as the number in the low-time
                // message.
                showLowTimeNotification(String.valueOf((int) remainingTime));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onRemainingTime(long remainingTime) {
            super.onRemainingTime(remainingTime);
            // Feeds the LiveData that RewardCountdown reads.
            this.remainingTime.postValue(remainingTime);
        }

        @Override
        protected void onRestore(String json, long[] state) {
            super.onRestore(json, state);
            handleSession(json, state);
        }

        @Override
        protected void onSessionStopped(boolean stopped, long duration) {
            super.onSessionStopped(stopped, duration);
            // Clears collected traffic parameters so the next session starts with a fresh set,
            // then stores the session duration as the last used time.
            sessionParams.clear();
            UserManager.getInstance().getRewardTimeLimit().setLastUsedTime(duration);
            cancelNotification();
        }

        @Override
        protected void onStateQueried(String json, long[] state) {
            super.onStateQueried(json, state);
            handleSession(json, state);
        }

        @Override
        protected void onRewardGranted(String tag, long rewardTime) {
            super.onRewardGranted(tag, rewardTime);
            //reward claimed
            Long ticketTime;
            // A tag held as a ticket is removed and its time posted (-1 if the stored value was
            // null); any other grant posts a zero-time RewardInfo, with the same toast either way.
            if (tickets.containsKey(tag)) {
                ticketTime = tickets.remove(tag);
                if (ticketTime == null) {
                    ticketTime = -1L;
                }
                ToastUtils.showAppResource(R.string.reward_succeed_title);
                EventBus.getDefault().post(new RewardInfo(tag, ticketTime));
            } else {
                ToastUtils.showAppResource(R.string.reward_succeed_title);
                EventBus.getDefault().post(new RewardInfo(0L));
            }
        }

        @Override
        protected void onSessionStarted(String json, long[] state) {
            super.onSessionStarted(json, state);
            // Sends the parameters gathered from the BoostRequest event as JSON before the session
            // is processed and the alert cancelled.
            if (!sessionParams.isEmpty()) {
                sendSessionId(JsonUtils.toJson(sessionParams));
            }
            processSession(json, state, true);
            cancelNotification();
        }

        //params for reporting traffic
        private final String protoKey = String.valueOf(1);
        private final String sidKey = String.valueOf(2);
        private final String gtsFlagKey = String.valueOf(3);
        private final String serverKey = String.valueOf(4);
        private final String ifSessionKey = String.valueOf(5);
        /**
         * handledSessions holds raw session JSON and handledSids holds session ids seen in this
         * process; solvedSids below is the saved list that outlives the process.
         */
        private final Set<String> handledSessions = new HashSet<>();
        private final Set<String> handledSids = new HashSet<>();
        private final Map<String, String> sessionParams = new HashMap<>();
        /**
         * Volatile so the double-checked lazy load in getSolved publishes the list safely.
         */
        private volatile List<String> solvedSids = null;

        private void handleSession(String json, long[] state) {
            processSession(json, state, false);
        }

        private void processSession(String json, long[] state, boolean started) {
            // Needs exactly four state values and non-empty JSON; anything else is ignored.
            if (state != null && state.length == 4) {
                if (TextUtils.isEmpty(json)) {
                    return;
                }
                // A JSON string already seen is skipped; on session start its sid is also dropped
                // from the saved list.
                if (!handledSessions.add(json)) {//is handled session
                    if (started) {
                        try {
                            Map<String, String> map = JsonUtils.fromJson(json, Map.class);
                            String sid = map.get(sidKey);
                            removeSolved(sid);
                        } catch (Throwable t) {

                        }
                    }
                    return;
                }
                Map<String, String> map = null;
                String proto = "";
                String sid = "";
                try {
                    // A parse failure leaves map null, so reportTraffic later returns without
                    // sending.
                    map = JsonUtils.fromJson(json, Map.class);
                    proto = map.get(protoKey);
                    sid = map.get(sidKey);
                } catch (Throwable t) {

                }
                if (!TextUtils.isEmpty(sid)) {//is handled sessionId
                    if (!handledSids.add(sid)) {
                        return;
                    }
                }
                // Example: a restore or query callback for sid "abc" reports traffic and saves
                // "abc"; after a restart the same callback finds "abc" saved and returns without
                // reporting again.
                if (isSolved(sid)) {
                    return;
                }
                // Restore and query callbacks mark the sid as handled, while a start callback
                // removes it so later callbacks for that sid can report again.
                if (!started) {
                    addSolved(sid);
                } else {
                    removeSolved(sid);
                }
                reportTraffic(proto, sid, state, map);
            }
        }

        @NonNull
        private List<String> getSolved() {
            if (solvedSids == null) {
                synchronized (this) {
                    if (solvedSids == null) {
                        solvedSids = loadSolved();
                    }
                }
            }
            return solvedSids;
        }

        private boolean isSolved(String sid) {
            List<String> solved = getSolved();
            synchronized (this) {
                return solved.contains(sid);
            }
        }

        private void addSolved(String sid) {
            List<String> solved = getSolved();
            synchronized (this) {
                if (!solved.contains(sid)) {
                    solved.add(sid);
                    saveSolved(solved);
                }
            }
        }

        private void removeSolved(String sid) {
            List<String> solved = getSolved();
            synchronized (this) {
                if (solved.contains(sid)) {
                    solved.remove(sid);
                    saveSolved(solved);
                }
            }
        }

        private void saveSolved(@NonNull Collection<String> solved) {
            // Joins trimmed ids with commas and drops the trailing comma, e.g. ["a","b"] becomes
            // "a,b" and an empty list saves "".
            StringBuilder builder = new StringBuilder();
            for (String s : solved) {
                builder.append(s.trim()).append(",");
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            SafePreferences.putString("bus_memo_sid_solved", builder.toString());
        }

        @NonNull
        private List<String> loadSolved() {
            String sids = SafePreferences.get("bus_memo_sid_solved", "");
            if (TextUtils.isEmpty(sids)) {
                return new ArrayList<>();
            }
            String[] split = sids.split(",");
            if (split.length <= 0) {
                return new ArrayList<>();
            }
            List<String> solved = new ArrayList<>(split.length);
            for (String s : split) {
                if (s != null) {
                    s = s.trim();
                    if (!TextUtils.isEmpty(s)) {
                        solved.add(s);
                    }
                }
            }
            return solved;
        }

        private void collectTrafficParams(ConnectSession session, BoostInfo boost, boolean gts) {

            // The gts case takes the boost's local protocol name; otherwise it uses the session's
            // protocol list rendered by Arrays.toString, e.g. "[a, b]".
            String proto = "UNKNOWN";
            if (gts) {
                if (boost != null) {
                    proto = boost.getLocalProtoName();
                }
            } else {
                if (session != null) {
                    proto = Arrays.toString(session.getLocalProtoNames().toArray(new String[0]));
                }
            }

            if (session != null) {
                String ifSession = session.getSessionId();
                if (!TextUtils.isEmpty(ifSession)) {
                    sessionParams.put(ifSessionKey, ifSession);
                }
            }

            // Server and flag are stored only here, and reportTraffic sends nothing unless the
            // flag is "true", so only these sessions are reported.
            if (gts && boost != null) {
                boolean gtsVPN = boost.isGts() || boost.isTrojan();
                String server = boost.getServerOrHost();
                sessionParams.put(serverKey, server);
                sessionParams.put(gtsFlagKey, String.valueOf(gtsVPN));
            }

            if (!TextUtils.isEmpty(proto)) {
                sessionParams.put(protoKey, proto.toLowerCase(Locale.ROOT));
            }

            // A fresh 32-hex-character id per call, stored under sidKey, is what processSession
            // uses to skip repeat callbacks.
            String sessionId = UUID.randomUUID().toString().replace("-", "");
            sessionParams.put(sidKey, sessionId);
        }

        private void showLowTimeNotification(String minute) {

            Context context = BaseApp.getAppContext2();
            if (context == null) {
                return;
            }

            // The toast is shown first, so it still appears when notifications are disabled.
            String msg = context.getString(R.string.hint_free_available_less_than_n_minutes, minute);
            ToastUtils.showAppMessage(msg);

            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            // Cancels the previous alert before posting a new one.
            cancelNotificationById(manager);

            if (!manager.areNotificationsEnabled()) {
                return;
            }

            String channelId = context.getString(R.string.default_notification_channel_id);
            // Channels exist only from API 26; creating the same channel again is allowed.
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel(
                        channelId,
                        context.getString(R.string.default_notification_channel_name),
                        NotificationManager.IMPORTANCE_HIGH
                ));
            }

            int id = notificationId = sessionId;

            Class<?> mainActivityClass = BaseApp.mainActivityClass;

            Intent intent = null;
            // Opens the registered main activity when one is set, otherwise the package's launch
            // intent.
            if (mainActivityClass != null) {
                intent = new Intent(context, mainActivityClass);
            } else {
                PackageManager packageManager = context.getPackageManager();
                intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            }
            int mask = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, mask);

            manager.notify(id, new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentTitle(context.getString(R.string.title_usage_alert))
                    .setContentText(msg)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setDefaults(3)
                    .setPriority(2)
                    .build());
        }

        private void reportTraffic(String proto, String sid, long[] state, Map<?, ?> map) {
            // Sends one traffic record using state[1] as duration and all four state values as the
            // time slice.
            if (map == null || state.length != 4) {
                return;
            }
            String value = String.valueOf(map.get(gtsFlagKey));
            boolean gtsVPN = Boolean.parseBoolean(value);
            if (!gtsVPN) {
                return;
            }
            Object ifSession = map.get(ifSessionKey);
            TrafficUploadInfo trafficUploadInfo = new TrafficUploadInfo();
            trafficUploadInfo.setServerIP(String.valueOf(map.get(serverKey)));
            trafficUploadInfo.setConnectMode(proto);
            trafficUploadInfo.setDuration(String.valueOf(state[1]));
            trafficUploadInfo.setLogTime(String.valueOf(ServerTimeUtils.getCurrentTime()));
            ReportManager.getInstance().getTrafficBuilder().setTraffic(trafficUploadInfo)
                    .setTimeSlice(state[0], state[1], state[2], state[3])
                    .setIfSession(ifSession == null ? null : String.valueOf(ifSession))
                    .build()
                    .send();
        }

        @Override
        public void sendReward(String tag, long time, boolean ticket, Object bean) {
            // Ticket rewards with a non-empty tag are kept and announced before the base bus
            // handles them; rewards that are not tickets go straight to the base bus.
            if (ticket && !TextUtils.isEmpty(tag)) {
                tickets.put(tag, time);
                EventBus.getDefault().post(new RewardDetail(tag, time, bean));
            }
            super.sendReward(tag, time, ticket, bean);
        }

        @Override
        public void registerReceiver() {
            super.registerReceiver();
            // The check keeps a second call from registering twice, which EventBus rejects with an
            // exception.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }

        private void scheduleReward(long time) {
            scheduleRewardTimer(time, null, null);
        }

        private void scheduleRewardTimer(long time, @Nullable Map<String, Long> pendingRewards, @Nullable Map<String, Long> tickets) {
            // For VIP users, if the time left until membership expiry is at least the requested
            // time, that longer span is used, e.g. 1 hour requested with 3 hours to expiry gives a
            // 3 hour timer.
            long expireTime = time;
            boolean vipOrSvip = UserManager.getInstance().isVip();
            if (vipOrSvip) {
                long expireAtTimeOfMillis = UserManager.getInstance().getUserInfoOrEmpty().getExpireAtTimeOfMillis();
                long now = ServerTimeUtils.getTimeErrorRange();
                long t = expireAtTimeOfMillis - now;
                if (t >= time) expireTime = t;
            }
            super.initSessionWithRewards(expireTime, TimeUnit.MINUTES.toMillis(10L), pendingRewards, tickets);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(VpnMessages.BoostRequest payload) {
            // Records the protocol, server and ids of a connection request so they can be sent
            // when the session starts.
            collectTrafficParams(payload.session, payload.boost, payload.force);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(VpnMessages.ServiceTarget env) {
            // compareAndSet makes only the first event after a StatusFlags reset start the timer.
            if (claimed.compareAndSet(false, true)) {
                long t = UserManager.getInstance().getRewardTimeLimit().getTimeLimit();
                Map<String, Long> rewards;
                // Pending rewards are copied and cleared together so none are applied twice; the
                // tickets map itself is passed as is.
                synchronized (this) {
                    rewards = new HashMap<>(pendingRewards);
                    pendingRewards.clear();
                }
                scheduleRewardTimer(t, rewards, tickets);
                AdController.getInstance().refreshTimers();
                // Last used time is set to -1 once the new timer has started.
                UserManager.getInstance().getRewardTimeLimit().setLastUsedTime(-1L);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(VpnMessages.StatusFlags evt) {
            // Allows the next ServiceTarget event to start a timer again, and refuses type 1
            // rewards until then.
            claimed.compareAndSet(true, false);
        }
    }
}
