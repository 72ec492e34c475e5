/*
 * Persists favorites of every content type as one Gson-serialized JSON array under the key "data".
 * Every public call reads and deserializes the whole list through getAll. toggle edits that list
 * and writes it back with apply(), and SharedPreferences shows the new value to reads in the same
 * process at once. Items are matched by id only, regardless of type.
 */
package com.renbevan.template;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores favorites of all content types as a JSON list in SharedPreferences.
 */
public class FavoriteManager {
    /**
     * Changing this name points reads at a different preferences file, so earlier favorites are no
     * longer seen.
     */
    private static final String PREF_NAME = "EproXFavs_v3";

    public static class FavItem {
        public String id;
        public String name;
        public String icon;
        public String type;       // "movie", "series", "live"
        public String categoryId;

        public FavItem(String id, String name, String icon, String type, String categoryId) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.type = type;
            this.categoryId = categoryId;
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes the item if it is already a favorite, otherwise adds it.
     */
    public static void toggle(Context context, String id, String name, String icon, String type, String categoryId) {
        SharedPreferences p = getPrefs(context);
        List<FavItem> favs = getAll(context);
        
        boolean found = false;
        // Only the first entry with a matching id is removed. If there is none, the new item is
        // appended at the end.
        for (int i = 0; i < favs.size(); i++) {
            if (favs.get(i).id.equals(id)) {
                favs.remove(i);
                found = true;
                break;
            }
        }
        
        if (!found) {
            favs.add(new FavItem(id, name, icon, type, categoryId));
        }
        
        // apply() updates the in-memory preferences before writing to disk, so an isFavorite call
        // right after toggle already sees the change.
        p.edit().putString("data", new Gson().toJson(favs)).apply();
    }

    public static boolean isFavorite(Context context, String id) {
        List<FavItem> favs = getAll(context);
        for (FavItem f : favs) {
            if (f.id.equals(id)) return true;
        }
        return false;
    }

    public static List<FavItem> getByType(Context context, String type) {
        List<FavItem> all = getAll(context);
        List<FavItem> filtered = new ArrayList<>();
        for (FavItem f : all) {
            if (f.type.equals(type)) filtered.add(f);
        }
        return filtered;
    }

    private static List<FavItem> getAll(Context context) {
        // The "[]" default makes a fresh install deserialize to an empty list.
        String json = getPrefs(context).getString("data", "[]");
        return new Gson().fromJson(json, new TypeToken<List<FavItem>>(){}.getType());
    }
}
