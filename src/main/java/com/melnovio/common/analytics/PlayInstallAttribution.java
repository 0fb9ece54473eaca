/*
 * Reads the Google Play install referrer until extraction is marked done or the attempt limit is
 * reached. initialize connects an InstallReferrerClient with this object as listener, and
 * onInstallReferrerSetupFinished stores the referrer and its UTM values, closes the client and
 * reloads the stored fields.
 */
package com.melnovio.common.analytics;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.Map;

public class PlayInstallAttribution extends InstallAttribution implements InstallReferrerStateListener {
    private InstallReferrerClient referrerClient;

    protected PlayInstallAttribution() {
    }

    /**
     * Closes any earlier client first so at most one connection is open; a null builder just
     * leaves none.
     */
    private void connect(InstallReferrerClient.Builder builder) {
        disconnect();
        if (builder == null) {
            return;
        }
        referrerClient = builder.build();
        referrerClient.startConnection(this);
    }

    /**
     * Only an OK code stores anything; other codes leave preferences and the attempt count
     * unchanged, so a later initialize tries again. Both timestamps are in seconds.
     */
    private void processReferrer(int responseCode) throws Throwable {
        String referrerUrl;
        long clickTime;
        long installTime;
        Map<String, String> utmParams;
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            ReferrerDetails response = referrerClient.getInstallReferrer();
            referrerUrl = response.getInstallReferrer();
            clickTime = response.getReferrerClickTimestampSeconds();
            installTime = response.getInstallBeginTimestampSeconds();
            response.getGooglePlayInstantParam();

            storeReferrer(referrerUrl, clickTime, installTime);

            // Pulls source, campaign and gclid out of the referrer; any key the parser does not
            // return is stored as null.
            utmParams = (new ReferrerParser()).parseReferrer(referrerUrl);
            storeUtm(utmParams.get("source"), utmParams.get("campaign"), utmParams.get("gclid"));
        }
    }

    /**
     * @param application {@link Application}
     * @param initArgs 参数
     */
    @Override
    public void initialize(@NonNull Application application, @NonNull Bundle initArgs) {
        try {
            if (InstallAttribution.isReferrerExtracted()) {
                return;
            }
            connect(InstallReferrerClient.newBuilder(application));
        } catch (final Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {

    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        try {
            processReferrer(responseCode);
        } catch (final Throwable ignored) {
            ignored.printStackTrace();
        } finally {
            // Runs whatever the outcome, so the client is closed and the fields reflect whatever
            // was stored.
            disconnect();
            loadStoredValues();
        }
    }

    /**
     * Swaps the field out under the lock so each client is ended at most once even with concurrent
     * callers; endConnection runs outside the lock, and its failures are only logged.
     */
    private void disconnect() {
        InstallReferrerClient client;
        synchronized (this) {
            client = referrerClient;
            referrerClient = null;
        }
        if (client == null) {
            return;
        }
        try {
            client.endConnection();
        } catch (final Throwable ignored) {
            ignored.printStackTrace();
        }
    }
}
