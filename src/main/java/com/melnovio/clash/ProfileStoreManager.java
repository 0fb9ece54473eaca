/*
 * Provides one lazily created manager whose MMKV-backed store, named profile_data, holds the
 * selected profile name and also backs a ServiceStore created on first request. Both lazy fields
 * are volatile. Each is built under a lock on this with a second null check, so concurrent first
 * calls build one object each.
 */
package com.melnovio.clash;

import android.content.Context;

import androidx.annotation.NonNull;

import com.tordevio.core.FobApp;
import com.github.kr328.clash.service.store.ServiceStore;

public class ProfileStoreManager {
    public static ProfileStoreManager instance;
    private volatile MmkvStore prefs;
    private volatile ServiceStore store;

    public ProfileStoreManager(Context appContext) {
    }

    public static ProfileStoreManager getInstance() {
        if (instance == null) {
            synchronized (ProfileStoreManager.class) {
                if (instance == null) {
                    instance = new ProfileStoreManager(FobApp.getAppContext());
                }
            }
        }
        return instance;
    }
    @NonNull
    private MmkvStore getProfilePrefs() {
        if (prefs == null) {
            synchronized (this) {
                if (prefs == null) {
                    this.prefs = new MmkvStore("profile_data");
                }
            }
        }
        return prefs;
    }

    public String getSelectedProfileName() {
        // Returns an empty string when no name has been saved.
        return getProfilePrefs().getString("selected-profile-name", "");
    }

    @NonNull
    public ServiceStore getServiceStore() {
        if (store == null) {
            // Resolving prefs first ties the ServiceStore to the same profile_data store that the
            // name methods use.
            final MmkvStore prefs = getProfilePrefs();
            synchronized (this) {
                if (store == null) {
                    this.store = new ServiceStore(prefs);
                }
            }
        }
        return store;
    }

    public void setSelectedProfileName(String profileName) {
        getProfilePrefs().setString("selected-profile-name", profileName);
    }
}
