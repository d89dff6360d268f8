/*
 * Stores named groups of package names as one JSON object string under "json" in the private
 * "groups" preferences, each name mapping to an array. all parses that string into an
 * insertion-ordered map of ordered sets. put and remove each reread the whole map with all, change
 * one entry and write the whole map back through save. Nothing is cached, so every call reads
 * preferences again.
 */
package dev.subprofile.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリのまとまり（名前 → パッケージ名の集合）を保存する。
 */
public final class Groups {
    public static final Groups INSTANCE = new Groups();

    private Groups() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("groups", Context.MODE_PRIVATE);
    }

    private static void save(Context c, Map<String, ? extends Set<String>> map) {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, ? extends Set<String>> entry : map.entrySet()) {
                // Each set is copied into a list to build the JSONArray, so stored order follows
                // the set's iteration order.
                json.put(entry.getKey(), new JSONArray(new ArrayList<>(entry.getValue())));
            }
            prefs(c).edit().putString("json", json.toString()).apply();
        } catch (JSONException e) {
            // JSONException はそのまま投げ直す
            throw sneakyThrow(e);
        }
    }

    public static LinkedHashMap<String, Set<String>> all(Context c) {
        LinkedHashMap<String, Set<String>> map = new LinkedHashMap<>();
        try {
            // A missing key reads as "{}", which gives an empty map.
            String stored = prefs(c).getString("json", "{}");
            JSONObject json = new JSONObject(stored != null ? stored : "{}");
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray array = json.getJSONArray(key);
                int length = array.length();
                ArrayList<String> pkgs = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    pkgs.add(array.getString(i));
                }
                // LinkedHashSet keeps the stored order and drops repeated package names within one
                // group.
                map.put(key, new LinkedHashSet<>(pkgs));
            }
        } catch (Throwable ignored) {
            // 読めたところまでを返す
        }
        return map;
    }

    public static void put(Context c, String name, Set<String> pkgs) {
        LinkedHashMap<String, Set<String>> map = all(c);
        // Putting an existing name replaces its set but keeps its original position in the
        // LinkedHashMap.
        map.put(name, pkgs);
        save(c, map);
    }

    public static void remove(Context c, String name) {
        LinkedHashMap<String, Set<String>> map = all(c);
        map.remove(name);
        save(c, map);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
