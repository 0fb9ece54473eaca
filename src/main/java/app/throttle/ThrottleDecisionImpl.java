package app.throttle;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.Contract;

/**
 * {@link ThrottleDecision} 的具体实现类。
 * <p>
 * 通过内部状态标志和延迟毫秒数，区分以下三种执行决策：
 * <ul>
 *   <li>{@link #proceed()}：立即执行</li>
 *   <li>{@link #delay(long)}：需要延迟执行（包含剩余等待时间）</li>
 *   <li>{@link #reject()}：永远阻断，不允许执行</li>
 * </ul>
 *
 */
@androidx.annotation.AnyThread
public final class ThrottleDecisionImpl implements ThrottleDecision {

    /**
     * 是否立即放行。
     * <ul>
     *   <li>true：立即执行</li>
     *   <li>false：延迟或阻断</li>
     * </ul>
     */
    private final boolean proceed;

    /**
     * 在非立即放行的情况下，是否允许延迟执行。
     * <p>如果为 false，则表示永远阻断。</p>
     */
    private final boolean delayable;
    /**
     * 延迟执行的具体毫秒数（仅在 delayable=true 时有效）。
     */
    private final long delayMs;

    /**
     * Two flags encode three outcomes: proceed (true, true, 0), delay (false, true, n), reject
     * (false, false, 0).
     */
    private ThrottleDecisionImpl(boolean proceed, boolean delayable, long delayMs) {
        this.proceed = proceed;
        this.delayable = delayable;
        this.delayMs = delayMs;
    }

    /**
     * 构造并返回“立即放行”决策。
     *
     * @return 立即放行的决策实例
     */
    @Contract(pure = true, value = " -> new")
    public static @NonNull ThrottleDecision proceed() {
        // Also reports delayable true and delay 0, so callers must test isProceed() first.
        return new ThrottleDecisionImpl(true, true, 0);
    }

    /**
     * 构造并返回“延迟执行”决策。
     *
     * @param delayMs 延迟毫秒数（负数按 0 处理）。
     * @return 延迟执行决策实例
     */
    @Contract(pure = true, value = "_ -> new")
    public static @NonNull ThrottleDecision delay(long delayMs) {
        // Negative input becomes 0, e.g. -20 gives a 0 ms delay. The result is still a delay, not
        // proceed.
        return new ThrottleDecisionImpl(false, true, Math.max(0, delayMs));
    }

    /**
     * 构造并返回“永远阻断”决策。
     *
     * @return 永远阻断的决策实例
     */
    @Contract(pure = true, value = "-> new")
    public static @NonNull ThrottleDecision reject() {
        // delayMs is 0 here too. Only isDelayable() false distinguishes this from delay(0).
        return new ThrottleDecisionImpl(false, false, 0); // 永远阻断
    }

    @Contract(pure = true)
    @Override
    public boolean isDelayable() {
        return this.delayable;
    }

    @Contract(pure = true)
    @Override
    public long getDelayMs() {
        return this.delayMs;
    }

    @Contract(pure = true)
    @Override
    public boolean isProceed() {
        return this.proceed;
    }
}
