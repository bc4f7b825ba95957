/*
 * Stands in for the Microsoft Translator client's language enum (an outside service that can't
 * be had here).
 */
package com.b.a.b;

/**
 * Only the languages that the detector (com.b.a.a.a_2) can tell by script, with English for Latin
 * text.
 */
public enum a_2 {
    ENGLISH("en"),
    KOREAN("ko"),
    JAPANESE("ja"),
    CHINESE_SIMPLIFIED("zh-CHS"),
    RUSSIAN("ru"),
    GREEK("el"),
    ARABIC("ar"),
    HEBREW("he"),
    THAI("th"),
    HINDI("hi");

    private final String code;

    a_2(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
