/*
 * Produces an identifier for the install. getDeviceId memoizes a value that loadDeviceId takes
 * from the preference key MY_UUID. When that key is empty, loadDeviceId hashes the MAC address (or
 * a random UUID) with the current time and a random number, then saves the result under the same
 * key. generateUniqueId hashes the MAC alone and neither stores nor caches its result.
 * getDevicesDir and readDeviceId locate and read a .DEVICES file whose subdirectory is chosen by
 * FobApp.appId.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.utils.RxErrorUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Random;
import java.util.UUID;

public class DeviceIdUtils {
    /**
     * Relative subdirectory for the .DEVICES file; getDevicesDir uses the prodevices or tvdevices
     * variant when FobApp.appId is "38" or "40", and this one otherwise.
     */
    private static final String devicesDirName = "transocks/devices";

    private static final String proDevicesDirName = "transocks/prodevices";

    private static final String tvDevicesDirName = "transocks/tvdevices";

    private static final String devicesFileName = ".DEVICES";
    /**
     * Preference key written by saveDeviceId and read first by loadDeviceId, so an id saved once
     * is returned on later loads.
     */
    private static final String uuidKey = "MY_UUID";

    /**
     * Memo for getDeviceId; the empty string marks "not loaded yet", so an empty result from
     * loading is retried on the next call.
     */
    private static String cachedDeviceId = "";

    /**
     * Renders each byte as exactly two hex digits in order, so a 16-byte MD5 digest becomes 32
     * characters, then applies the requested case.
     */
    private static String toHexString(byte[] bytes, boolean upperCase) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int integer = bytes[i];
            if (integer < 0) {
                // Maps the signed byte to 0..255, e.g. -1 becomes 255 and prints as "ff"; values
                // below 16 are padded, so 10 gives "0a".
                integer = 256 + integer;
            }
            if (integer < 16) {
                stringBuffer.append("0");
            }
            stringBuffer.append(Integer.toHexString(integer));
        }
        if (upperCase)
            return stringBuffer.toString().toUpperCase();
        else
            return stringBuffer.toString().toLowerCase();
    }

    /**
     * Returns the .DEVICES file path inside the chosen subdirectory, on external storage only when
     * its state is MEDIA_MOUNTED and in the app's files directory otherwise; the directory is
     * created if absent, the file is not.
     */
    private static File getDevicesDir(Context context) {
        String type;
        if ("38".equals(FobApp.appId)) {
            type = proDevicesDirName;
        } else if ("40".equals(FobApp.appId)) {
            type = tvDevicesDirName;
        } else {
            type = devicesDirName;
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File deviceDir = new File(Environment.getExternalStorageDirectory(), type);

            if (!deviceDir.exists()) {

                deviceDir.mkdirs();
            }

            File mDeviceFile = new File(deviceDir, devicesFileName);
            LogUtils.i("MEDIA_MOUNTED getDevicesDir  = " + mDeviceFile.getAbsolutePath());

            return mDeviceFile;
        } else {
            File deviceDir = new File(context.getFilesDir(), type);
            if (!deviceDir.exists()) {
                deviceDir.mkdirs();
            }
            File mDeviceFile = new File(deviceDir, devicesFileName);
            LogUtils.i("getDevicesDir = " + mDeviceFile.getAbsolutePath());

            return mDeviceFile;
        }
    }

    /**
     * Reads the hardware address of eth1, falling back to wlan0, as colon-separated uppercase hex
     * pairs such as "00:1A:2B:3C:4D:5E"; returns "" when neither interface exists, the address is
     * null or empty, or a SocketException occurs.
     */
    private static String getMacAddress() {
        StringBuilder buffer = new StringBuilder();
        try {
            //默认有线网卡
            NetworkInterface network = NetworkInterface.getByName("eth1");
            if (network == null) {
                //无线网卡
                network = NetworkInterface.getByName("wlan0");
            }
            if (network == null) return "";

            byte[] addrs = network.getHardwareAddress();
            if (addrs == null || addrs.length <= 0) return "";

            for (byte b : addrs) {
                // %02X gives two digits for any byte, negative ones included, e.g. (byte) -1
                // prints as "FF"; the colon after the last pair is removed below.
                buffer.append(String.format("%02X:", b));
            }
            if (buffer.length() > 0) {
                buffer.deleteCharAt(buffer.length() - 1);
            }

            return buffer.toString();

        } catch (SocketException e) {
            RxErrorUtils.ignoreErrorSilently(e);
        }
        return "";
    }

    /**
     * Hashes the string's bytes in the platform default charset; returns "" if the digest cannot
     * be created.
     */
    private static String md5(String value, boolean upperCase) {
        String result = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] bytes = messageDigest.digest(value.getBytes());
            result = toHexString(bytes, upperCase);
        } catch (Exception e) {
            RxErrorUtils.ignoreErrorSilently(e);
        }
        return result;
    }

    /**
     * Double-checked lock: only first callers contend for the class lock and only one of them runs
     * loadDeviceId; later calls return the memo without locking.
     */
    public static String getDeviceId(Context context) {
        // 已经取得，直接返回
        if (TextUtils.isEmpty(cachedDeviceId)) {
            synchronized (DeviceIdUtils.class) {
                if (TextUtils.isEmpty(cachedDeviceId)) {
                    cachedDeviceId = loadDeviceId(context);
                }
            }
        }
        return cachedDeviceId;
    }

    /**
     * 读取机器识别码
     */
    private static String loadDeviceId(Context context) {
        String returnValue;
        // 已经取得，直接返回
        if (!TextUtils.isEmpty(cachedDeviceId)) return cachedDeviceId;

        // 之前生成过
        String sharedDeviceId = (String) PrefsUtils.get(context, uuidKey, "");
        if (!TextUtils.isEmpty(sharedDeviceId)) {
            returnValue = sharedDeviceId;
            cachedDeviceId = returnValue;
            return returnValue;
        }

        // 生成并保存
        StringBuilder stringBuilder = new StringBuilder();

        try {
            String mac = getMacAddress();
            if (!TextUtils.isEmpty(mac)) {
                stringBuilder.append(mac.replace(":", ""));
            }
        } catch (Throwable e) {
            RxErrorUtils.reportError(e);
        }

        if (stringBuilder.length() <= 0) {// 取得失败，使用UUID作为机器识别码
            stringBuilder.append(UUID.randomUUID().toString().replace("-", ""));
        }
        // Time in milliseconds plus a random number from 0 to 99999 make each generated seed
        // distinct even on the same hardware, e.g. "001A2B3C4D5E" + T + "4213" hashes to a
        // 32-character lowercase hex id.
        stringBuilder.append(System.currentTimeMillis());
        stringBuilder.append(new Random().nextInt(100000));

        returnValue = md5(stringBuilder.toString(), false);

        // 保存
        if (stringBuilder.length() > 0) {
            saveDeviceId(returnValue, context);
        }
        // Memoized after saving, so later getDeviceId calls in this process skip preferences.
        cachedDeviceId = returnValue;
        return returnValue;
    }

    /**
     * Hashes only the colon-free MAC, so repeated calls on one device return the same 32 hex
     * characters; with no MAC it hashes a fresh random UUID and prefixes "UUID", giving 36
     * characters that differ per call.
     */
    public static String generateUniqueId() {

        StringBuilder stringBuilder = new StringBuilder();

        try {
            stringBuilder.append(getMacAddress().replace(":", ""));
        } catch (Exception e) {
            RxErrorUtils.reportError(e);
        }
        LogUtils.i("sa " + stringBuilder.toString());

        boolean isRandomUUID = false;
        if (stringBuilder.length() <= 0) {
            stringBuilder.append(UUID.randomUUID().toString().replace("-", ""));
            isRandomUUID = true;
        }

        String deviceId = md5(stringBuilder.toString(), false);
        LogUtils.i("md5 " + deviceId);

        return isRandomUUID ? ("UUID" + deviceId) : deviceId;
    }

    /**
     * Reads the whole .DEVICES file as UTF-8 one character at a time; returns "" for an empty file
     * and null on any IOException, including a missing file.
     */
    private static String readDeviceId(Context context) {
        File deviceFile = getDevicesDir(context);

        StringBuffer stringBuffer = new StringBuffer();

        try {
            FileInputStream fis = new FileInputStream(deviceFile);
            InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");

            BufferedReader reader = new BufferedReader(inputStreamReader);

            int c;
            while ((c = reader.read()) > -1) {
                stringBuffer.append((char) c);
            }
            reader.close();

            return stringBuffer.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 保存机器识别码
     */
    private static void saveDeviceId(String deviceId, Context context) {
        // Persists through PrefsUtils under MY_UUID, where loadDeviceId looks before generating.
        PrefsUtils.put(context, uuidKey, deviceId);
    }

}
