/*
 * Runs a TCP client whose connect, read and write work all run as tasks on an ExecutorService
 * given through setExecutor, which must be set before connect or close does anything. The connect
 * task opens the socket and then stays in the read loop. That loop fetches both streams, reports
 * onConnectSuccess, starts the writer task and passes each chunk it reads to recv. The writer
 * drains writeQueue onto the output stream, so bytes enqueued before connecting are sent once
 * connected. closeStreams closes the streams and socket on another task and cancels both futures.
 */
package com.tordevio.core.net.socket;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.line.socket.WriteRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base TCP connection.
 * 
 * 
 */
public class SocketClient implements SocketConnection {

    protected String tag = getClass().getSimpleName();

    // Size of inputSteam read buffer
    protected final int readBufferSize;

    // Default tcp timeout
    protected int timeout = 30 * 1000;

    /**
     * 2 MiB, that is 2 * 1024 * 1024 = 2097152 bytes, requested as the socket receive buffer
     * before connecting in openSocket.
     */
    protected final int receiveBufferSize = 2 * 1024 * 1024;

    // Callback
    protected SocketListener listener;

    // TCP address
    protected String host;

    // TCP port
    protected int port;

    // Socket connection
    protected Socket socket;

    // InputStream
    protected InputStream inputStream;

    // OutputStaream
    protected OutputStream outputStream;

    private ExecutorService executor = null;

    /**
     * Unbounded, so put never waits for space; requests queued before the writer starts wait here
     * until it runs, and any left over are dropped when a writer ends.
     */
    private LinkedBlockingQueue<WriteRequest> writeQueue = new LinkedBlockingQueue<>();

    private Future writeFuture;

    private Future connectFuture;


    public SocketClient(String host, int port, int timeout) {
        this(host, port, timeout, null);
    }

    private boolean isExecutorMissing() {
        if (executor == null) {
            LogUtils.w(tag,"esSocket not setting");
            return true;
        }
        return false;
    }

    /**
     * Closing the streams and socket runs as an executor task, while the futures are cancelled at
     * once on the calling thread with interruption, which stops a writer blocked in take.
     */
    private void closeStreams() {
        if (isExecutorMissing()) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // close input stream
                try {
                    // Each field is read once into a local so the null check and the close act on
                    // the same object.
                    InputStream in = inputStream;
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // close output stream
                try {
                    OutputStream out = outputStream;
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // close socket
                try {
                    Socket s = socket;
                    if (s != null) {
                        s.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (writeFuture != null) {
            writeFuture.cancel(true);
        }
        if (connectFuture != null) {
            connectFuture.cancel(true);
        }
    }

    private void readLoop() {
        try {
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            if (listener != null) {
                listener.onConnectSuccess();
            }
            // The writer writes to outputStream, so it starts only after the stream has been
            // fetched above.
            startWriter();

            int n = 0;
            // One buffer is reused for every read, so a listener must use or copy the bytes before
            // recv returns; each call passes at most 3000 bytes starting at offset 0.
            byte[] data = new byte[readBufferSize];
            while ((n = inputStream.read(data, 0, readBufferSize)) != -1) {
                if (listener != null) {
                    listener.recv(data,0, n);
                }
            }
            // Reaching end of stream closes the connection without calling connFaild or connClose.
            closeStreams();
        } catch (Exception e) {
            closeStreams();
            if (listener != null) {
                listener.connFaild(e);
            }
        }
    }

    private void startWriter() {
        // Only one writer runs at a time; a new one is submitted only if none exists or the
        // previous one has finished or been cancelled.
        if (writeFuture == null || writeFuture.isDone()) {
            writeFuture = executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (; ; ) {
                            WriteRequest pw = writeQueue.take();
                            if (pw == null) {
                                break;
                            } else {
                                outputStream.write(pw.data, pw.offset, pw.size);
                                SocketListener l = listener;
                                if (l != null) {
                                    l.writeSuccess(pw.data);
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        // writer cancelled
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Closing the socket makes the blocked read fail and report connFaild.
                        closeStreams();
                    }
                    // Whether the loop ends by interruption or by a write failure, anything still
                    // queued is discarded.
                    writeQueue.clear();
                }
            });
        }
    }

    @Override
    public void connect(final Context context) {
        if (isExecutorMissing()) {
            return;
        }
        connectFuture = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    openSocket(context);
                    // Failures here and in openSocket reach connFaild through the catch below;
                    // readLoop reports its own failures.
                    if (socket.isConnected() && !socket.isClosed()) {
                        readLoop();
                    } else {
                        LogUtils.i(tag, "socket connect error");
                        throw new SocketException("not connect");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.connFaild(e);
                    }
                }
            }
        });
    }

    @Override
    public void enqueue(byte[] bytes, int offset, int length) {
        try {
            writeQueue.put(new WriteRequest(bytes, offset, length));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void close() {
        // The listener is cleared after connClose, so read-loop callbacks that check it
        // afterwards, such as connFaild once the socket closes, are skipped.
        closeStreams();
        if (listener != null) {
            listener.connClose();
            listener = null;
        }
    }

    @Override
    public void enqueue(byte[] bytes) {
        // A null array throws NullPointerException here.
        enqueue(bytes, 0, bytes.length);
    }

    @Override
    public void setListener(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isClosed() {
        // Before the first connect there is no socket, so false here does not mean the connection
        // is open.
        if (socket != null) {
            return socket.isClosed();
        }
        return false;
    }

    // Create TCP connection
    protected void openSocket(Context context) throws Exception {
        // Each connect makes a fresh socket and replaces the field; timeout is in milliseconds and
        // bounds only the connection attempt.
        socket = new Socket();

        InetSocketAddress socketAddress = new InetSocketAddress(host, port);
        socket.setReceiveBufferSize(receiveBufferSize);
        socket.connect(socketAddress, timeout);
    }

    public SocketClient(String host, int port, int timeout, SocketListener listener) {
        readBufferSize = 3000;
        this.listener = listener;
        this.timeout = timeout;
        this.host = host;
        this.port = port;
    }
}
