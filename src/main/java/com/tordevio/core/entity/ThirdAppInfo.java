/*
 * Simple holder for an app's icon, name and title. The two-argument constructor sets the icon and
 * name and leaves the title null until setAppTitle is called.
 */
package com.tordevio.core.entity;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class ThirdAppInfo implements Serializable {
    private Drawable image; // app图标
    private String appName;
    private String appTitle; // app名称

    public ThirdAppInfo(Drawable image, String appName) {
        this.image = image;
        this.appName = appName;
    }

    public ThirdAppInfo() {
    }

    public String getAppName() {
        return appName;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public Drawable getImage() {
        return image;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }
}
