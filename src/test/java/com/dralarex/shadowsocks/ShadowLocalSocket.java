// Stand-in for android.net.LocalSocket, which Robolectric does not shadow: a connect to a filesystem path succeeds while a socket file is there (the helper stand-ins make it), and what is sent is dropped.
package com.dralarex.shadowsocks;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (!new File(endpoint.getName()).exists()) {
            throw new IOException("Connection refused");
        }
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return OutputStream.nullOutputStream();
    }

    @Implementation
    protected void close() {
    }
}
