/*
 * Empty class with no members, so it provides nothing for other code to call.
 */
package com.melnovio.common.utils;

public class Placeholder {
}
