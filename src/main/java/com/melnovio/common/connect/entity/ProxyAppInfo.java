/*
 * Holds per-app proxy settings as two flags plus a comma-separated apps string, which getApps and
 * setApps convert to and from a set.
 */
package com.melnovio.common.connect.entity;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model.ApiModel;

public class ProxyAppInfo implements ApiModel {

    public boolean proxyApps = false;
    public boolean bypass = false;
    public String apps="";

    public Set<String> getApps(){
        // split drops trailing empty strings, so the trailing comma that setApps writes adds no
        // entry. An empty apps string still yields a set with one empty string.
        String[]temp = this.apps.split(",");
        return new HashSet<>(Arrays.asList(temp));
    }

    public void setApps(Set<String> set){
        StringBuilder sb = new StringBuilder();
        if(null != set){
            for (String temp :set ) {
                // For example, {a, b} becomes "a,b," in the set's iteration order, and a null set
                // stores an empty string.
                sb.append(temp).append(",");
            }
        }
        this.apps = sb.toString();
    }

    @Override
    public String toString() {
        return "ProxyAppInfo{" +
                "proxyApps=" + proxyApps +
                ", bypass=" + bypass +
                ", apps='" + apps + '\'' +
                '}';
    }

    public ProxyAppInfo(){}
    public ProxyAppInfo(List<String> apps) {
        if (!CollectionUtils.isEmpty(apps)) {
            proxyApps = true;
            for (String item : apps) {
                this.apps += "," + item;
            }
            // A non-empty list turns proxyApps on. For example, [a, b] builds ",a,b", and the
            // substring drops the leading comma to store "a,b".
            this.apps = this.apps.substring(1);
        }
        LogUtils.e("robin apps  "+this.apps);
    }
}
