/*
 * Stands in for the Microsoft Translator client's language detection (an outside service that
 * can't be had here).
 */
package com.memetix.mst.detect;

import com.memetix.mst.language.Language;

/**
 * Tells the language by the script most letters of the text are written in; Latin text and text
 * without letters count as English.
 */
public class Detect {

    /**
     * Declares no checked exception and makes no network call, unlike the client's execute, which
     * declares throws Exception.
     */
    public static Language execute(String text) {
        int[] counts = new int[Language.values().length];
        if (text != null) {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                i += Character.charCount(cp);
                if (!Character.isLetter(cp))
                    continue;
                counts[languageOf(Character.UnicodeScript.of(cp)).ordinal()]++;
            }
        }
        Language best = Language.ENGLISH;
        for (Language lang : Language.values())
            if (counts[lang.ordinal()] > counts[best.ordinal()])
                best = lang;
        return best;
    }

    private static Language languageOf(Character.UnicodeScript script) {
        switch (script) {
            case HANGUL:
                return Language.KOREAN;
            case HIRAGANA:
            case KATAKANA:
                return Language.JAPANESE;
            case HAN:
                return Language.CHINESE_SIMPLIFIED;
            case CYRILLIC:
                return Language.RUSSIAN;
            case GREEK:
                return Language.GREEK;
            case ARABIC:
                return Language.ARABIC;
            case HEBREW:
                return Language.HEBREW;
            case THAI:
                return Language.THAI;
            case DEVANAGARI:
                return Language.HINDI;
            default:
                return Language.ENGLISH;
        }
    }
}
