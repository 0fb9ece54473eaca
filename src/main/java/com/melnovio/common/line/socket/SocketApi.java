/*
 * Operations of a socket client that connects, writes and closes on a supplied executor and
 * reports its events to a listener.
 */
package com.melnovio.common.line.socket;

import java.util.concurrent.ExecutorService;

/**
 * EsSocket Interface
 */
public interface SocketApi {
    void connect(android.content.Context context);

    void write(byte[] request);

    boolean isClosed();

    void write(byte[] request,int off,int len);

    void setExecutor(ExecutorService executor);

    void close();

    void setListener(SocketListener listener);
}
