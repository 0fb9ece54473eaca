package androidx.recyclerview.widget;

import android.content.Context;

/**
 * A LinearLayoutManager that tells the RecyclerView it lays out and whether its layout ends up
 * reversed; both are package-private in LinearLayoutManager.
 */
public class LinearLayoutManagerMod extends LinearLayoutManager {

    public LinearLayoutManagerMod(Context context) {
        super(context);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public boolean isLayoutReversed() {
        return mShouldReverseLayout;
    }
}
