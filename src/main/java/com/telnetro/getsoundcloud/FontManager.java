package com.telnetro.getsoundcloud;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads a font from the app's assets once per path and hands the same Typeface to every caller.
 */
public final class FontManager {

    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    private FontManager() {

    }

    public static synchronized Typeface getTypeface(Context context, String path) {
        Typeface typeface = sTypefaces.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            sTypefaces.put(path, typeface);
        }
        return typeface;
    }
}
