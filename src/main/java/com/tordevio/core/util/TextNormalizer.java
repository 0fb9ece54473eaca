package com.tordevio.core.util;

import java.text.Normalizer;

final class TextNormalizer {

    /**
     * Unicode NFC form of the text.
     */
    static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFC);
    }
}
