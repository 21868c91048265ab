package app.ui.text;

import android.graphics.Typeface;

/** Told when the font of a text appearance has been fetched, or could not be. */
public abstract class f {
    /** The font was fetched; fromCache tells whether it came without waiting. */
    public abstract void b(Typeface typeface, boolean fromCache);

    /** The font could not be fetched, for the given reason. */
    public abstract void a(int reason);
}
