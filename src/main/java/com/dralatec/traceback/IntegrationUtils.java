package com.dralatec.traceback;

import java.lang.reflect.Field;

public final class IntegrationUtils {

    private IntegrationUtils() { }

    /**
     * Returns the first field declared by the object's class whose type is the given one, or null.
     */
    public static Field getFirstFieldOfType(Object object, Class type) {
        // Only the class's own fields are searched, in no set order. The type must match exactly,
        // so a subtype does not count.
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.getType() == type) {
                return field;
            }
        }
        return null;
    }
}
