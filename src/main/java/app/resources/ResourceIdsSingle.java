/*
 * Holds one fixed integer resource ID, assigned in a static initializer.
 */
package app.resources;

public final class ResourceIdsSingle {
    public static final int resId;

    static {
        resId = 2131165292;
    }
}
