/*
 * Holds the SDK's C2D_MESSAGE permission name as a string constant.
 */
package com.lornevio.sdk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lornevio.sdk.permission.C2D_MESSAGE";
    }
}
