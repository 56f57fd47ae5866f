/*
 * Checks that the rotated text view redraws differently on each draw while its animation is set
 * and identically once it is cleared, comparing rendered bitmaps; native graphics mode makes the
 * canvas really paint pixels so the bitmaps can differ.
 */
package com.lorneno.ezcurrencydisplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rotated text view scrolls while `animated` is set. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerticalCCWTextViewTest {

    /**
     * Renders the view into a new bitmap of its current size; the view must be laid out first,
     * since a zero width or height makes createBitmap throw.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void animatedTextMovesAtEachDrawAndStopsWhenCleared() {
        // The attribute set turns on the scroll animation from construction, with centred text.
        VerticalCCWTextView view = new VerticalCCWTextView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.animated, "scroll")
                        .addAttribute(android.R.attr.gravity, "center")
                        .addAttribute(android.R.attr.text, "EUR 3.371")
                        .build());
        // Exact specs fix the view at 60 by 300, so draw gets a non-empty bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 60, 300);

        // Two draws in a row must differ, because the text moves at each draw.
        assertFalse(draw(view).sameAs(draw(view)));
        view.setAnimated(null);
        // Once animation is cleared with null, repeated draws must match pixel for pixel.
        assertTrue(draw(view).sameAs(draw(view)));
    }
}
