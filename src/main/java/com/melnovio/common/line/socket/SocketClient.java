/*
 * Connects a TCP socket on a supplied executor, then reads on that same task while a second
 * executor task drains a queue of pending writes. connect submits a task that opens the socket
 * through createSocket2, which subclasses override; startReading then takes the streams, reports
 * connSuccess, starts the writer and loops on read, passing each chunk to recv. write only
 * enqueues, so it works before or during a connection and data goes out in queue order. Failures
 * close the streams on the executor and cancel both tasks, while a clean end of stream calls
 * close, which reports connClose and drops the listener. The executor must be set before connect
 * and needs a free thread for the writer while the reader blocks.
 */
package com.melnovio.common.line.socket;

import android.os.SystemClock;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.utils.RxErrorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Tcp Socket client
 */
public class SocketClient implements SocketApi {
    /**
     * Created by createSocket2 on the connect task; null until connect has run.
     */
    protected Socket socket;
    protected String host;
    protected int port;
    /**
     * Both streams are set in startReading and closed by closeAll.
     */
    protected OutputStream outputStream;
    protected InputStream inputStream;
    protected SocketListener listener;
    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    protected String tagName = getClass().getSimpleName();
    protected final int defaultTimeout = 3000;
    /**
     * Connect timeout in milliseconds; both constructors replace the default.
     */
    protected int timeout = defaultTimeout;
    /**
     * 2 MiB, that is 2,097,152 bytes, requested as the socket's receive buffer.
     */
    protected final int receiveBufferSize = 1024 * 1024 * 2;
    /**
     * Checked in startWriting so only one writer task runs at a time; cancelled by closeAll.
     */
    private Future writeFuture;
    private Future connectFuture;
    private ExecutorService executor = null;
    /**
     * Unbounded, so put only blocks if the caller is interrupted; requests wait here until the
     * writer takes them.
     */
    private LinkedBlockingQueue<WriteRequest> writeQueue = new LinkedBlockingQueue<WriteRequest>();
    /**
     * When true, startReading returns right after connSuccess, so no reader or writer runs.
     */
    private boolean checkEnabled;
    public SocketClient(String ip,int port ,int timeout) {
        this(ip,port,timeout,null);
    }

    public SocketClient(String ip,int port ,int timeout,SocketListener listener) {
        this.listener = listener;
        this.timeout = timeout;
        this.host = ip;
        this.port = port;
    }
    private boolean isExecutorUnset(){
        if(null==executor){
            LogUtils.w(tagName,"esSocket not setting");
            return true;
        }
        return false;
    }
    /**
     * The streams are closed on the executor, so they may still be open when this returns; each
     * close has its own try so one failure does not skip the rest.
     */
    private void closeAll() {
        if(isExecutorUnset())
            return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException e) {
                    RxErrorUtils.ignoreErrorQuietly(e);
                }

                try {
                    if (outputStream != null) outputStream.close();
                } catch (Exception e) {
                    RxErrorUtils.ignoreErrorQuietly(e);
                }

                try {
                    if (socket != null) socket.close();
                } catch (Exception e) {
                    RxErrorUtils.ignoreErrorQuietly(e);
                }
            }
        });
        // Cancelling with interruption wakes the writer blocked in take, which ends it through
        // InterruptedException.
        if(writeFuture!=null)
            writeFuture.cancel(true);
        if(null!=connectFuture)
            connectFuture.cancel(true);
    }
    /**
     * Runs on the connect task's thread and blocks there until the stream ends or fails.
     */
    private void startReading(final long startConnectTime) {
        try {
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            if (listener != null) {
                // For example, a start of 10,000 ms and a finish of 10,250 ms report
                // connSuccess(250).
                long connectTime = SystemClock.elapsedRealtime();
                listener.connSuccess(connectTime - startConnectTime);
            }
            //if is check model don't read
            if(checkEnabled)
                return;

            // The writer starts only now because it writes to outputStream, which was just set.
            startWriting();

            // The same 3000-byte array is reused for every read, so a listener must copy the bytes
            // before returning; a 5000-byte message may arrive as 3000 and 2000 bytes.
            byte[] tmpBuff = new byte[3000];
            int len;
            // Returns -1 when the peer shuts down in order. The loop then ends, the connection is
            // closed and connClose is reported.
            while ((len = inputStream.read(tmpBuff, 0, tmpBuff.length)) != -1) {
                if (listener != null)
                    listener.recv(tmpBuff,0,len);
            }
            close();
        } catch (Exception e) {
            closeAll();
            if (listener != null)
                listener.connFaild(e);
        }
    }

    /**
     * start writting
     */
    private void startWriting() {
        if(writeFuture == null || writeFuture.isDone())
        {
                 // The executor is known to be set here, as connect checked it before reaching
                 // startReading.
                 writeFuture = executor.submit(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            WriteRequest item;
                            // take waits for a request and does not return null, so the loop ends
                            // only by an exception.
                            while ((item = writeQueue.take()) !=null) {
                                outputStream.write(item.data,item.offset,item.size);
                                // Read once into a local because close can clear the field from
                                // another thread.
                                SocketListener l = listener;
                                if (l != null)
                                    l.writeSuccess(item.data);
                            }
                        }catch (InterruptedException e){

                        }catch (IOException e){
                            // Closing the socket makes the blocked reader fail and report connFaild.
                            closeAll();
                        }
                        // Requests not yet sent when the writer ends are dropped.
                        writeQueue.clear();
                    }

                });

        }
    }
    @Override
    public boolean isClosed(){
       // Returns false before connect, while socket is still null.
       return socket!=null&&socket.isClosed();
    }

    @Override
    public void connect(final android.content.Context context) {
        if(isExecutorUnset())
            return;
        // Stored so closeAll can cancel the connect task.
        connectFuture =  executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.d("connect start !!!!");
                    long startConnectTime = SystemClock.elapsedRealtime();
                    createSocket2(context);

                    LogUtils.d("run isConnect => "+socket.isConnected()+" | isClosed =>"+socket.isClosed());
                    // A socket that did not connect is treated as a failure and reported through
                    // connFaild.
                    if (!socket.isConnected() ||socket.isClosed()) {
                        LogUtils.i(tagName,"socket connect error");
                        throw new SocketException("not connect");
                    }
                    startReading(startConnectTime);
                } catch (Exception e) {
                    if (listener != null)
                        listener.connFaild(e);
                }

            }
        });
    }

    @Override
    public void write(byte[] request, int off, int len) {
        try {
            // The array is stored, not copied, so the caller should leave it unchanged until
            // writeSuccess.
            writeQueue.put(new WriteRequest(request,off,len));
        } catch (InterruptedException e) {

        }
    }

    @Override
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void close() {
        // The listener gets connClose once, then is cleared so later events from the dying
        // connection are not delivered to it.
        closeAll();
        if (listener != null) {
            listener.connClose();
            listener = null;
        }
    }

    @Override
    public void write(byte[] request) {
        // request must not be null, since its length is read.
        write(request,0,request.length);
    }
    @Override
    public void setListener(SocketListener esListener) {
        this.listener = esListener;
    }
    protected void createSocket2(android.content.Context context) throws Exception {
        socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(host,port);
        // Set before connect so the requested size applies to the new connection.
        socket.setReceiveBufferSize(receiveBufferSize);
        socket.connect(socketAddress, timeout);

    }

    /**
     * Read by startReading, so it must be set before connect to take effect.
     */
    public void setCheck(boolean check){
        this.checkEnabled = check;
    }
}
