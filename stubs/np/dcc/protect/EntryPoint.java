/*
 * Stand-in for the native protection layer's loader, which is not part of this project: stub
 * does nothing.
 */
package np.dcc.protect;

public final class EntryPoint {
    private EntryPoint() {
    }

    public static void stub(int index) {
    }
}
