/*
 * Fixed-window throttle guarded by the instance lock: every public method is synchronized, and
 * decide and refreshWindow run inside that lock. A new instance has interval 0, so it lets every
 * call through until setInterval gives a positive value. acquire consumes the one pass of the
 * current window, while peek returns the same decision without recording a pass.
 */
package app.throttle;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.Contract;

/**
 * 节流器的具体实现类（线程安全，所有公有方法均带有 synchronized）。
 * <p>
 * 使用固定窗口算法：
 * <ul>
 *   <li>第一个调用立即执行，并开启一个长度为 interval ms 的窗口。</li>
 *   <li>在窗口期内的后续调用返回需要延迟的 ThrottleDecision（包含剩余时间）。</li>
 *   <li>窗口到期后重置，下一次调用再次立即执行并开启新窗口。</li>
 * </ul>
 *
 */
@androidx.annotation.AnyThread
public final class ThrottleImpl implements Throttle {

    /**
     * 节流间隔时间（毫秒）。
     * <ul>
     *   <li><0：阻断模式，所有调用都将被拒绝。</li>
     *   <li> 0：空闲模式，所有调用都将立即放行，不开启节流窗口。</li>
     *   <li>>0：开启节流窗口，固定时间 interval 毫秒。</li>
     * </ul>
     */
    private long interval = 0;

    /**
     * 当前时间窗口的起始时间戳（毫秒），由 System.currentTimeMillis() 提供。
     */
    private long windowStart = 0;

    /**
     * 当前窗口内是否已经执行过一次调用。
     * <ul>
     *   <li>true  ：窗口内已经执行过，后续调用应该被节流。</li>
     *   <li>false ：当前窗口内尚未执行，第一个调用将被放行。</li>
     * </ul>
     */
    private boolean throttled = false;

    private ThrottleImpl() {
    }

    /**
     * 创建一个新的固定窗口节流器实例。
     *
     * @return 新节流器
     */
    @Contract(pure = true, value = " -> new")
    public static @NonNull Throttle create() {
        return new ThrottleImpl();
    }

    @Contract(pure = true)
    @Override
    public synchronized boolean isBlocked() {
        return interval < 0;
    }

    @Contract(pure = true)
    @Override
    public synchronized boolean isOpen() {
        return interval > 0;
    }

    @Contract(pure = true)
    @Override
    public synchronized boolean isIdle() {
        return interval == 0;
    }

    @Contract(pure = true)
    @Override
    public synchronized long getInterval() {
        return interval;
    }

    @Override
    public synchronized void setInterval(long intervalMs) {
        this.interval = intervalMs;
        // Re-checks expiry under the new interval: for a window started at 5000 with interval
        // 1000, setting 200 at 5300 ends it at once (5300 >= 5200), while setting 5000 extends it
        // to 10000.
        refreshWindow();
    }

    @NonNull
    @Override
    public synchronized ThrottleDecision peek() {
        return decide(false);
    }

    @NonNull
    @Override
    public synchronized ThrottleDecision acquire() {
        return decide(true);
    }

    /**
     * 核心判定方法。
     *
     * @param markThrottled 放行时是否标记窗口内已执行。
     * @return 判定结果
     */
    private ThrottleDecision decide(boolean markThrottled) {
        if (isBlocked()) return ThrottleDecisionImpl.reject();
        if (isIdle()) return ThrottleDecisionImpl.proceed();

        // Runs before the throttled check so an expired window is cleared; peek may therefore
        // reset an expired window, which leaves later decisions unchanged.
        refreshWindow();

        // With interval 1000 and a pass taken at 5000, an acquire at 5300 gets delay(700); at 6000
        // refreshWindow has reset the window and the call proceeds.
        if (throttled) {
            // 窗口内已经执行过，返回剩余等待时间（可能为负 -> 立即）
            return ThrottleDecisionImpl.delay(windowStart + interval - System.currentTimeMillis());
        }

        // 第一次进入，立即执行
        if (markThrottled) {
            // 标记已执行，窗口内后续调用将被节流
            throttled = true;
            // Restarts the window at the moment of the pass, so its full length follows this call.
            windowStart = System.currentTimeMillis();
        }
        return ThrottleDecisionImpl.proceed();
    }

    /**
     * 刷新窗口（如果窗口到期则重置）。
     * <p>注意：该方法必须与 decide 在同一个同步块执行。</p>
     */
    private void refreshWindow() {
        long now = System.currentTimeMillis();
        if (now >= windowStart + interval) {
            windowStart = now;
            throttled = false;
        }
    }
}
