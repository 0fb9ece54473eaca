// Stand-in for Clash for Android's service model (not served): a profile's kinds.
package com.github.kr328.clash.service.model;

public class Profile {
    public enum Type {
        File, Url, External
    }
}
