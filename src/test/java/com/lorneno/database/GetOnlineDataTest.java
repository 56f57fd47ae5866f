package com.lorneno.database;

import static com.lorneno.ezcurrencydisplay.TestHost.await;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lorneno.ezcurrencydisplay.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 15: GetOnlineData's calls. */
@RunWith(RobolectricTestRunner.class)
public class GetOnlineDataTest {

    @Test
    public void verifyCredentialsStoresCodeTvNumberAndCustomer() throws Exception {
        TestHost.serverData();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        new GetOnlineData("https://service.example/api.php", "APIKEY", RuntimeEnvironment.getApplication())
                .verifyCredentials("87654321");
        await(() -> preferences.contains("ActivationCode"));

        assertEquals("87654321", preferences.getString("ActivationCode", null));
        assertEquals(2, preferences.getInt("TVNum", 0));
        assertEquals(101, preferences.getInt("CustomerCode", 0));
        assertEquals("TV 2 of customer 101 activated", ShadowToast.getTextOfLatestToast());
    }
}
