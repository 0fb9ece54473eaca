/*
 * Parses a list of named outputs, each with a Config holding an int protocol code and one
 * BoostInfo per protocol. Gson reads these from the SSConf, SSWConf and GTSConf keys, and from
 * keys matching the field names for trojanConf and the rest.
 */
package com.melnovio.common.connect.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import model.ApiModel;

public class SmartunConnectInfo implements ApiModel {
    public List<Output> outputs;

    public static class Config implements ApiModel {
        public int proto;
        public boolean isHostUdp;
        @SerializedName(value = "SSConf")
        public BoostInfo ssConf;

        @SerializedName(value = "SSWConf")
        public BoostInfo sswConf;

        @SerializedName(value = "GTSConf")
        public BoostInfo gtsConf;

        public BoostInfo trojanConf;
        public String host;
        public String inJson;

        /**
         * Only ssConf has an accessor pair; the other profile fields are read and written
         * directly.
         */
        public int getProto() {
            return proto;
        }

        public BoostInfo getSsConf() {
            return ssConf;
        }

        public boolean isHostUdp() {
            return isHostUdp;
        }

        public void setHostUdp(boolean hostUdp) {
            isHostUdp = hostUdp;
        }

        public void setProto(int proto) {
            this.proto = proto;
        }

        public void setSsConf(BoostInfo ssInfo) {
            this.ssConf = ssInfo;
        }
    }

    public static class Output {
        public String name;
        public Config conf;
    }
}
