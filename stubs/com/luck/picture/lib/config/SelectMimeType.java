// Stand-in for PictureSelector v3 (com.luck.picture.lib), not served here: hands on to the system picker and a plain file copy.
package com.luck.picture.lib.config;

public final class SelectMimeType {
    public static final int TYPE_ALL = 0;
    public static final int TYPE_IMAGE = 1;

    public static int ofImage() {
        return TYPE_IMAGE;
    }

    private SelectMimeType() {
    }
}
