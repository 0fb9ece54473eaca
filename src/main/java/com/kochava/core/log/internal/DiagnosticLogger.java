package com.kochava.core.log.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Each kind of message comes in five methods, one per level from verbose to error. The level is
 * chosen by which method is called, never passed as an argument. The plain methods accept any
 * object, including null. The other methods take non-null strings, except reason, which may be
 * null. The braces in each method's doc show where the arguments go in the logged text. The
 * exception methods log a failure line followed by the throwable, so each exception call gives two
 * entries. The truncated-parameter methods only report that a parameter is too long; they shorten
 * nothing themselves. Because the wording for each kind is written out once per level, any change
 * to a message form must be made the same way across all five methods of that kind.
 */
@androidx.annotation.AnyThread
public interface DiagnosticLogger
{
    /**
     * Verbose
     *
     * @param object String or Object.
     */
    void verbose( @Nullable Object object );

    /**
     * Debug
     *
     * @param object String or Object.
     */
    void debug( @Nullable Object object );

    /**
     * Info
     *
     * @param object String or Object.
     */
    void info( @Nullable Object object );

    /**
     * Warn
     *
     * @param object String or Object.
     */
    void warn( @Nullable Object object );

    /**
     * Error
     *
     * @param object String or Object.
     */
    void error( @Nullable Object object );

    /**
     * Verbose
     * <p>
     * Acme Diagnostic - {value}
     */
    void verboseDiagnostic( @NonNull String value );

    /**
     * Debug
     * <p>
     * Acme Diagnostic - {value}
     */
    void debugDiagnostic( @NonNull String value );

    /**
     * Info
     * <p>
     * Acme Diagnostic - {value}
     */
    void infoDiagnostic( @NonNull String value );

    /**
     * Warn
     * <p>
     * Acme Diagnostic - {value}
     */
    void warnDiagnostic( @NonNull String value );

    /**
     * Error
     * <p>
     * Acme Diagnostic - {value}
     */
    void errorDiagnostic( @NonNull String value );

    /**
     * Verbose
     * <p>
     * {cls} failure, {value}
     */
    void verboseFailure( @NonNull String cls,
                         @NonNull String value );

    /**
     * Debug
     * <p>
     * {cls} failure, {value}
     */
    void debugFailure( @NonNull String cls,
                       @NonNull String value );

    /**
     * Info
     * <p>
     * {cls} failure, {value}
     */
    void infoFailure( @NonNull String cls,
                      @NonNull String value );

    /**
     * Warn
     * <p>
     * {cls} failure, {value}
     */
    void warnFailure( @NonNull String cls,
                      @NonNull String value );

    /**
     * Error
     * <p>
     * {cls} failure, {value}
     */
    void errorFailure( @NonNull String cls,
                       @NonNull String value );

    /**
     * Verbose
     * <p>
     * {cls} failure, unknown exception occurred, followed by {exception}
     */
    void verboseException( @NonNull String cls,
                           @NonNull Throwable exception );

    /**
     * Debug
     * <p>
     * {cls} failure, unknown exception occurred, followed by {exception}
     */
    void debugException( @NonNull String cls,
                         @NonNull Throwable exception );

    /**
     * Info
     * <p>
     * {cls} failure, unknown exception occurred, followed by {exception}
     */
    void infoException( @NonNull String cls,
                        @NonNull Throwable exception );

    /**
     * Warn
     * <p>
     * {cls} failure, unknown exception occurred, followed by {exception}
     */
    void warnException( @NonNull String cls,
                        @NonNull Throwable exception );

    /**
     * Error
     * <p>
     * {cls} failure, unknown exception occurred, followed by {exception}
     */
    void errorException( @NonNull String cls,
                         @NonNull Throwable exception );

    /**
     * Verbose
     * <p>
     * {cls} failure, parameter '{value}' is invalid {reason}
     */
    void verboseInvalidParameter( @NonNull String cls,
                                  @NonNull String value,
                                  @Nullable String reason );

    /**
     * Debug
     * <p>
     * {cls} failure, parameter '{value}' is invalid {reason}
     */
    void debugInvalidParameter( @NonNull String cls,
                                @NonNull String value,
                                @Nullable String reason );

    /**
     * Info
     * <p>
     * {cls} failure, parameter '{value}' is invalid {reason}
     */
    void infoInvalidParameter( @NonNull String cls,
                               @NonNull String value,
                               @Nullable String reason );

    /**
     * Warn
     * <p>
     * {cls} failure, parameter '{value}' is invalid {reason}
     */
    void warnInvalidParameter( @NonNull String cls,
                               @NonNull String value,
                               @Nullable String reason );

    /**
     * Error
     * <p>
     * {cls} failure, parameter '{value}' is invalid {reason}
     */
    void errorInvalidParameter( @NonNull String cls,
                                @NonNull String value,
                                @Nullable String reason );

    /**
     * Verbose
     * <p>
     * {cls} parameter '{value}' exceeds maximum length of {maximum} and will be truncated
     */
    void verboseTruncatedParameter( @NonNull String cls,
                                    @NonNull String value,
                                    int maximum );

    /**
     * Debug
     * <p>
     * {cls} parameter '{value}' exceeds maximum length of {maximum} and will be truncated
     */
    void debugTruncatedParameter( @NonNull String cls,
                                  @NonNull String value,
                                  int maximum );

    /**
     * Info
     * <p>
     * {cls} parameter '{value}' exceeds maximum length of {maximum} and will be truncated
     */
    void infoTruncatedParameter( @NonNull String cls,
                                 @NonNull String value,
                                 int maximum );

    /**
     * Warn
     * <p>
     * {cls} parameter '{value}' exceeds maximum length of {maximum} and will be truncated
     */
    void warnTruncatedParameter( @NonNull String cls,
                                 @NonNull String value,
                                 int maximum );

    /**
     * Error
     * <p>
     * {cls} parameter '{value}' exceeds maximum length of {maximum} and will be truncated
     */
    void errorTruncatedParameter( @NonNull String cls,
                                  @NonNull String value,
                                  int maximum );
}
