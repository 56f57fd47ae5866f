/*
 * Sends broadcasts to the app and checks what its receivers do in reply, running the main looper
 * so that each onReceive completes before the assertions.
 */
package com.lorneno.ezcurrencydisplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The broadcasts the app's manifest receivers take. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootCompletedStartsTheBoard() {
        // Implicit broadcast, so it reaches whichever receiver the manifest lists for boot.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // nextStarted skips started intents without a component, so a permission request doesn't
        // hide the board's start.
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted());
    }

    @Test
    public void companionNotificationShowsItsTextAsAToast() {
        // Explicit component, so only this receiver gets it; the title is sent but only the text
        // is asserted.
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, CompanionNotificationReceiver.class))
                .putExtra("android.title", "Phone").putExtra("android.text", "Rates changed at 10:00"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rates changed at 10:00", ShadowToast.getTextOfLatestToast());
    }
}
