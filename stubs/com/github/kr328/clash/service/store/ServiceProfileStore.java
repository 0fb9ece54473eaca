// Stand-in for Clash for Android's profile store over the service settings (not served).
package com.github.kr328.clash.service.store;

import java.util.UUID;

import profile.ProfileStore;

public class ServiceProfileStore implements ProfileStore {
    private final ServiceStore store;
    private final boolean readOnly;

    public ServiceProfileStore(ServiceStore store, boolean readOnly) {
        this.store = store;
        this.readOnly = readOnly;
    }

    @Override
    public UUID getActiveProfile() {
        return store.getActiveProfile();
    }

    @Override
    public UUID getInternalProfile() {
        return store.getInternalProfile();
    }

}
