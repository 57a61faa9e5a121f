/*
 * Keeps all app state in one private preferences file. That state is the pairing session, the last
 * error with its time, and a notice queue stored as a JSON array string under "cola". The queue
 * methods synchronize on the class, so the listener's enqueue and the worker's dequeue run one at
 * a time and never overwrite each other's read-modify-write.
 */
package com.syvodex.paywatcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("paywatcher", Context.MODE_PRIVATE);
    }

    // The session that pairing saved, or null.
    static JSONObject auth(Context context) {
        String saved = prefs(context).getString("auth", null);
        try {
            // A stored value that does not parse counts as unpaired instead of throwing to
            // callers.
            return saved == null ? null : new JSONObject(saved);
        } catch (JSONException error) {
            return null;
        }
    }

    static String money(long centimos) {
        // For example, 2550 gives "S/ 25.50" and 705 gives "S/ 7.05", since %02d pads the cents.
        return String.format(Locale.US, "S/ %d.%02d", centimos / 100, centimos % 100);
    }

    static void error(Context context, String message) {
        prefs(context).edit().putString("error", message)
            .putLong("error_hora", System.currentTimeMillis()).apply();
    }

    // One lock for the queue, so removing what was sent loses no capture made meanwhile.
    static synchronized JSONArray queue(Context context) {
        try {
            return new JSONArray(prefs(context).getString("cola", "[]"));
        } catch (JSONException error) {
            return new JSONArray();
        }
    }

    static synchronized void enqueue(Context context, JSONObject notice) {
        prefs(context).edit().putString("cola", queue(context).put(notice).toString()).commit();
    }

    /**
     * count comes from the snapshot that was posted. enqueue only appends at the end, so the first
     * count entries are exactly the notices that were sent.
     */
    static synchronized void dequeue(Context context, int count) {
        JSONArray queue = queue(context);
        for (int index = 0; index < count; index++) {
            queue.remove(0);
        }
        prefs(context).edit().putString("cola", queue.toString()).commit();
    }
}
