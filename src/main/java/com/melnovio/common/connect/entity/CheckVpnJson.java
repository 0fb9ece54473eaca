/*
 * Holds the settings for a connection check, prefilled with defaults so a new instance works
 * unchanged: two ports, an MTU of 1500, a log level and three groups of target hosts.
 */
package com.melnovio.common.connect.entity;

import model.ApiModel;

public class CheckVpnJson implements ApiModel {
    public int port = 7777;
    public int fdPort = 7778;

    public int checkStartTime = 5 ;
    public boolean useFD = false ;
    public int mtu = 1500;
    public int logLevel = 1;
    public AliveTestConfig checkaLiveTest = new AliveTestConfig();
    public DnsTestConfig dnsTest = new DnsTestConfig();
    public IcmpTestConfig icmpTest = new IcmpTestConfig();

    public static class AliveTestConfig {
        /**
         * Field initializers build fresh arrays per instance, so editing one config's hosts leaves
         * other instances' defaults as they were.
         */
        public String[] hosts = new String[]{
                "www.google.com",
                "www.twitter.com",
        };
    }
    public static class DnsTestConfig {
        public String[] hosts = new String[]{
                "www.google.com",
        };
        public String[] servers = new String[]{
                "8.8.8.8",
                "208.67.222.222",
                "1.1.1.1"
        };
    }
    public static class IcmpTestConfig {
        public String[] hosts = new String[]{
                "www.google.com",
        };
        public int count = 10;
    }
}
