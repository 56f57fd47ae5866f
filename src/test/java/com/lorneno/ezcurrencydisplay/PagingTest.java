/*
 * Checks how the board pages its currency lines when they don't fit one page, using TestHost to
 * seed the database, press keys and read cells. Line views exist for two pages (indices 0 to 29).
 * The looper is advanced by hand to move from page to page.
 */
package com.lorneno.ezcurrencydisplay;

import static com.lorneno.ezcurrencydisplay.TestHost.cell;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.lorneno.database.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** More than 15 currencies flip pages of 15 every 10 s and wrap. */
@RunWith(RobolectricTestRunner.class)
public class PagingTest {

    /**
     * Reads the visibility of the row view tagged "line_data_" plus the index; a missing tag
     * throws a NullPointerException.
     */
    private static int visibility(MainActivity board, int line) {
        return board.findViewById(R.id.main_browse_fragment).findViewWithTag("line_data_" + line).getVisibility();
    }

    private static void flip() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void lastPageShowsTheRestThenEmptyLinesAndWraps() {
        MainActivity board = TestHost.startBoard(17);
        // At the start, index 15 belongs to the second page, so it is hidden.
        assertEquals(View.INVISIBLE, visibility(board, 15));

        flip();
        assertEquals(View.INVISIBLE, visibility(board, 0));
        assertEquals("C15", cell(board, "devise_15"));
        assertEquals("C16", cell(board, "devise_16"));
        assertEquals(View.VISIBLE, visibility(board, 16));
        assertEquals("", cell(board, "devise_29"));
        assertEquals(View.VISIBLE, visibility(board, 29));

        // A second flip wraps back to the first page rather than going to a third.
        flip();
        assertEquals(View.VISIBLE, visibility(board, 0));
        assertEquals(View.INVISIBLE, visibility(board, 16));
    }

    /** Edit mode lists the inactive currencies too: here one more than a page. */
    @Test
    public void editModeMakesLinesForAPageMore() {
        // Added before startBoard so the inactive C15 (active 0) is in the database when the
        // activity loads, next to the 15 active ones.
        TestHost.addCurrency(16, 15, "C15", 1, 15, 0);
        MainActivity board = TestHost.startBoard(15);
        TestHost.press(board, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("C15", cell(board, "devise_15"));
        assertEquals("", cell(board, "devise_29"));
    }

    /** Reordering on the last page: the last line moved down stays last. */
    @Test
    public void lastLineOfTheLastPageStaysLast() {
        MainActivity board = TestHost.startBoard(17);
        flip();
        // The key sequence runs on the second page, after the flip.
        TestHost.press(board, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("C16", cell(board, "devise_16"));
        // Index 16 of the database list must still hold C16, so the stored order didn't move the
        // last entry either.
        assertEquals("C16", new Database(board, 0).DisplayCurrencyAll(true).get(16).getCodeIso());
    }

    @Test
    public void thirtyCurrenciesMakeTwoPages() {
        // Thirty fills exactly two pages, so no empty page follows.
        MainActivity board = TestHost.startBoard(30);
        flip();
        assertEquals("C29", cell(board, "devise_29"));
        assertEquals(View.VISIBLE, visibility(board, 29));

        flip();
        assertEquals(View.VISIBLE, visibility(board, 0));
        assertEquals(View.INVISIBLE, visibility(board, 15));
    }
}
