/*
 * Holds one process-wide language string that any caller can set and read; nothing here checks or
 * converts the value.
 */
package com.tortarix.mobile.util;

/**
 * The page language from info.json; null until set.
 */
public class LanguageSupport {
    static String currentLanguage = null;

    public static void setCurrentLanguage(String language) {
        currentLanguage = language;
    }

    public static String currentLanguage() {
        return currentLanguage;
    }
}
