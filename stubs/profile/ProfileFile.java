// Stand-in for Clash for Android's profile file entry (not served).
package profile;

public class ProfileFile {
    public final String name;

    public ProfileFile(String name) {
        this.name = name;
    }
}
