package com.melnovio.common.app;

/*
 * 语言码常量。
 */
public interface LanguageCodes {

    /**
     * Two-letter ISO 639-1 codes; only these values are defined here.
     */
    String PORTUGUESE = "pt";


    // 英语
    String ENGLISH = "en";

    // 德语
    String GERMAN = "de";

    // 西班牙语
    String SPANISH = "es";

    // 波斯语
    String PERSIAN = "fa";

    // 俄语
    String RUSSIAN = "ru";


    // 法语
    String FRENCH = "fr";

    // 阿语
    String ARABIC = "ar";
}
