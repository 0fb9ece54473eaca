/*
 * Non-instantiable final class with no members, since its only constructor is private.
 */
package com.kochava.tracker.engagement;

@SuppressWarnings( "WeakerAccess" )
public final class EngagementUtil
{
    private EngagementUtil() {}
}
