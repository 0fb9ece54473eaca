/*
 * Holds a switch between protocol and core pairs: the origin pair, the target pair, an optional
 * source, and a current pair that starts at the target. reset sets the current pair back to the
 * origin. The current fields are volatile, so a write on one thread is seen by readers on others.
 * The two fields are written one after the other, though, so a reader may see a proto from one
 * pair and a core from the other.
 */
package com.melnovio.common.connect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ProtoState {
    @NonNull
    public final ConnectInfo.Proto originProto;
    @Nullable
    public final String originCore;
    @NonNull
    public final ConnectInfo.Proto targetProto;
    @Nullable
    public final String targetCore;
    @NonNull
    public volatile ConnectInfo.Proto currentProto;
    @Nullable
    public volatile String currentCore;
    @Nullable
    public final String source;

    public ProtoState(@NonNull ConnectInfo.Proto originProto, @Nullable String originCore, @NonNull ConnectInfo.Proto targetProto, @Nullable String targetCore, @Nullable String source) {
        this.originProto = originProto;
        this.originCore = originCore;
        this.targetProto = targetProto;
        this.targetCore = targetCore;
        this.currentProto = targetProto;
        this.currentCore = targetCore;
        this.source = source;
    }

    public void reset() {
        this.currentProto = originProto;
        this.currentCore = originCore;
    }
}
