// Stand-in for the Bigo Ads SDK: a load succeeds unless the slot id is empty; a show reports opened, impression, reward and closed.
package sg.bigo.ads.api;

public class RewardVideoAd extends Ad {
    public void setAdInteractionListener(RewardAdInteractionListener listener) {
        super.setAdInteractionListener(listener);
    }
}
