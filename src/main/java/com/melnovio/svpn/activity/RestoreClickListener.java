/*
 * Restores purchases when the account screen's action bar button is tapped. It shows the
 * activity's loader, reports a plan event for the current plan, then queries the pay service's
 * plan eligibility with code 9 and the same plan, tying the request to the activity lifecycle. A
 * true result shows the restore-success toast, false shows nothing-to-restore, and an error shows
 * its message; each path stops the loader first.
 */
package com.melnovio.svpn.activity;

import android.view.View;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.OnError;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.pay.PurchasePlan;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.report.ReportManager;
import com.melnovio.svpn.R;

class RestoreClickListener implements View.OnClickListener {

    private final AccountActivity activity;

    RestoreClickListener(AccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        LogUtils.i(activity.logTag, "have pay cache");
        activity.loading(R.string.loading, true);
        PurchasePlan currentPlan = PurchasePlan.ofCurrentPlan();
        ReportManager.getInstance().getPurchaseEventSink().onPlanEvent(9, currentPlan);
        SubsPayManager.getPayService()
                .queryPlanEligibility(
                        activity,
                        9,
                        currentPlan
                )
                .as(RxLife.as(activity))
                .subscribe(
                        this::onRestoreResult,
                        (OnError) this::onRestoreError
                );
    }

    private void onRestoreResult(Boolean result) throws Exception {
        activity.stopLoading();
        ToastUtils.showAppMessage(activity.getResources().getString(result ? R.string.restore_success : R.string.nothing_restore));
    }

    void onRestoreError(ApiError throwable) throws Exception {
        activity.stopLoading();
        ToastUtils.showAppMessage(throwable.getMessage());
    }
}
