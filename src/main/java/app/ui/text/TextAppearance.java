/*
 * Reads a text appearance style into fields once, in the constructor, and later applies those
 * values to a TextPaint. The typeface is resolved in tiers: a font resource if one can be had,
 * else a family looked up by name, else a generic platform family picked from an integer code. The
 * mutable font and fontResolved fields are shared by getTypeface, loadTypeface and fetchFont, so
 * whichever resolves first decides what later calls return.
 */
package app.ui.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import com.pelreren.enterprise.android.pwa.deltekcostpoint.R;

public class TextAppearance {
    private static final String TAG = "TextAppearance";

    /**
     * Set once a load attempt has ended, whether or not it succeeded; after that, loadTypeface and
     * fetchFont hand back the cached font instead of trying again.
     */
    private boolean fontResolved = false;
    /** Size of the text (in pixels). */
    public float textSize;
    /** ColorStateList for the text. */
    public final ColorStateList textColor;
    /** Style (normal, bold, italic) of the text. */
    public final int textStyle;
    /** Typeface (normal, sans, serif, monospace) of the text. */
    public final int fontFamily;
    /** Font resource Id of the Typeface. */
    private final int fontResId;
    public final String fontName;
    /** ColorStateList for the text's shadow color */
    public final ColorStateList shadowColor;
    /** Horizontal offset of the text's shadow */
    public final float shadowDx;
    /** Vertical offset of the text's shadow */
    public final float shadowDy;
    /** Radius of the text's shadow */
    public final float shadowRadius;
    /** Indicator of letter spacing has been explicitly set */
    public final boolean hasLetterSpacing;
    /** Value of the text's letter spacing */
    public final float letterSpacing;

    private Typeface font;

    /**
     * Every attribute is read up front; attributes absent from the style get the defaults passed
     * here, such as 0 for size and shadow values and Typeface.NORMAL for style.
     */
    public TextAppearance(Context context, int id) {
        TypedArray a = context.obtainStyledAttributes(id, R.styleable.TextAppearance);
        textSize = a.getDimension(R.styleable.TextAppearance_android_textSize, 0);
        textColor = c.a(context, a, R.styleable.TextAppearance_android_textColor);
        c.a(context, a, R.styleable.TextAppearance_android_textColorHint);
        c.a(context, a, R.styleable.TextAppearance_android_textColorLink);
        textStyle = a.getInt(R.styleable.TextAppearance_android_textStyle, Typeface.NORMAL);
        // Defaults to 1, which ensureTypeface maps to sans-serif when there is no named or
        // resource font.
        fontFamily = a.getInt(R.styleable.TextAppearance_android_typeface, 1);
        // The index from c.e is used for both the resource id and the name, so both come from the
        // same attribute.
        final int fontFamilyId = c.e(a,
                R.styleable.TextAppearance_fontFamily,
                R.styleable.TextAppearance_android_fontFamily);
        fontResId = a.getResourceId(fontFamilyId, 0);
        fontName = a.getString(fontFamilyId);
        a.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
        shadowColor = c.a(context, a, R.styleable.TextAppearance_android_shadowColor);
        shadowDx = a.getFloat(R.styleable.TextAppearance_android_shadowDx, 0);
        shadowDy = a.getFloat(R.styleable.TextAppearance_android_shadowDy, 0);
        shadowRadius = a.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0);
        a.recycle();

        // Letter spacing is read only on API 21 and up; on older versions it is pinned to false
        // and 0, so applyTypeface leaves the paint's spacing alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedArray aLetterSpacing = context.obtainStyledAttributes(id, R.styleable.MaterialTextAppearance);
            hasLetterSpacing =
                    aLetterSpacing.hasValue(R.styleable.MaterialTextAppearance_android_letterSpacing);
            letterSpacing = aLetterSpacing.getFloat(R.styleable.MaterialTextAppearance_android_letterSpacing, 0);
            aLetterSpacing.recycle();
        }
        else {
            hasLetterSpacing = false;
            letterSpacing = 0;
        }
    }


    /**
     * Fills font only while it is still null: first from the family name with textStyle, then from
     * the family code. The code maps 1 to sans-serif, 2 to serif and 3 to monospace, and 0 or any
     * other value to the default typeface.
     */
    private void ensureTypeface() {
        if (font == null && fontName != null) {
            font = Typeface.create(fontName, textStyle);
        }
        if (font == null) {
            Typeface fontFamilyTypeface;
            switch (fontFamily) {
                case 1:
                    fontFamilyTypeface = Typeface.SANS_SERIF;
                    break;
                case 2:
                    fontFamilyTypeface = Typeface.SERIF;
                    break;
                case 3:
                    fontFamilyTypeface = Typeface.MONOSPACE;
                    break;
                case 0:
                default:
                    fontFamilyTypeface = Typeface.DEFAULT;
                    break;
            }
            font = Typeface.create(fontFamilyTypeface, textStyle);
        }
    }


    /**
     * True whenever e.a() returns true; otherwise true only if a nonzero fontResId is already in
     * ResourcesCompat's font cache, so a zero id always yields false.
     */
    private boolean isFontAvailable(Context context) {
        if (e.a()) {
            return true;
        }

        if (fontResId != 0) {
            return ResourcesCompat.getCachedFont(context, fontResId) != null;
        }
        return false;
    }

    public Typeface getTypeface() {
        ensureTypeface();
        return font;
    }

    /**
     * Resolves the font synchronously and only once; later calls return whatever the first call
     * settled on.
     */
    public Typeface loadTypeface(Context context) {
        if (fontResolved) {
            return font;
        }
        if (!context.isRestricted()) {
            try {
                font = ResourcesCompat.getFont(context, fontResId);
                if (font != null) {
                    // Re-creating the loaded font with textStyle lets the typeface itself carry
                    // bold or italic, leaving less for applyTypeface to fake.
                    font = Typeface.create(font, textStyle);
                }
            } catch (UnsupportedOperationException e) {
                // Falls back to the family typeface below.
            } catch (Resources.NotFoundException e) {
                // Falls back to the family typeface below.
            } catch (Exception e) {
                Log.d(TAG, "Error loading font " + fontName, e);
            }
        }

        // After a null result or a caught exception, the name or family fallback fills font if it
        // is still null.
        ensureTypeface();
        fontResolved = true;
        return font;
    }

    /**
     * Applies the fallback typeface at once so text can be drawn right away, then reapplies what
     * fetchFont reports to the same paint before forwarding it to callback. Failure codes pass
     * through without changing the paint.
     */
    public void applyFontAsync(Context context, final TextPaint paint, final f callback) {
        applyTypeface(paint, getTypeface());
        fetchFont(context, new f() {
            @Override
            public void b(Typeface typeface, boolean resolvedFromFontCache) {
                applyTypeface(paint, typeface);
                callback.b(typeface, resolvedFromFontCache);
            }

            @Override
            public void a(int reason) {
                callback.a(reason);
            }
        });
    }

    /**
     * Uses the cached font when it is available; otherwise it prepares the fallback. With no font
     * resource, or a font already resolved, b receives the current font and true immediately;
     * otherwise an asynchronous ResourcesCompat request is made.
     */
    public void fetchFont(Context context, final f callback) {
        if (isFontAvailable(context)) {
            loadTypeface(context);
        } else {
            ensureTypeface();
        }
        if (fontResId == 0) {
            fontResolved = true;
        }

        if (fontResolved) {
            callback.b(font, true);
            return;
        }

        try {
            ResourcesCompat.getFont(context, fontResId, new ResourcesCompat.FontCallback() {
                @Override
                public void onFontRetrievalFailed(int result) {
                    // Marking the font resolved on failure stops later calls from requesting it
                    // again; they get the fallback with true instead.
                    fontResolved = true;
                    callback.a(result);
                }

                @Override
                public void onFontRetrieved(Typeface typeface) {
                    // The fetched typeface is styled with textStyle and cached, and b receives
                    // false, unlike the true passed on the immediate path.
                    font = Typeface.create(typeface, textStyle);
                    fontResolved = true;
                    callback.b(font, false);
                }
            }, null);
        } catch (Resources.NotFoundException e) {
            // A missing resource and any other exception both end the attempt, each reported to a
            // with its own FontRequestCallback failure code.
            fontResolved = true;
            callback.a(FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND);
        } catch (Exception e) {
            Log.d(TAG, "Error loading font " + fontName, e);
            fontResolved = true;
            callback.a(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
        }
    }

    /**
     * Applies the font, style, color, and shadow values in the text appearance to the given
     * paint, in the given context.
     *
     * @param context    to check for resources
     * @param paint      to apply values to
     * @param callback callback for when the font has been loaded.
     */
    public void applyToPaint(Context context, TextPaint paint,
                                    f callback) {
        applyFont(context, paint, callback);
        ColorStateList textColor = this.textColor;
        // The color matches the paint's current drawableState, falling back to the list's default
        // color, or to black when no text color was set.
        paint.setColor(textColor != null
                ? textColor.getColorForState(paint.drawableState, textColor.getDefaultColor())
                : Color.BLACK);

        final float shadowRadius = this.shadowRadius;
        final float shadowDx = this.shadowDx;
        final float shadowDy = this.shadowDy;
        final ColorStateList shadowColor = this.shadowColor;
        // Without a shadow color, the layer is still set but with a transparent color, so no
        // shadow shows.
        paint.setShadowLayer(shadowRadius, shadowDx, shadowDy,
                shadowColor != null
                        ? shadowColor.getColorForState(paint.drawableState,
                        shadowColor.getDefaultColor()) : Color.TRANSPARENT);
    }

    /**
     * Applies the font from the TextAppearance object to the given TextPaint.
     *
     * @param context the Context for accessing fonts
     * @param tp      the TextPaint object to be updated
     */
    public void applyFont(Context context, final TextPaint tp,
                                 f callback) {
        // When the font is available, the paint is updated synchronously and callback is never
        // invoked; only the asynchronous branch reports through it.
        if (isFontAvailable(context)) {
            applyTypeface(tp, loadTypeface(context));
        } else {
            applyFontAsync(context, tp, callback);
        }
    }

    /**
     * Applies the typeface to the given TextPaint.
     *
     * @param tp the TextPaint object to be updated
     */
    public void applyTypeface(TextPaint tp, Typeface typeface) {
        tp.setTypeface(typeface);

        // Only styles the typeface lacks are faked. With textStyle BOLD_ITALIC (3) and a bold
        // typeface (1), fakeStyle is 3 & ~1 = 2, so italic is simulated with a -0.25 skew and fake
        // bold stays off.
        final int fakeStyle = textStyle & ~typeface.getStyle();
        tp.setFakeBoldText((fakeStyle & Typeface.BOLD) != 0);
        tp.setTextSkewX((fakeStyle & Typeface.ITALIC) != 0 ? -0.25f : 0);

        tp.setTextSize(textSize);
        // Spacing is written only when the style set it explicitly; otherwise the paint keeps its
        // current spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && hasLetterSpacing) {
            tp.setLetterSpacing(letterSpacing);
        }
    }
}
