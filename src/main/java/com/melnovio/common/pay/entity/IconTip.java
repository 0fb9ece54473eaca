/*
 * Pairs a drawable resource id with a tip string, both set by the constructor.
 */
package com.melnovio.common.pay.entity;

import androidx.annotation.DrawableRes;

public class IconTip {
    @DrawableRes
    public int iconRes;
    public String tips;

    public IconTip(int iconRes, String tips) {
        this.iconRes = iconRes;
        this.tips = tips;
    }
}
