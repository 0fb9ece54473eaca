// Stand-in for the Clash service's controller (not served): hands profiles to the app's profile provider.
package com.github.kr328.clash.service.expose;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import profile.ImportedProfile;
import profile.ProfileProvider;

public final class ClashController {
    private static final ClashController INSTANCE = new ClashController();

    public static ClashController getInstance() {
        return INSTANCE;
    }

    public void addProfile(Context context, ImportedProfile profile) {
        ServiceProvider provider = ServiceProviders.getInstance().getProvider();
        ProfileProvider profiles = provider == null ? null : provider.getProfileProvider(context);
        if (profiles != null) {
            profiles.saveProfile(context, profile);
        }
    }

    public IBinder bind(Service service, boolean internal) {
        return service.onBind(new Intent(service, service.getClass()));
    }
}
