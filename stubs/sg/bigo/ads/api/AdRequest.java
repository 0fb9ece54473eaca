// Stand-in for the Bigo Ads SDK: a load succeeds unless the slot id is empty; a show reports opened, impression, reward and closed.
package sg.bigo.ads.api;

public abstract class AdRequest {
    private final String slotId;
    private final String bid;

    protected AdRequest(Builder builder) {
        this.slotId = builder.slotId;
        this.bid = builder.bid;
    }

    public String getSlotId() {
        return slotId;
    }

    public abstract static class Builder {
        private String slotId;
        private String bid;

        public Builder withSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public abstract AdRequest build();
    }
}
