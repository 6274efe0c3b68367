/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package br.com.ixnorex.mobile;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "br.com.ixnorex.mobile.permission.C2D_MESSAGE";
    }
}
