// Stand-in for SimplifySpan (cn.iwgang.simplifyspan), not served here: hands on to android.text spans.
package cn.iwgang.simplifyspan.customspan;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;

public class CustomClickableSpan extends ClickableSpan {
    private final SpecialClickableUnit unit;
    private final Integer textColor;

    public CustomClickableSpan(SpecialClickableUnit unit, Integer textColor) {
        this.unit = unit;
        this.textColor = textColor;
    }

    @Override
    public void onClick(View widget) {
        if (unit.getOnClickListener() != null) {
            unit.getOnClickListener().onClick((TextView) widget, this);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        if (textColor != null) {
            ds.setColor(textColor);
        }
        ds.setUnderlineText(unit.isShowUnderline());
    }
}
