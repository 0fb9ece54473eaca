// Stand-in for the Clash service's host hooks (not served): what the app lends the service.
package com.github.kr328.clash.service.expose;

import android.app.Service;
import android.content.Context;

import profile.ProfileProvider;

public interface ServiceProvider {
    ServiceClock createClock(Context context);

    TrafficRecorder createTrafficRecorder(Service service);

    ProfileProvider getProfileProvider(Context context);
}
