package app.ui.text;

/** Says how fonts of a text appearance are loaded. */
final class e {
    private e() {
    }

    /** Whether fonts load synchronously: they do not, they are fetched through the font callback. */
    static boolean a() {
        return false;
    }
}
