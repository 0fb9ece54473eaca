/*
 * Limits how often ads show: a cooldown from the last show whose length depends on how many
 * successful shows are stored for today, plus a request serial counter and an in-progress flag.
 * Show timestamps are kept as a JSON list in preferences, pruned to today on every read and capped
 * at ten on write.
 */
package com.melnovio.common.ad.scene.timerw;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * it used to limiting the placement of advertisements
 */
public class AdShowLimiter {
   /**
    * The short 15 s interval applies with up to three shows today, the long 30 s one after that.
    */
   private final long shortIntervalMillis;
   private final long longIntervalMillis;
   /**
    * Starts at 0, so the first wait is zero; kept in memory only, so it resets with the object.
    */
   private long lastShownTime;
   /**
    * Serials already recorded, so one load adds at most one history entry.
    */
   private final List<Integer> shownPositions;
   private int requestCounter;
   private volatile boolean inProgress;
   private static final String HISTORY_KEY = "success_show_ad_history";

   public AdShowLimiter() {
      this.shortIntervalMillis = TimeUnit.SECONDS.toMillis(15L);
      this.longIntervalMillis = TimeUnit.SECONDS.toMillis(30L);
      this.lastShownTime = 0L;
      this.shownPositions = new LinkedList();
   }

   /**
    * Removes entries earlier than local midnight today, so counts cover the current day only; null
    * entries stay.
    */
   private static void pruneBeforeToday(List<Long> timestampList) {
      if (timestampList != null && !timestampList.isEmpty()) {
         Calendar todayMidnight = Calendar.getInstance();
         todayMidnight.set(Calendar.HOUR_OF_DAY, 0);
         todayMidnight.set(Calendar.MINUTE, 0);
         todayMidnight.set(Calendar.SECOND, 0);
         todayMidnight.set(Calendar.MILLISECOND, 0);
         long todayStart = todayMidnight.getTimeInMillis();
         Iterator<Long> iterator = timestampList.iterator();

         while(iterator.hasNext()) {
            Long ts = (Long)iterator.next();
            if (ts != null && ts < todayStart) {
               iterator.remove();
            }
         }
      }
   }

   /**
    * Never null: a missing, empty or unparseable value gives a new empty list.
    */
   @NonNull
   private List<Long> loadHistory() {
      List<Long> history = (List<Long>) readJson(HISTORY_KEY, new TypeToken<List<Long>>() {
      });
      pruneBeforeToday(history);
      return history == null ? new ArrayList<>() : history;
   }

   private static <T> T readJson(String key, TypeToken token) {
      String jsonString = readString(key, "");
      if (TextUtils.isEmpty(jsonString)) {
         return null;
      } else {
         try {
            return (T) JsonUtils.fromJson(jsonString, token.getType());
         } catch (Exception ex) {
            ex.printStackTrace();
            return null;
         }
      }
   }

   /**
    * Falls back to the default when the stored value is null, not a String, or reading throws.
    */
   private static String readString(String key, String defaultValue) {
      try {
         Object result = PrefsUtils.get(key, defaultValue);
         return result != null ? (String) result : defaultValue;
      } catch (Exception ignored) {
         return defaultValue;
      }
   }

   private static void writeJson(String key, Object data) {
      try {
         String jsonString = JsonUtils.toJson(data);
         writeString(key, jsonString);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   private static void writeString(String key, Object data) {
      try {
         PrefsUtils.put(key, data);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   public boolean canShowNow() {
      return this.remainingWaitMillis() <= 0L;
   }

   void clearHistory() {
      writeJson("success_show_ad_history", new ArrayList());
   }

   /**
    * Wraps before reaching Integer.MAX_VALUE, so values run from 1 to MAX_VALUE - 1 and never 0;
    * after MAX_VALUE - 1 the next is 1.
    */
   public int nextRequestId() {
      synchronized(this) {
         if (this.requestCounter >= Integer.MAX_VALUE - 1) {
            this.requestCounter = 0;
         }

         return ++this.requestCounter;
      }
   }

   /**
    * Four shows today give 30000 ms; three or fewer give 15000 ms.
    */
   public long getInterval() {
      List<Long> params = this.loadHistory();
      return params.size() <= 3 ? this.shortIntervalMillis : this.longIntervalMillis;
   }

   public long getLastShownTime() {
      return this.lastShownTime;
   }

   /**
    * With a 15000 ms interval, a show 10000 ms ago gives 5000; a show 20000 ms ago gives 0.
    */
   public long remainingWaitMillis() {
      long elapsed = System.currentTimeMillis() - this.getLastShownTime();
      return Math.max(this.getInterval() - elapsed, 0L);
   }

   public synchronized boolean isInProgress() {
      return this.inProgress;
   }

   synchronized void setInProgress(boolean inProgress) {
      this.inProgress = inProgress;
   }

   void markShown() {
      this.lastShownTime = System.currentTimeMillis();
   }

   void recordShownPosition(int position) {
      List history;
      synchronized(this) {
         if (this.shownPositions.contains(position)) {
            return;
         }

         this.shownPositions.add(position);
      }
      history = this.loadHistory();
      // At ten or more entries only the newest nine are kept before now is added, so at most ten
      // are stored.
      if (history.size() >= 10) {
         history = history.subList(history.size() - 9, history.size());
      }

      history.add(System.currentTimeMillis());
      writeJson("success_show_ad_history", history);
   }
}
