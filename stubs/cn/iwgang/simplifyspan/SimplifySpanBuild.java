// Stand-in for SimplifySpan (cn.iwgang.simplifyspan), not served here: hands on to android.text spans.
package cn.iwgang.simplifyspan;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import cn.iwgang.simplifyspan.customspan.CustomClickableSpan;
import cn.iwgang.simplifyspan.unit.BaseSpecialUnit;
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

/** Builds a styled text from plain parts and special units, in order. */
public class SimplifySpanBuild {
    private final SpannableStringBuilder builder = new SpannableStringBuilder();

    public SimplifySpanBuild() {
    }

    public SimplifySpanBuild(String text) {
        if (text != null) {
            builder.append(text);
        }
    }

    public SimplifySpanBuild append(String text) {
        if (text != null) {
            builder.append(text);
        }
        return this;
    }

    /**
     * Only SpecialTextUnit gets styling here; any other unit's text is appended plain, whereas the
     * library also renders its image and label units.
     */
    public SimplifySpanBuild append(BaseSpecialUnit unit) {
        String text = unit.getText();
        if (text == null || text.isEmpty()) {
            return this;
        }
        int start = builder.length();
        builder.append(text);
        int end = builder.length();
        if (unit instanceof SpecialTextUnit) {
            SpecialTextUnit textUnit = (SpecialTextUnit) unit;
            if (textUnit.getTextColor() != null) {
                builder.setSpan(new ForegroundColorSpan(textUnit.getTextColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (textUnit.getTextSize() > 0) {
                builder.setSpan(new AbsoluteSizeSpan(Math.round(textUnit.getTextSize()), true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            SpecialClickableUnit clickable = textUnit.getClickableUnit();
            if (clickable != null) {
                builder.setSpan(new CustomClickableSpan(clickable, textUnit.getTextColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (clickable.getCurTextView() != null) {
                    clickable.getCurTextView().setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
        return this;
    }

    public SpannableStringBuilder build() {
        return builder;
    }
}
