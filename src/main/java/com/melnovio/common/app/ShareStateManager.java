/*
 * Decides whether to show a review prompt or an upgrade prompt to a non-VIP user, based on state
 * kept in preferences as JSON. Connection outcomes, review display counts and the upgrade flag are
 * loaded in the constructor under keys suffixed with the current user id, and each record or mark
 * method updates the in-memory object and writes it back. The last successful connect time is
 * stored under one key without the user id, so it is shared across users.
 */
package com.melnovio.common.app;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.PriceFormatter;
import com.tordevio.core.util.ServerTimeUtils;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.user.UserManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 记录单个用户的规则
 */
public class ShareStateManager {

    /**
     * Oldest first; trimConnectRecords after each add keeps it at ten entries at most.
     */
    private List<ConnectRecord> connectRecords;
    private ReviewResult reviewResult;
    private UpgradeResult upgradeResult;

    /**
     * One day in milliseconds, 86,400,000, used both as the review cooldown and as the minimum
     * account age for the upgrade prompt.
     */
    private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;
    private static final long THREE_DAYS_MS = 3 * 24 * 60 * 60 * 1000L;

    // 单例对象
    private static volatile ShareStateManager instance;

    // key
    private final String KEY_CONNECT_RESULTS = "key_shares_connect_results";
    private final String KEY_REVIEWS_SHOW = "key_shares_reviews_show";
    private final String KEY_UPGRADE_SHOW = "key_shares_upgrade_show";
    /**
     * Not suffixed with the user id, unlike the other three keys.
     */
    private final String KEY_CONNECT_TIME = "key_shares_connect_time";

    // 是否检查过
    public boolean hasChecked = false;

    /**
     * State is read for whichever user id UserManager reports at construction; loadState rereads
     * it for the current user id.
     */
    private ShareStateManager() {
        loadState();
    }

    /**
     * True only when the last recorded success is over 10 minutes (600,000 ms) old, the one-day
     * cooldown has passed, and the user has either already reviewed or seen fewer than 10 prompts.
     * Example: success 15 minutes ago, showNums 3 and isReview false gives true once the cooldown
     * allows; a stored time of 0 gives false.
     */
    private boolean isReviewDue() {
        Long lastConnectSuccessTime = (Long) PrefsUtils.get(KEY_CONNECT_TIME, 0L);

        boolean lastConnectSuccess = false;


        // 上次连接成功已超过 10 分钟
        if (lastConnectSuccessTime > 0) {
            long dis = System.currentTimeMillis() - lastConnectSuccessTime;
            if (dis > 600_000L) {
                lastConnectSuccess = true;
            }

        }

        LogUtils.i("check Review = > connect time " + (System.currentTimeMillis() - lastConnectSuccessTime));

        return (reviewResult.isReview || reviewResult.showNums < 10) && isReviewCooldownPassed() && lastConnectSuccess;

    }

    public static ShareStateManager getInstance() {
        if (instance == null) {
            synchronized (ShareStateManager.class) {
                if (instance == null) {
                    instance = new ShareStateManager();
                }
            }
        }
        return instance;
    }

    private boolean isRecentSuccess() {
        float successNum = 0.00F;
        boolean lastConnectSuccess = false;
        float percent = 0.0F;
        if (connectRecords.size() > 1) {
            for (ConnectRecord record : connectRecords) {
                if (record.success) {
                    successNum++;
                }
            }

            lastConnectSuccess = connectRecords.get(connectRecords.size() - 1).success;
            percent = Float.parseFloat(PriceFormatter.divide(String.valueOf((connectRecords.size())), String.valueOf(successNum)));
        }
        LogUtils.i("isRecentSuccess successNum = " + successNum
                + " lastConnectSuccess = " + lastConnectSuccess
                + " | sizeNum = " + connectRecords.size() + " | percent = " + percent);
        return percent >= 0.8 && lastConnectSuccess;
    }

    /**
     * Removes at most one oldest entry, so the cap holds only when this runs after each single
     * add.
     */
    private void trimConnectRecords() {
        if (connectRecords.size() > 10) {
            connectRecords.remove(0);
        }
    }

    // 检查评价冷却时间
    private boolean isReviewCooldownPassed() {
        // Passes once more than a day has elapsed since reviewResult.showTime, measured on the
        // same ServerTimeUtils clock used when the prompt was recorded.
        return ServerTimeUtils.getTimeErrorRange() - reviewResult.showTime > ONE_DAY_MS;
    }

    // 判断升级弹窗
    private boolean isUpgradeDue() {
        // Reports true at most once per loaded state: the flag is set in memory here and reaches
        // preferences only when markUpgradeShown serializes upgradeResult.
        if (!upgradeResult.isHadShowed) {
            String register_time = String.valueOf(UserManager.getInstance().getUserInfoOrEmpty().created_at_time);
            long l;
            // A value of ten digits or fewer is taken as seconds and turned into milliseconds by
            // appending three zeros, e.g. 1234567890 becomes 1234567890000; zero and longer values
            // are used as they are.
            if (!"0".equals(register_time) && register_time.length() <= 10) {
                l = Long.parseLong(register_time + "000");
            } else {
                l = UserManager.getInstance().getUserInfoOrEmpty().created_at_time;
            }
            if (ServerTimeUtils.getTimeErrorRange() - l > ONE_DAY_MS) {
                upgradeResult.isHadShowed = true;
                return true;
            }
        }
        return false;
    }


    /**
     * Appends the outcome stamped with the ServerTimeUtils time, trims, then saves the whole list
     * for the current user.
     */
    public void recordConnectResult(boolean success) {
        ConnectRecord newRecord = new ConnectRecord(success, ServerTimeUtils.getTimeErrorRange());
        connectRecords.add(newRecord);
        trimConnectRecords();
        PrefsUtils.put(KEY_CONNECT_RESULTS + UserManager.getInstance().getUserId(), JsonUtils.toJson(connectRecords));
        // 如果本次的连接成功了 则可以去设置一下标志
        if (success) {
            // A success stores the local wall-clock time and a failure resets it to 0, which
            // isReviewDue treats as no recent success.
            PrefsUtils.put(KEY_CONNECT_TIME, System.currentTimeMillis());
        } else {
            PrefsUtils.put(KEY_CONNECT_TIME, 0L);
        }
    }

    /**
     * Short-circuit evaluation means isReviewDue runs only for non-VIP users, and the VIP check
     * also keeps isUpgradeDue below from flipping its flag.
     */
    public boolean shouldShowReview() {
        return !UserManager.getInstance().isVip() && isReviewDue();
    }

    public boolean shouldShowUpgrade() {
        return !UserManager.getInstance().isVip() && isUpgradeDue();
    }

    public void loadState() {
        Type listType = new TypeToken<ArrayList<ConnectRecord>>() {
        }.getType();
        // Each of the three values is replaced with a default object below when parsing returns
        // null.
        connectRecords = (List<ConnectRecord>) JsonUtils.fromJsonType((String) PrefsUtils.get(KEY_CONNECT_RESULTS + UserManager.getInstance().getUserId(), ""), listType);
        reviewResult = JsonUtils.fromJson((String) PrefsUtils.get(KEY_REVIEWS_SHOW + UserManager.getInstance().getUserId(), ""), ReviewResult.class);
        upgradeResult = JsonUtils.fromJson((String) PrefsUtils.get(KEY_UPGRADE_SHOW + UserManager.getInstance().getUserId(), ""), UpgradeResult.class);
        LogUtils.i("getUpgrade = " + upgradeResult + " | key = " + KEY_UPGRADE_SHOW + UserManager.getInstance().getUserId());
        if (connectRecords == null) {
            connectRecords = new ArrayList<>();
        }
        trimConnectRecords();

        if (reviewResult == null) {
            reviewResult = new ReviewResult();
        }

        if (upgradeResult == null) {
            upgradeResult = new UpgradeResult();
        }
    }

    public boolean hasReviewed() {
        return reviewResult.isReview;
    }

    public void markReviewed() {
        reviewResult.isReview = true;
        PrefsUtils.put(KEY_REVIEWS_SHOW + UserManager.getInstance().getUserId(), JsonUtils.toJson(reviewResult));

    }

    /**
     * Persists the in-memory flag set by isUpgradeDue together with the display time.
     */
    public void markUpgradeShown() {
        upgradeResult.showTime = ServerTimeUtils.getTimeErrorRange();
        String upgradeJsonStr = JsonUtils.toJson(upgradeResult);
        LogUtils.i("setShowUpgrade time = " + upgradeJsonStr + " | key  = " + KEY_UPGRADE_SHOW + UserManager.getInstance().getUserId());
        PrefsUtils.put(KEY_UPGRADE_SHOW + UserManager.getInstance().getUserId(), upgradeJsonStr);
    }


    /**
     * Each call raises the count toward the limit of 10 and restarts the one-day cooldown.
     */
    public void recordReviewShown() {
        reviewResult.showNums++;
        reviewResult.showTime = ServerTimeUtils.getTimeErrorRange();
        LogUtils.i("showReviewDialogs review =  " + reviewResult.toString());
        PrefsUtils.put(KEY_REVIEWS_SHOW + UserManager.getInstance().getUserId(), JsonUtils.toJson(reviewResult));
    }


    public static class UpgradeResult {
        public long showTime = 0;
        public boolean isHadShowed = false;

        @Override
        public String toString() {
            return "UpgradeResult{" +
                    "showTime=" + showTime +
                    ", isHadShowed=" + isHadShowed +
                    '}';
        }
    }


    public static class ConnectRecord {
        public boolean success;
        public long time;

        public ConnectRecord(boolean success, long time) {
            this.success = success;
            this.time = time;
        }
    }

    public static class ReviewResult {
        public int showNums = 0;
        public long showTime = 0;
        public boolean isReview = false;

        @Override
        public String toString() {
            return "ReviewResult{" +
                    "showNums=" + showNums +
                    ", showTime=" + showTime +
                    ", isReview=" + isReview +
                    '}';
        }
    }
}
