// Stand-in for the Bigo Ads SDK: a load succeeds unless the slot id is empty; a show reports opened, impression, reward and closed.
package sg.bigo.ads.api;

import sg.bigo.ads.controller.loader.AbstractAdLoader;

public class InterstitialAdLoader extends AbstractAdLoader<InterstitialAd, InterstitialAdRequest> {
    private InterstitialAdLoader(AdLoadListener<InterstitialAd> listener) {
        super(listener);
    }

    @Override
    protected InterstitialAd create() {
        return new InterstitialAd();
    }

    public static class Builder {
        private AdLoadListener<InterstitialAd> listener;

        public Builder withAdLoadListener(AdLoadListener<InterstitialAd> listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialAdLoader build() {
            return new InterstitialAdLoader(listener);
        }
    }
}
