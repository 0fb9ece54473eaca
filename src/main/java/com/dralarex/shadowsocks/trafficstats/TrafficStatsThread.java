/*
 * Runs a Unix-domain socket server on a filesystem path and feeds the traffic counters its clients
 * report into an ITrafficPlugin. run removes a leftover socket file, binds the server, then
 * accepts one connection at a time; each connection carries a single 16-byte record and gets a
 * one-byte reply. After an accept error it deletes the file and rebinds. stopThread clears
 * isRunning and closes the server socket from another thread, which is why both fields are
 * volatile.
 */
package com.dralarex.shadowsocks.trafficstats;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.ShadowsocksVpnThread;
import com.dralarex.shadowsocks.support.ITrafficPlugin;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TrafficStatsThread extends Thread {


    private final String TAG = ShadowsocksVpnThread.class.getSimpleName();
    /**
     * Path clients connect to; the file is deleted and rebound on start and after accept errors.
     */
    private final String PATH = Constants.Path.BASE + "/stat_path";

    private final ITrafficPlugin plugin;
    private volatile LocalServerSocket serverSocket = null;
    private volatile boolean isRunning = true;

    public TrafficStatsThread(@NonNull ITrafficPlugin plugin) {
        super("\u200bcom.dralarex.shadowsocks.trafficstats.TrafficStatsThread");
        this.plugin = plugin;
    }

    /**
     * Close closeable and ignore any error
     *
     * @param closeable closeable
     */
    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Close socket, ignore any error
     *
     * @param socket socket
     */
    private void closeSafely(@Nullable LocalServerSocket socket) {
        if (socket == null)
            return;

        try {
            socket.close();
        } catch (Exception ignore) {
        }

    }

    /**
     * Nulls the field before closing so the accept loop sees no socket and waits instead of using
     * a closed one.
     */
    private void closeServerSocket() {
        LocalServerSocket socket = serverSocket;
        serverSocket = null;
        closeSafely(socket);
    }

    /**
     * Handle local socket
     *
     * @param localSocket a connected socket
     */
    private void handleLocalSocket(LocalSocket localSocket) {
        try {
            InputStream inputStream = localSocket.getInputStream();
            OutputStream outputStream = localSocket.getOutputStream();

            byte[] buf = new byte[16];
            // A single read must return exactly 16 bytes; a shorter read throws, is logged, and
            // the connection is closed without a reply.
            if (inputStream.read(buf) != 16) {
                throw new IOException("Unexpected traffic stat length");
            }
            // Two little-endian 64-bit values: bytes 0 to 7 are tx, bytes 8 to 15 are rx.
            ByteBuffer statBuffer = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
            long tx = statBuffer.getLong(0);
            long rx = statBuffer.getLong(8);
            plugin.appendTrafficData(tx, rx);
            // send error code
            outputStream.write(0);
            outputStream.flush();

            closeQuietly(inputStream);
            closeQuietly(outputStream);
        } catch (Exception e) {
            LogUtils.e("handleLocalSocket() Error when recv traffic stat" + e.getMessage());
        } finally {
            // Closed in every case, so each client gets exactly one exchange per connection.
            try {
                localSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private boolean initServerSocket() {
        // After stopThread no new socket is bound, which makes the run loop exit.
        if (!isRunning) {
            return false;
        }

        closeServerSocket();

        LocalSocket localSocket = null;
        try {
            localSocket = new LocalSocket();
            // Binds a plain LocalSocket to the filesystem path and wraps its file descriptor,
            // since LocalServerSocket's name constructor uses the abstract namespace.
            localSocket.bind(new LocalSocketAddress(PATH, LocalSocketAddress.Namespace.FILESYSTEM));
            serverSocket = new LocalServerSocket(localSocket.getFileDescriptor());
            return true;
        } catch (IOException e) {
            // A bind failure returns false, which ends run; any other throwable propagates after
            // the socket is closed.
            if (localSocket != null) {
                try {
                    localSocket.close();
                } catch (IOException ignore) {
                }
            }
            return false;
        } catch (Throwable e) {
            if (localSocket != null) {
                try {
                    localSocket.close();
                } catch (IOException ignore) {
                }
            }
            throw e;
        }
    }


    @Override
    public void run() {
        // Removes a socket file left from an earlier run so bind does not fail; on a first start
        // the file may not exist and only a log line results.
        if (!new File(PATH).delete()) {
            LogUtils.e("Error when delete file " + PATH);
        }
        if (!initServerSocket())
            return;

        while (isRunning) {
            try {
                LocalServerSocket socket = serverSocket;
                if (socket == null) {
                    // serverSocket closed
                    SystemClock.sleep(20);
                    continue;
                }
                // accept blocks until a client connects; connections are handled one after another
                // on this thread.
                LocalSocket localSocket = socket.accept();
                handleLocalSocket(localSocket);
            } catch (Exception e) {
                LogUtils.e("Error when accept socket " + e.getMessage());
                // After an accept error the socket file is removed and the socket is rebuilt; the
                // loop tries again, or ends if the rebuild fails.
                if (isRunning && !new File(PATH).delete()) {
                    LogUtils.e("Error when delete file " + PATH);
                }
                if (!initServerSocket())
                    break;
            }
        }
    }

    /**
     * If accept then throws, isRunning being false makes the catch skip the delete and
     * initServerSocket return false, so the loop breaks.
     */
    public void stopThread() {
        isRunning = false;
        closeServerSocket();
    }
}
