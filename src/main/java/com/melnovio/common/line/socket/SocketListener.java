/*
 * Callbacks reporting connection, received data, finished writes and close, made from worker
 * threads.
 */
package com.melnovio.common.line.socket;

/**
 * EsSocketListener
 */
public interface SocketListener {
    void connSuccess(long time);

    void recv(byte[] data, int offset, int len);

    void connFaild(Throwable e);

    void connClose();

    void writeSuccess( byte[] request);
}
