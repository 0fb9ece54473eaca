// Stand-in for Clash for Android's core model (not served): the providers of the loaded config.
package com.github.kr328.clash.core.model;

public class ProviderList {
}
