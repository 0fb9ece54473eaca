/*
 * Declares a TCP connection driven by callbacks: set an executor and a listener, connect, queue
 * outgoing bytes with either enqueue, then close. In SocketClient, setExecutor must come before
 * connect.
 */
package com.tordevio.core.net.socket;

import android.content.Context;

import java.util.concurrent.ExecutorService;

/**
 * Base TCP connection.
 * 
 * 
 */
public interface SocketConnection {

    public abstract void connect(Context context);

    public abstract void enqueue(byte[] bytes, int offset, int length);

    public abstract void enqueue(byte[] bytes);

    public abstract void setExecutor(ExecutorService scheduler);

    public abstract void close();

    public abstract void setListener(SocketListener listener);

    public abstract boolean isClosed();
}
