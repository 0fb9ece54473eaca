/*
 * Response model for an update check: a notified flag and an UpdateInfo with version, size,
 * release notes, download link, checksum and forced-upgrade fields.
 */
package com.melnovio.common.app;

import com.melnovio.common.api.base.BaseResponse;

import model.ApiModel;

public class Update extends BaseResponse {

    public static class UpdateInfo implements ApiModel {
        public int version;
        public String version_name;
        public int size;
        public String whatsnew;
        public String download_url;
        public String checksum;
        public boolean force_upgrade = false;
        public int force_version;
    }

    public boolean notified;
    public UpdateInfo update_info;
}
