/*
 * Drives connect and disconnect through the main screen's menu against a RecordingStandIn that
 * records each message it receives and sends a list of telegrams back. Each test fills the shared
 * app and standIn fields, and the @After method stops both. connectShown reads the session state
 * from which of the two menu items is visible. connect clicks and then polls until the menu flips.
 */
package de.talvanor.ibiscontrol;

import static de.talvanor.ibiscontrol.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Connecting to the simulator's plug-in (its stand-in on this machine) from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    TestApp.RecordingStandIn standIn;
    TestApp app;

    @After
    public void stop() throws Exception {
        app.stop();
        if (standIn != null) {
            standIn.stop(1000);
        }
    }

    boolean connectShown() {
        Menu menu = app.menu();
        // The connect and disconnect items must be visible in turn. Because waitFor polls this
        // helper, the check runs on every poll, not only on the final state.
        assertEquals(!menu.findItem(R.id.action_connect).isVisible(), menu.findItem(R.id.action_disconnect).isVisible());
        return menu.findItem(R.id.action_connect).isVisible();
    }

    void connect() {
        shadowOf(app.main).clickMenuItem(R.id.action_connect);
        // The menu flips to disconnect only once the session is up, so later steps can rely on a
        // live connection.
        waitFor(() -> !connectShown());
    }

    @Test
    public void connectSendsTheMapThenPingsAndTheTelegramsFillTheIbisDisplays() throws Exception {
        standIn = new TestApp.RecordingStandIn(50123, Files.readAllLines(Paths.get("stubs/simulator/telegrams.txt")));
        app = TestApp.start("D92");

        TestApp.wifi(false);
        shadowOf(app.main).clickMenuItem(R.id.action_connect);
        Thread.sleep(300);
        assertTrue(standIn.getConnections().isEmpty());

        TestApp.wifi(true);
        connect();
        TextView route = (TextView) app.main.findViewById(R.id.disp_route);
        waitFor(() -> route.getText().toString().equals("07"));
        // The messages must arrive in order: the map request first, then the first ping.
        assertEquals("SetMap-0", standIn.received.get(0));
        assertEquals("ibiscontrol-1", standIn.received.get(1));

        shadowOf(app.main).clickMenuItem(R.id.action_disconnect);
        // The close blanks the IBIS displays.
        waitFor(() -> route.getText().toString().isEmpty() && standIn.getConnections().isEmpty());
        assertTrue(connectShown());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aCloseTheAppDidNotAskForShowsConnectionLostAndConnectingAgainWorks() throws Exception {
        standIn = new TestApp.RecordingStandIn(50123, Files.readAllLines(Paths.get("stubs/simulator/telegrams.txt")));
        app = TestApp.start("D92");
        TestApp.wifi(true);

        connect();
        // The close reason "closed:by:the PC" must turn into the toast "Connection lost: the PC",
        // while the reason "shut down", which has no such prefix, is shown whole.
        standIn.getConnections().iterator().next().close(1000, "closed:by:the PC");
        waitFor(this::connectShown);
        assertEquals("Connection lost: the PC", ShadowToast.getTextOfLatestToast());

        connect();
        standIn.getConnections().iterator().next().close(1000, "shut down");
        waitFor(this::connectShown);
        assertEquals("Connection lost: shut down", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTelegramWithTooFewFieldsEndsTheSessionWithoutReconnectOnResume() throws Exception {
        // A single telegram with only three fields, which the app must reject.
        standIn = new TestApp.RecordingStandIn(50123, Arrays.asList("13|21.5|8"));
        app = TestApp.start("D92");
        TestApp.wifi(true);

        connect();
        waitFor(this::connectShown);
        assertEquals("Please start OMSI and load a map and bus first!", ShadowToast.getTextOfLatestToast());

        // Pause and resume is where a reconnect would start, so no new connection after it shows
        // the session's end cleared the wish to reconnect.
        app.controller.pause().resume();
        Thread.sleep(300);
        TestApp.idle();
        assertTrue(standIn.getConnections().isEmpty());
        assertTrue(connectShown());
    }

    @Test
    public void altPortAndSecondaryConnectionChangeThePortAndStopThePings() throws Exception {
        standIn = new TestApp.RecordingStandIn(8080, Files.readAllLines(Paths.get("stubs/simulator/telegrams.txt")));
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("altPort", true).putBoolean("secondaryConnection", true).commit();
        app = TestApp.start("D92");
        TestApp.wifi(true);

        connect();
        // After 1.2 s, only the map request may have arrived, with no ping after it.
        Thread.sleep(1200);
        assertEquals(Arrays.asList("SetMap-0"), standIn.received);
    }

    @Test
    public void aWrongPluginVersionOrNoLoadedBusEndsTheSession() {
        // There is no server here: telegrams go straight to handleTelegram, and the test checks
        // only the toast and the reconnectWanted flag.
        standIn = null;
        app = TestApp.start("D92");

        app.main.reconnectWanted = true;
        // Field 0 holding "12" must give the old-plugin toast, and an empty field 1 must give the
        // load-map toast. Each must clear reconnectWanted.
        app.main.handleTelegram(TestApp.telegram(0, "12"));
        assertEquals(app.main.getString(R.string.oldplugin), ShadowToast.getTextOfLatestToast());
        assertFalse(app.main.reconnectWanted);

        app.main.reconnectWanted = true;
        app.main.handleTelegram(TestApp.telegram(1, ""));
        assertEquals(app.main.getString(R.string.load_map_and_bus_first), ShadowToast.getTextOfLatestToast());
        assertFalse(app.main.reconnectWanted);
    }
}
