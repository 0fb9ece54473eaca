// Stand-in for Clash for Android's profile provider interface (not served): where the service keeps and finds profiles.
package profile;

import android.content.Context;

import java.util.List;
import java.util.UUID;

public interface ProfileProvider {
    ProfileStore createStore(Context context, boolean readOnly);

    void saveProfile(Context context, ImportedProfile profile);

    List<ProfileFile> queryFiles(Context context, UUID uuid);

    void onProfileChanged(Context context, boolean pendingChange, String currProfileName, String nextProfileName);

    ImportedProfile queryProfile(Context context, UUID uuid);

    void reportError(Throwable throwable);

    void onProfileUpdated(Context context, boolean pendingChange, UUID uuid, String currProfileName, String nextProfileName);

    void onFilesChanged(Context context, UUID uuid, List<String> files);
}
