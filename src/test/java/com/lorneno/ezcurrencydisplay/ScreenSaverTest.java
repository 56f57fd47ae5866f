/*
 * Times the board's screen saver against the main looper's uptime clock, checking the hidden state
 * and the full restoration of the view, background and cells.
 */
package com.lorneno.ezcurrencydisplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Every 2 min the board slides and fades out, and comes back. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSaverTest {

    /**
     * Turns an absolute uptime into how long to idle from now, so checkpoints stay relative to one
     * start whatever startBoard already idled.
     */
    private static void idleUntil(long uptime) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
    }

    @Test
    public void boardFadesOutAfterTwoMinutesAndComesBackWhole() {
        // Read before startBoard, which itself idles 3 s, so both checkpoints count from before
        // setup.
        long start = SystemClock.uptimeMillis();
        MainActivity board = TestHost.startBoard(2);
        View whole = board.findViewById(R.id.wholeView);
        View main = board.findViewById(R.id.main_view);
        // Kept to check that the very same drawable is put back, not a copy.
        Drawable background = main.getBackground();

        // The hide starts 120 s after the start and lasts 1 s.
        idleUntil(start + 121_500);
        assertEquals(0f, whole.getAlpha(), 0f);
        // 1080 is the downward slide once the hide has finished.
        assertEquals(1080f, whole.getTranslationY(), 0f);
        assertEquals(Color.BLACK, ((ColorDrawable) main.getBackground()).getColor());

        // It is put back 2 s after the hide started.
        idleUntil(start + 122_500);
        assertEquals(1f, whole.getAlpha(), 0f);
        assertEquals(0f, whole.getTranslationY(), 0f);
        assertEquals(background, main.getBackground());
        // The restored background must still draw its original bitmap colour.
        assertEquals(Color.rgb(11, 37, 69), ((BitmapDrawable) background).getBitmap().getPixel(0, 0));
        // Cell text survives the hide: devise_1 still holds the second currency, C01.
        assertEquals("C01", TestHost.cell(board, "devise_1"));
    }
}
