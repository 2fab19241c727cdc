package de.talvanor.ibiscontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;

import simulator.PluginStandIn;

/** Starts the main screen as the app does and feeds it telegrams. */
final class TestApp {

    /** The plug-in stand-in, keeping what it receives. */
    static class RecordingStandIn extends PluginStandIn {
        /**
         * Written on the server's thread and read on the test thread, hence a copy-on-write list,
         * which can be read while the server thread adds to it.
         */
        final List<String> received = new CopyOnWriteArrayList<>();
        final CountDownLatch started = new CountDownLatch(1);

        /**
         * Waits at most five seconds for onStart, and fails otherwise, so any later connection
         * attempt finds the port listening.
         */
        RecordingStandIn(int port, List<String> telegrams) throws InterruptedException {
            super(port, telegrams);
            start();
            assertTrue(started.await(5, TimeUnit.SECONDS));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            received.add(message);
            // Records the message first, then lets the base class answer "ibiscontrol-1" as usual.
            super.onMessage(conn, message);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity main;
    RecordingStandIn standIn;

    /** The main screen connected to a stand-in that sends no telegrams, as a secondary connection. */
    static TestApp connected(String bus) throws InterruptedException {
        // Port 50123 with an empty telegram list: the app's telegram requests go unanswered, so
        // only the telegrams a test passes in reach handleTelegram.
        RecordingStandIn standIn = new RecordingStandIn(50123, Collections.emptyList());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("secondaryConnection", true).commit();
        TestApp app = start(bus);
        app.standIn = standIn;
        wifi(true);
        shadowOf(app.main).clickMenuItem(R.id.action_connect);
        // "SetMap-0" arriving shows that the session is up; the list is cleared afterwards so that
        // sent() returns only what the test causes.
        waitFor(() -> standIn.received.contains("SetMap-0"));
        standIn.received.clear();
        return app;
    }

    /** Clicks the views one after another and returns what reached the stand-in. */
    List<String> click(int... ids) {
        for (int id : ids) {
            main.findViewById(id).performClick();
        }
        return sent();
    }

    /** What reached the stand-in since the last call, once a marker sent last has arrived. */
    List<String> sent() {
        // The marker follows everything the test caused over the same connection, and a WebSocket
        // connection keeps its order, so once "end" is recorded all earlier messages are recorded
        // too.
        MainActivity.sendSocketMessage("end");
        waitFor(() -> standIn.received.contains("end"));
        List<String> sent = new ArrayList<>(standIn.received);
        standIn.received.clear();
        // Drops the final entry, the marker.
        return sent.subList(0, sent.size() - 1);
    }

    /** The main screen for a bus, after the start stored the PC's address. */
    static TestApp start(String bus) {
        Context context = RuntimeEnvironment.getApplication();
        // Stored before the activity is built, so its creation already finds the address and the
        // last bus.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("ip", "127.0.0.1").putString("lastbus", bus).commit();
        MainActivity.mapName = "Berlin";
        TestApp app = new TestApp();
        app.controller = Robolectric.buildActivity(MainActivity.class).setup();
        app.main = app.controller.get();
        idle();
        return app;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 8 s and runs the main looper each round, because callbacks
        // posted there only run when it is idled; after the deadline the condition is asserted
        // once more, so a failure reads "timed out".
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void wifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The last argument sets the connected flag, so both it and the detailed state follow
        // connected.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    static int resourceOf(Drawable drawable) {
        // Robolectric records the resource id a drawable was created from, which tests compare
        // with R.drawable ids.
        return shadowOf(drawable).getCreatedFromResId();
    }

    static int imageOf(ImageView view) {
        return resourceOf(view.getDrawable());
    }

    /** A well-formed telegram; pairs of field index and value replace the defaults. */
    static String telegram(Object... changes) {
        // The line splits on an escaped bar because an unescaped | is regex alternation, giving 46
        // fields, indexes 0 to 45. Example: telegram(33, "0") gives the default line with field 33
        // changed from "1" to "0". Each pair must be an Integer followed by a String, or the casts
        // throw.
        String[] fields = ("13|21.5|8|12|45296|0|0|0|0,5|1|42.5|0|0|0|0|0|0|0|0|7|12|2400|1|0|0|3|Hauptbahnhof|+| 3|5"
                + "|0|0|0|1|7.4.1994|0|12?05 FS|Berlin|4711|Zoo|1|0|0|0|0|0").split("\\|");
        for (int i = 0; i < changes.length; i += 2) {
            fields[(Integer) changes[i]] = (String) changes[i + 1];
        }
        return String.join("|", fields);
    }

    /** The options menu as the app builds it now. */
    Menu menu() {
        // RoboMenu gives a menu that the activity's own onCreateOptionsMenu can fill without a
        // real action bar.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    void selectTab(String text) {
        ActionBar bar = main.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // Tabs are matched on their exact text; after selecting one, idle runs the queued work
            // so that the change takes effect, and an unknown text fails the test.
            if (bar.getTabAt(i).getText().equals(text)) {
                bar.selectTab(bar.getTabAt(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no tab " + text);
    }

    /** Ends the blinker threads and the session, so that nothing runs on into the next test. */
    void stop() {
        // The two static flags and the activity's hazardOn are cleared before the activity is torn
        // down, so that the blinker loops can end.
        MainActivity.leftBlinkerOn = false;
        MainActivity.rightBlinkerOn = false;
        main.hazardOn = false;
        controller.pause().stop().destroy();
        idle();
        if (standIn != null) {
            try {
                // Waits up to one second for the server to close.
                standIn.stop(1000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
