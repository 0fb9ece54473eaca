/*
 * Mutable pair of a plan id and a campaign that moves between components as a Bundle under fixed
 * keys; instances are built by the static factories and then set up with the chaining with*
 * methods.
 */
package com.melnovio.common.pay;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.user.UserManager;

public class PurchasePlan {
    /**
     * Shared instance with planId 0 and a null campaign; its public fields can still be changed,
     * and any write to them is seen by every holder.
     */
    public static final PurchasePlan EMPTY = new PurchasePlan();

    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PLAN_KEY = "plan";

    public static final int DEFAULT_PLAN = 1;

    public String campaign;
    public int planId;


    public static PurchasePlan ofCurrentPlan() {
        // Takes the plan id from the user's device group and leaves campaign null.
        return forPlanId(UserManager.getInstance().getDeviceGroup());
    }


    private PurchasePlan() {
    }

    @NonNull
    public static PurchasePlan fromBundle(@Nullable Bundle bundle){
        PurchasePlan plan = new PurchasePlan();
        // A null bundle skips readBundle, which leaves planId 0 and campaign null;
        // readBundle(null), by contrast, sets 1 and "".
        if(bundle != null) plan.readBundle(bundle);
        return plan;
    }

    public static PurchasePlan forPlanId(int planId) {
        return new PurchasePlan().withPlanId(planId);
    }

    public PurchasePlan withCampaign(String campaign){
        this.campaign = campaign;
        return this;
    }

    public PurchasePlan withPlanId(int planId){
        this.planId = planId;
        return this;
    }

    public void readBundle(@Nullable  Bundle bundle){
        if(bundle == null){
            planId = DEFAULT_PLAN;
            campaign = "";
        } else {
            // Missing keys fall back to DEFAULT_PLAN (1) and "", so a Bundle without these keys
            // reads as plan 1 with an empty campaign.
            planId = bundle.getInt(PLAN_KEY, DEFAULT_PLAN);
            campaign = bundle.getString(CAMPAIGN_KEY, "");
        }
    }

    @NonNull
    public Bundle toBundle(){
        Bundle bundle = new Bundle();
        bundle.putInt(PLAN_KEY, planId);
        // A null campaign is stored as a null string, and reading it back through readBundle turns
        // it into "".
        bundle.putString(CAMPAIGN_KEY, campaign);
        return bundle;
    }
}
