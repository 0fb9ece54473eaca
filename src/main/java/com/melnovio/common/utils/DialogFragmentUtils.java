/*
 * Wraps showing, finding and dismissing of DialogFragments on a BaseActivity's support
 * FragmentManager, giving up with a log message when the tag, activity or manager is unusable.
 * showDialog and showDialogWithArguments both go through showDialogInternal, which builds a tag
 * with makeIndexedTag and stores it in the fragment's arguments under DIALOG_TAG_KEY. getDialogTag
 * reads that stored tag back, and dismissDialog or isDialogShowing need exactly that tag to find
 * the fragment again. dismissDialog first flushes pending transactions through
 * executePendingTransactionsSafely so that a dialog whose show is still queued can be found.
 */
package com.melnovio.common.utils;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.base.BaseDialogFragment;

import java.lang.reflect.Field;
import java.util.Locale;

public class DialogFragmentUtils {

    private static final String LOG_TAG = "DialogFragmentUtils";

    /**
     * Process-wide counter shared by every caller; each indexed tag takes the current value and
     * increments it, so suffixes keep growing and are not reused while the class stays loaded.
     */
    private static int indexCounter = 0;

    /**
     * Argument key under which showDialogInternal records the final, possibly suffixed tag, so a
     * dialog can learn the tag it must later be dismissed with.
     */
    public static final String DIALOG_TAG_KEY = "dialog_tag";

    /**
     * Each guard returns after logging, so only the first failing condition is reported.
     * fragmentTag must be the full tag used at show time, including any index suffix.
     */
    public static void dismissDialog(final String fragmentTag, final Activity activity) {

        if (TextUtils.isEmpty(fragmentTag)) {
            LogUtils.e(LOG_TAG, "dismiss dialog failure, fragmentTag = null");
            return;
        }

        if (activity == null) {
            LogUtils.e(LOG_TAG, "dismiss %s dialog failure, Activity = null", fragmentTag);
            return;
        }

        if (activity.isFinishing()) {
            LogUtils.e(LOG_TAG, "dismiss %s dialog failure, Activity is finish", fragmentTag);
            return;
        }

        if (!(activity instanceof BaseActivity)) {
            LogUtils.d(LOG_TAG, "dismiss %s dialog failure, Activity is not SupportActivity", fragmentTag);
            return;
        }

        if (activity.isDestroyed()) {
            LogUtils.d(LOG_TAG, "dismiss %s dialog failure, Activity is null", fragmentTag);
            return;
        }

        final FragmentManager fragmentManager = ((BaseActivity) activity).getSupportFragmentManager();
        if (fragmentManager == null) {
            LogUtils.d(LOG_TAG, "dismiss %s dialog failure, FragmentManager = null", fragmentTag);
            return;
        }

        // Without this flush, a dialog shown moments ago may still sit in the pending queue and
        // findFragmentByTag would return null.
        executePendingTransactionsSafely(fragmentTag, fragmentManager);

        final Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment == null) {
            LogUtils.d(LOG_TAG, "dismiss %s dialog failure, Fragment = null", fragmentTag);
        } else {
            LogUtils.d(LOG_TAG, "closeDialog %s", fragmentTag);
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * Runs executePendingTransactions but catches anything it throws, for example when the manager
     * is already executing transactions, so callers can continue to the tag lookup.
     */
    private static void executePendingTransactionsSafely(String fragmentTag,
                                                         FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            LogUtils.e("executePendingTransactionsSafely fragmentManager == null");
            return;
        }
        try {
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            LogUtils.e(fragmentTag, e);
            // Reset the manager's internal flag so later transactions are not blocked
            try {
                // getDeclaredField searches only the manager's runtime class, not its
                // superclasses; if the field is not declared there, the exception is caught and
                // logged below.
                Field field = fragmentManager.getClass().getDeclaredField("mExecutingActions");
                field.setAccessible(true);
                field.set(fragmentManager, false);
            } catch (Exception fe) {
                LogUtils.e(fragmentTag, "set field value fail", fe);
            }
            LogUtils.e(e, "executePendingTransactionsSafely");
        }
    }

    /**
     * 构建不重复的tag
     * */
    public static String makeIndexedTag(String tag, boolean appendIndexTag) {
        // With tag "confirm" and counter 3, appendIndexTag true gives "confirm_3" and leaves the
        // counter at 4; false returns "confirm" unchanged and does not touch the counter.
        return appendIndexTag ? String.format(Locale.CHINA, "%s_%d", tag, indexCounter++) : tag;
    }

    public static String getDialogTag(Bundle bundle) {
        // The bundle must be non-null; if no tag was stored, Bundle.getString returns null.
        return bundle.getString(DIALOG_TAG_KEY);
    }

    /**
     * 判断dialog是否正在展示
     * */
    public static boolean isDialogShowing(String fragmentTag, Activity activity) {
        // There is no instanceof check before the cast, so the activity must be a BaseActivity.
        if (activity != null && !activity.isFinishing()) {
            if (activity.isDestroyed()) {
                return false;
            }
            final FragmentManager fragmentManager = ((BaseActivity) activity).getSupportFragmentManager();
            if (fragmentManager == null) {
                return false;
            }
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
            if (fragment == null) {
                return false;
            } else if (fragment instanceof DialogFragment) {
                final DialogFragment dialogFragment = (DialogFragment) fragment;
                return dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing();
            } else {
                return fragment.isVisible();
            }
        }
        return false;
    }

    /**
     * 展示一个dialog
     * */
    public static BaseDialogFragment showDialog(final String fragmentTag, final Activity activity,
                                                Class<? extends BaseDialogFragment> clazz) {
        return showDialogInternal(fragmentTag, activity, clazz, null /* args */, true /* makeIndexedTag */);
    }

    public static BaseDialogFragment showDialogWithArguments(String fragmentTag, Activity activity,
                                                             Class<? extends BaseDialogFragment> clazz, Bundle bundle) {
        return showDialogInternal(fragmentTag, activity, clazz, bundle, true /* makeIndexedTag */);
    }

    /**
     * Returns the fragment it tried to show, or null if a guard failed or instantiation failed.
     */
    public static BaseDialogFragment showDialogInternal(final String fragmentTag, final Activity activity,
                                                        Class<? extends BaseDialogFragment> clazz, Bundle bundle, boolean makeIndexedTag) {

        if (TextUtils.isEmpty(fragmentTag)) {
            LogUtils.e(LOG_TAG, "show dialog failure, fragmentTag = null");
            return null;
        }

        if (activity == null || activity.isFinishing() || !(activity instanceof BaseActivity)) {
            LogUtils.e(LOG_TAG, "show dialog failure, activity = null");
            return null;
        }

        final FragmentManager fragmentManager = ((BaseActivity) activity).getSupportFragmentManager();
        if (fragmentManager == null) {
            LogUtils.e(LOG_TAG, "show %s dialog failure, FragmentManager = null", fragmentTag);
            return null;
        }

        // A fresh Bundle guarantees there is somewhere to store the dialog tag.
        if (bundle == null) {
            bundle = new Bundle();
        }

        // With indexing on, the tag is new on every call, so the lookup normally misses and a new
        // instance is built. With indexing off, a fragment found under the tag is dismissed and
        // then shown again under the same tag.
        final String dialogTag = makeIndexedTag(fragmentTag, makeIndexedTag);

        LogUtils.d(LOG_TAG, "showDialog %s", dialogTag);
        final Fragment fragment = fragmentManager.findFragmentByTag(dialogTag);
        BaseDialogFragment dialogFragment = null;

        if (fragment == null) {
            try {
                // Needs an accessible no-argument constructor; on either caught exception
                // dialogFragment stays null, nothing is shown and null is returned.
                dialogFragment = clazz.newInstance();
                bundle.putString(DIALOG_TAG_KEY, dialogTag);
                dialogFragment.setArguments(bundle);
            } catch (IllegalAccessException e) {
                LogUtils.e(LOG_TAG, e);
            } catch (InstantiationException e) {
                RxErrorUtils.reportError(e);
            }
        } else {
            dialogFragment = (BaseDialogFragment) fragment;
            dialogFragment.dismissAllowingStateLoss();
        }

        if (dialogFragment != null) {
            try {
                // If show throws, the exception is only logged and the instance is still returned
                // to the caller.
                dialogFragment.show(fragmentManager, dialogTag);
            } catch (Exception e) {
                LogUtils.e(LOG_TAG, e);
            }
        }
        return dialogFragment;
    }

}
