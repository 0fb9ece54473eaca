// Stand-in for Clash for Android's service model (not served): which apps the tunnel takes.
package com.github.kr328.clash.service.model;

public enum AccessControlMode {
    AcceptAll, AcceptSelected, DenySelected
}
