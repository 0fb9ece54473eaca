/*
 * Button-like FrameLayout that inflates its own layout, binds a container and a label, and sets
 * the label from the content attribute. The isDark attribute defaults to true, which keeps the
 * layout's own colours; only an explicit false swaps in the light text colour and background.
 * setBtnbg later replaces the container background and text colour with a selected or disabled
 * pair, overriding whichever style the constructor chose.
 */
package com.melnovio.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovio.common.ResourceIds;

public class UserButton extends FrameLayout {

    @BindView(200)
    RelativeLayout rlContent;
    @BindView(209)
    TextView tv;

    public UserButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Delegates with defStyle 0, so inflation and attribute handling live only in the
        // three-argument constructor.
        this(context, attrs, 0);
    }

    public UserButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(com.melnovio.common.ResourceIds.LayoutRes.view_user_button, this);
        ButterKnife.bind(this);
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.StyleableRes.UserButton);
        String content = ta.getString(com.melnovio.common.ResourceIds.StyleableRes.UserButton_content);
        boolean isDark = ta.getBoolean(com.melnovio.common.ResourceIds.StyleableRes.UserButton_isDark, true);
        ta.recycle();
        tv.setText(content);
        if (!isDark) {
            tv.setTextColor(getResources().getColor(ResourceIds.ColorRes.color_dark_light_text));
            rlContent.setBackgroundResource(ResourceIds.DrawableRes.user_btn_light_bg);
        }
    }

    public void setBtnbg(boolean isSel) {
        if (isSel) {
            rlContent.setBackgroundResource(ResourceIds.DrawableRes.user_btn_dark_bg);
            tv.setTextColor(getResources().getColor(ResourceIds.ColorRes.color_user_btn_text_sel));
        } else {
            rlContent.setBackgroundResource(ResourceIds.DrawableRes.user_btn_disable_bg);
            tv.setTextColor(getResources().getColor(ResourceIds.ColorRes.color_user_btn_text_nor));
        }
    }

    public void setText(String text) {
        // tv is null after UserButton_ViewBinding.unbind runs, so text set at that point is
        // dropped instead of throwing.
        if (tv != null) {
            tv.setText(text);
        }
    }
}
