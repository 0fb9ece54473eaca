/*
 * Gson model for an inline config: an optional enabled flag and backupLines array, both null when
 * absent.
 */
package com.melnovio.common.api;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class TikInlineConfig {
    @SerializedName("enabled")
    @Nullable
    public Boolean enabled;
    @SerializedName("backupLines")
    @Nullable
    public String[] backupLines;
}
