/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.zentanex.dreport;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.zentanex.dreport.permission.C2D_MESSAGE";
    }
}
