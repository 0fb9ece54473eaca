// Stand-in for Clash for Android's core model (not served): overrides of the loaded config.
package com.github.kr328.clash.core.model;

public class ConfigurationOverride {
}
