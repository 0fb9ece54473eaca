// Stand-in for Clash for Android's directory helper (not served).
package com.github.kr328.clash.service.util;

import android.content.Context;

import java.io.File;

public final class ClashDirectories {
    private ClashDirectories() {
    }

    public static File profilesDir(Context context) {
        return new File(context.getFilesDir(), "profiles");
    }
}
