/*
 * Measures whether DNS lookups sent through the Shadowsocks VPN's local SOCKS port succeed, and
 * keeps a per-server record of how often UDP DNS worked. updateConfig stores the config and a
 * fresh connection token. scheduleIfEnabled then starts timed TCP and UDP probe tasks on a pool
 * executor, and a delayed evaluation reports the outcome, records a success or failure under the
 * server's MD5 hash in preferences, and may restart the VPN's DNS. shouldUseBenchmarkDns reads
 * those records later. A CancellationSignal plus the token let reset, stop, cancel or a newer
 * schedule stop probes that are still running, while the static runBenchmark runs a separate
 * blocking quality test.
 */
package com.melnovio.common.connect;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.executor.ExecutorCenter;
import app.executor.TaskPoster;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.excutor.pool.PoolExecutor;
import com.tordevio.storage.StorageManager;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.database.SsConfig;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.vpn.ShadowsocksVpnController;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.utils.ThreadUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xbill.DNS.QuickLookup;

public class DnsBenchmark {


    /**
     * Preferences key for the serialized per-server records written by saveBenchmarks and read by
     * loadBenchmarks.
     */
    private static final String hitTestKey = "ss_dns_hit_test";
    private final ShadowsocksVpnController vpn;
    /**
     * Signal of the probe round now in flight; it is read and swapped under the instance lock, and
     * isTokenValid compares probe signals against it so older rounds stop themselves.
     */
    private CancellationSignal currentSignal;

    private SsConfig config = null;
    /**
     * Regenerated as a random UUID by updateConfig and set to null by reset and stop; probes
     * capture it at schedule time, so a config change or stop invalidates them.
     */
    private String connectionToken;

    /**
     * Wall-clock time of the last accepted scheduleTest call, used for its 3-second throttle.
     */
    private long lastScheduleTime = 0;

    public DnsBenchmark(ShadowsocksVpnController vpn) {
        this.vpn = vpn;
    }

    public void reset() {
        // Passing true also clears the connection token, so probes already past the cancel check
        // still fail isTokenValid.
        cancelSignal(true);
    }

    public void cancel() {
        cancelCurrent();
    }

    /**
     * Builds the probe target from the VPN's local port and the stored test DNS server, then
     * blocks in runBenchmark until its probes finish or time out.
     */
    public BenchmarkResult benchmark(CancellationSignal executionToken, String lookupDomain) {
        InetSocketAddress mServer = new InetSocketAddress("127.0.0.1", vpn.getLocalPort());
        String dns_ip = StorageManager.getDefaultStorage().getString("test-dns-ip", Constants.Default.CLOUDFLARE_DNS);
        int dns_port = StorageManager.getDefaultStorage().getInt("test-dns-port", Constants.Default.CLOUDFLARE_DNS_PORT);

        try {
            // Used only to validate the stored pair; for example a port outside 0–65535 makes the
            // constructor throw, and the Cloudflare defaults are used instead.
            new InetSocketAddress(dns_ip, dns_port);

        } catch (Throwable t) {
            dns_ip = Constants.Default.CLOUDFLARE_DNS;
            dns_port = Constants.Default.CLOUDFLARE_DNS_PORT;
        }
        return
                DnsBenchmark.runBenchmark(
                        executionToken, mServer,
                        lookupDomain,
                        dns_ip, dns_port
                );
    }

    @NonNull
    public List<InetAddress> resolve(final String hostname) throws UnknownHostException {
        // IPv4 literals skip the lookup entirely and resolve to a single address.
        if (IpUtils.isValidIpv4(hostname)) {
            return Collections.singletonList(InetAddress.getByName(hostname));
        }
        InetSocketAddress mServer = new InetSocketAddress("127.0.0.1", vpn.getLocalPort());
        String dns_ip = QuickLookup.getDefaultDnsServer();
        int dns_port = 53;
        String result = null;
        try {
            // Queries the system's default DNS server on port 53, tunnelled through the VPN's
            // local port; the returned string is then resolved by InetAddress.getAllByName.
            result = QuickLookup.udp(mServer, dns_ip, dns_port, hostname);
            if (TextUtils.isEmpty(result)) {
                throw new Exception("empty");
            }
            return Arrays.asList(InetAddress.getAllByName(result));
        } catch (Exception e) {
            // Any failure, including an empty answer, is reported as UnknownHostException for the
            // original hostname rather than its cause.
            throw new UnknownHostException(hostname);
        }
    }

    private void cancelCurrent() {
        cancelSignal(false);
    }

    /**
     * The signal is taken and cleared under the lock, and cancelled outside it; cancelling runs
     * the listener set by scheduleBenchmark, which stops that round's probes and evaluation.
     * Exceptions from cancel are ignored.
     */
    private void cancelSignal(boolean cancelToken) {
        if (cancelToken) {
            this.connectionToken = null;
        }
        CancellationSignal signal = null;
        synchronized (this) {
            signal = this.currentSignal;
            this.currentSignal = null;
        }
        if (null != signal) {
            try {
                signal.cancel();
            } catch (final Exception e) {
            }
        }
    }

    public void updateConfig(SsConfig config) {
        this.connectionToken = UUID.randomUUID().toString();
        this.config = config;
    }

    /**
     * Returns true only when auto switch is on, UDP DNS is enabled, and a stored record exists for
     * this server with fewer than half of its checks successful; for example 1 success out of 3
     * gives 0.33 and returns true.
     */
    public boolean shouldUseBenchmarkDns(final SsConfig config) {
        final boolean autoSwitch = AppConfigManager.getInstance().getAppInfo().ss_dns_auto_switch;
        if (!autoSwitch) return false;
        if (config == null) return false;
        if (!config.isUdpdns()) return false;

        // The server field is preferred and host is the fallback; the chosen value is hashed
        // exactly as recordResult hashes its hostname so the keys match.
        String malformedSsServer = config.server;
        if (TextUtils.isEmpty(malformedSsServer)) {
            malformedSsServer = config.host;
            if (TextUtils.isEmpty(malformedSsServer)) return false;
        }


        try {
            final String md5 = md5Hex(malformedSsServer);
            if (TextUtils.isEmpty(md5)) return false;
            final Map<String, Benchmark> allBenchmarks = loadBenchmarks();
            if (allBenchmarks.isEmpty()) return false;
            final Benchmark benchmark = allBenchmarks.get(md5);
            if (benchmark == null) return false;
            return benchmark.isUnreliable();
        } catch (final Exception ignored) {
            ignored.printStackTrace();
        }
        return false;
    }

    public void scheduleIfEnabled() {
        final boolean autoSwitch = AppConfigManager.getInstance().getAppInfo().ss_dns_auto_switch;
        if (!autoSwitch) {
            return;
        }
        scheduleTest();
    }

    private void scheduleTest() {
        // The config is read once into a local; it returns early when there is no config, no
        // server or host, or no DNS IP.
        final SsConfig c = this.config;
        if (null == c) {
            return;
        }
        String host = "";
        if (!TextUtils.isEmpty(c.server)) {
            host = c.server;
        } else {
            host = c.host;
        }
        if (TextUtils.isEmpty(host)) {
            return;
        }

        final int port = this.config.localPort;
        final String dnsIp = this.config.getDnsIp();
        final int dnsPort = this.config.getDnsPort();

        if (TextUtils.isEmpty(dnsIp)) {
            return;
        }

        // Throttle: a call at 3500 ms after one accepted at 1000 ms is 2500 ms apart, under 3000,
        // so it is dropped without touching the running round.
        if ((System.currentTimeMillis() - this.lastScheduleTime) < TimeUnit.SECONDS.toMillis(3)) {
            //too fast
            System.err.println("schedule too fast");
            return;
        }
        this.lastScheduleTime = System.currentTimeMillis();

        // The new signal replaces the old one only after cancelCurrent has cancelled the previous
        // round, so at most one round's signal is current at a time.
        final CancellationSignal signal = new CancellationSignal();
        cancelCurrent();
        synchronized (this) {
            this.currentSignal = signal;
        }
        // Token and signal are captured now; later checks compare them against the fields to
        // detect a newer round, a config change or a stop.
        final String token = this.connectionToken;
        final SocketAddress socks = new InetSocketAddress("127.0.0.1", port);
        final boolean ok = this.scheduleBenchmark(signal, token, host, socks, dnsIp, dnsPort);
        if (!ok) {
            this.scheduleFallback(signal, token, host, socks, dnsIp, dnsPort);
        }
    }

    /**
     * Starts 5 TCP probes at 0, 500, 1000, 1500 and 2000 ms and 5 UDP probes at 0, 100, 200, 300
     * and 400 ms, then evaluates at 10 s. Cancelling the signal cancels both the evaluation and
     * the probes.
     */
    private boolean scheduleBenchmark(final CancellationSignal signal, final String token, final String hostname, SocketAddress socks, String dnsIp, int dnsPort) {
        // Sets a shared static lookup timeout, which also affects every other QuickLookup call in
        // the process.
        QuickLookup.DEFAULT_TIMEOUT_SEC = 5;
        PoolExecutor executor = ThreadUtils.getExecutor("computation");
        List<DelayedTask<String>> tcpTasks = new ArrayList<>();
        List<DelayedTask<String>> udpTasks = new ArrayList<>();

        int count = 5;
        int interval = 500;

        for (int i = 0; i < count; i++) {
            final int index = i * interval;

            tcpTasks.add(

                    DelayedTask.start(executor,
                            index,
                            () -> {
                                // The task list is handed to tcpCheck so the first TCP success can
                                // cancel the TCP probes still waiting.
                                return tcpCheck(signal, token, socks, dnsIp, dnsPort, tcpTasks);
                            })

            );
        }

        int count2 = 5;
        int interval2 = 100;


        for (int i = 0; i < count2; i++) {
            final int index = i * interval2;
            udpTasks.add(

                    DelayedTask.start(executor,
                            index,
                            () -> {
                                return udpCheck(signal, token, socks, dnsIp, dnsPort);
                            })

            );
        }


        Future<?> future = executor.submitDelayed(


                () -> {
                    evaluateAuto(signal, token, tcpTasks, udpTasks, hostname);
                }, TimeUnit.SECONDS.toMillis(10)
        );

        signal.setOnCancelListener(
                () -> {
                    cancelProbes(future, tcpTasks, udpTasks);
                }
        );


        return true;
    }


    private Map<String, Benchmark> loadBenchmarks() {
        return parseBenchmarks((String) PrefsUtils.get(hitTestKey, ""));
    }


    /**
     * Alternative path: after 2 s, runs UDP checks sequentially on the main poster instead of in
     * parallel on the pool.
     */
    private boolean scheduleFallback(final CancellationSignal signal, final String currentToken, final String hostname, SocketAddress socks, String dnsIp, int dnsPort) {
        TaskPoster.postRunnableDelayed(() -> udpSequence(signal, socks, dnsIp, dnsPort, currentToken, hostname), 2000L);
        return true;
    }


    /**
     * Runs up to 5 UDP lookups one after another, stopping early after 3 successes or once the
     * round is no longer valid. 3 successes give 3/5 = 0.6, above 0.5, so the result is recorded
     * as a success. Zero successes restart the VPN's DNS.
     */
    private void udpSequence(CancellationSignal signal, SocketAddress socks, String dnsIp, int dnsPort, String token, String hostname) {
        if (signal.isCanceled()) return;
        int succ = 0;
        int count = 5;
        for (int i = 0; i < count; i++) {
            boolean ok = false;
            try {
                final String result = QuickLookup.udp(socks, dnsIp, dnsPort, "www.google.com");
                if (!TextUtils.isEmpty(result)) {
                    ok = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Checked after each attempt, so a stale round stops without recording more attempts;
            // its result is still reported and recorded below.
            if (!isTokenValid(signal, token)) break;
            if (ok) {
                succ++;
            }
            if (succ >= 3) {
                break;
            }

        }
        reportBenchmark(hostname, "dns_benchmark_mode_auto", 0, succ);

        recordResult(hostname, (succ / (count * 1.0)) > 0.5);

        if (succ == 0) {
            vpn.restartDnsIfConnected();
        }
    }


    /**
     * Valid only while the signal is non-null and not cancelled, is still the current signal, and
     * the connection token has not changed since scheduling.
     */
    private boolean isTokenValid(CancellationSignal signal, String currentToken) {
        return !(null == signal || signal.isCanceled()) && signal == this.currentSignal && TextUtils.equals(currentToken, this.connectionToken);
    }

    /**
     * Throws through checkToken if the round is stale, so that task finishes with an error instead
     * of a result. A non-empty answer cancels the TCP probes that have not yet run, since one TCP
     * success is enough.
     */
    private String tcpCheck(CancellationSignal signal, String currentToken, SocketAddress socks, String dnsIp, int dnsPort, List<DelayedTask<String>> tasks) throws Throwable {
        checkToken(signal, currentToken);
        String res = QuickLookup.tcp(socks, dnsIp, dnsPort, "www.google.com");
        if (!TextUtils.isEmpty(res)) {
            DelayedTask.cancelAll(tasks);
        }
        return res;
    }

    private String udpCheck(CancellationSignal signal, String currentToken, SocketAddress socks, String dnsIp, int dnsPort) throws Throwable {
        checkToken(signal, currentToken);
        String res = QuickLookup.udp(socks, dnsIp, dnsPort, "www.google.com");
        return res;
    }

    /**
     * Runs 10 s after scheduling. TCP success shows that DNS works at all; only then is the UDP
     * success ratio recorded. A stale round throws here and records nothing.
     */
    private void evaluateAuto(CancellationSignal signal, String currentToken, List<DelayedTask<String>> tcpTasks, List<DelayedTask<String>> udpTasks, String hostname) {
        checkToken(signal, currentToken);

        // Stops any probe still pending or running before results are read, so the lists below
        // hold only finished outcomes.
        DelayedTask.cancelAll(tcpTasks);
        DelayedTask.cancelAll(udpTasks);
        ThreadUtils.initOverwrite();

        String result = DelayedTask.firstSuccess(tcpTasks);
        List<String> udpResults = DelayedTask.collectSuccesses(udpTasks);
        List<Throwable> udpErrors = DelayedTask.collectErrors(udpTasks);

        for (Iterator<String> iterator = udpResults.iterator(); iterator.hasNext(); ) {

            // Empty answers count as failures even when the lookup did not throw.
            if (TextUtils.isEmpty(iterator.next())) {
                iterator.remove();
            }

        }

        boolean isDnsOk = !TextUtils.isEmpty(result);
        int udpSuccessCount = udpResults.size();

        reportBenchmark(hostname, "dns_benchmark_mode_auto", isDnsOk ? 1 : 0, udpSuccessCount);

        // Without any TCP success the UDP numbers are only reported, not recorded, and DNS is not
        // restarted.
        if (!isDnsOk) return;

        final boolean isEmpty = udpResults.isEmpty();
        // Divides by the number of UDP tasks, 5, so 3 or more non-empty answers give a ratio above
        // 0.5, for example 3/5 = 0.6.
        final double udpSuccessRatio = udpSuccessCount / (udpTasks.size() * 1.0);


        recordResult(hostname, udpSuccessRatio > 0.5);

        // No UDP answer at all while TCP worked leads to a DNS restart on the VPN.
        if (isEmpty) {
            vpn.restartDnsIfConnected();
        }
    }

    /**
     * Cancel listener for a scheduled round: cancels the pending evaluation unless it already
     * finished, then every probe task.
     */
    private static void cancelProbes(Future<?> future, List<DelayedTask<String>> tcpTasks, List<DelayedTask<String>> udpTasks) {
        if (!future.isCancelled() && !future.isDone()) {
            future.cancel(true);
        }

        DelayedTask.cancelAll(tcpTasks);
        DelayedTask.cancelAll(udpTasks);
        ThreadUtils.initOverwrite();

    }


    /**
     * Runnable that runs a supplier once on a pool, keeping either its result with done set to
     * true, or the Throwable it threw. A task cancelled before running has neither, so it counts
     * as neither success nor error.
     */
    private static class DelayedTask<T> implements Runnable {
        private final ThrowingSupplier<T> impl;
        private T result;
        private Throwable error;
        private boolean done = false;

        private Future<?> future;

        public DelayedTask(ThrowingSupplier<T> impl) {
            this.impl = impl;
        }

        public static <T> List<T> collectSuccesses(Iterable<DelayedTask<T>> tasks) {
            List<T> list = new ArrayList<>();
            for (DelayedTask<T> task : tasks) {
                if (task.isSuccess()) {
                    list.add(task.getResult());
                }
            }
            return list;
        }

        public static List<Throwable> collectErrors(Iterable<? extends DelayedTask<?>> tasks) {
            List<Throwable> list = new ArrayList<>();
            for (DelayedTask<?> task : tasks) {
                final Throwable error = task.getError();
                if (error != null) {
                    list.add(error);
                }
            }
            return list;
        }

        /**
         * Returns the result of the first successful task in list order, or null when none
         * succeeded.
         */
        public static <T> T firstSuccess(Iterable<DelayedTask<T>> tasks) {
            for (DelayedTask<T> task : tasks) {
                if (task.isSuccess()) {
                    return task.getResult();
                }
            }
            return null;
        }


        public static <T> void cancelAll(Iterable<DelayedTask<T>> tasks) {
            for (DelayedTask<T> task : tasks) {
                task.cancel();
            }
        }


        public static <T> DelayedTask<T> start(PoolExecutor executor, int delay, ThrowingSupplier<T> impl) {
            return new DelayedTask<>(impl).schedule(executor, delay);
        }

        public DelayedTask<T> setFuture(Future<?> future) {
            this.future = future;
            return this;
        }

        public Throwable getError() {
            return error;
        }

        public T getResult() {
            return result;
        }

        /**
         * Cancels and interrupts the task's future unless it has already finished or been
         * cancelled; a task without a future is left alone.
         */
        public void cancel() {
            if (this.future != null && !this.future.isDone() && !this.future.isCancelled()) {
                this.future.cancel(true);
            }
        }


        public boolean isSuccess() {
            // throws Throwable 的方法，不会执行两次run，所以 done 和 error不会共存
            return getError() == null && done;
        }

        /**
         * The delay is in milliseconds, as the callers pass millisecond values.
         */
        public DelayedTask<T> schedule(PoolExecutor executor, long delay) {
            return this.setFuture(executor.submitDelayed(this, delay));
        }

        @Override
        public void run() {
            try {
                result = impl.call();
                done = true;
            } catch (Throwable e) {
                error = e;
            }
        }
    }

    interface ThrowingSupplier<T> {
        T call() throws Throwable;
    }

    private void checkToken(CancellationSignal signal, String currentToken) throws RuntimeException {
        if (
                !isTokenValid(signal, currentToken)
        )
            throw new RuntimeException("token invalid");
    }


    /**
     * Loads all records, updates the one keyed by the hostname's MD5 and writes everything back.
     * On a success an unreliable record is first reset to 0/1, so 1 success out of 3 becomes 1/2
     * after this call.
     */
    private void recordResult(final String hostname, boolean success) {
        try {
            final String md5 = md5Hex(hostname);
            if (TextUtils.isEmpty(hostname)) return;

            final Map<String, Benchmark> map = loadBenchmarks();
            Benchmark benchmark = map.get(md5);
            if (benchmark == null) {
                benchmark = new Benchmark(md5);
            }

            if (success) {
                benchmark.resetIfUnreliable();
            }
            benchmark.total += 1;
            if (success) {
                benchmark.successes += 1;
            }
            map.put(md5, benchmark);
            saveBenchmarks(map);


        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    private Map<String, Benchmark> parseBenchmarks(String content) {
        Map<String, Benchmark> map = new HashMap<>();
        if (TextUtils.isEmpty(content)) return map;
        final Pattern compile = Pattern.compile("@(.+?):(.+?)/(.+?)#");
        final Matcher matcher = compile.matcher(content);


        while (matcher.find()) {
            String id = matcher.group(1);
            String success = matcher.group(2);
            String total = matcher.group(3);
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(total)) continue;
            try {
                Benchmark benchmark = new Benchmark(id);
                benchmark.successes = TextUtils.isEmpty(success) ? 0 : Long.parseLong(success);
                benchmark.total = TextUtils.isEmpty(total) ? 0 : Long.parseLong(total);
                // Records with total 0 or with successes equal to total are dropped, so only
                // records with at least one failure are kept.
                if (isEligible(benchmark)) continue;
                map.put(id, benchmark);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return map;
    }


    /**
     * Writes each record back in the format that parseBenchmarks reads, skipping empty keys and
     * null values.
     */
    private void saveBenchmarks(Map<String, Benchmark> map) {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, Benchmark> entry : map.entrySet()) {
            if (TextUtils.isEmpty(entry.getKey())) continue;
            if (entry.getValue() == null) continue;

            String id = entry.getKey();
            long success = entry.getValue().successes;
            long total = entry.getValue().total;

            sb.append("@").append(id).append(":").append(success).append("/").append(total).append("#");
        }

        PrefsUtils.put(hitTestKey, sb.toString());

    }


    private boolean isEligible(final Benchmark benchmark) {
        return !(
                benchmark != null && (benchmark.total != 0 && benchmark.total != benchmark.successes)
        );
    }


    /**
     * Lowercase hex MD5 of the UTF-8 bytes: 16 bytes give 32 characters. Each byte is masked to
     * 0–255 and left-padded, so 0x0a becomes "0a". Empty input gives "".
     */
    private String md5Hex(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(value.getBytes(StandardCharsets.UTF_8));
            byte[] digestBytes = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : digestBytes) {
                int i = b & 0xff;
                String s = Integer.toHexString(i);

                while (s.length() < 2) {
                    s = "0" + s;
                }

                builder.append(s);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

    }


    public void stop() {
        cancelSignal(true);
    }

    private static class Benchmark {
        private static final double THRESHOLD = .5;
        public final String id;
        public long successes;
        public long total;

        public Benchmark(String id) {
            this.id = id;
        }

        /**
         * Unreliable means at least one check is recorded and under half succeeded: 2 of 4 gives
         * 0.5 and is not unreliable, while 1 of 3 is.
         */
        public boolean isUnreliable() {
            return total != 0 && (1.0 * successes / total) < THRESHOLD;
        }

        /**
         * Resets to 0 successes out of 1, so a single following success gives 1/2, which is no
         * longer unreliable.
         */
        public void resetIfUnreliable() {
            if (isUnreliable()) {
                total = 1;
                successes = 0;
            }
        }

        @Override
        @NonNull
        public String toString() {
            return "Benchmark{" +
                    "id='" + id + '\'' +
                    ", success=" + successes +
                    ", total=" + total +
                    '}';
        }
    }

    /**
     * Outcome of runBenchmark; latencies holds absolute completion times per UDP probe, with 0
     * meaning no answer, until computeStats turns them into counts and averages.
     */
    public static class BenchmarkResult {
        public long startTime;
        public long firstSuccessTime = -1;
        public long firstSuccessLatency = -1;

        public long[] latencies;

        public int status = -1;
        public int successCount = -1;
        public long averageLatency = -1;

        /**
         * Synchronized because probe tasks on several pool threads add answers concurrently.
         */
        public final List<String> hits = Collections.synchronizedList(new ArrayList<>());

        /**
         * With startTime 1000 and latencies [1200, 0, 1400, 0, 0], count is 2, total 200 + 400 =
         * 600 and averageLatency is 300. Status is 1 only when some TCP probe answered.
         */
        private void computeStats() {
            int count = 0;
            long total = 0;
            for (long latency : latencies) {
                if (latency > 0) {
                    count++;
                    total = total + (latency - startTime);
                }
            }
            this.successCount = count;
            this.averageLatency = count > 0 ? total / count : -1;
            this.firstSuccessLatency = this.firstSuccessTime > 0 ? this.firstSuccessTime - this.startTime : -1;
            this.status = ((this.firstSuccessTime > 0) ? 1 : 0);


            // Iterating a synchronized list needs a manual lock on it; empty answers are removed.
            synchronized (this.hits) {
                Iterator<String> iterator = this.hits.iterator();
                while (iterator.hasNext()) {
                    String hit = iterator.next();
                    if (TextUtils.isEmpty(hit)) {
                        iterator.remove();
                    }
                }
            }

        }

    }


    /**
     * Sends one DNS benchmark event; reporting failures are printed and otherwise ignored.
     */
    public static void reportBenchmark(String server, String type, int tcpPassed, int udpPassed) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("benchmark_server", server);
            bundle.putString("benchmark_type", type);
            bundle.putInt("benchmark_udp_passed", udpPassed);
            bundle.putInt("benchmark_tcp_passed", tcpPassed);
            ReportManager.getInstance().getTestBuilder().reportDnsBenchmark(bundle);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private static void awaitAndCollect(CountDownLatch latch, List<DelayedTask<String>> tcpTasks, List<DelayedTask<String>> udpTasks) {


        try {
            // Waits up to 5 s, or less if the TCP success and all 5 UDP successes have counted the
            // latch down.
            latch.await(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cancels all probes after the wait so that none keep running past the timeout.
        DelayedTask.cancelAll(tcpTasks);
        DelayedTask.cancelAll(udpTasks);

        ThreadUtils.initOverwrite();

        String result = DelayedTask.firstSuccess(tcpTasks);
        List<String> udpResults = DelayedTask.collectSuccesses(udpTasks);
        List<Throwable> udpErrors = DelayedTask.collectErrors(udpTasks);

        for (Iterator<String> iterator = udpResults.iterator(); iterator.hasNext(); ) {

            if (TextUtils.isEmpty(iterator.next())) {
                iterator.remove();
            }

        }
    }

    /**
     * On a non-empty answer, stores the completion time at this probe's index, keeps the answer
     * and counts the latch down once for this probe.
     */
    private static String udpProbe(SocketAddress bridge, String dnsIp, int dnsPort, BenchmarkResult res, int resultIndex, CountDownLatch latch) throws Throwable {
        final String l = QuickLookup.udp(bridge, dnsIp, dnsPort, "www.google.com");
        if (!TextUtils.isEmpty(l)) {
            res.latencies[resultIndex] = System.currentTimeMillis();
            res.hits.add(l);
            latch.countDown();
        }
        return l;
    }

    static String recordTcpHit(SocketAddress bridge, String dnsIp, int dnsPort, String target, List<DelayedTask<String>> tcpTasks, BenchmarkResult res, CountDownLatch latch) throws Throwable {
        final String s1 = QuickLookup.tcp(bridge, dnsIp, dnsPort, target);
        if (!TextUtils.isEmpty(s1)) {

            DelayedTask.cancelAll(tcpTasks);

            res.hits.add(s1);
            // Locking on the result lets only the first TCP success set firstSuccessTime and count
            // the latch down, so TCP adds at most one count of the 6.
            synchronized (res) {
                if (res.firstSuccessTime <= 0) {
                    res.firstSuccessTime = System.currentTimeMillis();
                    latch.countDown();
                }
            }
        }
        return s1;
    }

    /**
     * Blocks the caller until the probes finish or about 5 s pass, then computes the statistics,
     * reports them and returns them. Cancelling executionToken cancels the collector and every
     * probe.
     */
    public static BenchmarkResult runBenchmark(
            final CancellationSignal executionToken,
            final SocketAddress bridge,
            final String target,
            final String dnsIp,
            final int dnsPort
    ) {

        QuickLookup.DEFAULT_TIMEOUT_SEC = 5;
        final BoostInfo c = VpnManager.getInstance().getSession2().getBoostInfo();
        final String host = c == null ? null : c.server;
        PoolExecutor executor = ExecutorCenter.getInstance().getExecutor("computation");
        final List<DelayedTask<String>> tcpTasks = new ArrayList<>();
        final List<DelayedTask<String>> udpTasks = new ArrayList<>();

        BenchmarkResult res = new DnsBenchmark.BenchmarkResult();
        res.startTime = System.currentTimeMillis();
        res.latencies = new long[5];
        Arrays.fill(res.latencies, 0);

        // 6 counts: one for the first TCP success plus one for each of the 5 UDP probes, so the
        // latch opens early only when every check has succeeded.
        int latchSize = 6;
        CountDownLatch latch = new CountDownLatch(latchSize);

        for (int i = 0; i < 5; i++) {
            tcpTasks.add(DelayedTask.start(executor,
                    0,
                    () -> {
                        return recordTcpHit(bridge, dnsIp, dnsPort, target, tcpTasks, res, latch);
                    })
            );
        }

        for (int i = 0; i < 5; i++) {
            final int resultIndex = i;
            udpTasks.add(DelayedTask.start(
                    executor,
                    0,
                    () -> {
                        return udpProbe(bridge, dnsIp, dnsPort, res, resultIndex, latch);
                    })
            );
        }
        final Future<?> future = executor.submitDelayed(
                () -> {
                    awaitAndCollect(latch, tcpTasks, udpTasks);
                }, 0
        );
        // The listener also fires when the token is already cancelled, which cancels this run at
        // once.
        executionToken.setOnCancelListener(
                () -> {
                    cancelAll(future, tcpTasks, udpTasks);
                });
        try {
            // Waits for the collector; cancellation or interruption is printed, and statistics are
            // still computed from whatever probes finished.
            future.get();
        } catch (ExecutionException | InterruptedException | CancellationException e) {
            e.printStackTrace();
        }

        res.computeStats();
        // 1 是否可以成功抓取DNS数据
        //2 udp成功率
        reportBenchmark(host == null ? "" : host, "dns_benchmark_mode_quality", res.status, res.successCount);
        return res;
    }

    private static void cancelAll(Future<?> future, List<DelayedTask<String>> tcpTasks, List<DelayedTask<String>> udpTasks) {
        future.cancel(true);
        DelayedTask.cancelAll(tcpTasks);
        DelayedTask.cancelAll(udpTasks);
        ThreadUtils.initOverwrite();
    }
}
