/*
 * Resolves a resource id from its type and name strings through Resources.getIdentifier, searching
 * only the calling context's own package.
 */
package com.quatelix.ota.ui.utils;

import android.content.Context;

/**
 * Looks resources up by name at runtime.
 */
public class ResUtils {

    /**
     * Returns the id of the resource of the given type ("string", "layout", ...) and name in the
     * context's package, or 0 when there is none.
     */
    public static int getResID(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
