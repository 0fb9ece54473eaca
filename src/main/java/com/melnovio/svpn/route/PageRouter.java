/*
 * Maps a style string to a Page and opens containers for it. createPage returns a
 * SubsPageController for each of the six known styles and null for any other. The activity, dialog
 * and popup entry points all build the same arguments: a null uri, the style, an entrance int and
 * a plan bundle from buildPlanArgs. getCurrentSubsHost applies the same style list to the resumed
 * ContainerActivity. buildTurboLinkIntent checks whether a TurboLinkActivity on the activity stack
 * accepts the plan's campaign.
 */
package com.melnovio.svpn.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.tordevio.core.activity.ActivityStack;
import com.melnovio.common.pay.PurchasePlan;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.activity.TurboLinkActivity;
import com.melnovio.svpn.route.subs.SubsPageController;

/**
 * Page 的路由解析与各承载方的拉起入口。
 */
public class PageRouter {
    // @formatter:off

    public static final String PAGE_STANDARD = "standard";
    public static final String PAGE_DISCOUNT = "discount";
    public static final String PAGE_DISCOUNT70 = "discount70";
    public static final String PAGE_INIT = "init";
    public static final String PAGE_INIT_NO_TRIAL = "init_no_trial";
    public static final String PAGE_SERVERS = "servers";

    public static final String FRAG_TAG_SUBS = "frag.tag.subs";

    // @formatter:on

    /**
     * 若栈中的 {@link TurboLinkActivity} 可处理该方案，构造其 Intent。
     *
     * @param plan 方案
     * @return 方案 Intent，或当前无可用宿主/plan 为 null 时 null
     */
    @Nullable
    public static Intent buildTurboLinkIntent(@Nullable PurchasePlan plan) {
        if (plan == null) {
            return null;
        }

        // The result is type-checked, so when no such activity is found, or its campaign check
        // fails, the method falls through to null.
        Context host = ActivityStack.getInstance()
                .findActivity(TurboLinkActivity.class);
        if (host instanceof TurboLinkActivity) {
            TurboLinkActivity turboLink = (TurboLinkActivity) host;
            if (turboLink.isCampaignAvailable(plan.campaign)) {
                // The intent is built from the found activity's own Intent, with the plan's
                // campaign applied by withCampaign.
                return TurboLinkActivity.withCampaign(turboLink.getIntent(), plan.campaign);
            }
        }

        return null;
    }

    /**
     * 按 {@code style} 键选择具体 Page；不支持的版式返回 null。
     */
    @Nullable
    public static Page createPage(PageContainer pageContainer, String uri, String style) {
        // An empty or null style returns early; a switch on a null String would otherwise throw.
        if (TextUtils.isEmpty(style)) {
            return null;
        }
        switch (style) {
            case PAGE_INIT:
            case PAGE_INIT_NO_TRIAL:
            case PAGE_SERVERS:
            case PAGE_STANDARD:
            case PAGE_DISCOUNT:
            case PAGE_DISCOUNT70:
                // Every supported style shares one controller, and the style is not passed to its
                // constructor; it stays available through the container's getArgs.
                return new SubsPageController(pageContainer);
            default:
                return null;
        }
    }

    private static Bundle buildPlanArgs(String campaignData) {
        // Each call resets the device group before reading it, then uses that group as the plan id
        // and attaches campaignData, which may be null.
        UserManager.getInstance().resetDeviceGroup();
        int deviceGroup = UserManager.getInstance().getDeviceGroup();
        return PurchasePlan.forPlanId(deviceGroup).withCampaign(campaignData).toBundle();
    }

    @NonNull
    public static PopupHost createPopup(FragmentActivity activity, String style, int entrance, PopupHost previous) {
        return createPopupWithData(activity, style, entrance, null, previous);
    }

    /**
     * 先关闭上一个弹层，再创建携带方案参数的新弹层。
     */
    @NonNull
    public static PopupHost createPopupWithData(FragmentActivity activity, String style, int entrance, String campaignData, PopupHost previous) {
        // The new popup is only constructed here; it appears once showAt or showAsDropDown is
        // called on it.
        dismissPopup(previous);

        Bundle args = ContainerDialogFragment.createArguments(null, style);
        args.putInt(Page.KEY_ENTRANCE, entrance);
        Bundle planArgs = buildPlanArgs(campaignData);
        args.putBundle(Page.KEY_PLAN, planArgs);
        return new ContainerPopup(activity, args);
    }

    public static void dismissPopup(@Nullable PopupHost previous) {
        if (previous != null) {
            try {
                // Exceptions from close are swallowed so that a stale popup cannot stop the new
                // one from being created.
                previous.close();
            } catch (Throwable t) {
                // best-effort 清理，不影响宿主
            }
        }
    }

    public static void releasePage(Page page) {

    }

    public static boolean isDialogShowing(FragmentActivity activity, String tag) {
        return ContainerDialogFragment.isShowing(activity, tag);
    }

    /**
     * 当前前台 Activity 若是承载订阅版式的 {@link ContainerActivity}，返回它。
     */
    @Nullable
    public static FragmentActivity getCurrentSubsHost() {
        // The style is read from the resumed activity's Intent, the same extra ContainerActivity
        // built its page from; the case list mirrors createPage, so the two must change together.
        Activity resumed = ActivityStack.getInstance().getResumedActivity();
        if (resumed instanceof ContainerActivity) {
            Intent intent = resumed.getIntent();
            String style = intent.getStringExtra(Page.KEY_STYLE);
            if (TextUtils.isEmpty(style)) {
                return null;
            }
            switch (style) {
                case PAGE_INIT:
                case PAGE_INIT_NO_TRIAL:
                case PAGE_SERVERS:
                case PAGE_STANDARD:
                case PAGE_DISCOUNT:
                case PAGE_DISCOUNT70:
                    return (FragmentActivity) resumed;
                default:
                    return null;
            }
        }
        return null;
    }

    public static void launchContainer(Context context, String style, int entrance) {
        startContainerActivity(context, style, entrance, null);
    }

    public static void launchContainerFromFragment(FragmentActivity activity, String style, int entrance) {
        launchContainerWithData(activity, style, entrance, null);
    }

    public static void launchContainerWithData(FragmentActivity activity, String style, int entrance, String campaignData) {
        startContainerActivity(activity, style, entrance, campaignData);
    }

    private static void startContainerActivity(Context context, String style, int entrance, String campaignData) {
        Intent intent = ContainerActivity.createIntent(context, null, style);
        // entrance is a top-level int extra, while the plan arguments travel as a nested bundle
        // under KEY_PLAN.
        intent.putExtra(Page.KEY_ENTRANCE, entrance);
        Bundle planArgs = buildPlanArgs(campaignData);
        context.startActivity(intent.putExtra(Page.KEY_PLAN, planArgs));
    }

    /**
     * 以 Dialog 形式显示 Page，返回是否显示成功。
     */
    public static boolean showDialog(FragmentActivity activity, String tag, String style, int entrance) {
        return showDialogWithData(activity, tag, style, entrance, null);
    }

    public static boolean showDialogWithData(FragmentActivity activity, String tag, String style, int entrance, String campaignData) {
        Bundle args = ContainerDialogFragment.createArguments(null, style);
        args.putInt(Page.KEY_ENTRANCE, entrance);
        Bundle planArgs = buildPlanArgs(campaignData);
        args.putBundle(Page.KEY_PLAN, planArgs);
        // Returns false when the fragment transaction throws; tag is what isDialogShowing looks up
        // later.
        return ContainerDialogFragment.show(activity.getSupportFragmentManager(), tag, args);
    }
}
