package com.lorneno.ezcurrencydisplay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lorneno.database.Currencies;
import com.lorneno.database.Database;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests share: the host's part (keys, started activities, time) and the stand-in server. */
public final class TestHost {
    private TestHost() {
    }

    public static void activate() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("ActivationCode", "12345678").commit();
    }

    public static void addCurrency(int id, int ordre, String iso, int unite, float achat, int active) {
        new Database(RuntimeEnvironment.getApplication(), 0).InsertCurrencyData(
                new Currencies(id, ordre, unite, iso, active, 1, iso, "", iso + ".png", achat, achat + 1, 0));
    }

    /** An activated board with n currencies C00, C01, ... whose rate is their number. */
    public static MainActivity startBoard(int n) {
        activate();
        for (int i = 0; i < n; i++) addCurrency(i + 1, i, String.format("C%02d", i), 1, i, 1);
        return startBoard();
    }

    public static MainActivity startBoard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    public static String cell(MainActivity activity, String tag) {
        TextView view = activity.findViewById(R.id.main_browse_fragment).findViewWithTag(tag);
        return view == null ? null : view.getText().toString();
    }

    /** Presses and releases a key on the activity, as the remote does. */
    public static void press(Activity activity, int... codes) {
        for (int code : codes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes this the active network, or none with null. */
    public static void network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** A long press, as a remote's key held down sends it. */
    public static void longPress(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0));
        activity.dispatchKeyEvent(new KeyEvent(0, 500, KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(new KeyEvent(0, 600, KeyEvent.ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class of the next activity started that names one, past the permission requests. */
    public static String nextStarted() {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Lets real time pass for the network and runs the main looper until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        fail("condition not met in time");
    }

    /**
     * Starts the stand-in server once for the JVM and gives each test a copy of its data, so that
     * a test may edit them.
     */
    public static Path serverData() throws Exception {
        try {
            stubs.ApiServer.start(443);
        } catch (BindException alreadyRunning) {
            // Started by another test class's sandbox.
        }
        Path data = Files.createTempDirectory("stubs");
        for (String name : new String[]{"tvkeys.txt", "currencies.txt"}) {
            Files.copy(Paths.get("stubs/data", name), data.resolve(name));
        }
        System.setProperty("stubs.data", data.toString());
        return data;
    }

    /** Gives the stand-in's row of this code a new rate and version. */
    public static void editRow(Path data, String iso, String achat, int version) throws IOException {
        Path file = data.resolve("currencies.txt");
        StringBuilder out = new StringBuilder();
        for (String line : Files.readAllLines(file)) {
            String[] r = line.split(";");
            if (r.length > 8 && r[7].equals(iso)) {
                r[5] = achat;
                r[8] = String.valueOf(version);
                line = String.join(";", r);
            }
            out.append(line).append('\n');
        }
        Files.writeString(file, out);
    }
}
