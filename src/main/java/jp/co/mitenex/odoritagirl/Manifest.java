/*
 * Exposes the app's custom permission name as a string constant.
 */
package jp.co.mitenex.odoritagirl;

public final class  Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="jp.co.mitenex.odoritagirl.permission.C2D_MESSAGE";
    }
}
