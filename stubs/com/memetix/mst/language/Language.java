/*
 * Stands in for the Microsoft Translator client's language enum (an outside service that can't
 * be had here).
 */
package com.memetix.mst.language;

/**
 * Only the languages that the detector (Detect) can tell by script, with English for Latin
 * text.
 */
public enum Language {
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

    Language(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
