/*
 * Holds two attribute ID arrays and index constants whose values 0–1 and 0–6 cover every position
 * of the two-element attrIdsA and the seven-element attrIdsB.
 */
package resourceids;

public final class StyleableIds {
    public static final int idxA0;
    public static final int idxA1;
    public static final int idxB0;
    public static final int idxB1;
    public static final int idxB2;
    public static final int idxB3;
    public static final int idxB4;
    public static final int idxB5;
    public static final int idxB6;

    public static final int[] attrIdsA;
    public static final int[] attrIdsB;

    static {
        idxA0=0;
        idxA1=1;
        idxB0=0;
        idxB1=1;
        idxB2=2;
        idxB3=3;
        idxB4=4;
        idxB5=5;
        idxB6=6;

        // Reordering either array would break the position match with the idx constants above.
        attrIdsA = new int[]{2130903365, 2130903570};
        attrIdsB = new int[]{16842931, 2130903372, 2130903373, 2130903374, 2130903419, 2130903428, 2130903429};
    }
}
