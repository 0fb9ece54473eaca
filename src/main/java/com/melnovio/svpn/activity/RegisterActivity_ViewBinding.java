/*
 * Binds RegisterActivity's views and click handlers. The constructor looks up each required view
 * under the given root, stores it in the activity's fields, and attaches debounced listeners that
 * call the activity's click methods. It keeps the two clickable views so unbind can detach them
 * later. The one-argument constructor uses the window's decor view as the root, and unbind clears
 * everything but may run only once, since a second call finds target null and throws
 * IllegalStateException.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.common.view.UserButton;
import com.melnovio.svpn.R;
import com.melnovio.svpn.view.UserInputText;

public class RegisterActivity_ViewBinding implements Unbinder {
  private RegisterActivity target;

  private View btnSignInView;

  private View tvSigninView;

  @UiThread
  public RegisterActivity_ViewBinding(RegisterActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RegisterActivity_ViewBinding(final RegisterActivity target, View source) {
    this.target = target;

    // A missing view or a view of the wrong type fails here, with the quoted description naming
    // the field.
    target.inputEmail = Utils.findRequiredViewAsType(source, R.id.input_email, "field 'inputEmail'", UserInputText.class);
    target.inputPwd = Utils.findRequiredViewAsType(source, R.id.input_pwd, "field 'inputPwd'", UserInputText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_signup, "field 'btnSignIn' and method 'onBtnSignInClicked'");
    target.btnSignIn = Utils.castView(view, R.id.btn_signup, "field 'btnSignIn'", UserButton.class);
    // Kept so unbind can remove the listener later.
    btnSignInView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnSignInClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_signin, "field 'tvSignin' and method 'onTvSigninClicked'");
    target.tvSignin = Utils.castView(view, R.id.tv_signin, "field 'tvSignin'", TextView.class);
    tvSigninView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTvSigninClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RegisterActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inputEmail = null;
    target.inputPwd = null;
    target.btnSignIn = null;
    target.tvSignin = null;

    // Clearing the listeners means the views no longer reach the activity through them.
    btnSignInView.setOnClickListener(null);
    btnSignInView = null;
    tvSigninView.setOnClickListener(null);
    tvSigninView = null;
  }
}
