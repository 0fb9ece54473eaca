/*
 * Carries one connection's traffic figures as ten text fields, filled through setters and moved
 * between processes as a Parcelable. The Parcel constructor reads the strings in the order
 * writeToParcel writes them, so the two lists must change together.
 */
package com.dralarex.shadowsocks.database;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

/**
 * Bandwidth summary of one connection: peak and median speeds in kbps, totals in MiB, all as text.
 */
@Keep
public class TrafficUploadInfo implements Parcelable {
    /**
     * Any field may be null: the empty constructor leaves them all null, and Parcel.writeString
     * and readString carry null through unchanged.
     */
    private String serverIP;
    private String topUpload;
    private String medianUpload;
    private String topDownload;
    private String medianDownload;
    private String uploadTotal;
    private String downloadTotal;
    private String logTime;
    private String duration;
    private String connectMode;

    /**
     * Leaves every field null until its setter is called.
     */
    public TrafficUploadInfo() {
    }

    /**
     * The order here must match writeToParcel exactly, since strings carry no names and a swap
     * would silently mix up the values.
     */
    protected TrafficUploadInfo(Parcel in) {
        serverIP = in.readString();
        topUpload = in.readString();
        medianUpload = in.readString();
        topDownload = in.readString();
        medianDownload = in.readString();
        uploadTotal = in.readString();
        downloadTotal = in.readString();
        logTime = in.readString();
        duration = in.readString();
        connectMode = in.readString();
    }

    /**
     * Used by the framework to rebuild an object, or an array, from a Parcel on the receiving
     * side.
     */
    public static final Creator<TrafficUploadInfo> CREATOR = new Creator<TrafficUploadInfo>() {
        @Override
        public TrafficUploadInfo createFromParcel(Parcel in) {
            return new TrafficUploadInfo(in);
        }

        @Override
        public TrafficUploadInfo[] newArray(int size) {
            return new TrafficUploadInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order the Parcel constructor reads.
        dest.writeString(serverIP);
        dest.writeString(topUpload);
        dest.writeString(medianUpload);
        dest.writeString(topDownload);
        dest.writeString(medianDownload);
        dest.writeString(uploadTotal);
        dest.writeString(downloadTotal);
        dest.writeString(logTime);
        dest.writeString(duration);
        dest.writeString(connectMode);
    }

    @Override
    public int describeContents() {
        // Zero because only strings are written and no file descriptors travel in the parcel.
        return 0;
    }

    public String getServerIP() {
        return serverIP;
    }

    /**
     * Setters store the text as given, with no check of its unit or format.
     */
    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getTopUpload() {
        return topUpload;
    }

    public void setTopUpload(String topUpload) {
        this.topUpload = topUpload;
    }

    public String getMedianUpload() {
        return medianUpload;
    }

    public void setMedianUpload(String medianUpload) {
        this.medianUpload = medianUpload;
    }

    public String getTopDownload() {
        return topDownload;
    }

    public void setTopDownload(String topDownload) {
        this.topDownload = topDownload;
    }

    public String getMedianDownload() {
        return medianDownload;
    }

    public void setMedianDownload(String medianDownload) {
        this.medianDownload = medianDownload;
    }

    public String getUploadTotal() {
        return uploadTotal;
    }

    public void setUploadTotal(String uploadTotal) {
        this.uploadTotal = uploadTotal;
    }

    public String getDownloadTotal() {
        return downloadTotal;
    }

    public void setDownloadTotal(String downloadTotal) {
        this.downloadTotal = downloadTotal;
    }

    public String getLogTime() {
        return logTime;
    }

    public void setLogTime(String logTime) {
        this.logTime = logTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getConnectMode() {
        return connectMode;
    }

    public void setConnectMode(String connectMode) {
        this.connectMode = connectMode;
    }

    @Override
    public String toString() {
        // Every field is printed, so a null field shows up as the text null.
        return "TrafficUploadInfo{" +
                "serverIP='" + serverIP + '\'' +
                ", topUpload='" + topUpload + '\'' +
                ", medianUpload='" + medianUpload + '\'' +
                ", topDownload='" + topDownload + '\'' +
                ", medianDownload='" + medianDownload + '\'' +
                ", uploadTotal='" + uploadTotal + '\'' +
                ", downloadTotal='" + downloadTotal + '\'' +
                ", logTime='" + logTime + '\'' +
                ", duration='" + duration + '\'' +
                ", connectMode='" + connectMode + '\'' +
                '}';
    }
}
