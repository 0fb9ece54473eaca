/*
 * Declares an empty final class with no members or behaviour.
 */
package com.melnovio.common.utils;

public final class ReservedUtilsOne {
}
