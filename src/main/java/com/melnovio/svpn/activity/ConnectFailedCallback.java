/*
 * RxJava Consumer that replays a fixed set of progress, view, lifecycle and dialog objects into
 * ConnectFailedActivity.updateResetProgress each time an item arrives. The constructor captures
 * all ten references once, and accept adds only the emitted item, cast to an androidx Pair.
 */
package com.melnovio.svpn.activity;

import android.app.Dialog;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.functions.Consumer;

import app.ui.progress.StripedProgressDrawable;

public final class ConnectFailedCallback implements Consumer<Object> {
  public final StripedProgressDrawable progressDrawable;

  public final ImageView imageView;

  /**
   * The caller's AtomicBoolean itself, not a copy, so a change made through it during
   * updateResetProgress is visible wherever else that object is held.
   */
  public final AtomicBoolean flag;

  public final TextView firstText;

  public final TextView secondText;

  public final FrameLayout frameLayout;

  public final int value;

  public final io.reactivex.disposables.CompositeDisposable disposables;

  public final ComponentActivity activity;

  public final Dialog dialog;

  public ConnectFailedCallback(StripedProgressDrawable progressDrawable, ImageView imageView, AtomicBoolean flag, TextView firstText, TextView secondText, FrameLayout frameLayout, int value, io.reactivex.disposables.CompositeDisposable disposables, ComponentActivity activity, Dialog dialog) {
    this.progressDrawable = progressDrawable;
    this.imageView = imageView;
    this.flag = flag;
    this.firstText = firstText;
    this.secondText = secondText;
    this.frameLayout = frameLayout;
    this.value = value;
    this.disposables = disposables;
    this.activity = activity;
    this.dialog = dialog;
  }

  /**
   * Each emission repeats the same ten captured arguments; only the Pair differs between calls.
   */
  @Override
  public final void accept(Object o) {
    // Any object that is not an androidx.core.util.Pair makes this cast throw ClassCastException.
    ConnectFailedActivity.updateResetProgress(this.progressDrawable, this.imageView, this.flag, this.firstText, this.secondText, this.frameLayout, this.value, this.disposables, this.activity, this.dialog, (androidx.core.util.Pair) o);
  }
}
