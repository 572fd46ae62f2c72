/*
 * Resolves a theme attribute to the resource id it points to in the given context's theme.
 */
package de.ralvono.android.aoe.util;

import android.content.Context;
import android.util.TypedValue;

public class AttributeResource {

    public static int getResourceIdFromAttribute(Context context, int attribute) {

        // An attribute of zero returns zero without consulting the theme.
        if (attribute == 0) {
            return 0;
        } else {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(attribute, typedValue, true);
            return typedValue.resourceId;
        }
    }

}
