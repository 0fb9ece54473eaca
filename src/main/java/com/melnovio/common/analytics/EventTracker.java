/*
 * Tracks events by category, action and label, screen views, and timings.
 */
package com.melnovio.common.analytics;

public interface EventTracker {
    void trackEvent(String category, String action, String label);

    void trackScreen(String screen);

    void trackTiming(String category, long time);
}
