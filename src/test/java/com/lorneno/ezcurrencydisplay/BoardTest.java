/*
 * Checks the routing at start-up and the board's contents. Without a stored code, MainActivity
 * starts ActivationCode, and with one, ActivationCode starts MainActivity. The board lists active
 * currencies by ordre, with rates shown to three decimals, in a page of 15 tagged lines.
 */
package com.lorneno.ezcurrencydisplay;

import static com.lorneno.ezcurrencydisplay.TestHost.activate;
import static com.lorneno.ezcurrencydisplay.TestHost.addCurrency;
import static com.lorneno.ezcurrencydisplay.TestHost.cell;
import static com.lorneno.ezcurrencydisplay.TestHost.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start-up routing and the rate board. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    @Test
    public void boardShowsActiveCurrenciesInOrder() {
        activate();
        // The ordre values 2, 1 and 0 with GBP inactive give a board of USD and then EUR.
        addCurrency(1, 2, "EUR", 1, 3.4567f, 1);
        addCurrency(2, 1, "USD", 10, 2.9f, 1);
        addCurrency(3, 0, "GBP", 1, 3.9f, 0);
        MainActivity activity = TestHost.startBoard();

        assertEquals("USD", cell(activity, "devise_0"));
        assertEquals("10", cell(activity, "unite_0"));
        // Rates are shown with three decimals: 2.9 becomes 2.900 and 3.4567 rounds to 3.457.
        assertEquals("2.900", cell(activity, "achat_0"));
        assertEquals("EUR", cell(activity, "devise_1"));
        assertEquals("3.457", cell(activity, "achat_1"));
        // Empty lines fill the page up to 15.
        assertEquals("", cell(activity, "devise_14"));
        assertNull(cell(activity, "devise_15"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_browse_fragment).findViewWithTag("line_data_1").getVisibility());
    }

    @Test
    public void withoutCodeTheBoardOpensActivation() {
        // With no activation code stored, the board starts ActivationCode instead.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(ActivationCode.class.getName(), nextStarted());
    }

    @Test
    public void withCodeActivationOpensTheBoard() {
        activate();
        Robolectric.buildActivity(ActivationCode.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted());
    }
}
