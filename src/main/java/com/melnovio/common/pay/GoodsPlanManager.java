/*
 * Caches subscription goods fetched through ApiClient, sorts them by service days into yearly,
 * monthly and monthly-promotion picks, and caches the goods view. It also turns the cached prices
 * into display strings and spans. Loaders check the cache first and call the API only when it is
 * empty; fetched results are cached as side effects of map or doOnNext on those chains. The price
 * path runs loadGoodList, then buildPriceInfo formats the cached yearly and monthly prices, then
 * applyPriceSpans builds the spans from those strings. All state lives in volatile fields of one
 * shared instance, and storeGoods and prefetchGoods are synchronized.
 */
package com.melnovio.common.pay;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.util.CollectionUtils;
import com.melnovio.common.ResourceIds;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.pay.entity.GoodListInfo;
import com.melnovio.common.pay.entity.GoodsInfo;
import com.melnovio.common.pay.entity.GoodsView;
import com.melnovio.common.utils.RxErrorUtils;

import io.reactivex.ObservableSource;
import io.reactivex.Observable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 商品套餐管理类，负责缓存商品信息并生成价格展示文案。
 */
public class GoodsPlanManager {

    /**
     * These three are set only by storeGoods, and only when the new pick is non-null, so a later
     * fetch that lacks a plan type keeps the previous value.
     */
    private volatile GoodsInfo yearlyGoods;
    private volatile GoodsInfo monthlyGoods;
    private volatile GoodsInfo monthlyPromoGoods;
    /**
     * Copy of the last fetched list, or null when the API returned none; unlike the three picks it
     * is replaced on every store, even with null or empty.
     */
    private volatile List<GoodsInfo> goodsList;
    /**
     * Holds only responses whose isSuccess was true, written by cacheGoodsView.
     */
    private volatile GoodsView goodsView;


    /**
     * Plain holder filled by buildPriceInfo or by the pay service's planUpgrade; applyPriceSpans
     * reads the price and currency strings and writes the three span fields.
     */
    public static class PriceInfo {
        public String monthlyPrice;
        public String yearlyPerMonth;
        public CharSequence priceSpan;
        public CharSequence monthlySpan;
        public CharSequence tipsSpan;
        public String originalPrice;

        public String yearlyPrice;
        public String currencySymbol;

        public String introPrice;
        public String introPricePerMonth;
    }

    private static volatile GoodsPlanManager instance;

    /**
     * Double-checked locking: the volatile field plus the second null check inside the lock ensure
     * only one instance is created when threads race on first use.
     */
    public static GoodsPlanManager getInstance() {
        if (instance == null) {
            synchronized (GoodsPlanManager.class) {
                if (instance == null) {
                    instance = new GoodsPlanManager();
                }
            }
        }
        return instance;
    }

    private GoodsPlanManager() {
    }

    // region Source

    /**
     * 拉取年/月套餐，优先使用缓存；缓存为空时请求接口并写入缓存。
     */
    public Observable<GoodListInfo> loadGoodList() {
        // The cached pair is returned only when both exist, in the order yearly then monthly; if
        // either is missing the whole list is fetched again.
        if (yearlyGoods != null && monthlyGoods != null) {
            GoodListInfo listInfo = new GoodListInfo();
            listInfo.goods = new ArrayList<>();
            listInfo.goods.add(yearlyGoods);
            listInfo.goods.add(monthlyGoods);
            return Observable.just(listInfo);
        }
        return getGoods();
    }

    @NonNull
    private Observable<GoodsView> loadGoodsViewOnce(int entrance) {
        // Wrapping in just(1).flatMap defers the cache check to subscription time, so a view
        // cached after this Observable was built is still reused.
        return Observable.just(1)
                .flatMap(integer -> loadGoodsView(entrance, integer));
    }

    /**
     * 拉取套餐视图并写入缓存，返回接口返回结果。
     */
    @NonNull
    public Observable<GoodsView> fetchGoodsView(int entrance) {
        return ApiClient.getInstance().getGoodsView(entrance)
                .map(this::cacheGoodsView);
    }

    @NonNull
    public Observable<GoodsView> loadGoodsViewFor(int entrance, boolean forceFetch) {
        return forceFetch ? fetchGoodsView(entrance) : loadGoodsViewOnce(entrance);
    }

    private GoodsView cacheGoodsView(GoodsView it) throws Exception {
        // Failed responses still reach the subscriber but are not cached, so the next non-forced
        // load fetches again.
        if (it.isSuccess()) {
            this.goodsView = it;
        }
        return it;
    }

    private ObservableSource loadGoodsView(int entrance, Integer ignored) throws Exception {
        // Reads the volatile field once so the null check and the returned value refer to the same
        // object.
        GoodsView cacheView = goodsView;
        if (cacheView != null) {
            return Observable.just(cacheView);
        }
        return fetchGoodsView(entrance);
    }

    private Observable<GoodListInfo> fetchGoodList() {
        return ApiClient.getInstance().getGoodList("subscription");
    }
    // endregion

    // region Presenter - Price
    /**
     * 基于套餐与已拉取商品生成 PriceInfo。
     */
    public Observable<PriceInfo> loadPriceInfo(@NonNull Activity activity, boolean isShop, int spTextSize) {
        return loadGoodsAndPrices(activity)
                .map(goodList -> pendingPriceInfo(isShop, spTextSize, goodList));
    }

    @NonNull
    private Observable<GoodListInfo> loadGoodsAndPrices(@NonNull Activity activity) {
        // Switches to the main thread before doOnNext, so the pay service call runs there and
        // reads the yearly and monthly fields as they stand at that point.
        return loadGoodList()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(goodList -> startPurchase(activity, goodList));
    }

    private void startPurchase(@NonNull Activity activity, GoodListInfo goodList) throws Exception {
        SubsPayManager.getPayService().launchPurchase(activity, yearlyGoods, monthlyGoods);
    }

    private PriceInfo pendingPriceInfo(boolean isShop, int spTextSize, GoodListInfo goodsListInfo) throws Exception {
        // Ignores the emitted list and builds from the cached fields, which storeGoods has already
        // updated when the list came from the API.
        return buildPriceInfo(yearlyGoods, monthlyGoods, isShop, spTextSize);
    }

    /**
     * 拉取套餐列表并缓存 yearly/monthly/promo 三种商品。
     */
    Observable<GoodListInfo> getGoods() {
        return fetchGoodList()
                .doOnNext(this::storeGoodList);
    }

    private void storeGoodList(GoodListInfo goodListInfo) throws Exception {
        storeGoods(goodListInfo.goods);
    }

    /**
     * Sorts goods by service days: 360 or more is yearly, 28 to 359 is monthly, and anything
     * shorter is dropped. For example, items of 365, 30 and 30 days with plans monthly and
     * monthly-promotion on the two 30-day items give the 365 item as yearly, the monthly item as
     * monthly and the other as promo.
     */
    private synchronized void storeGoods(List<GoodsInfo> goods) {
        goodsList = goods != null ? new ArrayList<>(goods) : null;
        // Null or empty input clears goodsList but leaves the three picks as they were.
        if (CollectionUtils.isEmpty(goods)) {
            return;
        }

        List<GoodsInfo> yearlyList = new ArrayList<>();
        List<GoodsInfo> monthlyList = new ArrayList<>();
        for (GoodsInfo info : goods) {
            if (info.getService_days() >= 360) {
                yearlyList.add(info);
            } else if (info.getService_days() >= 28) {
                monthlyList.add(info);
            }
        }

        GoodsInfo yearly = pickPlan(yearlyList, "yearly");
        GoodsInfo monthly = pickPlan(monthlyList, "monthly");

        // Promo comes from the same monthly list, so when that list holds one item, monthly and
        // promo are the same object.
        GoodsInfo promo = pickPlan(monthlyList, "monthly-promotion");
        // Null picks do not overwrite, so earlier cached goods survive a partial response.
        if (yearly != null) {
            yearlyGoods = yearly;
        }
        if (monthly != null) {
            monthlyGoods = monthly;
        }
        if (promo != null) {
            monthlyPromoGoods = promo;
        }
    }
    // endregion

    // region Source + Presenter - View
    @Nullable
    public Observable<GoodsView> getGoodsViewIfAbsent(int entrance) {
        // Returns null instead of an Observable when a view is already cached, so callers must
        // null-check and read getCachedGoodsView instead.
        if (goodsView != null) {
            return null;
        }
        return loadGoodsViewOnce(entrance);
    }

    synchronized void prefetchGoods() {
        // A non-null subscription means a fetch is in flight; doFinally clears it on completion,
        // error or dispose so a later call can start again.
        if (loadingSubscription != null) {
            return;
        }

        // 年/月商品都已缓存时不再拉取。
        if (yearlyGoods != null && monthlyGoods != null) {
            return;
        }

        GoodsPlanManager thiz = this;
        // The kept disposable only marks the fetch as in flight; results reach the cache through
        // the doOnNext in getGoods.
        loadingSubscription = thiz.getGoods()
                .doFinally(thiz::clearLoadingSubscription)
                .as(RxErrorUtils.noopSingleTransformer());
    }

    private io.reactivex.disposables.Disposable loadingSubscription;

    private void clearLoadingSubscription() throws Exception {
        loadingSubscription = null;
    }

    /**
     * 从缓存的年/月商品构造兜底视图，两者都没有时返回 null。
     */
    @Nullable
    public GoodsView buildFallbackView() {
        // Either product may be null; a null yearly still goes into all three view configs, and
        // only when both are missing is no view built.
        GoodsInfo yearly = getInstance().getYearlyGoods();
        GoodsInfo monthly = getInstance().getMonthlyGoods();
        if (yearly == null && monthly == null) {
            return null;
        }
        GoodsView view = new GoodsView();
        view.setCode(0);
        view.views = new GoodsView.ViewConfig[]{
                GoodsView.ViewConfig.from("initView1", "init_view", yearly),
                GoodsView.ViewConfig.from("linesView", "servers_view", yearly),
                GoodsView.ViewConfig.from("standard", "standard_view", yearly, monthly),
        };
        return view;
    }
    // endregion

    // region Presenter - Convenience
    /**
     * 基于套餐与已拉取商品生成 PriceInfo。
     */
    public PriceInfo createPriceInfo(List<Product> plans, GoodsInfo yearly, GoodsInfo monthly) {
        return SubsPayManager.getPayService().planUpgrade(plans, yearly, monthly);
    }

    /**
     * 基于套餐与已拉取商品生成 PriceInfo，并自动应用 Span。
     */
    public PriceInfo buildDisplayPrices(List<Product> plans, GoodsInfo yearly, GoodsInfo monthly, boolean isShop, int titleSize) {
        PriceInfo info = createPriceInfo(plans, yearly, monthly);
        // Spans are applied only when planUpgrade gives a non-null result.
        if (info != null) {
            applyPriceSpans(isShop, titleSize, info);
        }
        return info;
    }

    /**
     * 使用缓存的年/月商品构建 PriceInfo。
     */
    public PriceInfo buildDisplayPricesDefault(List<Product> plans, boolean isShop, int titleSize) {
        return buildDisplayPrices(plans, getYearlyGoods(), getMonthlyGoods(), isShop, titleSize);
    }

    /**
     * 基于套餐与已拉取商品生成 PriceInfo，并进行 Span 处理。
     */
    public PriceInfo buildPriceInfo(@Nullable GoodsInfo yearly, @Nullable GoodsInfo monthly, boolean isShop, int spTextSize) {
        String dollarSymbol = ResourceUtils.getResources().getString(ResourceIds.StringRes.currency_dollar_sign);
        NumberFormat priceFormat = NumberFormat.getNumberInstance();
        priceFormat.setMaximumFractionDigits(2);

        PriceInfo priceInfo = new PriceInfo();
        if (yearly != null) {
            // The present price is divided by 100 for display, so 5999 becomes 59.99.
            double yearlyPrice = yearly.getPresent_price() / 100.0;
            priceInfo.yearlyPrice = priceFormat.format(yearlyPrice);
            // Per month is the yearly amount divided by 12 with at most two fraction digits, so
            // 59.99 / 12 = 4.99916 rounds to 5.00 and prints as 5 because the minimum fraction
            // digits are 0; separators follow the default locale.
            priceInfo.yearlyPerMonth = priceFormat.format(yearlyPrice / 12.0);
        }
        if (monthly != null) {
            priceInfo.monthlyPrice = priceFormat.format(monthly.getPresent_price() / 100.0);
        }
        // Both currency fields get the same symbol, so the swap in applyPriceSpans leaves the
        // output unchanged on this path.
        priceInfo.currencySymbol = dollarSymbol;
        priceInfo.originalPrice = dollarSymbol;
        applyPriceSpans(isShop, spTextSize, priceInfo);
        return priceInfo;
    }

    /**
     * Works only from the string fields, so it can run on a PriceInfo from either planUpgrade or
     * buildPriceInfo.
     */
    public void applyPriceSpans(boolean isShop, int spTextSize, PriceInfo priceInfo) {
        String monthlyPrice = priceInfo.monthlyPrice;
        String monthCurrency = priceInfo.currencySymbol;
        String yearPerMonth = priceInfo.yearlyPerMonth;
        String yearCurrency = priceInfo.originalPrice;
        String yearPrice = priceInfo.yearlyPrice;

        // fallback
        if (TextUtils.isEmpty(yearCurrency)) {
            // When only the monthly side has data, the yearly values become "--" and borrow the
            // monthly currency, so currencySymbol "$" with no yearly prices renders "$ --" in the
            // price span.
            if (!TextUtils.isEmpty(monthCurrency) && TextUtils.isEmpty(yearPerMonth) && TextUtils.isEmpty(yearPrice)) {
                yearCurrency = monthCurrency;
                yearPerMonth = "--";
                yearPrice = "--";
            } else {
                // Otherwise, with yearCurrency empty, the two currencies swap and monthCurrency
                // ends up empty for the price span.
                String tmp = yearCurrency;
                yearCurrency = monthCurrency;
                monthCurrency = tmp;
            }
        } else if (TextUtils.isEmpty(monthlyPrice) && TextUtils.isEmpty(monthCurrency) && !TextUtils.isEmpty(yearCurrency)) {
            // With no monthly price and no monthly currency, the monthly span shows "--" in the
            // yearly currency.
            monthCurrency = yearCurrency;
            monthlyPrice = "--";
        } else {
            // In the normal case the two currency variables swap, because priceSpan is built with
            // monthCurrency and monthlySpan with yearCurrency.
            String tmp = yearCurrency;
            yearCurrency = monthCurrency;
            monthCurrency = tmp;
        }

        String priceSignDesc = ResourceUtils.getResources().getString(ResourceIds.StringRes.price_sign_desc);
        // Price span: description, currency, then the per-month yearly price at spTextSize,
        // followed by the month suffix and the end string.
        priceInfo.priceSpan = new SimplifySpanBuild(priceSignDesc)
                .append(" ")
                .append(monthCurrency)
                .append(" ")
                .append(new SpecialTextUnit(yearPerMonth)
                        .setTextSize(spTextSize))

                .append(ResourceUtils.getResources().getString(ResourceIds.StringRes.mo))
                .append(ResourceUtils.getResources().getString(ResourceIds.StringRes.price_sign_end))
                .build();
        // Monthly span: currency, then the monthly price at spTextSize, then the month suffix.
        priceInfo.monthlySpan = new SimplifySpanBuild()
                .append(yearCurrency)
                .append(" ")
                .append(new SpecialTextUnit(monthlyPrice)
                        .setTextSize(spTextSize))
                .append(ResourceUtils.getString(ResourceIds.StringRes.mo))
                .build();
        // Both tip variants quote the full yearly price prefixed by the currency.
        if (isShop) {
            priceInfo.tipsSpan = new SimplifySpanBuild()
                    .append(new SpecialTextUnit(
                            ResourceUtils.getFormattedString(ResourceIds.StringRes.yearly_price_tips, monthCurrency + " " + yearPrice, "40%"))
                            .setTextSize(spTextSize))
                    .append(new SpecialTextUnit(ResourceUtils.getResources().getString(ResourceIds.StringRes.per_year)).setTextSize(14))
                    .build();
        } else {
            priceInfo.tipsSpan = ResourceUtils.getFormattedString(ResourceIds.StringRes.recommend_price_upgrade_tips, monthCurrency + " " + yearPrice);
        }
    }

    @Nullable
    public GoodsView getCachedGoodsView() {
        return goodsView;
    }
    // endregion

    @Deprecated
    @Nullable
    public GoodsInfo getPromoGoods() {
        return monthlyPromoGoods;
    }

    public GoodsView getGoodsView() {
        return goodsView;
    }

    public List<GoodsInfo> getAvailableGoods() {
        // Reads the volatile list once so the emptiness check and the copy use the same list.
        List<GoodsInfo> currentGoods = goodsList;
        List<GoodsInfo> result;
        if (currentGoods == null || currentGoods.isEmpty()) {
            // With no fetched list, falls back to the three cached picks, which may repeat one
            // object when monthly and promo are the same.
            List<GoodsInfo> fallbackGoods = Arrays.asList(getYearlyGoods(), getMonthlyGoods(), getPromoGoods());
            result = new ArrayList<>(fallbackGoods);
        } else {
            result = new ArrayList<>(currentGoods);
        }

        // Nulls from missing picks are dropped, and the caller gets a new list it can change
        // without touching the cache.
        for (Iterator<GoodsInfo> iterator = result.iterator(); iterator.hasNext(); ) {
            if (iterator.next() == null) {
                iterator.remove();
            }
        }
        return result;
    }

    // region Helpers
    @Nullable
    private GoodsInfo pickPlan(@Nullable List<GoodsInfo> list, @NonNull String plan) {
        // A single candidate wins whatever its plan; otherwise the first whose plan equals the
        // name ignoring case wins, and failing that the first in list order.
        if (list == null || list.isEmpty()) {
            return null;
        }
        if (list.size() == 1) {
            return list.get(0);
        }
        for (GoodsInfo it : list) {
            if (plan.equalsIgnoreCase(it.plan)) {
                return it;
            }
        }
        return list.get(0);
    }
    // endregion

    // 年商品
    @Deprecated
    @Nullable
    public GoodsInfo getYearlyGoods() {
        return yearlyGoods;
    }

    // 月商品
    @Deprecated
    @Nullable
    public GoodsInfo getMonthlyGoods() {
        return monthlyGoods;
    }

}
