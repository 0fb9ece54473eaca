// Stand-in for the TopOn / AnyThink SDK under the com.brilano.sdk names: a load succeeds unless the placement id is empty; a show reports show, reward and close.
package com.brilano.sdk.core.api;

public class ATShowConfig {
    private final String showCustomExt;

    private ATShowConfig(String showCustomExt) {
        this.showCustomExt = showCustomExt;
    }

    public String getShowCustomExt() {
        return showCustomExt;
    }

    public static class Builder {
        private String showCustomExt;

        public Builder showCustomExt(String showCustomExt) {
            this.showCustomExt = showCustomExt;
            return this;
        }

        public ATShowConfig build() {
            return new ATShowConfig(showCustomExt);
        }
    }
}
