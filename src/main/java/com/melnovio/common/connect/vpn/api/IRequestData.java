/*
 * Exposes one request's API and network failure totals, reason, id, protocol and its source, and
 * actual host, plus markFailCountLogged.
 */
package com.melnovio.common.connect.vpn.api;

public interface IRequestData {
    int getTotalApiFails();

    int getTotalNetworkFails();

    int getRequestReason();

    int getRequestId();

    boolean isIndependent();

    String getRequestProto();

    String getRequestProtoSource();

    String getActualAccessHost();

    boolean markFailCountLogged();
}
