// Stand-in for the Bigo Ads SDK: a load succeeds unless the slot id is empty; a show reports opened, impression, reward and closed.
package sg.bigo.ads.api;

public class InterstitialAdRequest extends AdRequest {
    private InterstitialAdRequest(Builder builder) {
        super(builder);
    }

    public static class Builder extends AdRequest.Builder {
        @Override
        public InterstitialAdRequest build() {
            return new InterstitialAdRequest(this);
        }
    }
}
