/*
 * Stand-in for the hybrid-app engine's EUExUtil (the engine host is not available here):
 * a resource id by name in the application's own package, 0 when there is none.
 */
package org.zywx.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {
    private static Context context;

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    private static int id(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getResLayoutID(String name) {
        return id(name, "layout");
    }

    public static int getResIdID(String name) {
        return id(name, "id");
    }

    public static int getResColorID(String name) {
        return id(name, "color");
    }

    public static int getResStyleID(String name) {
        return id(name, "style");
    }

    public static int getResStringID(String name) {
        return id(name, "string");
    }

    public static int getResDrawableID(String name) {
        return id(name, "drawable");
    }
}
