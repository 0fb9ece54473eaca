/*
 * Runs a background thread that serves socket-protect requests from other processes over a
 * filesystem local socket. run removes any leftover file at PATH, binds a new socket there and
 * then accepts connections one at a time, handling each inline before the next accept, so a slow
 * client delays the ones behind it. stopThread clears isRunning and closes the server socket, and
 * the loop checks both before each accept.
 */
package com.dralarex.shadowsocks;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;

import com.tordevio.core.log.LogUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Listens on a filesystem local socket at PATH for sockets that the helper processes open. Each
 * connection passes one socket descriptor, which is protected from the tunnel; the reply byte is
 * 0 on success and 1 on failure.
 */
public class ShadowsocksVpnThread extends Thread {

    /**
     * The helper processes must connect to this same path for their requests to arrive.
     */
    private final String PATH = Constants.Path.BASE + "/protect_path";

    private final ShadowsocksVpnService vpnService;
    /**
     * Volatile because stopThread writes these fields from another thread while run reads them.
     */
    private volatile LocalServerSocket serverSocket = null;
    private volatile boolean isRunning = true;

    public ShadowsocksVpnThread(ShadowsocksVpnService vpnService) {
        super("\u200bcom.dralarex.shadowsocks.ShadowsocksVpnThread");
        this.vpnService = vpnService;
    }

    private void closeServerSocket() {
        // Copying and then clearing the field means a second call finds null and closes nothing
        // twice.
        LocalServerSocket socket = serverSocket;
        serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignore) {
            }
        }
    }

    private void handleLocalSocket(LocalSocket localSocket) {
        try {
            InputStream input = localSocket.getInputStream();
            OutputStream output = localSocket.getOutputStream();
            // The descriptor travels with the one byte read here.
            input.read();
            // These are the descriptors that arrived along with the byte just read.
            FileDescriptor[] fds = localSocket.getAncillaryFileDescriptors();
            boolean protectedOk = false;
            if (fds != null && fds.length > 0) {
                // The duplicate is the one passed to protect and is closed by the
                // try-with-resources; the received descriptor is closed in finally, so neither one
                // stays open even when protect throws.
                try (ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fds[0])) {
                    protectedOk = vpnService.protect(pfd.getFd());
                } finally {
                    try {
                        Os.close(fds[0]);
                    } catch (ErrnoException ignore) {
                    }
                }
            }
            // A connection that sent no descriptor also gets the failure reply.
            output.write(protectedOk ? 0 : 1);
            output.flush();
            input.close();
            output.close();
        } catch (Exception e) {
            LogUtils.e("Error when protect socket " + e.getMessage());
        } finally {
            try {
                localSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void run() {
        // A socket file left at PATH would make the bind fail, so it is removed first.
        new File(PATH).delete();
        LocalSocket localSocket = new LocalSocket();
        try {
            localSocket.bind(new LocalSocketAddress(PATH, LocalSocketAddress.Namespace.FILESYSTEM));
            // The server socket is built on the descriptor of the socket just bound.
            serverSocket = new LocalServerSocket(localSocket.getFileDescriptor());
        } catch (IOException e) {
            LogUtils.e("Error when bind protect path " + e.getMessage());
            try {
                localSocket.close();
            } catch (IOException ignore) {
            }
            return;
        }
        while (isRunning) {
            LocalServerSocket socket = serverSocket;
            // stopThread may already have cleared the field, which ends the loop.
            if (socket == null) {
                break;
            }
            try {
                handleLocalSocket(socket.accept());
            } catch (IOException e) {
                // A failed accept is logged and the loop goes on; it ends once isRunning is false
                // or the field is null.
                LogUtils.e("Error when accept socket " + e.getMessage());
            }
        }
    }

    public void stopThread() {
        isRunning = false;
        closeServerSocket();
    }
}
