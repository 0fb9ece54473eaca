/*
 * Holds the counters and flags of one connection's liveness record and moves them between
 * processes as a Parcelable. The Parcel constructor reads the fields in the order writeToParcel
 * writes them, so the two must change together.
 */
package com.dralarex.shadowsocks.database;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

/**
 * Liveness record of one connection: how many probe rounds ran and passed. Times are in seconds.
 */
@Keep
public class VpnLiveInfo implements Parcelable {
    public String serverIp;
    public String connectMode;
    public int checkTimes;
    public int successTimes;
    public boolean lastTimeSuccess;
    public boolean killSwitchExit;
    public long logTime;
    public long duration;

    public VpnLiveInfo() {
    }

    protected VpnLiveInfo(Parcel in) {
        serverIp = in.readString();
        connectMode = in.readString();
        checkTimes = in.readInt();
        successTimes = in.readInt();
        // Booleans travel as ints: 1 for true, and any non-zero value reads back as true.
        lastTimeSuccess = in.readInt() != 0;
        killSwitchExit = in.readInt() != 0;
        // Read with readLong to match writeLong; reading an int here would shift every value after
        // it.
        logTime = in.readLong();
        duration = in.readLong();
    }

    public static final Creator<VpnLiveInfo> CREATOR = new Creator<VpnLiveInfo>() {
        @Override
        public VpnLiveInfo createFromParcel(Parcel in) {
            return new VpnLiveInfo(in);
        }

        @Override
        public VpnLiveInfo[] newArray(int size) {
            return new VpnLiveInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor: two strings, two counters, two flags, then two
        // longs.
        dest.writeString(serverIp);
        dest.writeString(connectMode);
        dest.writeInt(checkTimes);
        dest.writeInt(successTimes);
        dest.writeInt(lastTimeSuccess ? 1 : 0);
        dest.writeInt(killSwitchExit ? 1 : 0);
        dest.writeLong(logTime);
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Prints every field, including both times as raw numbers.
        return "VpnLiveInfo{" +
                "serverIp='" + serverIp + '\'' +
                ", connectMode='" + connectMode + '\'' +
                ", checkTimes=" + checkTimes +
                ", successTimes=" + successTimes +
                ", lastTimeSuccess=" + lastTimeSuccess +
                ", killSwitchExit=" + killSwitchExit +
                ", logTime=" + logTime +
                ", duration=" + duration +
                '}';
    }
}
