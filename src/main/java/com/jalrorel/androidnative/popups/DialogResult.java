/*
 * Outcomes of a popup, whose names are sent to Unity as text.
 */
package com.jalrorel.androidnative.popups;

public enum DialogResult {
    Dismiss,
    Positive,
    Negative,
    Neutral
}
