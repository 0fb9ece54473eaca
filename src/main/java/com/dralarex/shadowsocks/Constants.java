/*
 * Shared constants for the VPN library: message prefixes that sort output from the running
 * process, storage keys, intent actions, file paths, default network settings, executable names,
 * numeric service states and stop reasons, route and protocol names, and several id, org and
 * keystore strings. Most fields are public static but not final, so they can be reassigned at run
 * time. Path.BASE and Path.EXE start as null and are set by FobSs.init. Keep keeps the members
 * through code shrinking.
 */
package com.dralarex.shadowsocks;

import androidx.annotation.Keep;

import java.io.File;

@Keep
public class Constants {
    /**
     * BaseService.changeProcess checks messages against these prefixes. A message with ERROR_HEAD
     * also moves the service to ERROR.
     */
    public static final String ERROR_HEAD = "error:";

    /**
     * Makes BaseService kill the process with CONNECTING before forwarding the message.
     */
    public static final String ERROR_RETRY = "retry:";

    /**
     * Forwarded to the client without changing the service state.
     */
    public static final String SSW_EXP_HEAD = "ssw-error:";

    /**
     * Keys for the default StorageManager. BaseService writes CURRENT_STATE on every state change,
     * the two millisecond timestamps on connect and disconnect, and a fresh UUID under
     * CUSTOM_CONNECT_TOKEN on every start.
     */
    public interface StoreKeys {
        String LOCAL_PORT = "local-port";
        String TEST_DNS_IP = "test-dns-ip";
        String TEST_DNS_PORT = "test-dns-port";

        String CURRENT_STATE = "current-state";

        String CUSTOM_CONNECT_TOKEN = "custom_connect_token";

        String CONNECTED_BEGIN_MS_LONG = "connected-begin-ms";
        String DISCONNECTED_MS_LONG = "disconnect-ms";

    }

    public static class Action {
        public static String SERVICE = "com.idotools.vpn.SERVICE";
        public static String CLOSE = "com.idotools.vpn.CLOSE";
    }

    public static class Path {
        public static String BASE;
        public static String EXE;

        /**
         * Resolves against BASE, so it expects FobSs.init to have run. With BASE "/data/x" it
         * returns "/data/x/sock_path". While BASE is null, File uses the child name alone and
         * resolves it against the working directory.
         */
        public static String getSockPath() {
            return new File(BASE, "sock_path").getAbsolutePath();
        }

    }

    public static class Route_PATH {
        public static String ALL = "all";
        public static String BYPASS = "bypass";
        public static String OLD = "old";
    }

    public static class Default {
        public static int LOCAL_PORT = 1080;

        public static String PRIVATE_VLAN = "26.26.26.%s";
        public static String PRIVATE_VLAN6 = "fdfe:dcba:9876::%s";
        public static int VPN_MTU = 1500;

        public static String CHINA_ALI_DNS = "223.5.5.5";
        public static int CHINA_ALI_DNS_PORT = 53;
        public static String GOOGLE_DNS = "8.8.8.8";
        public static int GOOGLE_DNS_PORT = 53;
        public static String CLOUDFLARE_DNS = "1.1.1.1";
        public static int CLOUDFLARE_DNS_PORT = 53;
    }

    public static class Executable {
        public static String PDNSD = "pdnsd";
        public static String REDSOCKS = "redsocks";
        public static String TUN2SOCKS = "tun2socks";
        public static String SS_LOCAL = "ss-local";
        public static String SS_TUNNEL = "ss-tunnel";

        public static String IPTABLES = "iptables";
    }

    /**
     * Plain ints, so they travel as int over the callback binder and in storage. BaseService
     * treats ERROR, DEAD, SYSTEM_ERROR and SSW_TIME_OUT as disconnects, and refuses start and stop
     * while CONNECTING or STOPPING.
     */
    public static class State {
        public static int INIT = 0;
        public static int CONNECTING = 1;
        public static int CONNECTED = 2;
        public static int STOPPING = 3;
        public static int STOPPED = 4;
        public static int ERROR = 5;
        public static int DEAD = 6;

        // 系统不支持的异常
        public static int NOT_SUPPORT_APP = 7;

        // 系统错误
        public static int SYSTEM_ERROR = 8;
        public static int SSW_TIME_OUT = 9;
        public static int CHANGE_TO_UDP = 10;
    }

    public static class Key {
        public static String isRunning = "isRunning";
        public static String isNAT = "isNAT";
        public static String isRoot = "isRoot";
        public static String isGFWList = "isGFWList";
        public static String isBypassApps = "isBypassApps";
        public static String profileName = "profileName";
        public static String proxyedApps = "proxyedApps";
        public static String isTrafficStat = "isTrafficStat";
        public static String isAutoConnect = "isAutoConnect";
        public static String isUdpDns = "isUdpDns";
        public static String route = "route";
        public static String proxy = "proxy";
        public static String proxied = "Proxyed";
        public static String sitekey = "password";
        public static String localPort = "port";

        public static String remotePort = "remotePort";
        public static String isGlobalProxy = "isGlobalProxy";
        public static String profileId = "profileId";
        public static String status = "status";
        public static String encMethod = "encMethod";
    }

    public enum Msg {
        CONNECT_FINISH,
        CONNECT_SUCCESS,
        CONNECT_FAIL,
        VPN_ERROR
    }

    public static class Route {
        public static String AI_PROXY = "ai";

        public static String ALL = "all";
        public static String BYPASS_LAN = "bypass-lan";
        public static String BYPASS_CHN = "bypass-china";
        public static String BYPASS_LAN_CHN = "bypass-lan-china";
    }

    /**
     * Passed to stopRunner as the stop reason. The binder's stop uses MANUALLY.
     */
    public static class StopReason {
        public static int MANUALLY = 1;
        public static int INVALID_CONFIG = 2;
        public static int ERROR = 3;
        public static int CLOCK = 4;
        public static int KILL_SWITCH = 5;

        public static int SERVICE_START = 6;
        public static int REVOKE = 7;
    }

    public static final String PRFES_IS_SUPPORT_BYPASS_APP = "PRFES_IS_SUPPORT_BYPASS_APP";

    public static String LANG_EN = "en";
    public static String LANG_CN = "cn";

    public static class Proto {
        public static final String GTS = "GTS";
        public static final String SS = "SS";
        public static final String SSW = "SSW";
        public static final String TROJAN = "TROJAN";
        public static final String Smartun = "SMARTUN";

        public static final String AUTO = "auto";

        /**
         * The three cipher method names listed as supported, all AEAD constructions.
         */
        public static final String[] SUPPORT_METHOD = new String[]{
                "chacha20-ietf-poly1305",
                "aes-256-gcm",
                "aes-128-gcm"
        };
    }

    public static class AutoConnect {
        public static String AUTO_ON = "on";
        public static String AUTO_OFF = "off";
    }

    public static String DEVICE_ANDROID = "Android";
    public static String DEVICE_TV = "tv";

    /**
     * Id strings that pair by prefix with the ORG strings below. tvORG and proORG hold the same
     * value.
     */
    public static String colorAppId = "42";
    public static String normalAppId = "35";

    public static String proAppId = "38";

    public static String shvpnAppId = "52";

    public static String svpnAppId = "55";

    public static String tvAppId = "140";


    public static String colorORG = "prismnet";

    public static String normalORG = "northwind";

    public static String proORG = "northwind_pro";

    public static String shvpnORG = "harbor";

    public static String svpnORG = "lumen";

    public static String tvORG = "northwind_pro";


    /**
     * Keystore file names, each paired with a password field. bksOfficial and bksSH name the same
     * file.
     */
    public static String bksOfficial = "transocksv1.bks";

    public static String bksOfficialPwd = "<BKS_OFFICIAL_PASSWORD>";

    public static String bksArrow = "arrow.bks";

    public static String bksArrowPwd = "<BKS_ARROW_PASSWORD>";

    public static String bksSH = "transocksv1.bks";

    public static String bksSHPwd = "<BKS_SH_PASSWORD>";

}
