package app.throttle;

import androidx.annotation.NonNull;

/**
 * 固定窗口节流器核心接口（同步实现，线程安全）。
 *
 * <p><strong>使用说明</strong></p>
 * <ul>
 *   <li>间隔 interval：</li>
 *   <ul>
 *      <li>&lt;0 阻断：永远不执行.</li>
 *      <li>==0 空闲：放行连续发送.</li>
 *      <li>&gt;0 正常：时间窗口节流.</li>
 *   </ul>
 *   <li>当处于 RUNNING 时，每窗口只执行一次；未到期返回 Delay(remain)。</li>
 * </ul>
 */
@androidx.annotation.AnyThread
public interface Throttle {
    /**
     * 判断节流器是否处于“阻断模式”（interval < 0）。
     *
     * @return 如果被阻断，返回 true；否则返回 false。
     */
    boolean isBlocked();

    /**
     * 判断节流器是否处于“开启节流窗口”（interval > 0）。
     *
     * @return 如果节流窗口已开启，返回 true；否则返回 false。
     */
    boolean isOpen();

    /**
     * 判断节流器是否处于“空闲模式”（interval == 0）。
     *
     * @return 如果空闲，返回 true；否则返回 false。
     */
    boolean isIdle();

    /**
     * 获取当前节流间隔（毫秒）。
     *
     * @return interval（毫秒），可能值：<0（阻断）、0（空闲）、>0（窗口长度）。
     */
    long getInterval();

    /**
     * 设置新的节流间隔（毫秒），并刷新窗口（到期则重置）。
     *
     * @param intervalMs <0：阻断；0：空闲；>0：新窗口长度。
     */
    void setInterval(long intervalMs);

    /**
     * 预览当前调用的决策，但不改变节流器状态。
     * <p>该方法用于在真正调用前判断是否需要延迟，以便调用者可以提前进行等待或其他策略。</p>
     *
     * @return 决策结果，包含立即执行、需要延迟或永远阻断等信息。
     */
    @NonNull
    ThrottleDecision peek();

    /**
     * 获取并消费当前调用机会：
     * - 阻断：返回 REJECTED
     * - 初始/到期：标记 RUNNING 并返回 Proceed
     * - RUNNING：若已标记返回 Delay(remainingMs)；否则本次执行并标记
     *
     * @return 本次 Proceed / Delay / Rejected
     */
    @NonNull
    ThrottleDecision acquire();
}
