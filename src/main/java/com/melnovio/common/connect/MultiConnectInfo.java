/*
 * Holds a connection response that can cover several lines, with one ConnectInfo.Config per entry
 * in configs plus shared boot chunks, sessions, and optional test and DNS settings. Unlike
 * ConnectInfo, it answers the ConnectConfig getters straight from its own nullable fields, where
 * null means the server sent nothing, and it always reports Proto.auto. handleRaw records the host
 * of the request that produced it, and tryMerge folds a second response into this one.
 */
package com.melnovio.common.connect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.host.HostAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

@Keep
public class MultiConnectInfo extends BaseResponse implements ConnectConfig {

    @SuppressWarnings("DataFlowIssue")
    @SerializedName("boostChunks")
    private Map<String, String> boostChunks;
    @SerializedName("boostSecret")
    private String boostSecret;
    @SerializedName("boostSessions")
    public String[] boostSessions;
    @SerializedName("configs")
    public List<ConnectInfo.Config> configs;
    @SerializedName("configsV2")
    public String[] configsV2;
    @SerializedName("dvp")
    @Nullable
    public Boolean dvp;
    /**
     * Gson skips this field in both directions when it is set to honour Expose; tryMerge fills it
     * from the other object.
     */
    @Expose(serialize = false, deserialize = false)
    public Map<String, List<String>> hosts;
    @SerializedName("lineID")
    public Integer lineID;
    @SuppressWarnings("unused FieldMavenInspection")
    @SerializedName("lineIds")
    public List<Integer> lineIds;
    @SuppressWarnings("unused FieldMavenInspection")
    @SerializedName("lineName")
    public String lineName;
    @SerializedName("protoName")
    public String protoName;
    @SerializedName("protocol")
    public String protocol;
    @SuppressWarnings("FieldMayBeFinal")
    public transient String requestUrlHostLocal;
    @SerializedName("ut_c")
    @Nullable
    public Integer utc;
    @SerializedName("ut_e")
    @Nullable
    public Boolean ute;
    @SerializedName("ut_i")
    @Nullable
    public Integer uti;
    @SerializedName("ut_t")
    @Nullable
    public Integer utt;

    @SuppressWarnings("deprecation")
    @Override
    public ConnectInfo.Proto getBoostProto() {
        return ConnectInfo.Proto.auto;
    }

    public String getBoostSecret() {
        return boostSecret;
    }

    @Override
    public Map<String, String> getBootChunks() {
        return boostChunks;
    }

    @Override
    public String getConfigRequestHost() {
        return requestUrlHostLocal;
    }

    @Override
    @Nullable
    public Integer getUtConcurrency() {
        return utc;
    }

    @Override
    @Nullable
    public Integer getUtIntervalSec() {
        return uti;
    }

    @Override
    @Nullable
    public Integer getUtToleranceMs() {
        return utt;
    }

    @Override
    public void handleRaw(@NonNull Response response) {
        requestUrlHostLocal = HostAddress.extractHost(response.request().url());
    }

    @Override
    @Nullable
    public Boolean isDnsViaProxy() {
        return dvp;
    }

    @Override
    @Nullable
    public Boolean isUtEnhancedTest() {
        return ute;
    }

    @SuppressWarnings("unused")
    public void setBoostChunks(Map<String, String> boostChunks) {
        this.boostChunks = boostChunks;
    }

    /**
     * Does nothing when other has no configs, so in that case its chunks, hosts and settings are
     * ignored too. Otherwise other's configs are appended after this one's; boostSecret,
     * boostSessions, configsV2 and the line fields are not merged.
     */
    public void tryMerge(@NonNull MultiConnectInfo other) {
        if (other.configs == null || other.configs.isEmpty()) {
            return;
        }
        // Builds a new map, so neither input map is changed; for a key present in both, the value
        // from other wins.
        final Map<String, String> mixedBootChunkes = new HashMap<>();
        if (boostChunks != null) {
            mixedBootChunkes.putAll(boostChunks);
        }
        if (other.boostChunks != null) {
            mixedBootChunkes.putAll(other.boostChunks);
        }
        boostChunks = mixedBootChunkes;
        if (configs == null) {
            configs = new ArrayList<>();
        }
        if (other.hosts != null) {
            if (hosts == null) {
                // Takes other's map by reference, so the two objects then share it; in the other
                // branch, other's entries overwrite matching keys here.
                hosts = other.hosts;
            } else {
                hosts.putAll(other.hosts);
            }
        }
        configs.addAll(other.configs);
        // The four ut values move as a group, and only when none is set here. Example: with uti 5
        // here, nothing is copied; with all four null here, other's four are taken even where they
        // are null.
        if (uti == null && utt == null && utc == null && ute == null) {
            uti = other.uti;
            utt = other.utt;
            utc = other.utc;
            ute = other.ute;
        }
        // dvp from other only fills a gap and never overrides a value already set here.
        if (dvp == null && other.dvp != null) {
            dvp = other.dvp;
        }
    }
}
