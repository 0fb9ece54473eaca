/*
 * Resolves host names for OkHttp with a time limit. Each call runs the blocking system lookup on a
 * new thread and waits at most the configured number of seconds.
 */
package com.melnovio.common.connect.vpn;

import androidx.annotation.NonNull;


import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

public class TimeoutDns implements Dns {
    private long timeoutSeconds;

    public TimeoutDns(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    // 在独立线程中解析，超时后抛出 UnknownHostException
    @Override
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
        try {
            FutureTask<List> task = new FutureTask<>(() -> {
                InetAddress[] inetAddresses = InetAddress
                        .getAllByName(hostname);
                return Arrays.asList(inetAddresses);
            });
            new Thread(task).start();
            // Besides the timeout, interruption and resolution errors also end in the catch below.
            // The original exception is kept as the cause.
            return task.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            UnknownHostException unknownHostException = new UnknownHostException(
                    "Broken system behaviour for dns lookup of " + hostname);
            unknownHostException.initCause(e);
            throw unknownHostException;
        }
    }
}
