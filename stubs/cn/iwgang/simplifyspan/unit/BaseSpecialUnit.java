// Stand-in for SimplifySpan (cn.iwgang.simplifyspan), not served here: hands on to android.text spans.
package cn.iwgang.simplifyspan.unit;

public abstract class BaseSpecialUnit {
    protected final String text;

    public BaseSpecialUnit(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
