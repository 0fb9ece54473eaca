// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    long fetchTimeMillis = -1;

    public long getFetchTimeMillis() {
        return fetchTimeMillis;
    }
}
