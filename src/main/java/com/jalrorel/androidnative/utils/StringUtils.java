/*
 * Null-or-empty check that decides which buttons and listener a dialog gets.
 */
package com.jalrorel.androidnative.utils;

public class StringUtils {

    public static boolean isNullOrEmpty(String pString) {
        return pString == null || pString.isEmpty();

    }
}
