package app.ui.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

/** Reads attribute values of a text appearance. */
final class c {
    private c() {
    }

    /** Returns the ColorStateList of the attribute at the given index, or null when it has none. */
    static ColorStateList a(Context context, TypedArray attributes, int index) {
        return attributes.getColorStateList(index);
    }

    /** Returns the preferred index when the attributes hold a value there, else the fallback index. */
    static int e(TypedArray attributes, int preferredIndex, int fallbackIndex) {
        return attributes.hasValue(preferredIndex) ? preferredIndex : fallbackIndex;
    }
}
