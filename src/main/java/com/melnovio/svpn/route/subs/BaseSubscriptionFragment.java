/*
 * Reads the page's entrance code and a plan bundle from the host container into a shared
 * PurchasePlan, and sends purchase events through ReportManager's purchase event sink. The final
 * onCreateView and onViewReady re-read the arguments and then hand off to the subclass hooks
 * inflateView and onViewReady2. onShow sends a plan action event. A plan status event goes out
 * from onHide when shouldReportOnResume returns true, and otherwise from onDestroy.
 */
package com.melnovio.svpn.route.subs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.pay.PurchasePlan;
import com.melnovio.common.report.ReportManager;
import com.melnovio.svpn.route.Page;
import com.melnovio.svpn.route.PageContainer;

public abstract class BaseSubscriptionFragment implements Page.GoodsPage {
    /**
     * Overwritten in place by readBundle on every argument read; subclasses pass this same object
     * to purchase and pay-status calls.
     */
    protected final PurchasePlan plan = PurchasePlan.ofCurrentPlan();
    protected int entrance;
    protected String planTitle = "";
    protected int planIndex = 1;

    private void readArguments() {
        Bundle args = getHost().getArgs();
        // Stays -1 when the host arguments carry no entrance value.
        entrance = args.getInt("entrance", -1);
        plan.readBundle(args.getBundle("plan"));
        planTitle = plan.campaign;
        // Replaces the initial 1 on each read.
        planIndex = plan.planId;
    }

    private void refreshArguments() {
        readArguments();
    }

    /**
     * Re-reads the arguments first, so the status event carries the host's latest entrance and
     * plan values.
     */
    private void reportEntry() {
        refreshArguments();
        ReportManager.getInstance().getPurchaseEventSink().onPlanStatusEvent(entrance, getPageType(), plan);
    }

    @Override
    public final void onViewReady(@NonNull View view, @NonNull Bundle state) {
        readArguments();
        onViewReady2(view, state);
    }

    @NonNull
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                   @NonNull Bundle savedInstanceState) {
        readArguments();
        return inflateView(inflater, container, savedInstanceState);
    }

    @Override
    public void reload() {

    }

    /**
     * onDestroy tests the opposite condition, so a page sends its status event from one of these
     * two callbacks, never both.
     */
    @Override
    public void onHide() {
        if (shouldReportOnResume()) {
            reportEntry();
        }
    }

    @Override
    public void onShow() {
        ReportManager.getInstance().getPurchaseEventSink().onPlanActionEvent(entrance, getPageType(), plan);
    }

    protected boolean shouldReportOnResume() {
        return false;
    }

    protected abstract PageContainer getHost();

    @NonNull
    protected abstract View inflateView(@NonNull LayoutInflater inflater,
                                        @Nullable ViewGroup container,
                                        @NonNull Bundle savedInstanceState);

    protected abstract void onViewReady2(@NonNull View view, @NonNull Bundle state);

    protected abstract int getPageType();

    @NonNull
    @Override
    public PurchasePlan getPlan() {
        return plan;
    }

    @Override
    public void onDestroy() {
        if (!shouldReportOnResume()) {
            reportEntry();
        }
    }
}
