/*
 * Stores the editor's line-number toggle and text size in a private SharedPreferences file. Line
 * numbers default to on and the text size defaults to 14 sp when nothing is stored.
 */
package com.example.bignote;

import android.content.Context;
import android.content.SharedPreferences;

/// Keeps the two display preferences that are personal rather than document metadata.
/// Stored values are clamped when read so a hand-edited preference file cannot
/// produce an unusable text size.
final class EditorAppearancePreferences {
    static final int MIN_FONT_SP = 10;
    static final int MAX_FONT_SP = 32;
    static final int DEFAULT_FONT_SP = 14;

    private final SharedPreferences preferences;

    EditorAppearancePreferences(Context context) {
        preferences = context.getSharedPreferences("editor_preferences", Context.MODE_PRIVATE);
    }

    boolean showLineNumbers() {
        return preferences.getBoolean("show_line_numbers", true);
    }

    int fontSizeSp() {
        // Clamps the stored value into MIN_FONT_SP..MAX_FONT_SP; for example, a stored 40 reads
        // back as 32 and a stored 4 reads back as 10.
        return Math.max(MIN_FONT_SP, Math.min(MAX_FONT_SP,
                preferences.getInt("font_size_sp", DEFAULT_FONT_SP)));
    }

    void save(boolean lineNumbers, int fontSizeSp) {
        // The size is clamped before storing as well, and apply() makes the new values visible to
        // later reads at once while the disk write happens in the background.
        preferences.edit()
                .putBoolean("show_line_numbers", lineNumbers)
                .putInt("font_size_sp", Math.max(MIN_FONT_SP, Math.min(MAX_FONT_SP, fontSizeSp)))
                .apply();
    }
}
