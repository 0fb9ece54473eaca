package com.melnovio.svpn.route;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

/**
 * Page 的承载方抽象：Page 只针对此接口编程，不认识具体宿主。
 */
public interface PageContainer {
    /** 承载方类型：Activity（{@link ContainerActivity}）。 */
    int TYPE_ACTIVITY = 1;

    /** 承载方类型：Dialog（{@link ContainerDialogFragment}）。 */
    int TYPE_DIALOG = 2;

    /** 承载方类型：Popup（{@link ContainerPopup}）。 */
    int TYPE_POPUP = 3;

    /**
     * 当前承载方类型（{@link #TYPE_ACTIVITY}/{@link #TYPE_DIALOG}/{@link #TYPE_POPUP}）。
     *
     * @return 承载方类型
     */
    int getContainerType();

    /**
     * 显示加载框。
     *
     * @param message   加载提示文案
     * @param canCancel 是否可取消
     */
    void showLoading(String message, boolean canCancel);

    /**
     * 显示加载框——资源 id 版。
     *
     * @param textRes   加载提示文案（资源ID）
     * @param canCancel 是否可取消
     */
    void showLoadingRes(int textRes, boolean canCancel);

    /**
     * 隐藏加载框。
     */
    void stopLoading();

    /**
     * 关闭承载方。
     */
    void dismiss();

    /**
     * @return 承载方的 LifecycleOwner
     */
    @NonNull LifecycleOwner getLifecycleOwner();

    /**
     * @return 宿主 Activity，不可用时返回 null
     */
    @Nullable ComponentActivity getActivity();

    /**
     * @return 初始参数
     */
    @NonNull Bundle getArgs();

    /**
     * @return 宿主 Activity
     */
    @NonNull ComponentActivity getComponentActivity();

    /**
     * @return 可用的 {@link Context}
     */
    @NonNull Context requireContext();

    /**
     * 更新内容 view。
     *
     * @param view 内容 view
     */
    void updateContentView(View view);
}
