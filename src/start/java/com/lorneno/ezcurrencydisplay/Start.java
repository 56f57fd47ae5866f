/*
 * Starts stubs.ApiServer on port 443 and runs the Host test through JUnit, so that the Robolectric
 * runner supplies the Android environment the app runs in. Host keeps a list of
 * ActivityControllers whose last entry is the front activity. open adds to that list, openStarted
 * keeps opening what the app asked to start until nothing is left, and settle prints the front
 * screen after the first launch and after every command. Each command read from standard input
 * becomes a wait, a broadcast, a notification, a PNG screenshot or a key press on the front
 * activity.
 */
package com.lorneno.ezcurrencydisplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in server and the app under Robolectric, the app's host here, as a fresh install
 * on a 1920x1080 landscape TV screen, then reads commands on standard input (see README). It does
 * the host's part and no more: it opens the launcher activity and each activity the app starts,
 * delivers keys and broadcasts, and lets time pass.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        stubs.ApiServer.start(443);
        // Each failure's stack trace is printed, and the exit code is 0 only when the Host run
        // succeeded, so a caller can tell a crash from a normal quit.
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        /**
         * Kept in the order the activities were opened, so the last entry is the one in front; the
         * controllers are kept so that earlier activities can later be stopped or destroyed.
         */
        private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
        /**
         * Number of toasts already reported, so that settle prints a toast only once even though
         * ShadowToast keeps counting across commands.
         */
        private int toasts;

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // The launch intent of the app's own package names its launcher activity, which
            // becomes the first entry in the list.
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            settle();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            // Input ends at end of stream or at a trimmed "quit"; blank lines are skipped without
            // printing anything.
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                line = line.trim();
                if (line.isEmpty()) continue;
                System.out.println("> " + line);
                // A limit of 2 keeps everything after the first space as one argument, so "notify
                // two words" gives the command "notify" and the text "two words".
                String[] word = line.split(" ", 2);
                switch (word[0]) {
                    case "wait":
                        // Each step sleeps one real second so that threads off the main thread,
                        // such as network replies, can make progress. It then moves the main
                        // looper's clock on by one second and opens any started activity, so "wait
                        // 3" runs three such rounds.
                        for (int s = 0; s < Integer.parseInt(word[1]); s++) {
                            Thread.sleep(1000);
                            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                            openStarted();
                        }
                        break;
                    case "broadcast":
                        app.sendBroadcast(new Intent(word[1]));
                        break;
                    case "notify":
                        // The explicit component sends the text only to
                        // CompanionNotificationReceiver, under the "android.text" extra.
                        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, CompanionNotificationReceiver.class))
                                .putExtra("android.text", word[1]));
                        break;
                    case "shot":
                        // The front activity's decor view is drawn into a bitmap of its own size
                        // and written as a PNG to the path given; PNG is lossless, so the quality
                        // of 100 has no effect.
                        View screen = front().getWindow().getDecorView();
                        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                        screen.draw(new Canvas(bitmap));
                        try (OutputStream out = new FileOutputStream(word[1])) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        break;
                    case "long":
                        // The argument is a key name without its prefix, so "long BACK" becomes
                        // KEYCODE_BACK.
                        press(KeyEvent.keyCodeFromString("KEYCODE_" + word[1]), true);
                        break;
                    default:
                        // Any other first word is tried as a key name, so "DPAD_CENTER" sends
                        // KEYCODE_DPAD_CENTER; a name that gives KEYCODE_UNKNOWN sends nothing.
                        int code = KeyEvent.keyCodeFromString("KEYCODE_" + word[0]);
                        if (code == KeyEvent.KEYCODE_UNKNOWN) System.out.println("unknown command");
                        else press(code, false);
                }
                // Every command is followed by settle, including unknown ones, so each command's
                // echo is followed by the screen it leaves.
                settle();
            }
        }

        private Activity front() {
            return activities.get(activities.size() - 1).get();
        }

        /**
         * A press is a down at time 0 and an up at 600. A long press adds a repeated down at 500
         * with repeat count 1 and FLAG_LONG_PRESS, which is what an activity sees while a key is
         * held.
         */
        private void press(int code, boolean longPress) {
            Activity activity = front();
            activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0));
            if (longPress) {
                activity.dispatchKeyEvent(new KeyEvent(0, 500, KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
            }
            activity.dispatchKeyEvent(new KeyEvent(0, 600, KeyEvent.ACTION_UP, code, 0));
        }

        /** Opens an activity the way the system would: a cleared task ends the ones before it. */
        private void open(Intent intent) throws ClassNotFoundException {
            // The current front activity is paused and stopped first, as it goes behind the new
            // one.
            if (!activities.isEmpty()) activities.get(activities.size() - 1).pause().stop();
            // With FLAG_ACTIVITY_CLEAR_TASK set, every earlier activity, including the one just
            // stopped, is destroyed and dropped from the list.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> controller : activities) controller.destroy();
                activities.clear();
            }
            // The class comes from the intent's explicit component, so only intents that name a
            // component can be opened.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the new activity through create, start and resume and makes it visible.
            activities.add(Robolectric.buildActivity(type, intent).setup());
        }

        /** Runs what is due and opens what the app started. */
        private void openStarted() throws ClassNotFoundException {
            Intent next;
            do {
                // Running the due main-looper tasks can start activities, and opening one can
                // start another, so the loop repeats until no started intent is left. An intent
                // with no component is taken off the queue but not opened.
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) open(next);
            } while (next != null);
        }

        /** Then prints the front activity, the texts on the screen and any new toast. */
        private void settle() throws ClassNotFoundException {
            openStarted();
            List<String> texts = new ArrayList<>();
            // The texts are gathered depth first from the front window, so they print in view-tree
            // order.
            collect(front().getWindow().getDecorView(), texts);
            System.out.println("[" + front().getClass().getSimpleName() + "] " + String.join(" | ", texts));
            // Only the latest toast's text is printed, even if several toasts appeared during one
            // command.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }

        private void collect(View view, List<String> texts) {
            // A view that is not VISIBLE is skipped along with all its children, and empty texts
            // are left out.
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
