/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.telrevo.spacexnow;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.telrevo.spacexnow.permission.C2D_MESSAGE";
    }
}
