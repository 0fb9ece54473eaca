/*
 * Settings row built as a FrameLayout that inflates its own child layout, binds a check image and
 * two text views with ButterKnife, and fills them from styled XML attributes. The checked state
 * has no field of its own: it is the selected flag of the check image. So isChecked and setCheck
 * work only after binding has run in the constructor.
 */
package com.melnovio.common.view;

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

import com.melnovio.common.ResourceIds;

public class SettingItemView extends FrameLayout {
    @BindView(179)
    ImageView ivProtoCheck;
    @BindView(218)
    TextView tvProtoContent;
    @BindView(219)
    TextView tvProtoTitle;

    /**
     * Passes defStyle 0, so inflation, binding and attribute reading happen only in the
     * three-argument constructor.
     */
    public SettingItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {

    }

    public boolean isChecked() {
        return ivProtoCheck.isSelected();
    }

    public void setCheck(boolean isCheck) {
        ivProtoCheck.setSelected(isCheck);
    }

    public SettingItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(com.melnovio.common.ResourceIds.LayoutRes.view_protocol_item, this);
        // Binding must follow inflation, because the bound views are looked up among the children
        // just added.
        ButterKnife.bind(this);
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.StyleableRes.SettingSelectItem);
        String title = ta.getString(com.melnovio.common.ResourceIds.StyleableRes.SettingSelectItem_title);
        String content = ta.getString(com.melnovio.common.ResourceIds.StyleableRes.SettingSelectItem_content);
        boolean isShowTRadius = ta.getBoolean(com.melnovio.common.ResourceIds.StyleableRes.SettingSelectItem_is_show_top_radius, false);
        boolean isShowBHRadius = ta.getBoolean(com.melnovio.common.ResourceIds.StyleableRes.SettingSelectItem_is_show_bootom_radius, false);
        // Title and content come back null when unset, and content is shown unless the attribute
        // is explicitly false.
        boolean isShowContent = ta.getBoolean(com.melnovio.common.ResourceIds.StyleableRes.SettingSelectItem_is_show_content, true);
        ta.recycle();
        tvProtoTitle.setText(title);
        // When content is hidden its text is never set, so it keeps whatever the inflated layout
        // gave it.
        if (isShowContent) {
            tvProtoContent.setText(content);
            tvProtoContent.setVisibility(VISIBLE);
        } else {
            tvProtoContent.setVisibility(GONE);
        }
        init();
    }

}
