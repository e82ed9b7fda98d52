/*
 * Holds a single resource ID constant, set once by the static initializer.
 */
package resourceids;

public final class ResIdsA {
    public static final int resId;
    static {
        resId = 2130903219;
    }
}
