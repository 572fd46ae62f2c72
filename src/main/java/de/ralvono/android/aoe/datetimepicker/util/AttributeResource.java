/*
 * Resolves a theme attribute id to the resource id it points to, using the context's current
 * theme.
 */
package de.ralvono.android.aoe.datetimepicker.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Resolves the resource id a theme attribute points to.
 */
public class AttributeResource {
    public static int getResourceIdFromAttribute(Context context, int attributeId) {
        int resourceId = 0;
        // An attribute id of 0 skips the lookup and returns 0.
        if (attributeId != 0) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(attributeId, outValue, true);
            resourceId = outValue.resourceId;
        }
        return resourceId;
    }
}
