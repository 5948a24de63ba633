/*
 * Keeps up to six recently opened documents as one JSON array string in private shared
 * preferences. load parses the string and sorts entries newest first. remember and remove each
 * reload, edit and rewrite the whole list, so every change starts from the latest stored state.
 */
package com.example.bignote;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RecentFileStore {
    private static final String PREFS_NAME = "big_note_recent_files";
    private static final String KEY_ITEMS = "items";
    private static final int MAX_ITEMS = 6;

    static final class Entry {
        final String uri;
        final String displayName;
        final String subtitle;
        final long lastOpenedAt;

        Entry(String uri, String displayName, String subtitle, long lastOpenedAt) {
            this.uri = uri;
            this.displayName = displayName;
            this.subtitle = subtitle;
            this.lastOpenedAt = lastOpenedAt;
        }
    }

    private final SharedPreferences preferences;

    RecentFileStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    List<Entry> load() {
        // "[]" is the default, so nothing stored yet gives an empty list.
        String raw = preferences.getString(KEY_ITEMS, "[]");
        List<Entry> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                // Elements that are not objects are skipped; missing fields come back as empty
                // strings or 0 through the opt getters.
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                items.add(new Entry(
                        item.optString("uri"),
                        item.optString("name"),
                        item.optString("subtitle"),
                        item.optLong("time")));
            }
        } catch (JSONException ignored) {
            // A malformed stored string yields an immutable empty list, which is why remember and
            // remove copy the result before editing it.
            return Collections.emptyList();
        }
        // Sorted newest first by time: stored times 5, 9, 7 come back in the order 9, 7, 5.
        items.sort(Comparator.comparingLong((Entry item) -> item.lastOpenedAt).reversed());
        return items;
    }

    void remember(Uri uri, String displayName, String subtitle) {
        List<Entry> items = new ArrayList<>(load());
        String uriText = uri.toString();
        // Any entry with the same URI string is dropped first, so reopening a file moves it to the
        // front with a fresh time instead of adding a duplicate.
        items.removeIf(item -> uriText.equals(item.uri));
        items.add(0, new Entry(uriText, displayName, subtitle, System.currentTimeMillis()));
        // With seven entries after the insert, the first six are kept and the oldest is dropped.
        if (items.size() > MAX_ITEMS) {
            items = new ArrayList<>(items.subList(0, MAX_ITEMS));
        }
        persist(items);
    }

    void remove(String uri) {
        List<Entry> items = new ArrayList<>(load());
        // Preferences are rewritten only when an entry was actually removed.
        if (items.removeIf(item -> uri.equals(item.uri))) {
            persist(items);
        }
    }

    private void persist(List<Entry> items) {
        JSONArray array = new JSONArray();
        for (Entry item : items) {
            JSONObject object = new JSONObject();
            try {
                object.put("uri", item.uri);
                object.put("name", item.displayName);
                object.put("subtitle", item.subtitle);
                object.put("time", item.lastOpenedAt);
            } catch (JSONException ignored) {
                continue;
            }
            array.put(object);
        }
        // apply() writes in the background and does not report failure.
        preferences.edit().putString(KEY_ITEMS, array.toString()).apply();
    }
}
