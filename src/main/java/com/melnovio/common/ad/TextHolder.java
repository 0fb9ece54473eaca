/*
 * Wraps a single final string, fixed at construction and possibly null.
 */
package com.melnovio.common.ad;

public class TextHolder {
    public final String text;

    public TextHolder(String text) {
        this.text = text;
    }
}
