package com.tordevio.core.view.viewpager.recycling;

import android.util.SparseArray;
import android.view.View;

/**
 * 实现view复用机制
 * This class represents a cache of scrapped views. When a view is scrapped,
 * it is stored in the cache if the cache has room for it.
 * <p/>
 * 在存在多个view类型的情况下，view类型必须大于1
 * 这里的置入在adapter通过getItemViewType返回的类型(>=0)
 * <p/>
 * 使用流程: adapter.getItemViewType => recycler.getScrapView => view.setAccessibilityDelegate(null)
 * =>recycler.scrapActiveViews返回adapter.getView()
 * <p/>
 * @see RecyclingPagerAdapter adapter at viewpager
 * @see android.widget.BaseAdapter adapter at listview
 */
public class ViewRecycler {
    /**
     * 没经过回收的view
     */
    private View[] activeViews = new View[0];
    /**
     * viewType
     */
    private int[] activeViewTypes = new int[0];
    /**
     * viewType没大于1,单独回收的缓存
     */
    private SparseArray<View> singleTypeScrap;
    private SparseArray<View>[] scrapViews;

    private int viewTypeCount;

    /**
     * 清理缓存
     * Trims the hold scrap down to the currently active views.
     */
    private void trimScrapViews() {
        // Cuts each type's cache to at most activeViews.length entries. E.g. 3 active slots and 5
        // cached views give an excess of 2, so the two highest positions go.
        final int activeViewsCount = activeViews.length;
        final int typeCount = viewTypeCount;
        final SparseArray<View>[] scrapViews = this.scrapViews;

        for (int i = 0;i < typeCount;++i) {
            final SparseArray<View> scrap = scrapViews[i];
            final int size = scrap.size();
            final int excess = size - activeViewsCount;
            // Keys are kept sorted ascending; walking j downward drops the highest positions
            // without shifting indices not yet visited.
            for (int j = size - 1, count = 0; count < excess; j--, count++) {
                scrap.remove(scrap.keyAt(j));
            }
        }
    }

    /**
     * 取匹配position的view
     *
     * @param scrap 回收缓存
     * @param position 匹配key值
     * @return view
     */
    static View retrieveFromScrap(SparseArray<View> scrap, int position) {
        final int size = scrap.size();
        if (size > 0) {
            // See if we still have a view for this position.
            for (int i = 0;i < size;i++) {
                // An exact position match is preferred, so a page gets back the view it had
                // before.
                int fromPosition = scrap.keyAt(i);
                View view = scrap.get(fromPosition);
                if (fromPosition == position) {
                    scrap.remove(fromPosition);
                    return view;
                }
            }
            // No exact match: hand out the highest-positioned view. The view returned is always
            // removed from the cache, so it is never handed out twice; null only when empty.
            int index = size - 1;
            View r = scrap.valueAt(index);
            scrap.remove(scrap.keyAt(index));
            return r;
        } else {
            return null;
        }
    }

    /**
     * 置入缓存
     *
     * @param view 待缓存view
     * @param position 位置值，标识与adapter中的view对应关系
     * @param viewType viewType标识
     */
    void addScrapView(View view, int position, int viewType) {
        // With one type, viewType is ignored and singleTypeScrap is scrapViews[0]. Otherwise
        // viewType must be in 0..viewTypeCount-1. An older view at the same position is replaced.
        if (viewTypeCount == 1) {
            singleTypeScrap.put(position, view);
        } else {
            scrapViews[viewType].put(position, view);
        }
        view.setAccessibilityDelegate(null);
    }

    /**
     * 获取缓存
     */
    View getScrapView(int position, int viewType) {
        if (viewTypeCount == 1) {
            return retrieveFromScrap(singleTypeScrap, position);
        } else if (viewType >= 0 && viewType < scrapViews.length) {
            return retrieveFromScrap(scrapViews[viewType], position);
        } else {
            return null;
        }
    }

    /**
     * 将活动view全部放入缓存，供adapter.getView再次利用
     * Move all views remaining in activeViews to scrapViews.
     */
    void scrapActiveViews() {
        final View[] activeViews = this.activeViews;
        final int[] activeViewTypes = this.activeViewTypes;
        final boolean multipleScraps = viewTypeCount > 1;

        SparseArray<View> scrapViews = singleTypeScrap;
        for (int i = activeViews.length - 1;i >= 0;i--) {
            final View victim = activeViews[i];
            if (victim != null) {
                final int whichScrap = activeViewTypes[i];

                // The slot is cleared even when the type is not recyclable, so such views are
                // dropped rather than cached.
                activeViews[i] = null;
                activeViewTypes[i] = -1;

                if (isRecyclableType(whichScrap)) {
                    if (multipleScraps) {
                        scrapViews = this.scrapViews[whichScrap];
                    }
                    scrapViews.put(i, victim);

                    victim.setAccessibilityDelegate(null);
                }
            }
        }
        trimScrapViews();
    }

    /**
     * 设置viewType个数
     * Initializes the view recycler.
     */
    @SuppressWarnings("unchecked")
    public void setViewTypeCount(int viewTypeCount) {
        if (viewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }
        // Replaces every cache, so views cached before this call are discarded; singleTypeScrap
        // then aliases index 0.
        SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
        for (int i = 0;i < viewTypeCount;i++) {
            scrapViews[i] = new SparseArray<View>();
        }
        this.viewTypeCount = viewTypeCount;
        singleTypeScrap = scrapViews[0];
        this.scrapViews = scrapViews;
    }

    /**
     * viewType大于等于0才能回收
     * Must be overridden if other than 0 or {@link RecyclingPagerAdapter#ITEM_VIEW_TYPE_IGNORE}
     */
    protected boolean isRecyclableType(int viewType) {
        // Negative types, including ITEM_VIEW_TYPE_IGNORE, are never cached.
        return viewType >= 0;
    }
}
