/*
 * Checks under Robolectric that a TextAppearance built from a style resource writes text size,
 * colour, letter spacing and typeface onto a TextPaint, and hands the fetched font to an f
 * callback. Callback keeps the typeface it is given in b and turns any call to a into an
 * AssertionError, so a font that cannot be fetched fails the test instead of passing silently.
 */
package app.ui.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.pelreren.enterprise.android.pwa.deltekcostpoint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextAppearanceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the last typeface passed to b is kept; a font failure throws at once, whatever reason
     * code it carries.
     */
    private static class Callback extends f {
        Typeface retrieved;

        @Override
        public void b(Typeface typeface, boolean fromCache) {
            retrieved = typeface;
        }

        @Override
        public void a(int reason) {
            throw new AssertionError("font failed: " + reason);
        }
    }

    @Test
    public void styleReachesThePaintAndTheCallback() {
        TextPaint paint = new TextPaint();
        Callback callback = new Callback();

        new TextAppearance(context, R.style.TestTextAppearance).applyToPaint(context, paint, callback);

        assertEquals(20f, paint.getTextSize(), 0f);
        assertEquals(0xff336699, paint.getColor());
        assertEquals(0.1f, paint.getLetterSpacing(), 1e-6f);
        // No looper is idled between applyToPaint and these checks, so they pass only if the
        // callback has already run by then and the paint holds that same typeface.
        assertNotNull(callback.retrieved);
        assertEquals(callback.retrieved, paint.getTypeface());
    }

    @Test
    public void styleWithoutTextColourLeavesThePaintBlack() {
        TextPaint paint = new TextPaint();
        // Red is set first so the black result shows that a style with no text colour overwrites
        // the paint's colour instead of leaving it.
        paint.setColor(Color.RED);

        new TextAppearance(context, R.style.TestTextAppearanceUncoloured).applyToPaint(context, paint, new Callback());

        assertEquals(Color.BLACK, paint.getColor());
        assertEquals(12f, paint.getTextSize(), 0f);
    }

    @Test
    public void styleTheTypefaceLacksIsFaked() {
        TextPaint paint = new TextPaint();

        // An upright style on the default typeface needs no faking, so the skew stays 0.
        new TextAppearance(context, R.style.TestTextAppearanceUncoloured).applyTypeface(paint, Typeface.DEFAULT);
        assertEquals(0f, paint.getTextSkewX(), 0f);

        // The italic style asks for a slant that Typeface.DEFAULT does not have, so it is faked
        // with a skew of -0.25 on the same paint.
        new TextAppearance(context, R.style.TestTextAppearanceItalic).applyTypeface(paint, Typeface.DEFAULT);
        assertEquals(-0.25f, paint.getTextSkewX(), 0f);
    }
}
