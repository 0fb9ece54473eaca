/*
 * Accumulates the state of one connection attempt for a service: a service name and key fixed at
 * construction, a reference to its ConnectData owner, growing collections fed by add and put
 * methods, and scalar fields replaced by setters. Urls, tags, hosts, domains and local proto names
 * are insertion-ordered sets, so repeats are dropped while first-seen order is kept. Getters hand
 * out the live collections rather than copies, so a caller's changes show up in the session.
 */
package app.connect.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import d6.ConnectData;

import com.melnovio.common.connect.entity.BoostInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectSession {

    private final String serviceName;
    private final String key;
    private final List<BoostInfo> boosts = new ArrayList<>();
    /**
     * Filled by addBoost from each boost's local proto name; several boosts sharing a name leave
     * one entry.
     */
    private final Set<String> localProtoNames = new LinkedHashSet<>();
    private final List<String> messages = new ArrayList<>();
    private final Set<String> urls = new LinkedHashSet<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private final Set<String> hosts = new LinkedHashSet<>();
    private final Set<String> domains = new LinkedHashSet<>();
    private final List<File> files = new ArrayList<>();
    /**
     * Keyed by parameter name; putting an existing key again replaces its value.
     */
    private final Map<String, String> parameters = new HashMap<>();
    private final ConnectData owner;
    private boolean paused;
    private Map<String, List<String>> headers;
    private Map<String, String> extras;
    /**
     * Boxed so it stays null until setCodeAndExtras runs, which lets getCode report that no code
     * was set.
     */
    private Integer code;
    private String region;
    private String sessionId;
    private boolean ready;
    private boolean connected;
    private int timeout;
    private int delay;
    private int retryCount;
    private ConfigSource config;

    public ConnectSession(ConnectData owner, @NonNull String serviceName, @NonNull String key) {
        this.owner = owner;
        this.serviceName = serviceName;
        this.key = key;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getDelay() {
        return delay;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Constant false here, like isDirect and isLegacy; no field backs these flags.
     */
    public boolean isReusable() {
        return false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDirect() {
        return false;
    }

    public boolean isLegacy() {
        return false;
    }

    /**
     * Scans in insertion order and returns the first non-null boost, or null when the list is
     * empty or holds only nulls.
     */
    @Nullable
    public BoostInfo getFirstBoost() {
        if (boosts.isEmpty()) {
            return null;
        }

        for (BoostInfo boost : boosts) {
            if (boost != null) {
                return boost;
            }
        }

        return null;
    }

    public void putParameter(String k, String value) {

        parameters.put(k, value);
    }

    /**
     * A null map is ignored; entries from a non-null map overwrite parameters with the same key.
     */
    public void putParameters(@Nullable Map<String, String> parameters) {
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setConfig(ConfigSource config) {
        this.config = config;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    /**
     * Code and extras are set together; the int is boxed into the nullable code field.
     */
    public void setCodeAndExtras(int code, Map<String, String> extras) {
        this.code = code;
        this.extras = extras;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void addMessage(String message) {
        messages.add(message);
    }

    public void addTags(@NonNull Collection<String> tags) {
        this.tags.addAll(tags);
    }

    public void addUrls(@NonNull Collection<String> urls) {
        this.urls.addAll(urls);
    }

    /**
     * The boost must not be null, since its local proto name is read right after it is appended;
     * the name then goes into the deduplicating set.
     */
    public void addBoost(BoostInfo boost) {
        boosts.add(boost);
        localProtoNames.add(boost.getLocalProtoName());
    }

    public void addDomains(@NonNull Collection<String> domains) {
        this.domains.addAll(domains);
    }

    public void addHosts(@NonNull Collection<String> hosts) {
        this.hosts.addAll(hosts);
    }

    public void addFile(File file) {
        files.add(file);
    }

    public List<String> getMessages() {
        return messages;
    }

    /**
     * Prepends the delimiter before every message and then strips the first one: messages a and b
     * with delimiter ", " build ", a, b" and return "a, b". With no messages nothing is deleted
     * and the result is empty.
     */
    public String joinMessages(String delim) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String message : getMessages()) {
            stringBuilder.append(delim);
            stringBuilder.append(message);
        }
        // The check keeps delete within bounds when there are no messages and the builder is
        // shorter than the delimiter.
        if (stringBuilder.length() >= delim.length()) {
            stringBuilder.delete(0, delim.length());
        }

        return stringBuilder.toString();
    }

    /**
     * Returns the live map, so callers' puts reach the session directly.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    @NonNull
    public Set<String> getTags() {
        return tags;
    }

    @Nullable
    public ConfigSource getConfig() {
        return config;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public Collection<BoostInfo> getBoosts() {
        return boosts;
    }

    public ConnectData getOwner() {
        return owner;
    }

    public Set<String> getUrls() {
        return urls;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Collection<String> getLocalProtoNames() {
        return localProtoNames;
    }

    public Set<String> getDomains() {
        return domains;
    }

    @Nullable
    public Map<String, String> getExtras() {
        return extras;
    }

    @Nullable
    public Integer getCode() {
        return code;
    }

    public Set<String> getHosts() {
        return hosts;
    }

    public String getRegion() {
        return region;
    }

    @NonNull
    public List<File> getFiles() {
        return files;
    }

    public String getSessionId() {
        return sessionId;
    }

    @NonNull
    public String getKey() {
        return key;
    }

}
