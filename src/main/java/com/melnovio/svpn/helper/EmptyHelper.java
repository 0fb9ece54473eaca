/*
 * Final class with no members, so it holds no state and has no behaviour.
 */
package com.melnovio.svpn.helper;

public final class EmptyHelper {
}
