/*
 * Exposes one resource ID constant, assigned in the static initializer.
 */
package resourceids;

public final class ResIdsB {
    public static final int resId;
    static {
        resId = 2131689973;
    }
}
