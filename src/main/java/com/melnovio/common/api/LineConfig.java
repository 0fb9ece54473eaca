/*
 * Gson model for line settings: an enabled flag and backup lines, both null when absent from the
 * JSON.
 */
package com.melnovio.common.api;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class LineConfig {
    @SerializedName(value = "enabled")
    @Nullable
    public Boolean enabled;

    @SerializedName(value = "backupLines")
    @Nullable
    public String[] backupLines;
}
