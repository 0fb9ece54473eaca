package com.kochava.core.log.internal;

import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import annotations.Contract;
import json.JsonArray;
import json.JsonMap;
import util.JsonConverter;

/**
 * Immutable entry. The message is turned into text when the entry is created, so later changes to
 * the passed object do not show up in it. The size limits on module and feature are annotations
 * only and are not checked here.
 */
@androidx.annotation.AnyThread
public final class LogEntry
{
    /**
     * Log level, from 2 (verbose) to 6 (error) inclusive.
     */
    @IntRange( from = 2L, to = 6L )
    public final int level;

    /**
     * Name of the module.
     */
    @Size( max = 10L )
    public final String module;

    /**
     * Name of the feature.
     */
    @Size( max = 13L )
    public final String feature;

    /**
     * A broad message.
     */
    public final String title;

    /**
     * A specific message which may contain a payload if applicable.
     */
    public final String message;

    /**
     * @param level   The level.
     * @param module  The module.
     * @param feature The feature.
     * @param title   The title.
     * @param message The message.
     */
    private LogEntry( final int level,
                      final String module,
                      final String feature,
                      final String title,
                      final String message )
    {
        this.level = level;
        this.module = module;
        this.feature = feature;
        this.title = title;
        this.message = message;
    }

    /**
     * Converts the value to printable text; JSON text, JSON values and throwables get their
     * formatted form, any failure gives an empty string.
     */
    @NonNull
    private static String stringify( @Nullable final Object value )
    {
        try
        {
            if ( value instanceof String )
            {
                // A string that parses as a JSON object, or failing that as a JSON array, is
                // printed again in pretty form. Any other string is returned unchanged.
                final JsonMap jsonMap = JsonConverter.optJsonMap( value );
                if ( jsonMap != null )
                {
                    return jsonMap.toPrettyString();
                }

                final JsonArray jsonArray = JsonConverter.optJsonArray( value );
                if ( jsonArray != null )
                {
                    return jsonArray.toPrettyString();
                }

                return ( String ) value;
            }

            if ( value instanceof JsonMap )
            {
                return ( ( JsonMap ) value ).toPrettyString();
            }
            if ( value instanceof JsonArray )
            {
                return ( ( JsonArray ) value ).toPrettyString();
            }
            if ( value instanceof Throwable )
            {
                return Log.getStackTraceString( ( Throwable ) value );
            }
            if ( value == null )
            {
                // Null becomes the text "null", which keeps it apart from a failed conversion.
                return "null";
            }

            return value.toString();
        }
        catch ( final Throwable ignore )
        {
            // Any failure, including one thrown by a toString, gives an empty message instead of
            // escaping from the logging call.
            return "";
        }
    }

    /**
     * Returns a new custom log entry.
     *
     * @param level   The level.
     * @param module  The module.
     * @param feature The feature.
     * @param title   The title.
     * @param message The message.
     * @return The custom log entry.
     */
    @Contract( pure = true, value = "_, _, _, _, _ -> new" )
    @NonNull
    public static LogEntry create( @IntRange( from = 2L, to = 6L ) final int level,
                                   @NonNull @Size( max = 10L ) final String module,
                                   @NonNull @Size( max = 13L ) final String feature,
                                   @NonNull final String title,
                                   @Nullable final Object message )
    {
        final String newMessage = stringify( message );
        return new LogEntry( level, module, feature, title, newMessage );
    }

    /**
     * Prints the message, one line at a time.
     */
    public void print()
    {
        final String tag = module + "/" + feature;
        // Each line becomes its own log record under the same tag, so pretty JSON and stack traces
        // print line by line. For example, title "A" with message "x\ny" prints "A: x", then "y".
        for ( final String value : ( title + ": " + message ).split( "\n" ) )
        {
            Log.println( level, tag, value );
        }
    }

    @Override
    public String toString()
    {
        return LogLevelFormat.levelToString( level, false ) + "/"
               + module + "/"
               + feature + ": "
               + title + ": "
               + message;
    }
}
