/*
 * Category parsed by Gson, with is_active mapped onto active; toString returns the name, so
 * anything that prints the object shows the name.
 */
package com.wellenor.android.entity;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class Category extends DefaultItem {
    private String name;

    @SerializedName("is_active")
    private boolean active;

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Builds a placeholder holding only a name from a string resource; active stays false.
     */
    public static Category getDefault(Context context, int msgId) {
        Category category = new Category();
        category.name = context.getString(msgId);
        return category;
    }
}
