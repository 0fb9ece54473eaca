/*
 * Keeps reward limits in preferences: a time limit in milliseconds that is also published through
 * a LiveData, a last-used timestamp, and a list of records that decides when an earn-time hint is
 * shown. Every read goes through the getXxxSafe helpers, which swallow failures and fall back to a
 * default, and every write goes through putValue, which reports failures instead of throwing.
 * addHintRecord and shouldShowHint share the hint list, where a true entry means the hint should
 * show.
 */
package com.melnovio.common.user;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.utils.RxErrorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RewardTimeLimiter {

    private static final String KEY_LAST_SYNCED_TIME_LIMIT = "last_synced_time_limit_default";
    private static final String KEY_LAST_REWARD_USABLE_RECORD = "last_reward_usable_record";
    private static final String KEY_DIALOG_HINT_EARN_TIME = "dialog_hint_earn_time";
    private static final String KEY_LAST_USED_TIME = "last_used_time_2";


    /**
     * Starts at 0 and receives each accepted limit through postValue, so updates can come from any
     * thread and observers get them on the main thread.
     */
    private final MutableLiveData<Long> timeLimitLive;
    private long timeLimit;
    private long initialTimeLimit;

    public RewardTimeLimiter() {
        // Both fields start equal at ten minutes (600000 ms), so the first accepted update in
        // updateTimeLimit moves initialTimeLimit as well.
        initialTimeLimit = timeLimit = TimeUnit.MINUTES.toMillis(10);
        timeLimitLive = new MutableLiveData<>(0L);

        // The stored limit is floored at ten minutes: a stored 300000 becomes 600000, a stored
        // 1800000 is kept, and with nothing stored the 600000 default is used.
        updateTimeLimit(Math.max(getLongSafe(KEY_LAST_SYNCED_TIME_LIMIT, timeLimit),
                TimeUnit.MINUTES.toMillis(10)));
    }

    private List<Boolean> getHintRecords() {
        List<Boolean> hintRecords = getObjectSafe(KEY_DIALOG_HINT_EARN_TIME,
                new TypeToken<List<Boolean>>() {
                });
        // Never returns null: a missing or unparsable record becomes a new empty list.
        return hintRecords == null ? new ArrayList<>() : hintRecords;
    }

    /**
     * safe get int
     *
     * @param key  key
     * @param defV default value
     * @return value(default value)
     */
    private static int getIntSafe(String key, int defV) {
        try {
            Integer i = (Integer) PrefsUtils.get(key, defV);
            return i == null ? defV : i;
        } catch (Exception e) {
            return defV;
        }
    }

    /**
     * Safe get object
     *
     * @param key key
     * @param tt  Token
     * @return If error, return null.
     */
    private static <T> T getObjectSafe(String key, TypeToken tt) {
        // An empty or absent string returns null before parsing, and a parse error also returns
        // null.
        String json = getStringSafe(key, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JsonUtils.parseJson(json, tt.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * safe get long
     *
     * @param key  key
     * @param defV default value
     * @return value(default value)
     */
    private static long getLongSafe(String key, long defV) {
        try {
            // Throws ClassCastException when the stored value is not a Long; the catch below
            // re-reads it as an int.
            Long longValue = (Long) PrefsUtils.get(key, defV);
            if (longValue == null) {
                return defV;
            }
            return longValue;
        } catch (ClassCastException e) {
            // The value may have been stored as an int
            int intValue = getIntSafe(key, -1);
            // -1 doubles as the not-found marker, so a stored int of -1 cannot be told apart from
            // a missing one and yields defV.
            if (intValue != -1) {
                return intValue;
            } else {
                return defV;
            }
        } catch (Exception e) {
            return defV;
        }
    }

    /**
     * safe get String
     *
     * @param key  key
     * @param defV default value
     * @return value(default value)
     */
    private static String getStringSafe(String key, String defV) {
        try {
            String value = (String) PrefsUtils.get(key, defV);
            return value == null ? defV : value;
        } catch (Exception e) {
            return defV;
        }
    }

    private static void putJson(String key, Object msg) {
        try {
            // A serialization error only prints a stack trace; storage errors are reported inside
            // putValue.
            putValue(key, JsonUtils.toJson(msg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void putValue(String key, Object msg) {
        try {
            PrefsUtils.put(key, msg);
        } catch (Exception e) {
            RxErrorUtils.reportError(e);
        }
    }

    private void saveRewardUsableRecord() {
        putValue(KEY_LAST_REWARD_USABLE_RECORD, initialTimeLimit);
    }

    /**
     * The raw value is saved before updateTimeLimit checks it, so setTimeLimit(0) stores 0 but
     * leaves the limit in memory unchanged; on the next start the constructor's ten-minute floor
     * turns that 0 into 600000.
     */
    public void setTimeLimit(long timeLimit) {
        putValue(KEY_LAST_SYNCED_TIME_LIMIT, timeLimit);
        updateTimeLimit(timeLimit);
    }

    public void addHintRecord() {
        List<Boolean> records = getHintRecords();
        // Keeps only the tail that starts at the last true entry, then counts the false entries
        // after it. Adding to the view appends to the backing list, and saving the view stores
        // just the tail, so the saved list stays short.
        int lastIndex = records.lastIndexOf(Boolean.TRUE);
        if (lastIndex > 0) {
            records = records.subList(lastIndex, records.size());
        }
        int cnt = 0;
        for (int i = records.size() - 1; i >= 0; --i) {
            Boolean record = records.get(i);
            if (!record) {
                cnt++;
            } else {
                break;
            }
        }
        // True when the list is empty or exactly two falses follow the last true. Trace: [] adds
        // true, [true] adds false, [true,false] adds false, [true,false,false] adds true, so the
        // hint returns on every third call.
        records.add(records.isEmpty() || cnt == 2);
        putJson(KEY_DIALOG_HINT_EARN_TIME, records);
    }

    /**
     * Ignores eventCode and always returns two hours (7200000 ms).
     */
    public long getDefaultInterval(String eventCode) {
        return TimeUnit.HOURS.toMillis(2);
    }

    /**
     * Matches codes ignoring case: reward_ads_main gives 7200000 ms, reward_Interstitial_main
     * gives 3600000 ms, and any other code, null included, gives 0.
     */
    public long getIntervalForPlace(String eventCode) {
        if ("reward_ads_main".equalsIgnoreCase(eventCode)) {
            return TimeUnit.HOURS.toMillis(2);
        } else if ("reward_Interstitial_main".equalsIgnoreCase(eventCode)) {
            return TimeUnit.HOURS.toMillis(1);
        }
        return 0;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    /**
     * Returns 0 when nothing has been stored.
     */
    public long getLastUsedTime() {
        return getLongSafe(KEY_LAST_USED_TIME, 0L);
    }

    public void setLastUsedTime(long lastUsedTime) {
        putValue(KEY_LAST_USED_TIME, lastUsedTime);
    }

    public boolean shouldShowHint() {
        List<Boolean> records = getHintRecords();
        // True when no record exists yet or when the newest record, as written by addHintRecord,
        // is true.
        return records.isEmpty() || Boolean.TRUE.equals(records.get(records.size() - 1));
    }

    private void updateTimeLimit(long t) {
        // Zero or negative limits are ignored, so both fields and the LiveData keep their old
        // values.
        if (t <= 0) {
            return;
        }
        // initialTimeLimit moves only while it still equals timeLimit; since both start at 600000
        // and this method sets both, they stay equal.
        if (initialTimeLimit == timeLimit) {
            this.initialTimeLimit = t;
        }
        this.timeLimit = t;
        this.timeLimitLive.postValue(t);
    }
}
