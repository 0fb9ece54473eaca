/*
 * Decides, for a given ClashProvider, whether it should be stopped.
 */
package engine;

import d6.ClashProvider;

public interface StopChecker {
    boolean shouldStop(ClashProvider provider);
}
