/*
 * Reports the names of the installed third-party apps as one comma-separated field.
 */
package com.melnovio.common.report;

import com.tordevio.core.FobApp;
import com.tordevio.core.entity.ThirdAppInfo;
import com.melnovio.common.utils.InstalledApps;

import java.util.List;

/**
 * The third-party apps installed on the device ("client_package").
 */
public class PackageBuilder extends BaseBuilder {

    public synchronized PackageBuilder startUploadPackage() {
        start(ReportManager.PACKAGE_STORE);
        List<ThirdAppInfo> apps = InstalledApps.getThirdPartyApps(FobApp.getAppContext());
        StringBuilder sb = new StringBuilder();
        // Names keep the order of the returned list, e.g. three apps give "A,B,C"; with no apps
        // the field is an empty string.
        for (ThirdAppInfo app : apps) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(app.getAppName());
        }
        andPut("packages", sb.toString());
        return this;
    }
}
