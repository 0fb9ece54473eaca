/*
 * Defines the contract that a container drives. onCreateView returns the page's view, onViewReady
 * follows once the view is in place, onShow and onHide bracket visibility, and onDestroy ends the
 * page. The KEY_ constants are the bundle keys that the containers and PageRouter use for the
 * route, style, entrance and plan arguments. GoodsPage adds binding goods with a view config,
 * showing an API error and reloading.
 */
package com.melnovio.svpn.route;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.pay.PayListener;
import com.melnovio.common.pay.PurchasePlan;
import com.melnovio.common.pay.entity.GoodsView;

import com.melnovio.common.api.error.ApiError;

public interface Page {
    /**
     * 页面路由标识键。Activity extras / Fragment arguments 共用此 Bundle 键。
     */
    String KEY_URI = "uri";
    /**
     * 页面版式键，由 {@link PageRouter#createPage} 读取以选择 Page。
     */
    String KEY_STYLE = "style";

    /** 本页入口来源 id。 */
    String KEY_ENTRANCE = "entrance";

    /** 方案参数包键。 */
    String KEY_PLAN = "plan";

    interface PlanCallback {
        /**
         * 方案对应的视图配置，可能为 {@code null}。
         */
        @Nullable
        GoodsView.ViewConfig getViewConfig();

        void onClose();

        void onPlanSelected(PayListener plan);
    }

    void onHide();

    void onShow();

    @NonNull
    PurchasePlan getPlan();

    @NonNull
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @NonNull Bundle args);

    void onDestroy();

    void onViewReady(@NonNull View view, @NonNull Bundle args);

    interface GoodsPage extends Page {
        /**
         * @param goods  方案
         * @param config 视图配置
         */
        void bindGoods(@NonNull GoodsView goods, @NonNull GoodsView.ViewConfig config);

        void showError(ApiError callback);

        void reload();
    }
}
