/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package pf.isi.annuaireOPT;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="pf.isi.annuaireOPT.permission.C2D_MESSAGE";
    }
}
