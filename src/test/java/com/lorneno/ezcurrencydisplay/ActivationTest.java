/*
 * Drives ActivationCode with remote keys against server data made fresh for each test. It checks
 * that an accepted code is stored, the rates are downloaded and the board is started; that a
 * refused code shows the server's reason; that without a network nothing is sent; and that a
 * failed download puts the prompt back. It also checks the eight-digit rule for OK. Results from
 * the server are awaited, and nextStarted reports the activity the app asked to open.
 */
package com.lorneno.ezcurrencydisplay;

import static com.lorneno.ezcurrencydisplay.TestHost.await;
import static com.lorneno.ezcurrencydisplay.TestHost.nextStarted;
import static com.lorneno.ezcurrencydisplay.TestHost.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lorneno.database.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

/** Activation with the remote, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private ActivationCode activity;
    private SharedPreferences preferences;
    private Path data;

    @Before
    public void setUp() throws Exception {
        data = TestHost.serverData();
        activity = Robolectric.buildActivity(ActivationCode.class).setup().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * DPAD_CENTER opens the input and sends it. Each digit maps to KEYCODE_0 plus its value, since
     * the digit key codes are consecutive, so '7' gives KEYCODE_7.
     */
    private void enter(String code) {
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        for (char digit : code.toCharArray()) press(activity, KeyEvent.KEYCODE_0 + digit - '0');
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void registeredCodeDownloadsTheRatesAndOpensTheBoard() throws Exception {
        enter("12345678");
        // A one-element array lets the lambda keep the started class name for the assertions.
        String[] started = new String[1];
        await(() -> (started[0] = nextStarted()) != null);

        assertEquals(MainActivity.class.getName(), started[0]);
        assertEquals("12345678", preferences.getString("ActivationCode", null));
        assertEquals(101, preferences.getInt("CustomerCode", 0));
        Database db = new Database(activity, 0);
        // The server's data gives 17 currency rows at table version 1.
        assertEquals(17, db.DisplayCurrencyAll(false).size());
        assertEquals(1, db.GetTableVersions("tbl_currency"));
    }

    @Test
    public void refusedCodeShowsTheServersReasonAndThePromptAgain() throws Exception {
        // The server refuses this code, and the toast carries its own message.
        enter("99999999");
        await(() -> ShadowToast.shownToastCount() > 0);

        assertEquals("Unknown activation code", ShadowToast.getTextOfLatestToast());
        TextView prompt = activity.findViewById(R.id.codeTxt);
        assertEquals(activity.getString(R.string.entercode), prompt.getText().toString());
        assertFalse(preferences.contains("ActivationCode"));
        assertNull(nextStarted());

        // A new attempt starts afresh: BACK leaves the prompt, the next digit replaces it.
        press(activity, KeyEvent.KEYCODE_BACK);
        // After BACK the prompt text stays, but the next digit replaces it instead of being added
        // to it.
        assertEquals(activity.getString(R.string.entercode), prompt.getText().toString());
        press(activity, KeyEvent.KEYCODE_2);
        assertEquals("2", prompt.getText().toString());
    }

    @Test
    public void withoutNetworkNothingIsSentAndNotConnectedIsShown() throws Exception {
        // With Wi-Fi disconnected, the code is not sent and only the not_connected toast appears.
        TestHost.network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        enter("12345678");

        assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.contains("ActivationCode"));

        // Once the network is back, the keys work again and Enter sends the code.
        TestHost.network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The eight digits are still in the field, so DEL removes the last one, 8 puts it back,
        // and DPAD_CENTER sends 12345678.
        press(activity, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> MainActivity.class.getName().equals(nextStarted()));
        assertEquals("12345678", preferences.getString("ActivationCode", null));
    }

    @Test
    public void failedDownloadPutsThePromptBackAndAVersionNotAskedStillOpensTheBoard() throws Exception {
        // A row that the server can't read makes the download fail: the wait ends, the prompt is back.
        Files.writeString(data.resolve("currencies.txt"), "1;1;Euro;1;1;x;x;EUR;x;0\n");
        enter("12345678");
        // The wait ends when the progress dialog exists and has been hidden again.
        await(() -> activity.progressDialog != null && !activity.progressDialog.isShowing());
        TextView prompt = activity.findViewById(R.id.codeTxt);
        assertEquals(activity.getString(R.string.entercode), prompt.getText().toString());

        // Again with good rows, but the network is gone once they are asked for.
        TestHost.serverData();
        enter("12345678");
        // One task at a time, so that the rows' answer waits until the network is gone.
        for (int i = 0; i < 1000 && !activity.progressDialog.isShowing(); i++) {
            Thread.sleep(5);
            // Running one task at a time, with up to 1000 steps of 5 ms, stops as soon as the
            // dialog shows, before the rows' reply is handled.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The network is cut while the rows are still being fetched. The board opens anyway, with
        // all 17 rows stored and the dialog closed.
        TestHost.network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        await(() -> MainActivity.class.getName().equals(nextStarted()));
        assertFalse(activity.progressDialog.isShowing());
        assertEquals(17, new Database(activity, 0).DisplayCurrencyAll(false).size());
    }

    @Test
    public void okIsEnabledOnlyAtEightDigitsAndDeleteTakesOneBack() {
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // NUMPAD_1 plus i % 8 gives 1 through 8 and then 1 again; the ninth digit is refused, so
        // the field keeps 12345678.
        for (int i = 0; i < 9; i++) press(activity, KeyEvent.KEYCODE_NUMPAD_1 + i % 8);
        TextView code = activity.findViewById(R.id.codeTxt);
        assertEquals("12345678", code.getText().toString());
        assertTrue(activity.findViewById(R.id.okButton).isEnabled());

        // One DEL leaves seven digits, and OK is disabled again.
        press(activity, KeyEvent.KEYCODE_DEL);
        assertEquals("1234567", code.getText().toString());
        assertFalse(activity.findViewById(R.id.okButton).isEnabled());
    }
}
