package com.lorneno.ezcurrencydisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;


import com.lorneno.database.Currencies;
import com.lorneno.database.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Jobs 2 and 3: start-up routing and the rate board. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    static void activate() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("ActivationCode", "11112222").commit();
    }

    static void addCurrency(int id, int ordre, String iso, int unite, float achat, int active) {
        new Database(RuntimeEnvironment.getApplication(), 0).InsertCurrencyData(
                new Currencies(id, ordre, unite, iso, active, 1, iso, "", iso + ".png", achat, achat + 1, 0));
    }

    static MainActivity startBoard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    /** The class of the next activity started that names one, past the permission requests. */
    static String nextStarted() {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next == null ? null : next.getComponent().getClassName();
    }

    static String cell(MainActivity activity, String tag) {
        TextView view = activity.findViewById(R.id.main_browse_fragment).findViewWithTag(tag);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void boardShowsActiveCurrenciesInOrder() {
        activate();
        addCurrency(1, 2, "EUR", 1, 3.4567f, 1);
        addCurrency(2, 1, "USD", 10, 2.9f, 1);
        addCurrency(3, 0, "GBP", 1, 3.9f, 0);
        MainActivity activity = startBoard();

        assertEquals("USD", cell(activity, "devise_0"));
        assertEquals("10", cell(activity, "unite_0"));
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
