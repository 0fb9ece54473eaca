/*
 * A title bar that inflates its own layout, binds its child views through ButterKnife and sets
 * them up from XML attributes: title text and colour, back, sub-left and right icons, optional
 * right text, and flags that show the optional items. By default the back view finishes the
 * hosting activity. Setters let callers replace click handlers, change the right icon, title or
 * right text colour, and toggle visibility after construction.
 */
package com.melnovio.common.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovio.common.ResourceIds;

@SuppressLint("NonConstantResourceId")
public class TikActionBar extends FrameLayout {
    /**
     * Fields are package-private so the generated binding class can assign them directly.
     */
    @BindView(ResourceIds.IdRes.back)
    ImageView mBack;
    @BindView(ResourceIds.IdRes.title)
    TextView tvTiTle;
    @BindView(ResourceIds.IdRes.right_title)
    TextView rightTitle;
    @BindView(ResourceIds.IdRes.iv_sub_left_icon)
    ImageView ivSubLeftIcon;
    @BindView(ResourceIds.IdRes.iv_right)
    ImageView ivRight;
    @BindView(ResourceIds.IdRes.content)
    FrameLayout content;


    /**
     * Read from attributes and used only in the constructor, where they can show views but never
     * hide them.
     */
    private boolean showRightIcon;
    private boolean showSubIcon;
    private boolean showRightText;

    public TikActionBar(@NonNull Context context) {
        this(context, null);
    }

    public TikActionBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TikActionBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation must come before ButterKnife.bind, because the binding looks the child views
        // up by id and throws if one is missing.
        LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.item_action_bar, this);
        ButterKnife.bind(this);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.StyleableRes.ActionBarTitle);
        String title = typedArray.getString(ResourceIds.StyleableRes.ActionBarTitle_title);
        // Each attribute falls back to a bundled default colour or drawable, and all three show
        // flags default to false.
        int titleColor = typedArray.getColor(ResourceIds.StyleableRes.ActionBarTitle_title_color, getResources().getColor(ResourceIds.ColorRes.white));
        int leftIcon = typedArray.getResourceId(ResourceIds.StyleableRes.ActionBarTitle_left_icon, ResourceIds.DrawableRes.nav_icon_back);
        int leftSubIcon = typedArray.getResourceId(ResourceIds.StyleableRes.ActionBarTitle_left_sub_icon, ResourceIds.DrawableRes.nav_icon_exit);
        int rightIcon = typedArray.getResourceId(ResourceIds.StyleableRes.ActionBarTitle_right_icon, ResourceIds.DrawableRes.web_more);
        showRightIcon = typedArray.getBoolean(ResourceIds.StyleableRes.ActionBarTitle_is_show_right_icon, false);
        showSubIcon = typedArray.getBoolean(ResourceIds.StyleableRes.ActionBarTitle_is_show_sub_icon, false);
        showRightText = typedArray.getBoolean(ResourceIds.StyleableRes.ActionBarTitle_is_show_right_text, false);
        String rightTextStr = typedArray.getString(ResourceIds.StyleableRes.ActionBarTitle_right_text);
        typedArray.recycle();
        // Looks the title view up again by id, which yields the view the binding already assigned.
        tvTiTle = findViewById(ResourceIds.IdRes.title);
        tvTiTle.setText(title);
        tvTiTle.setTextColor(titleColor);
        mBack.setImageResource(leftIcon);
        ivSubLeftIcon.setImageResource(leftSubIcon);
        ivRight.setImageResource(rightIcon);
        // Non-empty right text shows the right title even when is_show_right_text is false. Items
        // that no branch here makes visible keep the visibility the layout gives them.
        if (!TextUtils.isEmpty(rightTextStr)) {
            rightTitle.setText(rightTextStr);
            rightTitle.setVisibility(VISIBLE);
        }
        if (showRightText) {
            rightTitle.setVisibility(VISIBLE);
        }
        if (showSubIcon) {
            ivSubLeftIcon.setVisibility(VISIBLE);
        }
        if (showRightIcon) {
            ivRight.setVisibility(VISIBLE);
        }
    }

    public void setRightTextVisible(boolean visible) {
        if (!visible) {
            rightTitle.setVisibility(GONE);
        } else {
            rightTitle.setVisibility(VISIBLE);
        }
    }

    /**
     * Requires the view's context to be an Activity; any other context makes the cast throw
     * ClassCastException.
     */
    @OnClick(ResourceIds.IdRes.back)
    public void onViewClicked() {
        ((Activity) getContext()).finish();
    }

    /**
     * A view holds a single click listener, so this replaces the binding's finish handler on the
     * back view.
     */
    public void setOnLeftClickListener(OnClickListener listener) {
        mBack.setOnClickListener(listener);
    }

    /**
     * The right text and the right icon share the same listener.
     */
    public void setRightClickListener(OnClickListener listener) {
        rightTitle.setOnClickListener(listener);
        ivRight.setOnClickListener(listener);
    }

    /**
     * -1 means no change; any other value is used as a drawable resource id.
     */
    public void setRightImageDrawable(int resource) {
        if (resource != -1) {
            ivRight.setImageResource(resource);
        }
    }

    public void setRightTitleColor(int color) {
        rightTitle.setTextColor(color);
    }

    public void setSubIconClickListener(OnClickListener listener) {
        ivSubLeftIcon.setOnClickListener(listener);
    }

    /**
     * Expects a View visibility constant: VISIBLE, INVISIBLE or GONE.
     */
    public void setSubLeftIconVisable(int visable) {
        ivSubLeftIcon.setVisibility(visable);
    }

    public void setTitle(String title) {
        tvTiTle.setText(title);
    }
}
