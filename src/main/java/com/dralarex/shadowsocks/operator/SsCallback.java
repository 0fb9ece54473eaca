package com.dralarex.shadowsocks.operator;

/**
 * How the helper processes and plugins report back to the service.
 */
public interface SsCallback {
    /**
     * A message with a prefix from Constants: "error:", "retry:" or "ssw-error:".
     */
    void changeProcess(String msg);

    void changeState(int state);
}
