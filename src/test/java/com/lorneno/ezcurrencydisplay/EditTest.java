/*
 * Edits board cells with remote keys: DPAD_CENTER enters edit mode on the first line's unit and
 * saves on the second press; arrows move between cells and lines; digits, DEL and the point keys
 * change the focused cell. Each test checks the shown text, the highlight colour and what Database
 * stores, including the ten-second timeout, the active flag toggled by a long BACK, and reordering
 * with the channel keys. The board starts with EUR, USD and GBP, all active, in that order.
 */
package com.lorneno.ezcurrencydisplay;

import static com.lorneno.ezcurrencydisplay.TestHost.addCurrency;
import static com.lorneno.ezcurrencydisplay.TestHost.cell;
import static com.lorneno.ezcurrencydisplay.TestHost.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.lorneno.database.Currencies;
import com.lorneno.database.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Editing a cell with the remote. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {
    private MainActivity board;

    @Before
    public void setUp() {
        TestHost.activate();
        addCurrency(1, 0, "EUR", 10, 2.5f, 1);
        addCurrency(2, 1, "USD", 1, 3f, 1);
        addCurrency(3, 2, "GBP", 1, 4f, 1);
        board = TestHost.startBoard();
    }

    /**
     * A cell counts as highlighted when its background is a ColorDrawable of exactly this light
     * blue.
     */
    static boolean highlighted(MainActivity board, String tag) {
        View view = board.findViewById(R.id.main_browse_fragment).findViewWithTag(tag);
        return view.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) view.getBackground()).getColor() == Color.argb(255, 129, 193, 252);
    }

    /**
     * Lines are taken from all stored rows by ordre, active or not.
     */
    private Currencies stored(int line) {
        return new Database(board, 0).DisplayCurrencyAll(false).get(line);
    }

    @Test
    public void rateIsEditedAndStoredWithThreeDecimals() {
        press(board, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(highlighted(board, "unite_0"));

        press(board, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(highlighted(board, "achat_0"));
        assertFalse(highlighted(board, "unite_0"));

        // The shown rate 2.500 loses two characters to 2.5, and 7 makes it 2.57.
        press(board, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_7);
        assertEquals("2.57", cell(board, "achat_0"));
        press(board, KeyEvent.KEYCODE_DPAD_CENTER);

        // Saving re-formats the rate to three decimals, stores it and ends the highlight.
        assertEquals("2.570", cell(board, "achat_0"));
        assertFalse(highlighted(board, "achat_0"));
        assertEquals(2.57f, stored(0).getAchat(), 0.0001f);
    }

    @Test
    public void emptiedUnitSavesOneAndEmptiedRateZero() {
        // Two DELs empty the unit 10, and five DELs empty the rate 2.500; saving stores 1 for the
        // unit and 0 for the rate.
        press(board, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL);
        assertEquals("", cell(board, "unite_0"));
        press(board, KeyEvent.KEYCODE_DPAD_RIGHT);
        for (int i = 0; i < 5; i++) press(board, KeyEvent.KEYCODE_DEL);
        press(board, KeyEvent.KEYCODE_DPAD_CENTER);

        assertEquals(1, stored(0).getUnite());
        assertEquals(0f, stored(0).getAchat(), 0f);
        assertEquals("0.000", cell(board, "achat_0"));

        // A rate left with only the point counts as emptied.
        press(board, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = 0; i < 5; i++) press(board, KeyEvent.KEYCODE_DEL);
        press(board, KeyEvent.KEYCODE_NUMPAD_DOT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(0f, stored(1).getAchat(), 0f);
        assertEquals("0.000", cell(board, "achat_1"));
    }

    @Test
    public void pointOnlyOnceAndOnlyInTheRateAndSixCharactersAtMost() {
        press(board, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_NUMPAD_DOT);
        // The point is refused in the unit, which stays 10.
        assertEquals("10", cell(board, "unite_0"));

        press(board, KeyEvent.KEYCODE_DPAD_RIGHT);
        for (int i = 0; i < 5; i++) press(board, KeyEvent.KEYCODE_DEL);
        // After the rate is emptied, INFO adds the point after 1 and GUIDE adds nothing once a
        // point is there. 3, 4 and 5 fill six characters, and 6 is dropped, giving 1.2345.
        press(board, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_GUIDE,
                KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6);
        assertEquals("1.2345", cell(board, "achat_0"));
    }

    @Test
    public void upFromTheFirstLineWrapsToTheLastCurrency() {
        press(board, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(highlighted(board, "unite_2"));
        assertFalse(highlighted(board, "unite_0"));
    }

    @Test
    public void tenSecondsWithoutAKeySaveAndLeaveEditMode() throws Exception {
        press(board, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL,
                KeyEvent.KEYCODE_7);
        // A real sleep of 10.5 s lets the ten-second timer fire off the main thread, and the idle
        // that follows runs the work it posted.
        Thread.sleep(10500);
        // The timer hands its work to the main thread: nothing has changed before that runs.
        assertTrue(highlighted(board, "achat_0"));
        assertEquals("2.57", cell(board, "achat_0"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2.570", cell(board, "achat_0"));
        assertEquals(2.57f, stored(0).getAchat(), 0.0001f);
        assertFalse(highlighted(board, "achat_0"));
        // Out of edit mode, digits change nothing.
        press(board, KeyEvent.KEYCODE_5);
        assertEquals("2.570", cell(board, "achat_0"));
    }

    /** A long BACK in edit mode flips the line's active flag. */
    @Test
    public void longBackInEditModeTurnsTheCurrencyOffAndOnAgain() {
        press(board, KeyEvent.KEYCODE_DPAD_CENTER);
        TestHost.longPress(board, KeyEvent.KEYCODE_BACK);
        assertEquals("USD", cell(board, "devise_0"));
        assertEquals(0, stored(0).getActive());
        // Only the long press's own key-up is swallowed: the next edit's first DEL deletes.
        press(board, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DEL);
        assertEquals("2.50", cell(board, "achat_0"));
        press(board, KeyEvent.KEYCODE_DPAD_CENTER);

        press(board, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("EUR", cell(board, "devise_0"));
        // In edit mode an inactive line's code cell has a red background.
        assertEquals(Color.argb(255, 255, 100, 100),
                ((ColorDrawable) board.findViewById(R.id.main_browse_fragment).findViewWithTag("devise_0").getBackground()).getColor());
        TestHost.longPress(board, KeyEvent.KEYCODE_BACK);
        assertEquals("EUR", cell(board, "devise_0"));
        assertEquals(1, stored(0).getActive());
    }

    /** CHANNEL_DOWN and CHANNEL_UP move the line and store the new order. */
    @Test
    public void channelKeysSwapTheLineWithItsNeighbour() {
        press(board, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("USD", cell(board, "devise_0"));
        assertEquals("EUR", cell(board, "devise_1"));
        assertEquals(List.of("USD", "EUR", "GBP"), codes());

        press(board, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("EUR", cell(board, "devise_0"));
        assertEquals(List.of("EUR", "USD", "GBP"), codes());

        // An inactive line moves too, and leaving saves nothing on another line.
        press(board, KeyEvent.KEYCODE_DPAD_DOWN);
        TestHost.longPress(board, KeyEvent.KEYCODE_BACK);
        press(board, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("USD", cell(board, "devise_2"));
        press(board, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(10, stored(0).getUnite());
        assertEquals("GBP", stored(1).getCodeIso());
    }

    /**
     * ISO codes of the active rows in their stored ordre.
     */
    private List<String> codes() {
        return new Database(board, 0).DisplayCurrencyAll(true).stream().map(Currencies::getCodeIso).toList();
    }
}
