/*
 * Holds four device identifier strings and keeps one record of them in three places: a parsed
 * "mac" preference, a JSON "MacInfo" preference, and a JSON file named after the app id in the
 * storage directory. loadMacInfo picks the first of these sources that is present, in that order.
 * When the chosen record has a MAC, it rewrites whichever JSON copies differ from it. getInstance
 * caches the result once per process; if nothing usable was loaded, it falls back to
 * AppUtils.createMacInfo and saves that record. equals and hashCode cover all four fields, and
 * this is how the copies are compared.
 */
package com.tordevio.core.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.FileUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;

public class MacInfo {
    public String androidId;
    public String imei;
    public String serialNumber;
    public String macAddress;

    public MacInfo(String androidId, String imei, String serialNumber, String macAddress) {
        this.androidId = androidId;
        this.imei = imei;
        this.serialNumber = serialNumber;
        this.macAddress = macAddress;
    }

    /**
     * A JSON parse failure in either copy is ignored and leaves that copy null, so a corrupt file
     * or preference only drops out of the choice.
     */
    public static MacInfo loadMacInfo() {
        LogUtils.d("MacInfo", "getCache.....");
        String prefs = (String) PrefsUtils.getValue(FobApp.getAppContext(), "MacInfo", "");
        final String fileAppId = FobApp.appId;
        final String file = FileUtils.readFile(FileUtils.getStorageDir(FobApp.application) + "/mac" + fileAppId);
        MacInfo dbCache = readStoredMacInfo();
        MacInfo prefCacheMac = null;
        try {
            prefCacheMac = JsonUtils.fromJson(prefs, MacInfo.class);
        } catch (Exception ignored) {
        }
        MacInfo fileCacheMac = null;
        try {
            fileCacheMac = JsonUtils.fromJson(file, MacInfo.class);
        } catch (Exception ignored) {
        }
        MacInfo cacheMac = null;

        // 1. "mac" 首选项中的缓存存在，直接用
        if (dbCache != null) {
            cacheMac = dbCache;
        } else {
            // 2. 否则，再考虑首选项缓存或者文件缓存
            if (prefCacheMac != null) {
                cacheMac = prefCacheMac;
            } else if (fileCacheMac != null) {
                cacheMac = fileCacheMac;
            }

        }
        // A missing record, or one without a MAC, is returned as it is without syncing the copies;
        // getInstance then replaces it.
        if (cacheMac == null || TextUtils.isEmpty(cacheMac.macAddress)) {
            return cacheMac;
        }

        String macRealJson = JsonUtils.toJson(cacheMac);
        // Becomes true only when an existing file or preference copy differed from the chosen
        // record; a copy that was missing is written but does not set it.
        boolean needSaveDb = false;
        if (!cacheMac.equals(fileCacheMac)) {
            needSaveDb = fileCacheMac != null;
            // For example, if only the "mac" preference holds a record, the file is written here
            // and the JSON preference just below.
            FileUtils.writeFile(macRealJson, FileUtils.getStorageDir(FobApp.application) + "/mac" + FobApp.appId, false);
        }
        if (!cacheMac.equals(prefCacheMac)) {
            needSaveDb = needSaveDb || prefCacheMac != null;
            PrefsUtils.putValue(FobApp.getAppContext(), "MacInfo", macRealJson);
        }

        MacInfo newMacInfo = AppUtils.createMacInfo(fileAppId);
        if (needSaveDb || !cacheMac.equals(newMacInfo)) {
            JsonUtils.toJson(newMacInfo);
        }

        return cacheMac;
    }

    /**
     * Any Throwable from loading is swallowed and turned into null, which getInstance treats the
     * same as having no record.
     */
    private static MacInfo loadMacInfoSafely() {
        try {
            return loadMacInfo();
        } catch (Throwable ignored) {

        }
        return null;
    }

    public static String getCachedMac() {
        String prefs = (String) PrefsUtils.getValue(FobApp.getAppContext(), "MacInfo", "");
        MacInfo mac = null;
        try {
            mac = JsonUtils.fromJson(prefs, MacInfo.class);
        } catch (Exception ignored) {

        }
        // Returns the text "null", not a null reference, when the preference is missing or cannot
        // be parsed.
        return mac == null ? "null" : mac.macAddress;
    }

    public static String getFileMac() {
        final String file = FileUtils.readFile(FileUtils.getStorageDir(FobApp.application) + "/mac" + FobApp.appId);
        MacInfo mac = null;
        try {
            mac = JsonUtils.fromJson(file, MacInfo.class);

        } catch (Exception ignored) {

        }
        // Same rule as getCachedMac, applied to the file copy.
        return mac == null ? "null" : mac.macAddress;
    }

    /**
     * Returns null when the preference is empty or AppUtils.parseMacInfo throws.
     */
    public static MacInfo readStoredMacInfo() {
        // 读取 "mac" 首选项中保存的缓存
        String mColumnStorageID = (String) PrefsUtils.getValue(FobApp.getAppContext(), "mac", "");
        MacInfo dbCache = null;
        try {
            if (!TextUtils.isEmpty(mColumnStorageID)) {
                dbCache = AppUtils.parseMacInfo(FobApp.appId, mColumnStorageID);
            }
        } catch (Exception ignored) {

        }
        return dbCache;
    }

    /**
     * volatile so that the double-checked lock in getInstance shows other threads a fully built
     * record.
     */
    private static volatile MacInfo cachedInstance;

    @NonNull
    public static MacInfo getInstance() {
        if (cachedInstance == null) {
            synchronized (MacInfo.class) {
                if (cachedInstance == null) {
                    MacInfo info = loadMacInfoSafely();
                    // A freshly created record is saved to the JSON preference and the file, so
                    // later loads find it instead of building another.
                    if (info == null || TextUtils.isEmpty(info.macAddress)) {
                        info = AppUtils.createMacInfo(FobApp.appId);
                        saveMacInfo(info);
                    }
                    cachedInstance = info;
                }
            }
        }
        return cachedInstance;
    }

    /**
     * Writes the JSON preference and the file, but not the "mac" preference.
     */
    public static void saveMacInfo(MacInfo cacheMac) {
        String macRealJson = JsonUtils.toJson(cacheMac);
        PrefsUtils.putValue(FobApp.getAppContext(), "MacInfo", macRealJson);
        FileUtils.writeFile(macRealJson, FileUtils.getStorageDir(FobApp.application) + "/mac" + FobApp.appId, false);
    }

    public static class MacInfoException extends Throwable {
        public MacInfoException(String s) {
            super(s);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MacInfo)) return false;

        MacInfo macInfo = (MacInfo) o;

        // Null-safe per field: two nulls count as equal, while null against non-null does not.
        if (androidId != null ? !androidId.equals(macInfo.androidId) : macInfo.androidId != null)
            return false;
        if (imei != null ? !imei.equals(macInfo.imei) : macInfo.imei != null) return false;
        if (serialNumber != null ? !serialNumber.equals(macInfo.serialNumber) : macInfo.serialNumber != null)
            return false;
        return macAddress != null ? macAddress.equals(macInfo.macAddress) : macInfo.macAddress == null;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the multiplier 31 and uses 0 for a null field, which keeps it
        // consistent with equals; a record with all fields null hashes to 0.
        int result = androidId != null ? androidId.hashCode() : 0;
        result = 31 * result + (imei != null ? imei.hashCode() : 0);
        result = 31 * result + (serialNumber != null ? serialNumber.hashCode() : 0);
        result = 31 * result + (macAddress != null ? macAddress.hashCode() : 0);
        return result;
    }
}
