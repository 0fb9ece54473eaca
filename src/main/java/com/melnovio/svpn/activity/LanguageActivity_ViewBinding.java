/*
 * Connects the eight SettingItemView fields of LanguageActivity to views in its layout and routes
 * each view's clicks to the matching handler method. For each id, the constructor finds the view
 * under a root, casts it, stores it in both the activity field and a private field, and attaches a
 * debouncing click listener. unbind undoes this. It clears the activity fields, detaches every
 * listener through the private copies, and leaves the object in a cleared state in which a second
 * unbind throws.
 */
package com.melnovio.svpn.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.common.view.SettingItemView;
import com.melnovio.svpn.R;

public class LanguageActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null marks the bindings as cleared.
   */
  private LanguageActivity target;

  /**
   * These eight view references exist only so unbind can detach the listeners after the activity's
   * own fields have been nulled.
   */
  private View englishView;

  private View franceView;

  private View deView;

  private View spanishView;

  private View portuView;

  private View alaboView;

  private View poshView;

  private View russianView;

  @UiThread
  public LanguageActivity_ViewBinding(LanguageActivity target) {
    // Searches the whole window from its decor view, so the activity's content view must already
    // be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LanguageActivity_ViewBinding(final LanguageActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with an exception that carries this description if the id is absent,
    // and castView fails in the same way if the view is not a SettingItemView.
    view = Utils.findRequiredView(source, R.id.setting_english, "field 'settingEnglish' and method 'onSettingEnglishClicked'");
    target.settingEnglish = Utils.castView(view, R.id.setting_english, "field 'settingEnglish'", SettingItemView.class);
    englishView = view;
    // The debouncing listener damps rapid repeated taps, such as a double tap that would otherwise
    // call switchLanguage twice and launch MainActivity twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingEnglishClicked();
      }
    });
    // The same find, cast, store and listen sequence repeats for each remaining row. The ids are
    // independent, so each lookup stands alone.
    view = Utils.findRequiredView(source, R.id.setting_france, "field 'settingFrance' and method 'onSettingFranceClicked'");
    target.settingFrance = Utils.castView(view, R.id.setting_france, "field 'settingFrance'", SettingItemView.class);
    franceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingFranceClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_de, "field 'settingDe' and method 'onSettingDeClicked'");
    target.settingDe = Utils.castView(view, R.id.setting_de, "field 'settingDe'", SettingItemView.class);
    deView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingDeClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_spanish, "field 'settingSpanish' and method 'onSettingSpanishClicked'");
    target.settingSpanish = Utils.castView(view, R.id.setting_spanish, "field 'settingSpanish'", SettingItemView.class);
    spanishView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingSpanishClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_portu, "field 'settingPortu' and method 'onSettingPortuClicked'");
    target.settingPortu = Utils.castView(view, R.id.setting_portu, "field 'settingPortu'", SettingItemView.class);
    portuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingPortuClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_alabo, "field 'settingAlabo' and method 'onSettingAlaboClicked'");
    target.settingAlabo = Utils.castView(view, R.id.setting_alabo, "field 'settingAlabo'", SettingItemView.class);
    alaboView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingAlaboClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_posh, "field 'settingPosh' and method 'onSettingPoshClicked'");
    target.settingPosh = Utils.castView(view, R.id.setting_posh, "field 'settingPosh'", SettingItemView.class);
    poshView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingPoshClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_russian, "field 'settingRussian' and method 'onSettingRussianClicked'");
    target.settingRussian = Utils.castView(view, R.id.setting_russian, "field 'settingRussian'", SettingItemView.class);
    russianView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingRussianClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied to a local and the field is nulled before any clearing, so a repeated
    // call reaches the throw below rather than clearing twice.
    LanguageActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields means the activity must not touch its rows after unbind.
    target.settingEnglish = null;
    target.settingFrance = null;
    target.settingDe = null;
    target.settingSpanish = null;
    target.settingPortu = null;
    target.settingAlabo = null;
    target.settingPosh = null;
    target.settingRussian = null;

    // Each anonymous listener holds the activity through the captured target, so removing it
    // breaks the link from the view back to the activity.
    englishView.setOnClickListener(null);
    englishView = null;
    franceView.setOnClickListener(null);
    franceView = null;
    deView.setOnClickListener(null);
    deView = null;
    spanishView.setOnClickListener(null);
    spanishView = null;
    portuView.setOnClickListener(null);
    portuView = null;
    alaboView.setOnClickListener(null);
    alaboView = null;
    poshView.setOnClickListener(null);
    poshView = null;
    russianView.setOnClickListener(null);
    russianView = null;
  }
}
