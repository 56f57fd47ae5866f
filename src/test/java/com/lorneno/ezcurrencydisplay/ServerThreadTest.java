/*
 * Talks to the board's ServerThread over a real loopback socket and reads back what it logged
 * through Robolectric's ShadowLog, waiting on real time because the server runs on its own thread.
 */
package com.lorneno.ezcurrencydisplay;

import static com.lorneno.ezcurrencydisplay.TestHost.await;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.util.stream.Collectors;

/** MainActivity's ServerThread logs each line that a client sends on port 8080. */
@RunWith(RobolectricTestRunner.class)
public class ServerThreadTest {

    @Test
    public void linesFromOneClientAreLogged() throws Exception {
        // A board of an earlier test may hold the port: its server ends after one client.
        while (true) {
            // Each connection that succeeds is held 50 ms and closed; the loop ends only when the
            // port refuses, meaning no earlier server is left.
            try (Socket ignored = new Socket("127.0.0.1", 8080)) {
                Thread.sleep(50);
            } catch (ConnectException free) {
                break;
            }
        }
        // This board's server is the one the client below should reach.
        TestHost.startBoard(1);
        Socket client = null;
        // Retries for up to 100 × 50 ms = 5 s; if it never connects, client stays null and
        // getOutputStream throws.
        for (int i = 0; client == null && i < 100; i++) {
            try {
                client = new Socket("127.0.0.1", 8080);
            } catch (ConnectException notYet) {
                Thread.sleep(50);
            }
        }
        // Auto-flush sends each line at once; closing the writer closes the socket, ending this
        // client.
        try (PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
            out.println("first line");
            out.println("second line");
        }
        // Polls up to 200 × 25 ms = 5 s until the second line has been logged.
        await(() -> received().endsWith("second line"));
        assertEquals("Received data: first line|Received data: second line", received());
    }

    /**
     * Keeps only the ServerThread messages starting with "Received", joined with "|" in log order.
     */
    private static String received() {
        return ShadowLog.getLogsForTag("ServerThread").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("Received")).collect(Collectors.joining("|"));
    }
}
