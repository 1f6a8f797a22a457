/*
 * Exposes one permission name as a static constant, grouped under a nested permission class.
 */
package com.dralatec.DralatecApp;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.cymeza.rio.permission.C2D_MESSAGE";
    }
}
