package com.b.a.b;

/**
 * Stand-in for the Microsoft Translator client's language enum (the outside translation service
 * can't be had here). Only languages that the detector below can tell by script, plus English for
 * Latin text.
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
