/*
 * Holds a connection response for one line and answers which tunnel protocol it uses. The outer
 * object carries line metadata and the session, records in handleRaw the host the response came
 * from, and hands the test, DNS and chunk settings of ConnectConfig to ConnectConfigDefaults. The
 * nested Config keeps a numeric proto code plus one BoostInfo slot per protocol. Each of its
 * protocol checks compares that code against values no other check uses, so at most one slot
 * counts as active. fromUriScheme builds a Config from a type name and URI instead of JSON, and
 * Proto is the enum form that getBoostProto returns.
 */
package com.melnovio.common.connect;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.host.HostAddress;
import com.melnovio.common.connect.entity.BoostInfo;

import java.util.Map;

import model.ApiModel;
import okhttp3.Response;

public class ConnectInfo extends BaseResponse implements ConnectConfig {

    /**
     * These names are the Proto enum values and the results of getLocalProtoName; Proto.fromValue
     * compares against them ignoring case.
     */
    public static final String PROTO_AUTO = "auto";
    /**
     * @deprecated Smartun is deprecated.
     */
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    public static final String PROTO_SMARTUN = "SMARTUN";
    public static final String PROTO_SS = "SS";
    public static final String PROTO_SSW = "SSW";
    public static final String PROTO_GTS = "GTS";
    public static final String PROTO_TROJAN = "TROJAN";
    public static final String PROTO_VLESS = "VLESS";

    public long cacheTime;
    public Config config;
    public String protoName;
    /**
     * Filled from the JSON key boostSession, not session.
     */
    @SerializedName("boostSession")
    public String session;
    /**
     * Any non-null value, even an empty string, makes isSmartun true and makes getBoostProto
     * return Proto.smartun ahead of every other check.
     */
    public String smartunConfig;

    @SerializedName("lineID")
    public int lineID;

    @SuppressWarnings("unused FieldMavenInspection")
    public String lineName;

    public boolean supportBT;

    @SuppressWarnings("FieldMayBeFinal")
    public transient String requestUrlHostLocal;
    /**
     * Transient and false by default; when true, getBoostProto reports Proto.auto whatever
     * config.proto holds.
     */
    public transient boolean isShell = false;
    public String protocol;

    /**
     * Builds a PROTO_-prefixed label from a BoostInfo. Null gives an empty string, SS and SSW
     * share PROTO_SS, and GTS gets one of two labels picked by isGtsTcp. Anything else becomes
     * PROTO_ followed by BoostInfo.getLocalProtoName().
     */
    public static String getProtoNameOf(BoostInfo boostInfo) {
        if (boostInfo == null) {
            return "";
        }
        if (boostInfo.isSS() || boostInfo.isSSW()) {
            return "PROTO_SS";
        } else if (boostInfo.isTrojan()) {
            return "PROTO_TROJAN";
        } else if (boostInfo.isGts()) {
            return boostInfo.isGtsTcp ? "PROTO_GTS_KCP" : "PROTO_GTS_UDP";
        }
        return "PROTO_" + boostInfo.getLocalProtoName();
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public Config getConfig() {
        return config;
    }

    @Override
    public String getConfigRequestHost() {
        return requestUrlHostLocal;
    }

    public int getLineId() {
        return lineID;
    }

    /**
     * The three ut getters, isDnsViaProxy, isUtEnhancedTest and getBootChunks all pass this object
     * to ConnectConfigDefaults instead of reading a field here.
     */
    @Override
    public Integer getUtConcurrency() {
        return ConnectConfigDefaults.getUtConcurrency(this);
    }

    @Override
    public Integer getUtIntervalSec() {
        return ConnectConfigDefaults.getUtIntervalSec(this);
    }

    @Override
    public Integer getUtToleranceMs() {
        return ConnectConfigDefaults.getUtToleranceMs(this);
    }

    @Override
    public void handleRaw(@NonNull Response response) {
        // Keeps just the host part of the URL of the request that produced this response, not the
        // full URL.
        requestUrlHostLocal = HostAddress.extractHost(response.request().url());
    }

    /**
     * True only for a Config built by fromUriScheme from the tsg type, since only that path sets
     * sourceProto to 200.
     */
    public boolean isAdaptive() {
        return config != null && config.isFromAdaptive();
    }

    @Override
    public Boolean isDnsViaProxy() {
        return ConnectConfigDefaults.isDnsViaProxy(this);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isGts() {
        // Each protocol check here is false when config is null, so a response without a config
        // matches no protocol.
        return config != null && config.isGts();
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "DeprecatedIsStillUsed"})
    @Deprecated
    public boolean isSmartun() {
        return smartunConfig != null;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isSs() {
        return config != null && config.isSs();
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isTrojan() {
        return config != null && config.isTrojan();
    }

    @SuppressWarnings("unused")
    public boolean isUdpHost() {
        return config != null && config.isHostUdp();
    }

    @Override
    public Boolean isUtEnhancedTest() {
        return ConnectConfigDefaults.isUtEnhancedTest(this);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isVless() {
        return config != null && config.isVless();
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isWs() {
        return config != null && config.isWs();
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setLineId(int lineId) {
        this.lineID = lineId;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Per-line tunnel settings. proto picks which BoostInfo slot is in use, and the transient
     * fields are filled only for configs created by fromUriScheme.
     */
    public static class Config implements ApiModel {

        @SuppressWarnings("unused")
        public BoostInfo adaptiveConf;
        /**
         * The JSON keys differ from the field names, as with GTSConf here and SSConf and SSWConf
         * below.
         */
        @SerializedName("GTSConf")
        public BoostInfo gtsConf;
        @SuppressWarnings("unused")
        public String host;
        public String inJson;
        public boolean isHostUdp;
        public int proto;
        @SerializedName("SSConf")
        public BoostInfo ssConf;
        @SerializedName("SSWConf")
        public BoostInfo sswConf;
        public BoostInfo trojanConf;
        public BoostInfo vlessConf;
        /**
         * Transient, so JSON never fills them, and -1 means unset. fromUriScheme sets sourceProto,
         * and it sets virtualProto and virtualProtoName only for the adaptive type.
         */
        private transient String virtualProtoName;
        private transient int sourceProto = -1;
        private transient int virtualProto = -1;

        /**
         * Returns null for a null uri, an empty type name, or a name getSourceProtoFromType does
         * not know. Otherwise proto and sourceProto both take the mapped code and the matching
         * slot gets an empty BoostInfo. Example: type tsg with user info 100 gives proto 200,
         * virtualProtoName 100, virtualProto 100, and a filled adaptiveConf.
         */
        public static Config fromUriScheme(@Nullable Uri uri, @Nullable String proto) {
            if (null == uri || TextUtils.isEmpty(proto)) return null;
            final int srcProto = getSourceProtoFromType(proto);
            if (srcProto < 0) return null;

            final Config config = new Config();
            config.sourceProto = srcProto;
            config.proto = srcProto;
            if (config.isFromAdaptive()) {
                // For the adaptive type the URI user info names the protocol behind it, and it is
                // parsed as a number only when it starts with a digit. Example: 12x passes the
                // digit check but fails parseInt, which leaves virtualProto at -1 and
                // virtualProtoName as 12x.
                final String userInfo = uri.getUserInfo();
                config.virtualProtoName = userInfo == null ? "" : userInfo.trim();
                if (!config.virtualProtoName.isEmpty() && Character.isDigit(config.virtualProtoName.charAt(0))) {
                    try {
                        config.virtualProto = Integer.parseInt(config.virtualProtoName);
                    } catch (NumberFormatException ignore) {
                    }
                }
            }
            // proto is already set, so the empty BoostInfo lands in the slot for this type and
            // getActiveConfigBaseOnProto does not return null for it.
            config.setConf2ActiveProto(new BoostInfo());
            return config;
        }

        /**
         * Handles codes 0, 100 and 5, which use the same numbering as proto, and passes any other
         * value to the fallback.
         */
        private String getAdaptiveModeName() {
            switch (virtualProto) {
                case 0:
                    return PROTO_SS;
                case 100:
                    return PROTO_VLESS;
                case 5:
                    return PROTO_TROJAN;
                default:
                    return getAdaptiveProtoNameFallback();
            }
        }

        /**
         * Prefers the raw user-info text. When that is empty or null it shows virtualProto if
         * positive, else UNKNOWN. Example: text abc returns abc, text 7 returns 7, and a Config
         * never built from a URI returns UNKNOWN.
         */
        private String getAdaptiveProtoNameFallback() {
            String name = virtualProtoName;
            if (TextUtils.isEmpty(name)) {
                name = virtualProto > 0 ? String.valueOf(virtualProto) : "UNKNOWN";
            }
            return name;
        }

        /**
         * Codes 9 and 100 both mean VLESS, and 200 and every unknown code mean auto. Example: 3
         * gives ssw, 42 gives auto.
         */
        @NonNull
        private static Proto getBoostProtoFromCode(int protoCode) {
            switch (protoCode) {
                case 0:
                    return Proto.ss;
                case 1:
                    return Proto.gts;
                case 100:
                case 9:
                    return Proto.vless;
                case 200:
                    return Proto.auto;
                case 3:
                    return Proto.ssw;
                case 5:
                    return Proto.trojan;
                default:
                    return Proto.auto;
            }
        }

        /**
         * Compares case-sensitively. tsg is the adaptive type 200, and unknown names give -1,
         * which fromUriScheme treats as failure. fromUriScheme rules out a null name before
         * calling, since a switch on null would throw.
         */
        private static int getSourceProtoFromType(@NonNull String srcTypeName) {
            switch (srcTypeName) {
                case "ss":
                    return 0;
                case "gts":
                    return 1;
                case "ssw":
                    return 3;
                case "trojan":
                    return 5;
                case "vless":
                    return 100;
                case "tsg":
                    return 200;
            }
            return -1;
        }

        /**
         * Checks proto, not sourceProto, so a JSON config with proto 200 counts here even though
         * isFromAdaptive is false for it.
         */
        private boolean isAdaptive() {
            return proto == 200;
        }

        /**
         * Codes outside the six known groups store nothing.
         */
        private void setConf2ActiveProto(BoostInfo info) {
            if (isSs()) {
                ssConf = info;
            } else if (isWs()) {
                sswConf = info;
            } else if (isTrojan()) {
                trojanConf = info;
            } else if (isGts()) {
                gtsConf = info;
            } else if (isVless()) {
                vlessConf = info;
            } else if (isAdaptive()) {
                adaptiveConf = info;
            }
        }

        @Nullable
        @SuppressWarnings("DataFlowIssue")
        public BoostInfo getActiveConfigBaseOnProto() {
            if (isSs()) {
                return ssConf;
            } else if (isTrojan()) {
                return trojanConf;
            } else if (isGts()) {
                return gtsConf;
            } else if (isWs()) {
                return sswConf;
            } else if (isVless()) {
                return vlessConf;
            } else if (isAdaptive()) {
                return adaptiveConf;
            }
            return null;
        }

        /**
         * Same codes as getAdaptiveModeName but returns lowercase line-mode labels, such as ss-all
         * for 0, with the same fallback for any other code.
         */
        public String getAdaptiveLineModeName() {
            switch (virtualProto) {
                case 0:
                    return "ss-all";
                case 100:
                    return "vless";
                case 5:
                    return "trojan";
                default:
                    return getAdaptiveProtoNameFallback();
            }
        }

        /**
         * Uses a second numbering unlike proto. The adaptive check on sourceProto comes first; a
         * JSON config with proto 200 has sourceProto -1, matches nothing and returns 0.
         */
        @SuppressWarnings("unused")
        public int getBoostProtoCode() {
            if (isFromAdaptive()) {
                return 8;
            }
            if (isGts()) {
                return 3;
            }
            if (isWs()) {
                return 4;
            }
            if (isTrojan()) {
                return 5;
            }
            if (isSs()) {
                return 2;
            }
            if (isVless()) {
                return 7;
            }
            return 0;
        }

        /**
         * Example: a tsg config with virtualProto 100 falls through to the adaptive branch and
         * gives VLESS, while a JSON config with proto 200 gives the text 200.
         */
        public String getLocalProtoName() {
            if (isSs()) {
                return PROTO_SS;
            }
            if (isTrojan()) {
                return PROTO_TROJAN;
            }
            if (isGts()) {
                return PROTO_GTS;
            }
            if (isWs()) {
                return PROTO_SSW;
            }
            if (isVless()) {
                return PROTO_VLESS;
            }
            if (isFromAdaptive()) {
                return getAdaptiveModeName();
            }
            return String.valueOf(proto);
        }

        public int getProto() {
            return proto;
        }

        public BoostInfo getSsConf() {
            return ssConf;
        }

        public boolean isFromAdaptive() {
            // sourceProto is private, transient and set only by fromUriScheme, so JSON-built
            // configs return false here.
            return sourceProto == 200;
        }

        public boolean isGts() {
            return proto == 1;
        }

        public boolean isHostUdp() {
            return isHostUdp;
        }

        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        public boolean isSs() {
            return proto == 0;
        }

        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        public boolean isTrojan() {
            return proto == 5;
        }

        @SuppressWarnings("unused")
        public boolean isValidConfExist() {
            // True when any slot is non-null, including one that does not match proto.
            return ssConf != null || sswConf != null || gtsConf != null || trojanConf != null || vlessConf != null || adaptiveConf != null;
        }

        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        public boolean isVless() {
            // Two codes, 100 and 9, both count as VLESS.
            return proto == 100 || proto == 9;
        }

        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        public boolean isWs() {
            return proto == 3;
        }

        public void setHostUdp(boolean hostUdp) {
            isHostUdp = hostUdp;
        }

        public void setProto(int proto) {
            this.proto = proto;
        }

        public void setSsConf(BoostInfo ssConf) {
            this.ssConf = ssConf;
        }
    }

    /**
     * Each value carries its PROTO_ constant, which getName returns.
     */
    public enum Proto {
        auto(PROTO_AUTO),
        ss(PROTO_SS),
        ssw(PROTO_SSW),
        gts(PROTO_GTS),
        trojan(PROTO_TROJAN),
        vless(PROTO_VLESS),
        @SuppressWarnings("DeprecatedIsStillUsed")
        @Deprecated
        smartun(PROTO_SMARTUN)
        ;

        private final String name;

        Proto(String name) {
            this.name = name;
        }

        /**
         * Matches ignoring case, so vless and VLESS both give vless; names that match nothing give
         * auto. name must not be null, since equalsIgnoreCase is called on it.
         */
        public static Proto fromValue(String name) {
            for (Proto proto : Proto.values()) {
                if (name.equalsIgnoreCase(proto.getName())) {
                    return proto;
                }
            }
            return auto;
        }

        public String getName() {
            return name;
        }
    }

    @Override
    public Proto getBoostProto() {
        // Example: isShell true with proto 5 still gives auto, and any smartunConfig gives smartun
        // even when config is null.
        return smartunConfig != null ? Proto.smartun :
                (config == null || isShell) ? Proto.auto : Config.getBoostProtoFromCode(config.proto);
    }

    @Override
    public Map getBootChunks() {
        return ConnectConfigDefaults.getBootChunks(this);
    }
}
