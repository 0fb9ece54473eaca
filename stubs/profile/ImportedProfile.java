// Stand-in for Clash for Android's imported-profile record (not served).
package profile;

import com.github.kr328.clash.service.model.Profile;

import java.util.UUID;

public class ImportedProfile {
    public final UUID uuid;
    public final String name;
    public final Profile.Type type;
    public final String source;
    public final long interval;
    public final long createdAt;

    public ImportedProfile(UUID uuid, String name, Profile.Type type, String source, long interval, long createdAt) {
        this.uuid = uuid;
        this.name = name;
        this.type = type;
        this.source = source;
        this.interval = interval;
        this.createdAt = createdAt;
    }
}
