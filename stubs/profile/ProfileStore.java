// Stand-in for Clash for Android's profile store interface (not served).
package profile;

import java.util.UUID;

public interface ProfileStore {
    UUID getActiveProfile();

    /** The profile of the internal (no tunnel) service. */
    UUID getInternalProfile();
}
