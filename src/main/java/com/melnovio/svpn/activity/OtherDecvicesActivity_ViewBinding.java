/*
 * Fills OtherDecvicesActivity's ButterKnife fields and click handlers. The constructor finds each
 * required view under the given root, stores the text view and both panels on the activity, and
 * installs debouncing listeners that forward to onBtnSignInClicked and onTvCreateAccountClicked.
 * unbind undoes this once by clearing the fields and removing both listeners.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class OtherDecvicesActivity_ViewBinding implements Unbinder {
    private OtherDecvicesActivity target;

    private View viewBtnSignIn;
    private View viewTvCreateAccount;

    @UiThread
    public OtherDecvicesActivity_ViewBinding(OtherDecvicesActivity target) {
        // Searching from the window's decor view covers the whole content layout, so
        // setContentView must already have run.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public OtherDecvicesActivity_ViewBinding(final OtherDecvicesActivity target, View source) {
        this.target = target;

        View view;
        target.tvLiveChat = Utils.findRequiredViewAsType(source, R.id.tv_live_chat, "field 'tvLiveChat'", TextView.class);
        target.llHadLogin = Utils.findRequiredViewAsType(source, R.id.ll_had_login, "field 'llHadLogin'", LinearLayout.class);
        target.llNotLogin = Utils.findRequiredViewAsType(source, R.id.ll_not_login, "field 'llNotLogin'", LinearLayout.class);
        // The clickable views are kept in fields only so that unbind can remove their listeners
        // later.
        view = Utils.findRequiredView(source, R.id.btn_sign_in, "method 'onBtnSignInClicked'");
        viewBtnSignIn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnSignInClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_create_account, "method 'onTvCreateAccountClicked'");
        viewTvCreateAccount = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTvCreateAccountClicked();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        OtherDecvicesActivity target = this.target;
        // The first call sets target to null, so a second unbind fails here instead of clearing
        // the fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvLiveChat = null;
        target.llHadLogin = null;
        target.llNotLogin = null;

        viewBtnSignIn.setOnClickListener(null);
        viewBtnSignIn = null;
        viewTvCreateAccount.setOnClickListener(null);
        viewTvCreateAccount = null;
    }
}
