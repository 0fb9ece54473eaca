// Stand-in for Clash for Android's service settings (not served), kept in the given store.
package com.github.kr328.clash.service.store;

import com.github.kr328.clash.common.store.StoreProvider;
import com.github.kr328.clash.service.model.AccessControlMode;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class ServiceStore {
    private final StoreProvider store;

    public ServiceStore(StoreProvider store) {
        this.store = store;
    }

    private UUID getUuid(String key) {
        String value = store.getString(key, "");
        return value.isEmpty() ? null : UUID.fromString(value);
    }

    public UUID getActiveProfile() {
        return getUuid("active_profile");
    }

    public void setActiveProfile(UUID uuid) {
        store.setString("active_profile", uuid == null ? "" : uuid.toString());
    }

    /** The profile of the internal (no tunnel) service. */
    public UUID getInternalProfile() {
        return getUuid("internal_profile");
    }

    public void setInternalProfile(UUID uuid) {
        store.setString("internal_profile", uuid == null ? "" : uuid.toString());
    }

    public AccessControlMode getAccessControlMode() {
        return AccessControlMode.valueOf(store.getString("access_control_mode", AccessControlMode.AcceptAll.name()));
    }

    public void setAccessControlMode(AccessControlMode mode) {
        store.setString("access_control_mode", mode.name());
    }

    public Set<String> getAccessControlPackages() {
        return store.getStringSet("access_control_packages", Collections.emptySet());
    }

    public void setAccessControlPackages(Set<String> packages) {
        store.setStringSet("access_control_packages", packages);
    }

    public boolean getBypassPrivateNetwork() {
        return store.getBoolean("bypass_private_network", false);
    }

    public void setBypassPrivateNetwork(boolean bypass) {
        store.setBoolean("bypass_private_network", bypass);
    }

    /** The name the tunnel session is shown under. */
    public String getSessionName() {
        return store.getString("session_name", "");
    }

    public void setSessionName(String name) {
        store.setString("session_name", name);
    }
}
