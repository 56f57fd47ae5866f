/*
 * Runs UpdateThread against the board with two active currencies at table version 1, so server
 * rows with a higher version count as newer. A test starts the thread with an interval, a callback
 * (the board itself or a list of reports) and whether it begins paused. The thread is interrupted
 * after each test. Results are awaited because the update runs on its own thread.
 */
package com.lorneno.database;

import static com.lorneno.ezcurrencydisplay.TestHost.await;
import static com.lorneno.ezcurrencydisplay.TestHost.cell;
import static com.lorneno.ezcurrencydisplay.TestHost.editRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorneno.ezcurrencydisplay.MainActivity;
import com.lorneno.ezcurrencydisplay.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The network update, joined as MainActivity's own branch joins it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateThreadTest {
    private Path data;
    private MainActivity board;
    private UpdateThread updateThread;
    /**
     * The list lets the update's thread add reports while the test thread reads them.
     */
    private final List<Boolean> reports = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        data = TestHost.serverData();
        TestHost.activate();
        TestHost.addCurrency(1, 0, "EUR", 1, 3.3712f, 1);
        TestHost.addCurrency(2, 1, "USD", 1, 2.948f, 1);
        board = TestHost.startBoard();
        // Setting every table to version 1 means that only a row edited to version 2 is newer.
        new Database(board, 0).UpdateLastVersions(1L, "");
    }

    @After
    public void tearDown() {
        // The interrupt ends the thread so it does not keep polling into the next test.
        updateThread.interrupt();
    }

    private void start(long interval, DataCallback callback, boolean paused) {
        updateThread = new UpdateThread(interval, "12345678", board);
        updateThread.setCallback(callback);
        // Pausing before the thread starts means that not even its first round asks the server.
        if (paused) updateThread.pauseThread();
        new Thread(updateThread).start();
    }

    @Test
    public void newerRowIsStoredAndShownOnTheBoard() throws Exception {
        // The USD row on the server gets rate 3.125 and version 2, one above the stored version.
        editRow(data, "USD", "3.125", 2);
        start(60000, board, false);
        // The board is told before the last version has come back, so both are awaited.
        await(() -> "3.125".equals(cell(board, "achat_1"))
                && new Database(board, 0).GetTableVersions("tbl_currency") == 2);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(board).getBoolean("dataUpdated", false));
        // EUR is untouched, and its 3.3712 is shown with three decimals as 3.371.
        assertEquals("3.371", cell(board, "achat_0"));
    }

    @Test
    public void nothingNewerReportsFalse() throws Exception {
        start(60000, reports::add, false);
        await(() -> !reports.isEmpty());
        // With nothing newer, exactly one false report arrives.
        assertEquals(List.of(false), reports);
    }

    @Test
    public void pausedThreadAsksNothingUntilResumed() throws Exception {
        editRow(data, "USD", "3.125", 2);
        // At a 50 ms interval, 500 ms covers about ten rounds, and none of them reports while
        // paused.
        start(50, reports::add, true);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reports.isEmpty());

        updateThread.resumeThread();
        await(() -> reports.contains(true));
        // Index 1 is USD, the second row by ordre.
        assertEquals(3.125f, new Database(board, 0).DisplayCurrencyAll(true).get(1).getAchat(), 0.0001f);
    }
}
