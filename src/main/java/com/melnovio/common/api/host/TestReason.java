package com.melnovio.common.api.host;

/**
 * Why a host test was started; HostTestTask passes it to HostSpeedTester.reportResult.
 */
public enum TestReason {
    Startup,
    BackApp,
    Connect,
    Failure,
    Manually,
    ResetTest
}
