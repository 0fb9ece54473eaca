/*
 * Wraps a LogController with a fixed module and feature, so callers only name a level and a
 * message shape. Each public method picks a level from 2 (verbose) to 6 (error) and either
 * forwards its object as is or hands it to a private helper. Each helper builds one fixed sentence
 * from its arguments and calls controller.log with the stored module and feature. The three fields
 * are set once in the constructor and never change afterwards, and logException is the only path
 * that issues two log calls, summary first.
 */
package com.kochava.core.log.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A logger that is spawned by a log and assigned to the module and feature.
 * Levels: 2 verbose, 3 debug, 4 info, 5 warn, 6 error.
 */
final class TaggedLogger
        implements DiagnosticLogger
{
    /**
     * Receives every call; nothing in this class filters by level, so any level check is the
     * controller's job.
     */
    @NonNull
    private final LogController controller;

    /**
     * Passed unchanged as the module of every log call; LogController.log declares it at most 13
     * characters, and nothing here checks that.
     */
    @NonNull
    private final String module;

    /**
     * Passed unchanged as the feature of every log call, so all entries from one instance share
     * the same module and feature.
     */
    @NonNull
    private final String feature;

    /**
     * @param controller The controller.
     * @param module     The module.
     * @param feature    The feature.
     */
    private TaggedLogger( @NonNull final LogController controller,
                          @NonNull final String module,
                          @NonNull final String feature )
    {
        this.controller = controller;
        this.module = module;
        this.feature = feature;
    }

    /**
     * Returns a new log.
     *
     * @param controller The controller.
     * @param module     The module.
     * @param feature    The feature.
     * @return The log.
     */
    @NonNull
    static DiagnosticLogger create( @NonNull final LogController controller,
                                    @NonNull final String module,
                                    @NonNull final String feature )
    {
        // The constructor is private, so this is the only way to build an instance, and each call
        // returns a new object that holds the given controller.
        return new TaggedLogger( controller, module, feature );
    }

    /**
     * Adds a fixed prefix, so a value of "init" is logged as "Acme Diagnostic - init".
     */
    private void logDiagnostic( final int level,
                                @NonNull final String value )
    {
        controller.log( level,
                        module,
                        feature,
                        "Acme Diagnostic - " + value );
    }

    /**
     * Builds the shared failure sentence: cls "Tracker" and value "timeout" give "Tracker failure,
     * timeout". logException reuses it for its summary line.
     */
    private void logFailure( final int level,
                             @NonNull final String cls,
                             @NonNull final String value )
    {
        controller.log( level,
                        module,
                        feature,
                        cls + " failure, " + value );
    }

    /**
     * Only reports the overflow and shortens nothing itself: cls "Event", value "name", maximum
     * 256 give "Event parameter 'name' exceeds maximum length of 256 and will be truncated".
     */
    private void logTruncatedParameter( final int level,
                                        @NonNull final String cls,
                                        @NonNull final String value,
                                        final int maximum )
    {
        controller.log( level,
                        module,
                        feature,
                        cls + " parameter '" + value + "' exceeds maximum length of " + maximum + " and will be truncated" );
    }

    private void logInvalidParameter( final int level,
                                      @NonNull final String cls,
                                      @NonNull final String value,
                                      @Nullable final String reason )
    {
        // The value is wrapped in single quotes so an empty or blank name still shows up in the
        // text.
        String message = cls + " failure, parameter '" + value + "' is invalid";
        // A null reason adds nothing, not even a space. cls "Api", value "id" and reason "must not
        // be empty" give "Api failure, parameter 'id' is invalid must not be empty"; with a null
        // reason the text ends at "is invalid".
        if ( reason != null )
        {
            message += " " + reason;
        }

        controller.log( level,
                        module,
                        feature,
                        message );
    }

    /**
     * Sends two entries at the same level, a fixed summary and then the throwable, so a reader
     * sees which class failed before the exception that follows.
     */
    private void logException( final int level,
                               @NonNull final String cls,
                               @NonNull final Throwable exception )
    {
        // Goes through logFailure, so the summary reads "{cls} failure, unknown exception
        // occurred" whatever the throwable is.
        logFailure( level,
                    cls,
                    "unknown exception occurred" );

        // The Throwable itself is passed as the entry object, not its message, which leaves the
        // controller free to render it in full.
        controller.log( level,
                        module,
                        feature,
                        exception );
    }

    /**
     * The plain methods pass the object on unformatted, null included; only the level differs
     * among them.
     */
    @Override
    public void verbose( @Nullable final Object object )
    {
        // Level 2 is verbose, the lowest level LogController.log accepts.
        controller.log( 2,
                        module,
                        feature,
                        object );
    }

    @Override
    public void debug( @Nullable final Object object )
    {
        controller.log( 3,
                        module,
                        feature,
                        object );
    }

    @Override
    public void info( @Nullable final Object object )
    {
        controller.log( 4,
                        module,
                        feature,
                        object );
    }

    @Override
    public void warn( @Nullable final Object object )
    {
        controller.log( 5,
                        module,
                        feature,
                        object );
    }

    @Override
    public void error( @Nullable final Object object )
    {
        // Level 6 is error, the highest level LogController.log accepts, even though getLevel may
        // report up to 7.
        controller.log( 6,
                        module,
                        feature,
                        object );
    }

    /**
     * The five Diagnostic methods differ only in level, from 2 for verbose to 6 for error, and all
     * share the logDiagnostic prefix.
     */
    @Override
    public void verboseDiagnostic( @NonNull final String value )
    {
        logDiagnostic( 2,
                       value );
    }

    @Override
    public void debugDiagnostic( @NonNull final String value )
    {
        logDiagnostic( 3,
                       value );
    }

    @Override
    public void infoDiagnostic( @NonNull final String value )
    {
        logDiagnostic( 4,
                       value );
    }

    @Override
    public void warnDiagnostic( @NonNull final String value )
    {
        logDiagnostic( 5,
                       value );
    }

    @Override
    public void errorDiagnostic( @NonNull final String value )
    {
        logDiagnostic( 6,
                       value );
    }

    /**
     * The Failure methods map verbose to error onto levels 2 to 6 and log exactly one entry each.
     */
    @Override
    public void verboseFailure( @NonNull final String cls,
                                @NonNull final String value )
    {
        logFailure( 2,
                    cls,
                    value );
    }

    @Override
    public void debugFailure( @NonNull final String cls,
                              @NonNull final String value )
    {
        logFailure( 3,
                    cls,
                    value );
    }

    @Override
    public void infoFailure( @NonNull final String cls,
                             @NonNull final String value )
    {
        logFailure( 4,
                    cls,
                    value );
    }

    @Override
    public void warnFailure( @NonNull final String cls,
                             @NonNull final String value )
    {
        logFailure( 5,
                    cls,
                    value );
    }

    @Override
    public void errorFailure( @NonNull final String cls,
                              @NonNull final String value )
    {
        logFailure( 6,
                    cls,
                    value );
    }

    /**
     * Each Exception method results in two log calls at its level, from 2 for verbose to 6 for
     * error.
     */
    @Override
    public void verboseException( @NonNull final String cls,
                                  @NonNull final Throwable exception )
    {
        logException( 2,
                      cls,
                      exception );
    }

    @Override
    public void debugException( @NonNull final String cls,
                                @NonNull final Throwable exception )
    {
        logException( 3,
                      cls,
                      exception );
    }

    @Override
    public void infoException( @NonNull final String cls,
                               @NonNull final Throwable exception )
    {
        logException( 4,
                      cls,
                      exception );
    }

    @Override
    public void warnException( @NonNull final String cls,
                               @NonNull final Throwable exception )
    {
        logException( 5,
                      cls,
                      exception );
    }

    @Override
    public void errorException( @NonNull final String cls,
                                @NonNull final Throwable exception )
    {
        logException( 6,
                      cls,
                      exception );
    }

    /**
     * The InvalidParameter methods pass a reason that may be null straight through;
     * logInvalidParameter drops it when it is null.
     */
    @Override
    public void verboseInvalidParameter( @NonNull final String cls,
                                         @NonNull final String value,
                                         @Nullable final String reason )
    {
        logInvalidParameter( 2,
                             cls,
                             value,
                             reason );
    }

    @Override
    public void debugInvalidParameter( @NonNull final String cls,
                                       @NonNull final String value,
                                       @Nullable final String reason )
    {
        logInvalidParameter( 3,
                             cls,
                             value,
                             reason );
    }

    @Override
    public void infoInvalidParameter( @NonNull final String cls,
                                      @NonNull final String value,
                                      @Nullable final String reason )
    {
        logInvalidParameter( 4,
                             cls,
                             value,
                             reason );
    }

    @Override
    public void warnInvalidParameter( @NonNull final String cls,
                                      @NonNull final String value,
                                      @Nullable final String reason )
    {
        logInvalidParameter( 5,
                             cls,
                             value,
                             reason );
    }

    @Override
    public void errorInvalidParameter( @NonNull final String cls,
                                       @NonNull final String value,
                                       @Nullable final String reason )
    {
        logInvalidParameter( 6,
                             cls,
                             value,
                             reason );
    }

    /**
     * The TruncatedParameter methods pass the maximum through unchecked, so a zero or negative
     * number is printed as given.
     */
    @Override
    public void verboseTruncatedParameter( @NonNull final String cls,
                                           @NonNull final String value,
                                           final int maximum )
    {
        logTruncatedParameter( 2,
                               cls,
                               value,
                               maximum );
    }

    @Override
    public void debugTruncatedParameter( @NonNull final String cls,
                                         @NonNull final String value,
                                         final int maximum )
    {
        logTruncatedParameter( 3,
                               cls,
                               value,
                               maximum );
    }

    @Override
    public void infoTruncatedParameter( @NonNull final String cls,
                                        @NonNull final String value,
                                        final int maximum )
    {
        logTruncatedParameter( 4,
                               cls,
                               value,
                               maximum );
    }

    @Override
    public void warnTruncatedParameter( @NonNull final String cls,
                                        @NonNull final String value,
                                        final int maximum )
    {
        logTruncatedParameter( 5,
                               cls,
                               value,
                               maximum );
    }

    @Override
    public void errorTruncatedParameter( @NonNull final String cls,
                                         @NonNull final String value,
                                         final int maximum )
    {
        // Error level 6, the same top level as every other error method in this class.
        logTruncatedParameter( 6,
                               cls,
                               value,
                               maximum );
    }
}
