/*
 * Runs the system ping command against one address and reads the loss and average time from its
 * summary. The run checks the canceled flag both before and after the blocking ping, so a task
 * canceled mid-run reports no result, only onCancel when it has a callback. Without a callback,
 * the result updates the line's stored ping and a PingEvent lets PingManager count its group down.
 */
package com.melnovio.common.line.ping;

import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.entity.LineInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * Pings one address with the system ping command. A line's result goes to LineManager and a
 * PingEvent for its group; a task with a callback hands the result to the callback instead.
 */
public class PingTask implements Runnable {
    /**
     * Captures the percentage, decimals included, from a line such as "33.3% packet loss".
     */
    private static final Pattern LOSS = Pattern.compile("([0-9.]+)% packet loss");
    /**
     * Matches the min/avg/max triple, e.g. "= 10.1/12.4/15.0"; group 2 is the average.
     */
    private static final Pattern RTT = Pattern.compile("= ([0-9.]+)/([0-9.]+)/([0-9.]+)");

    public interface Callback {
        void onCancel();

        void onResult(PingBean obj);
    }

    private final String address;
    @Nullable
    private final LineInfo lineInfo;
    private final String groupName;
    private final int count;
    private final int timeoutSeconds;
    private final float intervalSeconds;
    @Nullable
    private final Callback callback;
    private volatile boolean canceled;

    public PingTask(String address, @Nullable LineInfo lineInfo, String groupName) {
        // Defaults: 3 packets, a 3 second deadline for the whole run, 0.2 seconds between packets.
        this(address, lineInfo, groupName, 3, 3, 0.2f, null);
    }

    public PingTask(String address, @Nullable LineInfo lineInfo, String groupName, int count, int timeoutSeconds,
                    float intervalSeconds, @Nullable Callback callback) {
        this.address = address;
        this.lineInfo = lineInfo;
        this.groupName = groupName;
        this.count = count;
        this.timeoutSeconds = timeoutSeconds;
        this.intervalSeconds = intervalSeconds;
        this.callback = callback;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    @Override
    public void run() {
        if (canceled) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        PingBean bean = ping();
        if (canceled) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        if (callback != null) {
            callback.onResult(bean);
            return;
        }
        if (lineInfo != null) {
            LineManager.getInstance().updatePing(lineInfo.id, bean);
        }
        // Posted even for a failed ping, so the group's remaining count still reaches zero and its
        // callback fires.
        EventBus.getDefault().post(new PingEvent(groupName, lineInfo, bean.isSuccess()));
    }

    private PingBean ping() {
        String ip = address;
        // Starting at 100 percent loss and zero time makes a failed lookup or process start come
        // out as an unsuccessful bean.
        float loss = 100f;
        float rtt = 0f;
        try {
            // A failed lookup throws into the catch, and ip stays the given address.
            ip = InetAddress.getByName(address).getHostAddress();
            Process process = new ProcessBuilder("ping", "-c", String.valueOf(count), "-w", String.valueOf(timeoutSeconds),
                    "-i", String.format(Locale.US, "%.1f", intervalSeconds), ip).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = LOSS.matcher(line);
                    if (m.find()) {
                        loss = Float.parseFloat(m.group(1));
                    }
                    m = RTT.matcher(line);
                    // Only the summary line is read for the time; both the "rtt" and "round-trip"
                    // spellings are accepted.
                    if (line.startsWith("rtt") || line.startsWith("round-trip")) {
                        if (m.find()) {
                            rtt = Float.parseFloat(m.group(2));
                        }
                    }
                }
            }
            // The output is read to its end first, so the process cannot block on a full output
            // pipe.
            process.waitFor();
        } catch (Exception e) {
            LogUtils.w("ping " + address + " failed: " + e);
        }
        // Any loss below 100 counts as success, e.g. 66.7 percent (one reply out of three).
        return new PingBean(address, ip, loss < 100f, rtt, loss);
    }
}
