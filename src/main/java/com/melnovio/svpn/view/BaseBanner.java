package com.melnovio.svpn.view;

import android.view.View;

import androidx.annotation.IdRes;

/**
 * Holds the view tree of one part of a screen and finds its views.
 */
public class BaseBanner {

    protected final View rootView;

    public BaseBanner(View rootView) {
        this.rootView = rootView;
    }

    public View getRoot() {
        return rootView;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(@IdRes int id) {
        return (T) rootView.findViewById(id);
    }

    protected void setOnClick(@IdRes int id, View.OnClickListener listener) {
        rootView.findViewById(id).setOnClickListener(listener);
    }
}
