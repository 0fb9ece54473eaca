// Stand-in for SimplifySpan (cn.iwgang.simplifyspan), not served here: hands on to android.text spans.
package cn.iwgang.simplifyspan.unit;

import android.widget.TextView;

import cn.iwgang.simplifyspan.other.OnClickableSpanClickListener;

public class SpecialClickableUnit {
    private final TextView curTextView;
    private final OnClickableSpanClickListener onClickListener;
    private boolean showUnderline;

    public SpecialClickableUnit(TextView curTextView, OnClickableSpanClickListener onClickListener) {
        this.curTextView = curTextView;
        this.onClickListener = onClickListener;
    }

    public SpecialClickableUnit showUnderline() {
        this.showUnderline = true;
        return this;
    }

    public boolean isShowUnderline() {
        return showUnderline;
    }

    public TextView getCurTextView() {
        return curTextView;
    }

    public OnClickableSpanClickListener getOnClickListener() {
        return onClickListener;
    }
}
