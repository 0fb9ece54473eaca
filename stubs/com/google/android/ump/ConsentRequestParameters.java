// Stand-in for Google UMP (user-messaging-platform): the device is outside the regions that need consent, so no form is owed and ads may be requested.
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
