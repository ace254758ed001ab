/*
 * Declares the package's C2D_MESSAGE permission name as a string constant.
 */
package com.torlato.tech.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.torlato.tech.android.permission.C2D_MESSAGE";
    }
}
