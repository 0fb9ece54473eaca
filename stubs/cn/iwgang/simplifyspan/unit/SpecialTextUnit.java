// Stand-in for SimplifySpan (cn.iwgang.simplifyspan), not served here: hands on to android.text spans.
package cn.iwgang.simplifyspan.unit;

/**
 * Holds only color, size and a clickable part; the library's text unit also carries styles such as
 * bold and background color, which have no setter here.
 */
public class SpecialTextUnit extends BaseSpecialUnit {
    private Integer textColor;
    private float textSize;
    private SpecialClickableUnit clickableUnit;

    public SpecialTextUnit(String text) {
        super(text);
    }

    public SpecialTextUnit setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /** In sp. */
    public SpecialTextUnit setTextSize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    public SpecialTextUnit setClickableUnit(SpecialClickableUnit clickableUnit) {
        this.clickableUnit = clickableUnit;
        return this;
    }

    public Integer getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public SpecialClickableUnit getClickableUnit() {
        return clickableUnit;
    }
}
