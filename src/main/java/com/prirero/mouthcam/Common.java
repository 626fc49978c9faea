/*
 * Holds a shared date pattern and a helper that turns a theme attribute into a colour integer.
 */
package com.prirero.mouthcam;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

public class Common {

    public static final String DATE_FORMAT = "dd-MM-yyyy";

    public static final int getColorAttr(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, a reference attribute is followed to its final value, so
        // data holds the colour itself. An unresolved attribute falls back to black.
        boolean resolved = context.getTheme().resolveAttribute(attr, typedValue, true);
        if (resolved) {
            return typedValue.data;
        } else {
            // resource could not be resolved
            return Color.BLACK;
        }
    }
}
