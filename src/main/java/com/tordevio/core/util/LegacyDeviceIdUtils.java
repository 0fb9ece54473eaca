/*
 * Produces an identifier for the install in a single getDeviceId. It returns the memo if set, else
 * the String under preference key MY_UUID, else an MD5 of the MAC address (or a random UUID) plus
 * time and a random number, which it memoizes and saves. generateDeviceId hashes the MAC alone
 * without storing it. getDevicesDir with readDeviceId locate and read a .DEVICES file picked by
 * FobApp.appId.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;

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

public class LegacyDeviceIdUtils {
    /**
     * Subdirectory names for the .DEVICES file; getDevicesDir picks the prodevices or tvdevices
     * one for appId "38" or "40" and this one otherwise.
     */
    private static final String devicesDirName = "transocks/devices";

    private static final String proDevicesDirName = "transocks/prodevices";

    private static final String tvDevicesDirName = "transocks/tvdevices";
    private static final String devicesFileName = ".DEVICES";
    private static final String uuidKey = "MY_UUID";

    /**
     * In-process memo; empty means getDeviceId must consult preferences or generate a new id.
     */
    private static String cachedDeviceId = "";

    /**
     * Two hex digits per byte in the requested case: -1 maps to 255 and prints "ff", 10 prints
     * "0a", so a 16-byte digest gives 32 characters.
     */
    private static String toHexString(byte[] bytes, boolean upperCase) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int integer = (int) bytes[i];
            if (integer < 0) {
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
     * Uses external storage when mounted, else the app's files directory; makes the subdirectory
     * if missing and returns the file path without creating the file.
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
     * Hardware address of eth1, or of wlan0 when eth1 is absent, as uppercase hex pairs joined by
     * colons; "" when neither interface exists, the address has no bytes, or a SocketException is
     * caught.
     */
    private static String getMacAddress() {
        StringBuffer buffer = new StringBuffer();
        try {
            //默认有线网卡
            NetworkInterface network = NetworkInterface.getByName("eth1");
            if (network == null) {
                //无线网卡
                network = NetworkInterface.getByName("wlan0");
            }
            if (network == null) return "";

            byte[] addrs = network.getHardwareAddress();
            for (byte b : addrs) {
                // Each byte adds two digits and a colon, e.g. "1A:"; deleting the last character
                // drops the final colon.
                buffer.append(String.format("%02X:", b));
            }
            if (buffer.length() > 0) {
                buffer.deleteCharAt(buffer.length() - 1);
            }

            return buffer.toString();

        } catch (SocketException e) {

            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns "" if MD5 is unavailable, so the caller then gets an empty id.
     */
    private static String md5(String value, boolean upperCase) {
        String result = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte bytes[] = messageDigest.digest(value.getBytes());
            result = toHexString(bytes, upperCase);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Checks the memo, then preferences, then generates; whichever step yields the id also fills
     * the memo.
     */
    public static String getDeviceId(Context context) {
        String deviceId;

        if (!TextUtils.isEmpty(cachedDeviceId)) {
            return cachedDeviceId;
        }

        // A non-empty stored id is reused as-is, so the id stays the same once saved.
        deviceId = (String) PrefsUtils.get(context, uuidKey, "");
        if (!TextUtils.isEmpty(deviceId)) {
            cachedDeviceId = deviceId;
            LogUtils.i("get share devicesId ==> " + cachedDeviceId);
            return deviceId;
        }

        StringBuffer stringBuffer = new StringBuffer();
        try {
            // Colons are stripped so a MAC adds 12 hex characters to the seed; an exception here
            // leaves the seed empty and the UUID branch below fills it.
            deviceId = getMacAddress().replace(":", "");
            LogUtils.i("getLocalMac devicesId = > " + deviceId);

            stringBuffer.append(deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (stringBuffer.length() <= 0) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            LogUtils.i("randomUUID devicesId = > " + deviceId);

            stringBuffer.append(deviceId);
        }
        // Time in milliseconds and a random 0..99999 make each seed distinct, e.g. "001A2B3C4D5E"
        // + T + "731" hashed to 32 lowercase hex characters.
        stringBuffer.append(System.currentTimeMillis());
        stringBuffer.append(new Random().nextInt(100000));
        cachedDeviceId = md5(stringBuffer.toString(), false);

        LogUtils.i("after random devicesId");
        if (stringBuffer.length() > 0) {
            saveDeviceId(cachedDeviceId, context);
        }
        return cachedDeviceId;
    }

    /**
     * Deterministic for a given MAC: the hash of the colon-free address; with no MAC a random UUID
     * is hashed and the result gets a "UUID" prefix. Nothing is cached or saved.
     */
    public static String generateDeviceId() {

        StringBuffer stringBuffer = new StringBuffer();
        try {
            stringBuffer.append(getMacAddress().replace(":", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.i("sa " + stringBuffer.toString());
        boolean isRandomUUID = false;
        if (stringBuffer.length() <= 0) {
            stringBuffer.append(UUID.randomUUID().toString().replace("-", ""));
            isRandomUUID = true;
        }

        String deviceId = md5(stringBuffer.toString(), false);
        LogUtils.i("md5 " + deviceId);

        return isRandomUUID ? "UUID" + deviceId : deviceId;
    }

    /**
     * Returns the .DEVICES content read as UTF-8, "" when the file is empty, or null after logging
     * an IOException such as a missing file.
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
            LogUtils.i("readDeviceID IOException = " + e);
        }
        return null;
    }

    /**
     * 保存机器识别码
     */
    private static void saveDeviceId(String deviceId, Context context) {
        // Stored under MY_UUID, the key getDeviceId reads before generating.
        PrefsUtils.put(context, uuidKey, deviceId);
    }
}
