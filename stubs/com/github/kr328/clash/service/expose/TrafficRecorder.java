// Stand-in for the Clash service's traffic hook (not served): told of each session and its traffic samples.
package com.github.kr328.clash.service.expose;

import android.app.Service;
import android.content.Context;

import java.util.UUID;

public interface TrafficRecorder {
    void onSessionStart(Context context, UUID uuid, String appTitle);

    /** Both values hold upload and download as TrafficUtils packs them. */
    void onTraffic(Context context, long totalTraffic, long currentTraffic);

    void onSessionStop(Context context);

    void onServiceCreate(Service service);
}
