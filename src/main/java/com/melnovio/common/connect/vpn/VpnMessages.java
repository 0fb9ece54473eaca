/*
 * Plain event and value objects passed between the connection code and its listeners. VpnPreparer
 * posts VpnStatusEvent, StartEvent and ConnectResult through EventBus. Most holders have only
 * final fields. MessageEvent, ProgressState, ConnectResult.data and ConnectResult.progress can
 * change after construction. ConnectResult computes its isError and isFatal flags once, from a
 * two-bit status value. ServiceTarget encodes one of three target kinds in a private int.
 */
package com.melnovio.common.connect.vpn;

import androidx.annotation.Nullable;

import app.connect.model.ConnectSession;

import com.melnovio.common.connect.entity.BoostInfo;

import d6.ConnectData;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class VpnMessages {

    public static class VpnStatusEvent {

        public final boolean success;
        public final int code;
        public final String message;
        public final Throwable error;
        /**
         * Starts false. VpnPreparer sets it to true when a refused prepare request has already
         * been reported as a ConnectResult. The AtomicBoolean lets a subscriber on any thread test
         * and set the flag in one step.
         */
        public final AtomicBoolean handled = new AtomicBoolean(false);

        public VpnStatusEvent(boolean success, int code, String message, Throwable error) {
            this.success = success;
            this.code = code;
            this.message = message;
            this.error = error;
        }

    }

    /**
     * The no-arg form means disabled.
     */
    public static class ToggleState {

        public final boolean enabled;

        public ToggleState() {
            this(false);
        }

        public ToggleState(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static class StartEvent {
    }

    public static class MessageEvent {

        public String message;

        public MessageEvent(String message) {
            this.message = message;
        }
    }

    public static class PlaceholderEvent {

    }

    public static class EmptyEvent {

    }

    /**
     * Pairs one boost with an int state and a per-boost count map; the map reference is stored as
     * passed.
     */
    public static class BoostStatus {

        public final BoostInfo boost;

        public final int state;

        public final Map<BoostInfo, Integer> counts;

        public BoostStatus(BoostInfo boost, int state, Map<BoostInfo, Integer> counts) {
            this.boost = boost;
            this.state = state;
            this.counts = counts;
        }

    }

    /**
     * The one-argument form leaves boost null and force false.
     */
    public static class BoostRequest {

        public final ConnectSession session;
        public final BoostInfo boost;
        public final boolean force;

        public BoostRequest(ConnectSession session) {
            this(session, null, false);
        }

        public BoostRequest(ConnectSession session, BoostInfo boost, boolean force) {
            this.session = session;
            this.boost = boost;
            this.force = force;
        }

    }

    public static class ConnectResult {

        /**
         * Progress codes kept in progress: 0 means no progress, and the active stages run from 100
         * to 103.
         */
        public final static int PROGRESS_NONE = 0;
        public final static int PROGRESS_CONNECTING = 100;
        public final static int PROGRESS_AUTH = 101;
        public final static int PROGRESS_TUNNEL = 102;
        public final static int PROGRESS_DONE = 103;

        /**
         * Two-bit status codes: 0 is warning, 1 is normal, 2 is fatal. The constructor derives
         * isError and isFatal from them.
         */
        public final static int STATUS_WARNING = 0b00;
        public final static int STATUS_NORMAL = 0b01;
        public final static int STATUS_FATAL = 0b10;

        /**
         * Volatile, so a value written through setProgress on one thread is visible to readers on
         * another; starts at PROGRESS_NONE.
         */
        public volatile int progress = PROGRESS_NONE;

        public final String tag;

        @Deprecated
        public final String message;
        public final Throwable throwable;
        /**
         * Not final, so connection data can be attached or replaced after creation. It stays null
         * for results from success, srtError and failure.
         */
        @Nullable
        public ConnectData data;
        public final boolean isError;
        public final boolean isFatal;
        public final int status;

        private ConnectResult(String tag, String message, Throwable throwable, ConnectData data, int status) {
            this.tag = tag;
            this.message = message;
            this.throwable = throwable;
            this.data = data;
            // Worked example: status 0 gives isError false and isFatal false; status 1 gives
            // isError true and isFatal false; status 2 makes both true.
            this.isError = status == STATUS_NORMAL || status == STATUS_FATAL;
            this.isFatal = status == STATUS_FATAL;
            this.status = status;
        }

        /**
         * Uses STATUS_NORMAL, the same status as error(), so isError is true on the result; no
         * throwable or data is attached.
         */
        public static ConnectResult success(String tag, String message) {
            return new ConnectResult(tag, message, null, null, STATUS_NORMAL);
        }

        public static ConnectResult error(String tag, String message, Throwable throwable, ConnectData data) {
            return new ConnectResult(tag, message, throwable, data, STATUS_NORMAL);
        }

        /**
         * The only factory that uses STATUS_WARNING, which is the one status where isError and
         * isFatal are both false.
         */
        public static ConnectResult warning(String tag, String message, Throwable throwable, ConnectData data) {
            return new ConnectResult(tag, message, throwable, data, STATUS_WARNING);
        }

        /**
         * Fixed tag "SRT" with STATUS_FATAL, so isError and isFatal are both true.
         */
        public static ConnectResult srtError(String message) {
            return new ConnectResult("SRT", message, null, null, STATUS_FATAL);
        }

        /**
         * Fatal like srtError, but with a caller-supplied tag and throwable and no data.
         */
        public static ConnectResult failure(String tag, String message, Throwable throwable) {
            return new ConnectResult(tag, message, throwable, null, STATUS_FATAL);
        }

        @Nullable
        public String getMessage() {
            // Returns tag, not the deprecated message field, so it is null only when the tag was
            // null.
            return tag;
        }

        /**
         * Changes this instance and returns it, so it can be chained onto a factory call, e.g.
         * success(...).setProgress(PROGRESS_DONE).
         */
        public ConnectResult setProgress(int progress) {
            this.progress = progress;
            return this;
        }
    }

    public static class ProgressState {

        public int progress;

        public ProgressState(int progress) {
            this.progress = progress;
        }
    }

    public static class ServiceTarget {

        /**
         * TYPE_ALLOWED is what the no-arg constructor uses. TYPE_CLASS carries a class, and
         * TYPE_NONE carries no class.
         */
        private final static int TYPE_ALLOWED = 0;
        private final static int TYPE_CLASS = 1;
        private final static int TYPE_NONE = 2;

        private final Class<?> targetClass;

        private final int type;

        public ServiceTarget() {
            this(null, TYPE_ALLOWED);
        }

        public static ServiceTarget ofClass(Class<?> targetClass) {
            return new ServiceTarget(targetClass, TYPE_CLASS);
        }

        public static ServiceTarget ofNone() {
            return new ServiceTarget(null, TYPE_NONE);
        }

        private ServiceTarget(Class<?> targetClass, int type) {
            this.targetClass = targetClass;
            this.type = type;
        }

        public Class<?> getTargetClass() {
            return targetClass;
        }

        public boolean isNone() {
            return type == TYPE_NONE;
        }

        public boolean isClass() {
            return type == TYPE_CLASS;
        }

        public boolean isAllowed() {
            // True for both the default target and ofNone, so only a target built by ofClass
            // returns false here.
            return type == TYPE_ALLOWED || type == TYPE_NONE;
        }

    }

    public static class StatusFlags {
        public final boolean stopped;
        public final boolean needsDisconnect;

        /**
         * The no-arg form means not stopped and no disconnect needed.
         */
        public StatusFlags() {
            this(false, false);
        }

        public StatusFlags(boolean stopped, boolean needsDisconnect) {
            this.stopped = stopped;
            this.needsDisconnect = needsDisconnect;
        }
    }

    public static class ServerInfo {
        public final String name;
        public final String address;
        public final String region;
        public final int port;
        public final String protocol;
        public final String password;
        public final String method;
        public final String plugin;
        public final long uploadBytes;
        public final long downloadBytes;
        public final long connectTimeout;
        public final long readTimeout;
        public final long writeTimeout;
        public final long pingInterval;

        public ServerInfo(String name, String address, String region, int port, String protocol,
                          String password, String method, String plugin,
                          long uploadBytes, long downloadBytes, long connectTimeout,
                          long readTimeout, long writeTimeout, long pingInterval
        ) {
            this.name = name;
            this.address = address;
            this.region = region;
            this.port = port;
            this.protocol = protocol;
            this.password = password;
            this.method = method;
            this.plugin = plugin;
            this.uploadBytes = uploadBytes;
            this.downloadBytes = downloadBytes;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.writeTimeout = writeTimeout;
            this.pingInterval = pingInterval;
        }
    }
}
