/*
 * Holds the C2D_MESSAGE permission name as a compile-time constant.
 */
package com.wellenor.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.shamar.music.permission.C2D_MESSAGE";
    }
}
