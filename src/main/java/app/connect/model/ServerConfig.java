/*
 * Gson target for a server configuration: top-level flow, encryption and an id stored as configId,
 * plus nested stream settings holding network, security, reality settings and gRPC service
 * settings. Fields are public, and keys absent from the JSON leave them null.
 */
package app.connect.model;

import com.google.gson.annotations.SerializedName;

public class ServerConfig {
    @SerializedName("flow")
    public String flow;
    @SerializedName("streamConfig")
    public StreamSettings streamConfig;
    @SerializedName("id")
    public String configId;
    @SerializedName("encryption")
    public String encryption;

    public static class StreamSettings {
        @SerializedName("network")
        public String network;
        @SerializedName("realitySettings")
        public RealitySettings realitySettings;
        @SerializedName("grpcSettings")
        public ServiceSettings grpcSettings;
        @SerializedName("security")
        public String security;
    }

    public static class ServiceSettings {
        /**
         * Gson reads either serviceName or service_name into this field.
         */
        @SerializedName(value = "serviceName", alternate = "service_name")
        public String serviceName;
    }

    public static class RealitySettings {
        /**
         * The primary key is capitalized Fingerprint, with lowercase fingerprint accepted as
         * alternate; the other reality keys take camelCase or snake_case.
         */
        @SerializedName(value = "Fingerprint", alternate = "fingerprint")
        public String fingerprint;
        @SerializedName(value = "serverName", alternate = "server_name")
        public String serverName;
        @SerializedName(value = "shortId", alternate = "short_id")
        public String shortId;
        @SerializedName(value = "publicKey", alternate = "public_key")
        public String publicKey;
    }
}
