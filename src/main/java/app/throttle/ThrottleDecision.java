package app.throttle;

/**
 * 节流器对当前执行请求的决策结果接口。
 * <p>此接口线程安全，所有实现都应保证在多线程环境下状态一致。</p>
 * <ul>
 *   <li>{@link #isProceed()}：是否立即执行。</li>
 *   <li>{@link #isDelayable()}：在不立即执行的情况下，是否允许延迟执行。</li>
 *   <li>{@link #getDelayMs()}：在可延迟情况下，需要延迟的毫秒数。</li>
 * </ul>
 * <p>设计思路：</p>
 * <ul>
 *   <li>如果 isProceed() 返回 true，则表示可以立即放行。</li>
 *   <li>如果 isProceed() 返回 false，则根据 isDelayable() 判断是否允许延迟：
 *       <ul>
 *         <li>true：表示可以等待 getDelayMs() 毫秒后再执行。</li>
 *         <li>false：表示之后永远阻断，不允许之后再执行。</li>
 *       </ul>
 *   </li>
 * </ul>
 *
 */
@androidx.annotation.AnyThread
public interface ThrottleDecision {

    /**
     * 判断是否允许延迟执行。
     * <p>当 isProceed() 返回 false 时，此方法决定是延迟（true）还是永远阻断（false）。</p>
     *
     * @return 如果允许延迟执行，返回 true；否则表示永远阻断，返回 false。
     */
    boolean isDelayable();

    /**
     * 获取应当延迟的毫秒数。
     * <p>仅当 {@link #isDelayable()} 返回 true 时，此方法才返回一个有效值。</p>
     *
     * @return 延迟毫秒数，单位为毫秒。
     */
    long getDelayMs();

    /**
     * 判断是否允许立即放行当前执行请求。
     * <p>
     * 返回 true 表示立即执行；返回 false 表示延迟或阻断，由 {@link #isDelayable()} 进一步判断是延迟还是永久阻断。
     *
     * @return 如果允许立即执行，返回 true；否则返回 false。
     */
    boolean isProceed();

}
