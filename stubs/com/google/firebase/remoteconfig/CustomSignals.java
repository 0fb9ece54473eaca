// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served).
package com.google.firebase.remoteconfig;

public class CustomSignals {
    private CustomSignals() {
    }

    public static class Builder {
        public Builder put(String key, String value) {
            return this;
        }

        public CustomSignals build() {
            return new CustomSignals();
        }
    }
}
