/*
 * Keeps a RecyclerView pinned to its last item as the adapter changes, until the user drags away
 * from the bottom. A scroll listener tracks whether the user is near the end, and a custom layout
 * manager reads it on every adapter notification to decide whether to jump to the end. create
 * wires both to the view. showLoadingTips forces the follow-the-end state back on.
 */
package com.melnovio.svpn.helper;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManagerMod;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.tordevio.core.util.DensityUtil;

public class LoadMoreHelper {

    private final LayoutCallback solution;

    private final ScrollStateListener scrollListener;

    private LoadMoreHelper(LayoutCallback _solution, ScrollStateListener listener) {
        this.solution = _solution;
        this.scrollListener = listener;
    }

    /**
     * Builds the listener with a 15 dp bottom threshold converted to pixels, then the layout
     * manager, whose constructor installs itself and the listener on rcView. Passing false for
     * autoStartAtEnd turns stackFromEnd on and turns off the one-time scroll in checkAutoScroll.
     */
    public static LoadMoreHelper create(RecyclerView rcView, RecyclerView.Adapter<?> adapter, View tipsView) {
        ScrollStateListener scrollListener = new ScrollStateListener(tipsView, DensityUtil.dipToPx(rcView.getContext(), 15.0F));
        LayoutCallback solution = new LoadMoreLayoutManager(rcView, scrollListener, false);
        return new LoadMoreHelper(solution, scrollListener);
    }

    /**
     * Forces LOADING, so the next adapter change scrolls to the end even after the user dragged
     * away.
     */
    public void showLoadingTips() {
        scrollListener.setLoading();
    }

    public void onLoadMoreDone() {
        solution.onDataReset();
    }

    private interface LayoutCallback {
        void onDataReset();
    }

    /**
     * Tracks whether the user is following the bottom. loadState starts UNKNOWN, becomes PENDING
     * on the first scroll event, and then flips between LOADING at the bottom and IDLE away from
     * it while a drag is in progress.
     */
    private static final class ScrollStateListener extends RecyclerView.OnScrollListener {

        // 底部滚动倾向状态
        public static final int STATE_UNKNOWN = -2;
        public static final int STATE_PENDING = -1;
        // 可继续滚动
        public static final int STATE_IDLE = 0;
        // 加载新页面中
        public static final int STATE_LOADING = 1;
        /**
         * Apart from the initial value only DRAGGING or IDLE is stored. SETTLING changes nothing,
         * so a fling that follows a drag keeps updating loadState from onScrolled.
         */
        private int scrollState = STATE_UNKNOWN;
        private int loadState = STATE_UNKNOWN;
        @Nullable
        private final View tipsView;
        /**
         * Distance in pixels from the end that still counts as the bottom.
         */
        private final int threshold;


        public ScrollStateListener(@Nullable View tipsView, int threshold) {
            this.tipsView = tipsView;
            this.threshold = threshold;
        }

        private void resetIfUnset() {
            if(loadState == STATE_UNKNOWN) {
                loadState = STATE_PENDING;
            }
        }

        private void onScrollTick() {
        }

        private void updateLoadState(RecyclerView rcView) {
            // 仅在拖动时更新状态
            if(scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                int result = isAtBottom(rcView) ? STATE_LOADING : STATE_IDLE;
                if(loadState != result) {
                    loadState = result;
                }
            }
        }

        /**
         * Checks, in order: the view cannot scroll further down, the list is empty, the last item
         * is visible, or less than threshold is left below the viewport. For example, a range of
         * 2000, an offset of 1560 and an extent of 400 leave 40 px, which is under a 45 px
         * threshold, so it counts as the bottom.
         */
        private boolean isAtBottom(RecyclerView rcView) {
            // 拉不动算到底
            if(!rcView.canScrollVertically(1)) {
                return true;
            }

            RecyclerView.LayoutManager manager = rcView.getLayoutManager();
            // Managers that are not linear rely only on the cannot-scroll test.
            if(!(manager instanceof LinearLayoutManager)) {
                return false;
            }

            LinearLayoutManager linearLayout = (LinearLayoutManager) manager;
            int itemCount = linearLayout.getItemCount();
            // 空也算到底
            if(itemCount == 0) {
                return true;
            }

            if(linearLayout.findLastVisibleItemPosition() == itemCount - 1) {
                return true;
            }

            return rcView.computeVerticalScrollRange() - rcView.computeVerticalScrollOffset() -
                rcView.computeVerticalScrollExtent() < threshold;
        }

        public int getLoadState() {
            return loadState;
        }

        /**
         * False only in IDLE, that is after the user dragged away from the bottom. Before any
         * scroll it is true, so the list follows new items from the start.
         */
        public boolean isLoadable() {
            return loadState == STATE_UNKNOWN || loadState == STATE_PENDING || loadState == STATE_LOADING;
        }

        public void setLoading() {
            loadState = STATE_LOADING;
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            resetIfUnset();

            // 拖动
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                scrollState = RecyclerView.SCROLL_STATE_DRAGGING;
                updateLoadState(recyclerView);
                return;
            }

            // 停止滚动
            if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Evaluated before scrollState becomes IDLE, so the position where a drag ends
                // still updates the state.
                updateLoadState(recyclerView);
                scrollState = RecyclerView.SCROLL_STATE_IDLE;
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // updateLoadState ignores this call unless scrollState is DRAGGING, so scrolls made by
            // the layout manager in code leave the state alone.
            resetIfUnset();
            updateLoadState(recyclerView);
            onScrollTick();
        }
    }

    /**
     * Layout manager that jumps to the end on adapter notifications whenever the listener says the
     * user is following the bottom.
     */
    private static final class LoadMoreLayoutManager extends LinearLayoutManagerMod implements LayoutCallback {

        private final ScrollStateListener scrollListener;
        /**
         * True while a one-time scroll to the end is still owed after the first layout whose
         * content overflows the screen.
         */
        private boolean dynamicStackFromEnd;
        private boolean pendingLoad;

        public LoadMoreLayoutManager(@NonNull RecyclerView rcView, ScrollStateListener scrollListener, boolean autoStartAtEnd) {
            super(rcView.getContext());
            this.scrollListener = scrollListener;
            this.dynamicStackFromEnd = autoStartAtEnd;

            // stackFromEnd is the inverse of autoStartAtEnd: either items stack from the bottom
            // from the start, or checkAutoScroll switches to that later.
            setStackFromEnd(!autoStartAtEnd);
            setReverseLayout(false);
            rcView.setLayoutManager(this);
            // Removing the listener first keeps it from being registered twice on this view.
            rcView.removeOnScrollListener(scrollListener);
            rcView.addOnScrollListener(scrollListener);
        }

        /**
         * Runs after each layout and does nothing unless the one-time scroll is owed. For example,
         * a range of 1800 with an extent of 1200 overflows, so the flag is cleared and scrollToEnd
         * is posted. A range of 900 with an extent of 1200 waits for a later layout.
         */
        private void checkAutoScroll(RecyclerView rcView) {
            if(!dynamicStackFromEnd) {
                return;
            }

            if(getStackFromEnd()) {
                dynamicStackFromEnd = false;
                return;
            }

            // 内容超过一屏时滚动到底部
            int range = rcView.computeVerticalScrollRange();
            int extent = rcView.computeVerticalScrollExtent();
            if(range > 0 && range > extent) {
                dynamicStackFromEnd = false;
                // Posted so the scroll runs after the current layout pass has finished.
                rcView.post(() -> scrollToEnd());
            }
        }

        /**
         * The end of the list: position 0 in a reversed layout, otherwise the last position, which
         * is -1 when the list is empty.
         */
        private int getScrollTargetPosition() {
            return isLayoutReversed() ? 0 : getItemCount() - 1;
        }

        /**
         * Strict bound for updates. With 20 data items and 1 header, a range starting at 18 with 3
         * items ends at 21, which is not above 21, so this gives false; 4 items gives true. Other
         * adapters use at-or-past getItemCount.
         */
        private boolean exceedsItemCount(RecyclerView rcView, int positionStart, int itemCount) {
            RecyclerView.Adapter<?> adapter = rcView.getAdapter();
            if(adapter instanceof BaseQuickAdapter) {
                BaseQuickAdapter<?, ?> bqAdapter = (BaseQuickAdapter<?, ?>) adapter;
                return positionStart + itemCount > bqAdapter.getData().size() +
                    bqAdapter.getHeaderLayoutCount();
            }

            return positionStart + itemCount >= getItemCount();
        }

        /**
         * Inclusive bound for inserts. With 20 data items and 1 header, 3 items inserted at 18 end
         * at 21, which reaches 21, so this gives true.
         */
        private boolean reachesItemCount(RecyclerView rcView, int positionStart, int itemCount) {
            RecyclerView.Adapter<?> adapter = rcView.getAdapter();
            if(adapter instanceof BaseQuickAdapter) {
                BaseQuickAdapter<?, ?> bqAdapter = (BaseQuickAdapter<?, ?>) adapter;
                return positionStart + itemCount >= bqAdapter.getData().size() +
                    bqAdapter.getHeaderLayoutCount();
            }

            return positionStart + itemCount >= getItemCount();
        }

        /**
         * Switches to stacking from the end so that later layouts keep the bottom anchored.
         */
        private void scrollToEnd() {
            setStackFromEnd(true);
            scrollToPosition(getItemCount() - 1);
        }

        @Override
        public void onDataReset() {
        }

        @Override
        public void onItemsAdded(@NonNull RecyclerView rcView, int positionStart, int itemCount) {
            super.onItemsAdded(rcView, positionStart, itemCount);

            // 滚动到底部直到手动拖动，或手动控制加载
            pendingLoad = scrollListener.isLoadable() || reachesItemCount(rcView,
                positionStart, itemCount);
            if(pendingLoad) {
                scrollToPositionWithOffset(getScrollTargetPosition(), 0);
            }
        }

        @Override
        public void onItemsChanged(@NonNull RecyclerView rcView) {
            super.onItemsChanged(rcView);

            pendingLoad = scrollListener.isLoadable();
            if(pendingLoad) {
                scrollToPositionWithOffset(getScrollTargetPosition(), 0);
            }
        }

        @Override
        public void onItemsUpdated(@NonNull RecyclerView rcView, int positionStart, int itemCount) {
            super.onItemsUpdated(rcView, positionStart, itemCount);

            // 滚动到底部直到手动拖动，或手动控制加载
            pendingLoad = scrollListener.isLoadable() || exceedsItemCount(rcView, positionStart,
                itemCount);
            if(pendingLoad) {
                scrollToPositionWithOffset(getScrollTargetPosition(), 0);
            }
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            super.onLayoutChildren(recycler, state);
        }

        @Override
        public void onLayoutCompleted(RecyclerView.State state) {
            super.onLayoutCompleted(state);
            // f() 返回当前绑定的 RecyclerView
            checkAutoScroll(getRecyclerView());
        }
    }
}
