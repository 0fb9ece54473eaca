// Stand-in base for the native helper executables (ss-local, ss-tunnel, pdnsd, tun2socks): records the command, runs nothing.
package com.dralarex.shadowsocks.process;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

abstract class NativeProcess extends Process {
    /** The command line the real executable would run with. */
    public volatile String command;
    private volatile boolean started;

    void markStarted(String command) {
        this.command = command;
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isAlive() {
        return started;
    }

    @Override
    public void destroy() {
        started = false;
    }

    @Override
    public OutputStream getOutputStream() {
        return OutputStream.nullOutputStream();
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    public InputStream getErrorStream() {
        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    public int waitFor() {
        return 0;
    }

    @Override
    public int exitValue() {
        if (started) {
            throw new IllegalThreadStateException("process hasn't exited");
        }
        return 0;
    }
}
