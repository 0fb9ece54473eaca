package com.tordevio.core.view.viewpager.recycling;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class RecyclingPagerAdapter extends PagerAdapter {
	private final ViewRecycler recycler;
	static final int ITEM_VIEW_TYPE_IGNORE = -1;

	public RecyclingPagerAdapter() {
		this(new ViewRecycler());
	}

	RecyclingPagerAdapter(ViewRecycler recycler) {
		this.recycler = recycler;
		// Called during construction, before subclass fields are set, so an override of
		// getViewTypeCount must not depend on instance state.
		recycler.setViewTypeCount(getViewTypeCount());
	}

	/**
	 * convertView is a cached view of the same type, possibly from another position, or null; the
	 * returned view is added to the container.
	 */
	public abstract View getView(int position, View convertView, ViewGroup container);

	/**
	 * <p>
	 * Returns the number of types of Views that will be created by
	 * {@link #getView(int, View, android.view.ViewGroup)}. Each type represents a
	 * set of views that can be converted in
	 * {@link #getView(int, View, android.view.ViewGroup)}. If the adapter always
	 * returns the same type of View for all items, this method should return 1.
	 * </p>
	 *
	 * @return The number of types Views that will be created by this adapter
	 */
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Get the type of View that will be created by {@link #getView(int, View,ViewGroup)}
	 * for the specified item.
	 *
	 * @param position The position of the item within the adapter's data set whose view type we want.
	 * @return An integer representing the type of View. Two views should share the same
	 *         type if one can be converted to the other in {@link #getView(int, View, ViewGroup)}.
	 *         Note: Integers must be in the range 0 to {@link #getViewTypeCount()} - 1.
	 *         {@link #ITEM_VIEW_TYPE_IGNORE} can also be returned.
	 * @see #ITEM_VIEW_TYPE_IGNORE
     */
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		View v = (View) object;
		container.removeView(v);

		// The type is asked again at destroy time, so getItemViewType must give the same answer as
		// when the page was created.
		int itemViewType = getItemViewType(position);
		if (itemViewType != ITEM_VIEW_TYPE_IGNORE) {
			recycler.addScrapView(v, position, itemViewType);
		}
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		int itemViewType = getItemViewType(position);
		View where = (itemViewType == ITEM_VIEW_TYPE_IGNORE) ? null : recycler.getScrapView(position, itemViewType);

		View v = getView(position, where, container);
		container.addView(v);
		// The view itself is the page key; isViewFromObject compares by identity.
		return v;
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void notifyDataSetChanged() {
		recycler.scrapActiveViews();
		super.notifyDataSetChanged();
	}

}
