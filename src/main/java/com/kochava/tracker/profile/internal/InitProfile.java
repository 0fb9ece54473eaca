package com.kochava.tracker.profile.internal;

import androidx.annotation.NonNull;

import com.kochava.tracker.init.internal.InitResponse;

/**
 * Encapsulates the profile data required by the init.
 */
@androidx.annotation.AnyThread
public interface InitProfile extends BaseProfile
{
    /**
     * Returns if the tracker should be disabled.
     *
     * @return True if the tracker should be disabled.
     */
    boolean isDisabled();

    /**
     * Updates if the tracker should be disabled.
     *
     * @param value True if the tracker should be disabled.
     */
    void setDisabled(boolean value);

    /**
     * Returns if the tracker init is ready to send.
     *
     * @return True if the tracker init is ready to send.
     */
    boolean isReady();

    /**
     * True if the tracker has initialized.
     *
     * @return Returns true if the init has initialized
     */
    boolean isInitialized();

    /**
     * Updates if the tracker init is ready to send.
     *
     * @param value Set true when ready to send.
     */
    void setReady(boolean value);

    /**
     * Returns the init retry count.
     *
     * @return The init retry count.
     */
    int getRetryCount();

    /**
     * Sets the retry count for init.
     *
     * @param value The new retry count.
     */
    void setRetryCount(int value);

    /**
     * Returns the init error count.
     *
     * @return The init error count.
     */
    int getErrorCount();

    /**
     * Sets the error count for init.
     *
     * @param value The new error count.
     */
    void setErrorCount(int value);

    /**
     * Returns the init start time.
     *
     * @return The init start time.
     */
    long getStartTime();

    /**
     * Sets the init start time.
     *
     * @param value The init start time.
     */
    void setStartTime(long value);

    /**
     * Returns the time of the init response.
     *
     * @return The init response time.
     */
    long getResponseTime();

    /**
     * Sets the init response time.
     *
     * @param value The init response time.
     */
    void setResponseTime(long value);

    /**
     * Returns the stored init response.
     *
     * @return The stored init response.
     */
    @NonNull
    InitResponse getResponse();

    /**
     * Store the response from an init result.
     *
     * @param value The successful response from init.
     */
    void setResponse(@NonNull final InitResponse value);
}
