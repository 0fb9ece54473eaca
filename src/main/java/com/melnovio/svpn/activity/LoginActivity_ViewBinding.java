/*
 * Connects five LoginActivity fields to views in its layout and routes clicks on forgot-password,
 * sign-in and sign-up to their handlers. The two input fields get no click listener; their text
 * listeners are added by the activity itself. unbind nulls the fields, detaches the three
 * listeners and marks the binding cleared.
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

public class LoginActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which makes a second unbind throw.
   */
  private LoginActivity target;

  /**
   * Only the three clickable views are kept, because unbind needs them to detach their listeners.
   */
  private View forgetPwdView;

  private View signInView;

  private View signUpView;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // Searches from the window's decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType looks the view up and casts it in one step, failing if the id is
    // missing or of the wrong type.
    target.inputEmail = Utils.findRequiredViewAsType(source, R.id.input_email, "field 'inputEmail'", UserInputText.class);
    target.inputPwd = Utils.findRequiredViewAsType(source, R.id.input_pwd, "field 'inputPwd'", UserInputText.class);
    view = Utils.findRequiredView(source, R.id.tv_forget_pwd, "field 'tvForgetPwd' and method 'onTvForgetPwdClicked'");
    target.tvForgetPwd = Utils.castView(view, R.id.tv_forget_pwd, "field 'tvForgetPwd'", TextView.class);
    forgetPwdView = view;
    // Debouncing damps rapid repeated taps, such as a double tap on sign-in that would call
    // reqLogin twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTvForgetPwdClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_signIn, "field 'btnSignIn' and method 'onBtnSignInClicked'");
    target.btnSignIn = Utils.castView(view, R.id.btn_signIn, "field 'btnSignIn'", UserButton.class);
    signInView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnSignInClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_signUp, "field 'btnSignUp' and method 'onBtnSignUpClicked'");
    target.btnSignUp = Utils.castView(view, R.id.btn_signUp, "field 'btnSignUp'", UserButton.class);
    signUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnSignUpClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a repeated call throws instead of reaching the listener
    // removal with nulled view fields.
    this.target = null;

    target.inputEmail = null;
    target.inputPwd = null;
    target.tvForgetPwd = null;
    target.btnSignIn = null;
    target.btnSignUp = null;

    // Each listener captures the activity, so detaching it drops the view's hold on the activity.
    forgetPwdView.setOnClickListener(null);
    forgetPwdView = null;
    signInView.setOnClickListener(null);
    signInView = null;
    signUpView.setOnClickListener(null);
    signUpView = null;
  }
}
