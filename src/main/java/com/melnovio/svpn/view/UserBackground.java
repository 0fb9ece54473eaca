/*
 * A header-style view that inflates view_user_bg into itself, sets a title and subtitle from
 * UserBackground attributes, and can recolour a character range of the subtitle white.
 */
package com.melnovio.svpn.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovio.svpn.R;
import com.melnovio.svpn.AppResources;

public class UserBackground extends FrameLayout {
  @BindView(R.id.tv_sub_title)
  TextView tvSubTitle;
  @BindView(R.id.tv)
  TextView tv;

  public UserBackground(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public UserBackground(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    LayoutInflater.from(context).inflate(R.layout.view_user_bg, this);
    ButterKnife.bind(this);

    // Positions are fixed by the styleable array; the two colour values are character offsets into
    // the subtitle, read as ints defaulting to 0.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.StyleableRes.UserBackground);
    String title = typedArray.getString(0);
    String subTitle = typedArray.getString(2);
    boolean textColorChange = typedArray.getBoolean(1, false);
    int colorStart = typedArray.getInt(4, 0);
    int colorEnd = typedArray.getInt(3, 0);
    typedArray.recycle();

    tv.setText(title);
    tvSubTitle.setText(subTitle);
    // Colours only when the flag is set and the subtitle is longer than colorEnd, keeping the span
    // end inside the text; e.g. "Get premium now" (15 chars) with colorStart 4 and colorEnd 11
    // turns "premium" white.
    if (textColorChange && subTitle != null && subTitle.length() > colorEnd) {
      SpannableString sp = new SpannableString(subTitle);
      sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), colorStart, colorEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      // Replaces the plain subtitle set just above with the styled copy.
      tvSubTitle.setText(sp);
    }

  }
}
