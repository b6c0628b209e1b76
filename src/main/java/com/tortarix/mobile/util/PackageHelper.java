/*
 * Wraps a Context and resolves resource ids from resource names at run time through
 * Resources.getIdentifier in the context's own package; the typed helpers differ only in the
 * resource type they pass, and stringText goes on to return the text itself.
 */
package com.tortarix.mobile.util;

import android.content.Context;

/**
 * Looks resources up by name in the app's own package, so code refers to them without R.
 */
public class PackageHelper {
    Context context;

    public PackageHelper(Context context) {
        this.context = context;
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, so callers get 0
     * rather than an exception.
     */
    private int identifier(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public int layout(String name) {
        return identifier(name, "layout");
    }

    public int drawable(String name) {
        return identifier(name, "drawable");
    }

    public int id(String name) {
        return identifier(name, "id");
    }

    public int string(String name) {
        return identifier(name, "string");
    }

    public int dimen(String name) {
        return identifier(name, "dimen");
    }

    public int getString(String name) {
        return string(name);
    }

    public String stringText(String name) {
        return context.getString(string(name));
    }

    public String getPackageName() {
        return context.getPackageName();
    }
}
