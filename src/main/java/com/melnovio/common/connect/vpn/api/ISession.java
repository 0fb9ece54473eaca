/*
 * Lets a caller ask whether a given IVpn is the session's current one.
 */
package com.melnovio.common.connect.vpn.api;

public interface ISession {
    boolean isCurrently(IVpn vpn);
}
