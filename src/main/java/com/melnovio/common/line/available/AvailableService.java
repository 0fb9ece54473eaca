/*
 * Runs TCP reachability tests against a list of line hosts through the native Bridge, sorts each
 * line id into available, excluded or canceled sets, and broadcasts the outcome as JSON. Requests
 * arrive either as start-command extras, when the service is not yet running, or as local
 * broadcasts caught by the registered receiver; both paths meet in dispatchIntent. Tests run one
 * after another on a single background thread, and each run's tag is stored in preferences so the
 * next run can cancel it first. A finished result is merged with the stored previous one, kept in
 * SharedPreferences for up to a day, and posted to listeners registered through
 * receiveAvailableUpdates.
 */
package com.melnovio.common.line.available;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.annotation.SuppressLint;

import com.tordevio.ext.clock.BroadcastHelper;
import com.github.kr328.clash.core.bridge.Bridge;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.connect.vpn.RunningStateUtils;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.entity.LineInfo;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The suppression covers the preference writes below, which all call commit() and so write
 * synchronously.
 */
@SuppressLint("ApplySharedPref")
public class AvailableService extends Service {
  private static final String EXTRA_ACTION = "EXTRA_ACTION";

  private static final String ACTION_STOP_QUALITY_TEST = "ACTION_STOP_QUALITY_TEST";
  private static final String ACTION_SEND_BACK_QUALITY_TEST = "ACTION_SEND_BACK_QUALITY_TEST";

  private static final String ACTION_QUALITY_TEST_RESULT = "ACTION_QUALITY_TEST_RESULT";
  private static final String ACTION_START_QUALITY_TEST = "ACTION_START_QUALITY_TEST";

  private static final String ACTION_START_SS_DNS_TEST = "ACTION_START_SS_DNS_TEST";
  private static final String ACTION_STOP_SS_DNS_TEST = "ACTION_STOP_SS_DNS_TEST";

  private static final String EXTRA_RESULT = "EXTRA_RESULT";
  private static final String EXTRA_IS_FROM_CACHE = "EXTRA_IS_CACHE";

  /**
   * Replaced at the start of each run before probing begins, so a send-back request can report
   * partial progress; it stays null until the first run, and send-back then does nothing.
   */
  @Nullable private Result runningResult;
  private final ThreadFactory threadFactory=  Executors.defaultThreadFactory();
  /**
   * A single worker serializes runs: a new start request waits behind the current run, which
   * stopPrevious has asked to cancel.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread t = threadFactory.newThread(r);
    t.setName("available_serve");
    return t;
  });
  /**
   * Starts at 1 and each run takes addAndGet(1), so the first run's tag is 2; stopTcpTest cancels
   * whatever value it currently holds.
   */
  private final AtomicInteger runningTcpTag = new AtomicInteger(1);

  private final BroadcastReceiver receiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (intent == null || intent.getAction() == null) {
            return;
          }
          dispatchIntent(intent.getAction(), intent);
        }
      };

  private void dispatchIntent(@NonNull String action, @NonNull Intent intent) {
    switch (action) {
      case ACTION_START_QUALITY_TEST:
        startTcpTest(intent.getExtras());
        break;
      case ACTION_STOP_QUALITY_TEST:
        stopTcpTest();
        break;
      case ACTION_SEND_BACK_QUALITY_TEST:
        {
          // Read once into a local because the worker thread may replace the field at any moment.
          final Result snapshot = runningResult;
          if (snapshot == null) {
            return;
          }
          // A copy is taken under the Result's lock so the merge below does not touch sets the
          // running test is still filling.
          final Result result = snapshot.takeSnapshot();
          // Fills in previous verdicts for lines this run has only seen canceled; see mergeLast.
          result.mergeLast(getLastResult());
          postResult(result, true);
          break;
        }
      default:break;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    final IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_START_QUALITY_TEST);
    filter.addAction(ACTION_STOP_QUALITY_TEST);
    filter.addAction(ACTION_SEND_BACK_QUALITY_TEST);
    filter.addAction(ACTION_START_SS_DNS_TEST);
    filter.addAction(ACTION_STOP_SS_DNS_TEST);
    // Not exported, so only broadcasts from this app reach the receiver.
    BroadcastHelper.registerReceiver(this, receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    // Gives listeners the stored result right away; getLastResult returns an empty Result when the
    // stored one is over a day old, and may give null when nothing is stored, which postResult
    // drops.
    final Result result = getLastResult();
    postResult(result, true);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // shutdown does not interrupt a test already running or drop queued ones; they still finish.
    executor.shutdown();
    try {
      unregisterReceiver(receiver);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Start-command path used by requestLineTest when the service was not running: the action name
    // travels in EXTRA_ACTION and the test parameters as copied extras.
    if (intent != null && intent.getStringExtra(EXTRA_ACTION) != null) {
      dispatchIntent(intent.getStringExtra(EXTRA_ACTION), intent);
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void stopPrevious() {
    // Pop semantics: the stored tag is read and reset to -1, so each stored tag is canceled at
    // most once from here.
    final int tagId = popupLastUncanceledTag();
    if (tagId != -1) {
      Bridge.INSTANCE.nativeTcpTestCancel(tagId);
    }
  }

  private void stopTcpTest() {
    // Cancels the newest tag this instance issued; before any run that is 1, which no run uses.
    Bridge.INSTANCE.nativeTcpTestCancel(runningTcpTag.get());
  }

  private void startTcpTest(@Nullable Bundle bundle) {
    if (bundle == null) {
      return;
    }
    // The three arrays are parallel: index i gives one line's id, host and port; missing, empty or
    // mismatched arrays end the request silently.
    final int[] ids = bundle.getIntArray("ids");
    final String[] hosts = bundle.getStringArray("hosts");
    final int[] ports = bundle.getIntArray("ports");
    // Timeout falls back to 3000 when the sender put none.
    final int timeout = bundle.getInt("timeout", 3000);
    if (ids == null || hosts == null || ports == null) {
      return;
    }
    if (ids.length == 0) {
      return;
    }
    if (ids.length != hosts.length || hosts.length != ports.length) {
      return;
    }
    // Builds a comma list of host:port pairs, e.g. hosts {a, b} with ports {80, 443} gives
    // ",a:80,b:443", and the leading comma is removed below to give "a:80,b:443".
    StringBuilder sb = new StringBuilder();
    final Map<String, Integer> host2IdMap = new HashMap<>();
    for (int i = 0; i < hosts.length; i++) {
      sb.append(",");
      sb.append(hosts[i]);
      sb.append(":");
      sb.append(ports[i]);
      // Keyed by host alone, so if two entries share a host the later id wins and results come
      // back only for that id.
      host2IdMap.put(hosts[i], ids[i]);
    }
    if (sb.length() > 0) {
      sb.deleteCharAt(0);
    }
    final String flag = sb.toString();
    // Cancels the stored tag from the caller's thread so a run holding the worker ends early and
    // this task can start.
    stopPrevious();
    executor.execute(() -> startTcpTest(host2IdMap, flag, timeout));
  }

  private void startTcpTest(
      @NonNull Map<String, Integer> host2IdMap, @NonNull String flag, int timeout) {
    // Runs again on the worker because the tag stored by a run that finished, or by an earlier
    // instance of the service, is still in preferences; this clears it before the new tag is
    // stored.
    stopPrevious();

    final Result mResult = new Result();
    this.runningResult = mResult;
    // Counts distinct hosts, which can be fewer than the ids that were sent.
    mResult.lineCount = host2IdMap.size();

    final Gson gson = new Gson();
    final int tagId = runningTcpTag.addAndGet(1); // build a tcp ping test tag id.
    // Persisted so the next start request can cancel this run through stopPrevious.
    setLastUncanceledTag(tagId);
    final long start = System.currentTimeMillis();
    final Bridge bridge = Bridge.INSTANCE;
    // Blocks until the native test is over, calling back once per host with a JSON PingResult.
    bridge.nativeTcpTest(flag, timeout, 20, tagId, true,
        resultJson -> {
          PingResult result = null;
          try {
            result = gson.fromJson(resultJson, PingResult.class);
          } catch (Throwable e) {
            e.printStackTrace();
          }
          // Unparseable or empty callbacks are dropped without touching the result.
          if (result == null) {
            return;
          }
          // Results for hosts outside this request are ignored.
          final Integer id = host2IdMap.get(result.host);
          if (id == null) {
            return;
          }
          // ErrType 0 records the host as available with its time, 1 or 2 excludes it, 3 marks it
          // canceled; any other value leaves it in no set.
          switch ((int) result.ErrType) {
            case 0: // ok.
              mResult.updateAvailable(id, result.time);
              break;
            case 1:
            case 2:
              mResult.updateExclude(id);
              break;
            case 3:
              mResult.updateCancel(id);
              break;
            default:
              break;
          }
        }); // sync call

    // Wall-clock duration of the whole blocking test.
    mResult.totalTime = System.currentTimeMillis() - start;
    // Merged before saving, so the stored result carries earlier verdicts forward.
    mResult.mergeLast(getLastResult());
    saveLastResult(mResult);
    // The tag is canceled here but stays stored in preferences until the next stopPrevious clears
    // it.
    bridge.nativeTcpTestCancel(tagId); // cancel tag

    // false marks this as a fresh result rather than one from storage.
    postResult(mResult, false);
  }

  private long getSaveTime() {
    return prefs().getLong("availableService.saveTime", 0);
  }

  private void setSaveTime(long time) {
    prefs().edit().putLong("availableService.saveTime", time).commit();
  }

  private boolean isLocalResultOutOfDate() {
    // A save time of 0, as when nothing was ever saved, always counts as out of date.
    return System.currentTimeMillis() - getSaveTime() > TimeUnit.DAYS.toMillis(1);
  }

  private void postResult(@Nullable Result result, boolean fromLocal) {
    if (result == null) {
      return;
    }
    Intent intent = new Intent(ACTION_QUALITY_TEST_RESULT);
    intent.putExtra(EXTRA_IS_FROM_CACHE, fromLocal);
    Gson gson = new Gson();
    intent.putExtra(EXTRA_RESULT, gson.toJson(result));
    BroadcastHelper.sendBroadcast(this, intent);
  }

  private void saveLastResult(@NonNull Result result) {
    // The save time moves only once the old one is stale, so the one-day window counts from the
    // first save in it: saves at hour 0 and hour 20 are both discarded after hour 24.
    if (isLocalResultOutOfDate()) {
      setSaveTime(System.currentTimeMillis()); // save the newest
    }
    Gson gson = new Gson();
    prefs().edit().putString("availableService.result", gson.toJson(result)).commit();
  }

  @NonNull
  private Result getLastResult() {
    if (isLocalResultOutOfDate()) {
      return new Result();
    }
    String source = prefs().getString("availableService.result", "");
    Gson gson = new Gson();
    try {
      // Gson yields null for the empty default string; the callers treat null as nothing to merge
      // or post.
      return gson.fromJson(source, Result.class);
    } catch (Throwable e) {
      return new Result();
    }
  }
  private void setLastUncanceledTag(int tagId) {
    prefs().edit().putInt("availableService.tcpTag", tagId).commit();
  }

  private int popupLastUncanceledTag() {
    final int v = prefs().getInt("availableService.tcpTag", -1);
    setLastUncanceledTag(-1);
    return v;
  }

  private SharedPreferences prefs() {
    return getSharedPreferences("testing_service", Context.MODE_PRIVATE);
  }

  /**
   * Collects lines, drops nulls and repeated ids, and sends them as parallel arrays; the first
   * occurrence of an id wins, so selected lines come before fastest and then all lines.
   */
  public static void requestLineTest(Context context) {
    final List<LineInfo> lines = getAllTestLine();
    List<Integer> ids = new ArrayList<>(lines.size());
    List<String> hosts = new ArrayList<>(lines.size());
    List<Integer> ports = new ArrayList<>(lines.size());
    for (LineInfo line : lines) {
      if (line == null) {
        continue;
      }
      if (ids.contains(line.id)) {
        continue;
      }
      ids.add(line.id);
      hosts.add(line.ipaddr);
      ports.add(line.detectPort);
    }
    final Intent intent =
        new Intent(ACTION_START_QUALITY_TEST)
            .putExtra("ids", toIntArray(ids))
            .putExtra("hosts", hosts.toArray(new String[0]))
            .putExtra("ports", toIntArray(ports))
            .putExtra("timeout", AppConfigManager.getInstance().getAppInfo().tcp_check_timeout);
    // A running service gets a broadcast; otherwise the service is started with the same extras,
    // which onStartCommand dispatches.
    if (!RunningStateUtils.isServiceRunning(context, AvailableService.class)) {
      context.startService(
          new Intent(context, AvailableService.class)
              .putExtra(EXTRA_ACTION, intent.getAction())
              .putExtras(intent)
          );
    } else {
      BroadcastHelper.sendBroadcast(context, intent);
    }
  }

  @NonNull
  private static int[] toIntArray(@NonNull Collection<? extends Number> collection) {
    final Object[] array = collection.toArray();
    final int[] result = new int[array.length];
    for (int i = 0; i < result.length; i++) {
      // A null element throws instead of being skipped.
      result[i] = ((Number) Objects.requireNonNull(array[i])).intValue();
    }
    return result;
  }

  public static void requestStopLineTest(Context context) {
    BroadcastHelper.sendBroadcastAction(context, ACTION_STOP_QUALITY_TEST);
  }

  public static void requestSendBackCache(Context context) {
    BroadcastHelper.sendBroadcastAction(context, ACTION_SEND_BACK_QUALITY_TEST);
  }

  public static void requestStopSSDnsTest(Context context){
    BroadcastHelper.sendBroadcastAction(context, ACTION_STOP_SS_DNS_TEST);
  }

  /**
   * The returned Closeable unregisters the receiver; callers must close it, or the receiver stays
   * registered on the given context.
   */
  public static Closeable receiveAvailableUpdates(Context context, TikAvailable availableFetcher) {
    final IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_QUALITY_TEST_RESULT);
    BroadcastReceiver receiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
              return;
            }
            if (ACTION_QUALITY_TEST_RESULT.equals(intent.getAction())) {
              try {
                final String resultStr = intent.getStringExtra(EXTRA_RESULT);
                if (TextUtils.isEmpty(resultStr)) {
                  return;
                }
                // A missing flag is treated as a cached result.
                final boolean isFromCache = intent.getBooleanExtra(EXTRA_IS_FROM_CACHE, true);
                final Gson gson = new Gson();
                final Result r = gson.fromJson(resultStr, Result.class);
                availableFetcher.updateLineQuality(r, isFromCache);
              } catch (Throwable e) {
                e.printStackTrace();
              }
            }
          }
        };
    BroadcastHelper.registerReceiver(context, receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    return () -> context.unregisterReceiver(receiver);
  }

  /**
   * Per-id outcome of a test run, serialized with Gson both for broadcast and for storage; the
   * update and merge methods lock on the instance.
   */
  public static class Result implements ILineQuality {
    @SerializedName("available")
    public final Set<Integer> availableLines = new HashSet<>();

    @SerializedName("exclude")
    public final Set<Integer> excludeLines = new HashSet<>();

    @SerializedName("cancel")
    public final Set<Integer> cancelLines = new HashSet<>();

    @SerializedName("httpExclude")
    public final Set<Integer> httpExcludeLines = new HashSet<>();

    @SerializedName("pingTime")
    public final Map<Integer, Integer> pingTime = new HashMap<>();

    @SerializedName("lineCount")
    public int lineCount = 0;

    @SerializedName("totalTime")
    public long totalTime = 0; // unit: millisecond

    public void updateAvailable(int id, long timeInMillSecond) {
      synchronized (this) {
        this.availableLines.add(id);
        this.pingTime.put(id, (int) timeInMillSecond);
      }
    }

    public void updateExclude(int id) {
      synchronized (this) {
        this.excludeLines.add(id);
      }
    }

    public void updateCancel(int id) {
      synchronized (this) {
        this.cancelLines.add(id);
      }
    }

    @Override
    public Set<Integer> getLastTestAllPremiumIds() {
      return null;
    }

    /**
     * Lets the previous result settle only the ids this run already reported. Example: this run
     * has available {1}, exclude {2}, cancel {3}; source has available {3, 4}, exclude {1}.
     * Candidates are {1, 2, 3}; available becomes {1, 3}, exclude stays {2}, cancel becomes empty,
     * and id 4 is ignored as it is not a candidate.
     */
    public void mergeLast(@Nullable Result source) {
      if (source == null) {
        return;
      }
      synchronized (this) {
        final Set<Integer> candidates = new HashSet<>(this.availableLines);
        candidates.addAll(this.excludeLines);
        candidates.addAll(this.cancelLines);

        final Set<Integer> addAvailable = new HashSet<>(source.availableLines);
        addAvailable.removeAll(this.excludeLines);
        addAvailable.retainAll(candidates);
        this.availableLines.addAll(addAvailable);

        final Set<Integer> addExclude = new HashSet<>(source.excludeLines);
        addExclude.removeAll(this.availableLines);
        addExclude.retainAll(candidates);
        this.excludeLines.addAll(addExclude);

        final Set<Integer> addCancel = new HashSet<>(candidates);
        addCancel.removeAll(this.availableLines);
        addCancel.removeAll(this.excludeLines);
        // Cancel is rebuilt from scratch: candidates that ended up neither available nor excluded.
        this.cancelLines.clear();
        this.cancelLines.addAll(addCancel);

        // HTTP exclusions are carried over whole, not limited to candidates.
        this.httpExcludeLines.addAll(source.httpExcludeLines);

        // merge ping time
        this.pingTime.putAll(source.pingTime);
        Iterator<Map.Entry<Integer, Integer>> iter = this.pingTime.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<Integer, Integer> i = iter.next();
          if (!this.availableLines.contains(i.getKey())) {
            iter.remove();
          }
        }
      }
    }

    @Override
    public Set<Integer> getAllAvailableLine() {
      // These getters return the live sets, not copies.
      return availableLines;
    }

    @Override
    public Set<Integer> getAllCanceledLine() {
      return cancelLines;
    }

    @Override
    public Set<Integer> getAllExcludeLine() {
      return excludeLines;
    }

    @Override
    public Set<Integer> getAllHttpExcludeLine() {
      return httpExcludeLines;
    }

    @Override
    public Long getPingTime(int id) {
      final Integer v = pingTime.get(id);
      return v == null ? null : v.longValue();
    }

    @Override
    public Long getRealtimePingTime(int id) {
      return getPingTime(id);
    }

    @Override
    public Set<Integer> getReleaseAvailable() {
      // Lines that passed TCP but are HTTP-excluded are dropped from the released set and added to
      // the released exclusions below.
      Set<Integer> result = new HashSet<>(availableLines);
      result.removeAll(httpExcludeLines);
      return result;
    }

    @Override
    public Set<Integer> getReleaseExclude() {
      Set<Integer> result = new HashSet<>(excludeLines);
      result.addAll(httpExcludeLines);
      return result;
    }

    @Override
    public int getTotalLine() {
      return lineCount;
    }

    @Override
    public long getTotalTime() {
      return totalTime;
    }

    /**
     * Copies every collection under the lock so the caller gets a result the running test will not
     * change.
     */
    public Result takeSnapshot() {
      synchronized (this) {
        Result result = new Result();
        result.availableLines.addAll(this.availableLines);
        result.excludeLines.addAll(this.excludeLines);
        result.cancelLines.addAll(this.cancelLines);
        result.httpExcludeLines.addAll(this.httpExcludeLines);
        result.pingTime.putAll(this.pingTime);
        result.lineCount = this.lineCount;
        result.totalTime = this.totalTime;
        return result;
      }
    }
  }

  /**
   * Shape of each JSON callback from nativeTcpTest; only host, time and ErrType are read.
   */
  private static class PingResult {
    @SerializedName("host")
    public String host;

    @SerializedName("time")
    public long time;

    @SerializedName("loss")
    public long loss;

    // 0: ok
    // 1, 2: error
    // 3: cancel
    @SerializedName("ErrType")
    public long ErrType;

    @SerializedName("port")
    public long port;
  }

  /**
   * Concatenates selected, fastest and all lines in that order and may contain duplicates, which
   * requestLineTest removes by id.
   */
  public static List<LineInfo> getAllTestLine() {
    List<LineInfo> lines = new ArrayList<>();
    List<LineInfo> first = LineManager.getInstance().getSelectedLines();
    if (first != null) {
      lines.addAll(first);
    }
    List<LineInfo> second = LineManager.getInstance().getFastestLines();
    if (second != null) {
      lines.addAll(second);
    }
    List<LineInfo> third = LineManager.getInstance().getAllLines();
    if (third != null) {
      lines.addAll(third);
    }
    return lines;
  }
}
