// Stand-in for the Bigo Ads SDK: a load succeeds unless the slot id is empty; a show reports opened, impression, reward and closed.
package sg.bigo.ads.api;

public class AdConfig {
    private final String appId;
    private final String channel;

    private AdConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public String getAppId() {
        return appId;
    }

    public static class Builder {
        private String appId;
        private String channel;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public AdConfig build() {
            return new AdConfig(appId, channel);
        }
    }
}
