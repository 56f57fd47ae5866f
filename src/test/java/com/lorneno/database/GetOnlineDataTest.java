/*
 * Checks GetOnlineData's connection report, the credentials call with and without a network, and
 * saveImage's file names. TestHost.network sets the network the app sees, and TestHost.serverData
 * prepares what the server answers; every test uses one instance made from a URL, a key and the
 * application context.
 */
package com.lorneno.database;

import static com.lorneno.ezcurrencydisplay.TestHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lorneno.ezcurrencydisplay.TestHost.network;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.lorneno.ezcurrencydisplay.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

/** GetOnlineData's calls. */
@RunWith(RobolectricTestRunner.class)
public class GetOnlineDataTest {
    private final GetOnlineData onlineData = new GetOnlineData("https://service.example/api.php", "APIKEY",
            RuntimeEnvironment.getApplication());

    @Test
    public void isConnectedTellsMobileWifiUnconnectedAndNone() {
        // isConnected returns {connected, on Wi-Fi}: mobile gives {true, false} and Wi-Fi gives
        // {true, true}, while a disconnected network or no network at all gives {false, false}.
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertArrayEquals(new boolean[]{true, false}, onlineData.isConnected());
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertArrayEquals(new boolean[]{true, true}, onlineData.isConnected());
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertArrayEquals(new boolean[]{false, false}, onlineData.isConnected());
        network(null);
        assertArrayEquals(new boolean[]{false, false}, onlineData.isConnected());
    }

    @Test
    public void verifyCredentialsWithoutAnyNetworkShowsNotConnected() {
        network(null);
        // With no network the call returns false at once and shows the not_connected string as a
        // toast.
        assertFalse(onlineData.verifyCredentials("87654321"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    }

    private static boolean isJpeg(String path) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // A JPEG file starts with the bytes 0xFF 0xD8; masking with 0xFF compares them as unsigned
        // values.
        return bytes.length > 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8;
    }

    @Test
    public void saveImageWritesJpegsUnderTheirNames() throws Exception {
        Bitmap image = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EZDSImages");

        // A plain name goes into EZDSImages under the public Pictures folder with an EZDS_ prefix,
        // so "logo.jpg" becomes EZDS_logo.jpg.
        String named = onlineData.saveImage(image, RuntimeEnvironment.getApplication(), "logo.jpg", false, 90);
        assertEquals(new File(dir, "EZDS_logo.jpg").getAbsolutePath(), named);
        assertTrue(isJpeg(named));

        // An empty name is replaced by a stamp of eight digits, an underscore and six digits,
        // followed by "_.jpg".
        String stamped = onlineData.saveImage(image, RuntimeEnvironment.getApplication(), "", false, 90);
        assertTrue(new File(stamped).getName().matches("EZDS_\\d{8}_\\d{6}_\\.jpg"));
        assertTrue(isJpeg(stamped));

        // With the fourth argument true the name is used as a full path and returned unchanged.
        String path = Files.createTempDirectory("img").resolve("full.jpg").toString();
        assertEquals(path, onlineData.saveImage(image, RuntimeEnvironment.getApplication(), path, true, 90));
        assertTrue(isJpeg(path));
    }

    @Test
    public void verifyCredentialsStoresCodeTvNumberAndCustomer() throws Exception {
        TestHost.serverData();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Off the main thread the call waits for the server's answer and returns it.
        FutureTask<Boolean> call = new FutureTask<>(() -> onlineData.verifyCredentials("87654321"));
        new Thread(call).start();
        await(call::isDone);

        assertTrue(call.get());

        // A successful call stores the code, the TV number (2) and the customer code (101), and
        // reports them in a toast.
        assertEquals("87654321", preferences.getString("ActivationCode", null));
        assertEquals(2, preferences.getInt("TVNum", 0));
        assertEquals(101, preferences.getInt("CustomerCode", 0));
        assertEquals("TV 2 of customer 101 activated", ShadowToast.getTextOfLatestToast());
    }
}
