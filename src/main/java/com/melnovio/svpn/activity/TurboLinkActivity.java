/*
 * Activity with static helpers for opening it; isCampaignAvailable answers false for every
 * campaign, and withCampaign prepares an existing intent to reuse a running instance and carry a
 * campaign extra.
 */
package com.melnovio.svpn.activity;

import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.annotation.Nullable;

import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.base.LoadingController;

public class TurboLinkActivity extends BaseActivity {

    public boolean isCampaignAvailable(String campaign) {
        return false;
    }

    public static void launchForUser(Context context, String baseUrl, String userId, boolean isAppInternal){
    }

    public static void launchWithUserId(Context context, String userId, boolean isAppInternal) {
    }

    public static void launchWithLoading(final ComponentActivity activity, final LoadingController loading, boolean isAppInternal) {
    }

    public static void launchInternal(final ComponentActivity context, boolean isAppInternal) {
    }

    @Nullable
    public static Intent withCampaign(@Nullable Intent intent, String campaign) {
        if (intent == null) {
            return null;
        }
        // setFlags replaces any flags already on the intent; CLEAR_TOP with SINGLE_TOP brings an
        // existing instance to the top and delivers the intent through onNewIntent instead of
        // creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("campaign", campaign);
        return intent;
    }
}
