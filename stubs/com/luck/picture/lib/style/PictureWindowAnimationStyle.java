// Stand-in for PictureSelector v3 (com.luck.picture.lib), not served here: hands on to the system picker and a plain file copy.
package com.luck.picture.lib.style;

public class PictureWindowAnimationStyle {
    public static PictureWindowAnimationStyle ofDefaultWindowAnimationStyle() {
        return new PictureWindowAnimationStyle();
    }
}
