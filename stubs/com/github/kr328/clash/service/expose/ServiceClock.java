// Stand-in for the Clash service's session clock hook (not served).
package com.github.kr328.clash.service.expose;

import android.content.Context;

public interface ServiceClock {
    void start(Context context);

    void stop(Context context);
}
