/*
 * A settings row view that inflates its own layout into itself, binds its title, subtitle and
 * arrow children, and fills the title from a string in the SettingSelectItem attributes.
 */
package com.melnovio.svpn.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovio.svpn.R;
import com.melnovio.svpn.AppResources;

public class SettingItem extends FrameLayout {
  @BindView(R.id.tv_title)
  TextView tvTitle;
  @BindView(R.id.tv_sub_title)
  TextView tvSubTitle;
  @BindView(R.id.iv_next)
  ImageView ivNext;


  /**
   * Skips init: no layout is inflated and the bound fields stay null, so only the attribute-taking
   * constructors give a usable row.
   */
  public SettingItem(@NonNull Context context) {
    super(context);
  }

  public SettingItem(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public SettingItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    LayoutInflater.from(context).inflate(R.layout.view_setting_item, this);
    // Binding must follow the inflate, since the ids it looks up exist only once the layout is
    // attached to this view.
    ButterKnife.bind(this);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.StyleableRes.SettingSelectItem);
    // Index 4 of the styleable array; null when the attribute is absent, and the title then shows
    // no text.
    String title = typedArray.getString(4);
    typedArray.recycle();

    tvTitle.setText(title);
  }
}
