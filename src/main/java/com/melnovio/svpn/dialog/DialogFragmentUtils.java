/*
 * Shows and dismisses DialogFragments in an activity's support FragmentManager, finding them by
 * string tag. showDialog and showDialogWithArguments both call showDialogCore, which builds the
 * final tag (optionally with a suffix from a shared counter), stores it in the fragment's
 * arguments under DIALOG_TAG_KEY, and shows the fragment under that tag. A suffixed tag no longer
 * equals the caller's base tag, so dismissDialog first flushes pending transactions and looks up
 * the exact tag. If that fails, it falls back to tryCleanDialogFragment, which matches the tags
 * stored in fragment arguments. isDialogShowing checks the exact tag only, and dismissDialog and
 * isDialogShowing cast the activity to BaseActivity without checking its type.
 */
package com.melnovio.svpn.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.base.BaseActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/* 执行一下逻辑，
 * 1、检查意图tag是否已经存在
 *      show: 不存在，创建新的dialog
 *            存在，关闭后重新显示
 *      dismiss: 不存在，尝试清理
 *               存在，dismiss
 */
public class DialogFragmentUtils {

    /**
     * Arguments key under which showDialogCore stores the final, possibly suffixed, tag;
     * getDialogTag reads it back and tryCleanDialogFragment matches against it.
     */
    public final static String DIALOG_TAG_KEY = "dialog_tag";

    private static final String TAG = "DialogFragmentUtils";

    /**
     * 关闭 Fragment 弹出框
     *
     * @param fragmentTag
     */
    public static void dismissDialog(String fragmentTag, Activity activity) {
        // Null and empty tags both stop here, because TextUtils.isEmpty treats them alike.
        if (TextUtils.isEmpty(fragmentTag)) {
            LogUtils.e(TAG, "dismiss dialog failure, fragmentTag = null");
            return;
        }

        if (activity == null) {
            LogUtils.e(TAG, "dismiss %s dialog failure, Activity = null", fragmentTag);
            return;
        }

        // A finishing or destroyed activity ends the call before any FragmentManager access.
        if (activity.isFinishing()) {
            LogUtils.e(TAG, "dismiss %s dialog failure, Activity is finish", fragmentTag);
            return;
        }

        if (activity.isDestroyed()) {
            LogUtils.d(TAG, "dismiss %s dialog failure, Activity is null", fragmentTag);
            return;
        }

        // The activity must be a BaseActivity; any other Activity type throws ClassCastException
        // here.
        FragmentManager fragmentManager
                = ((BaseActivity) activity).getSupportFragmentManager();
        if (fragmentManager == null) {
            LogUtils.d(TAG, "dismiss %s dialog failure, FragmentManager = null"
                    , fragmentTag);
            return;
        }

        // Flushing queued transactions first means a dialog whose show() was committed but not yet
        // executed is already added and can be found by tag.
        executePendingTransactionsSafely(fragmentTag, fragmentManager);

        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        // An exact miss is the normal case for suffixed tags: a dialog shown as "rate_3" is not
        // found under "rate", so the argument-tag scan is tried instead.
        if (fragment == null) {
            //找不到弹窗
            LogUtils.d(TAG, "dismiss %s dialog failure, Fragment = null", fragmentTag);
            //尝试清除弹窗
            tryCleanDialogFragment(fragmentTag, fragmentManager);
        } else {
            //弹窗已经存在，直接关闭就行了
            LogUtils.d(TAG, "closeDialog %s", fragmentTag);
            // The cast assumes the tag belongs to a DialogFragment, and the state-loss variant
            // lets dismissal go ahead even after the activity's state has been saved.
            DialogFragment dialogFragment = (DialogFragment) fragment;
            dialogFragment.dismissAllowingStateLoss();
        }
    }


    /**
     * 完成挂起事务，并处理异常
     */
    private static void executePendingTransactionsSafely(String fragmentTag, FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            LogUtils.e("executePendingTransactionsSafely fragmentManager == null");
            return;
        }

        try {
            // Exceptions are logged and never rethrown, so dismissDialog always continues to the
            // tag lookup; on failure the manager's private mExecutingActions flag is also forced
            // to false by reflection, and a failure of that reflection is only logged.
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            LogUtils.e(fragmentTag, e);

            try {
                Field mExecutingActions
                        = fragmentManager.getClass().getDeclaredField("mExecutingActions");
                mExecutingActions.setAccessible(true);
                mExecutingActions.set(fragmentManager, false);
            } catch (Exception ex) {
                LogUtils.e(fragmentTag, "set field value fail", ex);
            }

            LogUtils.e(e, "executePendingTransactionsSafely");
        }
    }

    /**
     * Shared, process-wide counter for tag suffixes; it starts at 0, grows by one per suffixed tag
     * and is never reset.
     */
    private static int tagCounter;

    /**
     * 生成弹窗 Tag，可追加递增序号
     */
    public static String buildDialogTag(String prefixTag, boolean addUniqueTag) {
        // With addUniqueTag, prefix "rate" yields "rate_0" on the first call and "rate_1" on the
        // next; without it the prefix is returned unchanged and the counter is untouched.
        if (addUniqueTag) {
            return String.format(Locale.CHINA, "%s_%d", prefixTag, tagCounter++);
        }
        return prefixTag;
    }

    /**
     * 获取 Dialog Tag
     *
     * @param bundle
     * @return
     */

    public static String getDialogTag(Bundle bundle) {
        // The bundle must be non-null; the result is null when the key was never stored.
        return bundle.getString(DIALOG_TAG_KEY);
    }

    /**
     * 判断 DialogFragment 是否显示
     *
     * @param fragmentTag
     * @return
     */
    public static boolean isDialogShowing(String fragmentTag, Activity activity) {
        if (activity == null) {
            return false;
        }
        if (activity.isFinishing()) {
            return false;
        }
        if (activity.isDestroyed()) {
            return false;
        }
        FragmentManager fragmentManager
                = ((BaseActivity) activity).getSupportFragmentManager();
        if (fragmentManager == null) {
            //FragmentManager null 时
            return false;
        }
        // Only the exact tag is looked up, so a dialog shown with a counter suffix is not found
        // under its base tag and this returns false for it.
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment == null) {
            //找不到则说明不在显示中
            return false;
        }

        //找到弹窗时，需待定是否在显示
        if (fragment instanceof DialogFragment) {
            DialogFragment dialogFragment = (DialogFragment) fragment;
            // A DialogFragment counts as showing only when its Dialog exists and is showing; any
            // other fragment counts when isVisible() is true.
            if (dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing()) {
                return true;
            }
        } else if (fragment.isVisible()) {
            return true;
        }

        return false;
    }

    /**
     * 展示 DialogFragment 弹出框（默认携带唯一 Tag）
     *
     * @param fragmentTag
     * @param activity
     * @param fragment
     */
    public static BottomDialogFragment showDialog(String fragmentTag, Activity activity,
                                                  Class<? extends BottomDialogFragment> fragment) {
        // The suffix is always appended, so two calls with the same tag create two separate
        // instances instead of reusing one.
        return showDialogCore(fragmentTag, activity, fragment, null, true);
    }

    /**
     * 展示 DialogFragment 弹出框（携带参数，默认携带唯一 Tag）
     *
     * @param fragmentTag
     * @param activity
     * @param fragmentClass
     */
    public static BottomDialogFragment showDialogWithArguments(String fragmentTag, Activity activity
            , Class<? extends BottomDialogFragment> fragmentClass
            , Bundle bundle) {
        return showDialogCore(fragmentTag, activity, fragmentClass, bundle, true);
    }


    /**
     * 展示 DialogFragment 核心方法
     *
     * @param fragmentTag
     * @param activity
     * @param fragmentClass
     * @param bundle
     * @param uniqueTagAppendable
     */
    public static BottomDialogFragment showDialogCore(String fragmentTag, Activity activity
            , Class<? extends BottomDialogFragment> fragmentClass
            , Bundle bundle
            , boolean uniqueTagAppendable) {
        // Every failure path of this method returns null, so callers must check the result.
        if (TextUtils.isEmpty(fragmentTag)) {
            LogUtils.e(TAG, "show dialog failure, fragmentTag = null");
            return null;
        }
        // Unlike dismissDialog, a non-BaseActivity or finishing activity is not cast; it falls
        // through to the final log and null. A destroyed activity is not checked here.
        if (activity != null && !activity.isFinishing() && activity instanceof BaseActivity) {
            FragmentManager fragmentManager
                    = ((BaseActivity) activity).getSupportFragmentManager();
            if (fragmentManager == null) {
                LogUtils.e(TAG, "show %s dialog failure, FragmentManager = null", fragmentTag);
                return null;
            }
            if (bundle == null) {
                // A fresh bundle guarantees there is somewhere to store the tag; a caller-supplied
                // bundle is changed in place by the putString below.
                bundle = new Bundle();
            }

            /* add unique id to Fragment Tag
             */
            String uniqueTag = buildDialogTag(fragmentTag, uniqueTagAppendable);

            LogUtils.d(TAG, "showDialog %s", uniqueTag);

            // With the suffix on, the tag is new and the lookup normally misses. Only with
            // uniqueTagAppendable false can an existing fragment be found, and that same instance
            // is then dismissed and shown again.
            Fragment fragment = fragmentManager.findFragmentByTag(uniqueTag);
            BottomDialogFragment dialogFragment = null;

            if (fragment == null) {
                // 弹出框不存在->创建
                try {
                    // newInstance needs an accessible no-argument constructor; if either caught
                    // exception occurs, dialogFragment stays null and the method returns null.
                    dialogFragment = fragmentClass.newInstance();
                    bundle.putString(DIALOG_TAG_KEY, uniqueTag);
                    dialogFragment.setArguments(bundle);
                } catch (IllegalAccessException e) {
                    LogUtils.e(TAG, e);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            } else {
                dialogFragment = (BottomDialogFragment) fragment;
                dialogFragment.dismissAllowingStateLoss();
            }

            if (dialogFragment != null) {
                try {
                    // An exception from show() is logged only, and the instance is still returned
                    // even though it may not be on screen.
                    dialogFragment.show(fragmentManager, uniqueTag);
                } catch (Exception e) {
                    LogUtils.e(TAG, e);
                }
                return dialogFragment;
            }
            return null;
        }
        LogUtils.e(TAG, "show dialog failure, activity = null");
        return null;
    }

    /**
     * 尝试清理弹窗数据
     * @param fragmentTag
     * @param fragmentManager
     */
    private static void tryCleanDialogFragment(String fragmentTag, FragmentManager fragmentManager) {
        // Fallback for dismissDialog when the exact tag is not found; it inspects the tag stored
        // in each fragment's arguments rather than the FragmentManager tag.
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null) return;
        int size = fragments.size();
        LogUtils.d("tryCleanDialogFragment size = " + size);

        Fragment fragment;
        Bundle bundle;
        String dialogTag;

        // Walks from the most recently added fragment and dismisses only the first dialog whose
        // stored tag is fragmentTag, or fragmentTag with the unique suffix buildDialogTag adds.
        for (int i = size - 1; i >= 0; i--) {
            fragment = fragments.get(i);
            if (fragment == null) continue;
            bundle = fragment.getArguments();
            if (bundle != null) {
                dialogTag = getDialogTag(bundle);
                if (!TextUtils.isEmpty(dialogTag)) {
                    if (fragment instanceof DialogFragment) {
                        // Pattern.quote makes any regex characters in the base tag literal; base
                        // "rate" matches "rate" and "rate_12" but not "rate_x" or "rater_1".
                        if (dialogTag.equals(fragmentTag) || dialogTag.matches(Pattern.quote(fragmentTag) + "_\\d+")) {
                            LogUtils.d(TAG, "closeDialog %s by tryCleanDialogFragment", fragmentTag);
                            DialogFragment dialogFragment = (DialogFragment) fragment;
                            dialogFragment.dismissAllowingStateLoss();
                            break;
                        }
                    }
                }
            }
        }
    }

}
