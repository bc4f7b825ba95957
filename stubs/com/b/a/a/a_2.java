/*
 * Stands in for the Microsoft Translator client's language detection (an outside service that
 * can't be had here).
 */
package com.b.a.a;

/**
 * Tells the language by the script most letters of the text are written in; Latin text and text
 * without letters count as English.
 */
public class a_2 {

    /** detect */
    public static com.b.a.b.a_2 c(String text) {
        int[] counts = new int[com.b.a.b.a_2.values().length];
        if (text != null) {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                i += Character.charCount(cp);
                if (!Character.isLetter(cp))
                    continue;
                counts[languageOf(Character.UnicodeScript.of(cp)).ordinal()]++;
            }
        }
        com.b.a.b.a_2 best = com.b.a.b.a_2.ENGLISH;
        for (com.b.a.b.a_2 lang : com.b.a.b.a_2.values())
            if (counts[lang.ordinal()] > counts[best.ordinal()])
                best = lang;
        return best;
    }

    private static com.b.a.b.a_2 languageOf(Character.UnicodeScript script) {
        switch (script) {
            case HANGUL:
                return com.b.a.b.a_2.KOREAN;
            case HIRAGANA:
            case KATAKANA:
                return com.b.a.b.a_2.JAPANESE;
            case HAN:
                return com.b.a.b.a_2.CHINESE_SIMPLIFIED;
            case CYRILLIC:
                return com.b.a.b.a_2.RUSSIAN;
            case GREEK:
                return com.b.a.b.a_2.GREEK;
            case ARABIC:
                return com.b.a.b.a_2.ARABIC;
            case HEBREW:
                return com.b.a.b.a_2.HEBREW;
            case THAI:
                return com.b.a.b.a_2.THAI;
            case DEVANAGARI:
                return com.b.a.b.a_2.HINDI;
            default:
                return com.b.a.b.a_2.ENGLISH;
        }
    }
}
