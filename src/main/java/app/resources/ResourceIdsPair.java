/*
 * Holds two fixed integer resource IDs, assigned in a static initializer.
 */
package app.resources;

public final class ResourceIdsPair {
    public static final int firstResId;
    public static final int secondResId;

    static {
        firstResId = 2131755063;
        secondResId = 2131755064;
    }
}
