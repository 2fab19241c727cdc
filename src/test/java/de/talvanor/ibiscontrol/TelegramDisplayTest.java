/*
 * Drives MainActivity under Robolectric by passing telegrams from TestApp.telegram straight to
 * handleTelegram, with no socket involved. It then checks the text, backgrounds, images, colours
 * and visibility of the views on the selected tab. Each test starts a fresh screen for one bus
 * model and stores it in app, and the @After method stops it so that blinkers and the activity end
 * before the next test. Field numbers in the tests index the pipe-separated telegram, whose
 * defaults are kept in TestApp.telegram; field 33 defaults to "1". The blinker test polls with
 * waitFor because blinking goes on after handleTelegram returns.
 */
package de.talvanor.ibiscontrol;

import static de.talvanor.ibiscontrol.TestApp.imageOf;
import static de.talvanor.ibiscontrol.TestApp.resourceOf;
import static de.talvanor.ibiscontrol.TestApp.telegram;
import static de.talvanor.ibiscontrol.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What each telegram shows on the visible tab. */
@RunWith(RobolectricTestRunner.class)
public class TelegramDisplayTest {

    TestApp app;

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Resource id that the view's background drawable was created from, so it can be compared with
     * R.drawable constants.
     */
    int background(int id) {
        return resourceOf(app.main.findViewById(id).getBackground());
    }

    /**
     * Resource id of the image an ImageView shows, compared the same way.
     */
    int image(int id) {
        return imageOf((ImageView) app.main.findViewById(id));
    }

    int color(int id) {
        return ((TextView) app.main.findViewById(id)).getCurrentTextColor();
    }

    /**
     * Expected colour for a name: "red" maps to the platform's holo_red_dark, "orange" to the
     * app's orange, and any other name, not only "green", to the app's green.
     */
    int color(String name) {
        return app.main.getResources().getColor(name.equals("red") ? android.R.color.holo_red_dark
                : name.equals("orange") ? R.color.orange : R.color.green);
    }

    @Test
    public void ibisModeOneLightsTheDisplaysAndFillsRouteDestinationLineZoneDelayAndDirection() {
        // The display panel starts unlit, before any telegram has arrived.
        app = TestApp.start("D92");
        assertEquals(R.drawable.displaytop_off, background(R.id.disp_route));

        // With all defaults the delay reads "+3.5": the sign from field 27, field 28 " 3" without
        // its space, a point, and field 29 "5".
        app.main.handleTelegram(telegram());
        assertEquals(R.drawable.displaytop, background(R.id.disp_route));
        assertEquals("07", app.text(R.id.disp_route));
        assertEquals("012", app.text(R.id.disp_ziel));
        assertEquals("024", app.text(R.id.disp_linie));
        assertEquals("3", app.text(R.id.disp_zone));
        assertEquals("+3.5", app.text(R.id.delay));
        assertEquals("A", app.text(R.id.richtung));

        // Only fields 19 and 29 change, so the new direction letter comes from field 19 and the
        // empty field 29 blanks the delay.
        app.main.handleTelegram(telegram(19, "12", 29, ""));
        assertEquals("B", app.text(R.id.richtung));
        assertEquals("", app.text(R.id.delay));
    }

    @Test
    public void theOtherIbisModesBlankTheDisplaysAndShowTheirOwnLines() {
        app = TestApp.start("D92");
        // A mode other than "1" switches the display off; in mode "0" the first line shows the
        // stop name from field 26 and the second line stays empty.
        app.main.handleTelegram(telegram(33, "0"));
        assertEquals(R.drawable.displaytop_off, background(R.id.disp_1));
        assertEquals("Hauptbahnhof", app.text(R.id.disp_1));
        assertEquals("", app.text(R.id.disp_2));

        // Mode "9" shows the date from field 34, "7.4.1994", as "07.04.94", together with a time.
        app.main.handleTelegram(telegram(33, "9"));
        assertEquals("07.04.94", app.text(R.id.disp_1));
        assertEquals("12:34", app.text(R.id.disp_2));

        // Mode "8" shows field 39.
        app.main.handleTelegram(telegram(33, "8"));
        assertEquals("Zoo", app.text(R.id.disp_1));
    }

    @Test
    public void anO305HidesTheIbisPanel() {
        // With an O305 both the display line and n1 are GONE, even after a telegram has arrived.
        app = TestApp.start("O305");
        app.main.handleTelegram(telegram());
        assertEquals(View.GONE, app.main.findViewById(R.id.disp_1).getVisibility());
        assertEquals(View.GONE, app.main.findViewById(R.id.n1).getVisibility());
    }

    @Test
    public void theTicketPrinterShowsField36WithColonsAndLightsInModeOne() {
        app = TestApp.start("D92");
        app.selectTab("Ticket printer");
        // Field 36 is "12?05 FS"; the question mark is shown as a colon.
        app.main.handleTelegram(telegram());
        assertEquals("12:05 FS", app.text(R.id.disp_left));
        assertEquals(R.drawable.displaytop, background(R.id.disp_left));

        app.main.handleTelegram(telegram(33, "0"));
        assertEquals(R.drawable.displaytop_off, background(R.id.disp_left));
    }

    @Test
    @Config(qualifiers = "xlarge-land-mdpi")
    public void theTabletsCashTicketPanelShowsField36AndLightsInModeOne() {
        app = TestApp.start("D92");
        app.selectTab("Ticket printer");
        assertTrue(app.main.getFragmentManager().findFragmentByTag("CashTicketTag").isVisible());
        app.main.handleTelegram(telegram());
        assertEquals("12:05 FS", app.text(R.id.disp_left));
        assertEquals(R.drawable.displaytop, background(R.id.disp_left));

        // Mode "2" switches the panel off, just as mode "0" does in the phone layout.
        app.main.handleTelegram(telegram(33, "2"));
        assertEquals(R.drawable.displaytop_off, background(R.id.disp_left));
    }

    @Test
    public void theControlPanelShowsSpeedClockPassengersTemperaturesStopAndLights() {
        app = TestApp.start("D92");
        app.selectTab("Control");
        app.main.handleTelegram(telegram());
        assertEquals("42\nkm/h", app.text(R.id.speedtext));
        assertEquals("12:34", app.text(R.id.time));
        assertEquals("12", app.text(R.id.amountPax));
        assertEquals("21°C | 8°C", app.text(R.id.temp_digit));
        assertEquals("Hauptbahnhof", app.text(R.id.stop_name));
        assertEquals(color("orange"), color(R.id.stop_name));
        TextView stop = (TextView) app.main.findViewById(R.id.stop_name);
        assertTrue((stop.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertEquals(R.drawable.standlicht_ein, image(R.id.standlicht));
        assertEquals(R.drawable.abblendlicht, image(R.id.abblendlicht));
        assertEquals(R.drawable.indoor_light_1, image(R.id.indoor_light));

        // Five fields change at once, so these assertions show the combined result and not which
        // field drives which view.
        app.main.handleTelegram(telegram(5, "1", 26, "", 40, "0", 8, "1,0", 9, "0"));
        assertEquals("Next stop", app.text(R.id.stop_name));
        assertEquals(color("red"), color(R.id.stop_name));
        assertEquals(0, stop.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
        assertEquals(R.drawable.standlicht, image(R.id.standlicht));
        assertEquals(R.drawable.abblendlicht_ein, image(R.id.abblendlicht));
        assertEquals(R.drawable.indoor_light_0, image(R.id.indoor_light));

        // Only field 8 changes, from "1,0" to "2,0", which switches the light image to
        // abblendlicht_fern.
        app.main.handleTelegram(telegram(8, "2,0"));
        assertEquals(R.drawable.abblendlicht_fern, image(R.id.abblendlicht));
    }

    @Test
    public void theDelayIsRedWhenLateOrangeWhenEarlyAndGreenOtherwise() {
        app = TestApp.start("D92");
        app.selectTab("Control");
        // Field 29 keeps its default "5", so these telegrams differ only in the sign and the
        // minutes: +3 is red, -2 is orange and +1 is green.
        app.main.handleTelegram(telegram(27, "+", 28, " 3"));
        assertEquals("+3.5", app.text(R.id.delay));
        assertEquals(color("red"), color(R.id.delay));
        app.main.handleTelegram(telegram(27, "-", 28, " 2"));
        assertEquals(color("orange"), color(R.id.delay));
        app.main.handleTelegram(telegram(27, "+", 28, " 1"));
        assertEquals(color("green"), color(R.id.delay));
        // A minutes field that is not a number shows "Error" in red.
        app.main.handleTelegram(telegram(27, "-", 28, "x"));
        assertEquals("Error", app.text(R.id.delay));
        assertEquals(color("red"), color(R.id.delay));
    }

    @Test
    public void theBlinkersAndTheHazardLightsBlinkUntilTheirFieldsTurnZero() {
        app = TestApp.start("D92");
        app.selectTab("Control");
        // Field 6 drives the left blinker and field 7 the right one; waitFor must see the lit
        // image and then the unlit one, which proves it blinks rather than staying on.
        app.main.handleTelegram(telegram(6, "1"));
        waitFor(() -> image(R.id.blinker_l) == R.drawable.blinker_l_1);
        waitFor(() -> image(R.id.blinker_l) == R.drawable.blinker_l_0);
        assertEquals(R.drawable.blinker_r_0, image(R.id.blinker_r));

        // Setting field 6 to zero puts the left blinker back to its unlit image at once, without
        // waiting.
        app.main.handleTelegram(telegram(6, "0", 7, "1"));
        assertEquals(R.drawable.blinker_l_0, image(R.id.blinker_l));
        waitFor(() -> image(R.id.blinker_r) == R.drawable.blinker_r_1);

        // With both fields set the hazard lights run, lighting both sides together.
        app.main.handleTelegram(telegram(6, "1", 7, "1"));
        waitFor(() -> image(R.id.blinker_l) == R.drawable.blinker_l_1 && image(R.id.blinker_r) == R.drawable.blinker_r_1);
        app.main.handleTelegram(telegram(6, "1", 7, "0"));
        // Turning field 7 off ends the hazard and the right blinker; the same telegram is then
        // sent again, so the assertion sees what handleTelegram draws with those stopped.
        waitFor(() -> !app.main.hazardRunning && !app.main.rightBlinkerRunning);
        app.main.handleTelegram(telegram(6, "1", 7, "0"));
        assertEquals(R.drawable.blinker_r_0, image(R.id.blinker_r));

        app.main.handleTelegram(telegram(6, "0", 7, "0"));
        waitFor(() -> !app.main.hazardRunning && !app.main.leftBlinkerRunning && !app.main.rightBlinkerRunning);
        // Runs whatever the stopped blinkers posted to the main looper before the last telegram,
        // so those updates come before the checks below.
        TestApp.idle();
        app.main.handleTelegram(telegram(6, "0", 7, "0"));
        assertEquals(R.drawable.blinker_l_0, image(R.id.blinker_l));
        assertEquals(R.drawable.blinker_r_0, image(R.id.blinker_r));
    }

    /** Sets the open doors' fields for a bus and returns, per door, 1 open, 0 closed, -1 not visible. */
    int[] doors(String bus, int... openFields) {
        // Changes the static bus name on the running screen instead of restarting it, so the next
        // telegram is shown for this model.
        MainActivity.busName = bus;
        // Builds index/value pairs that set each given field to "1"; every other door field keeps
        // its default "0", so a call also closes the doors opened by the call before.
        Object[] changes = new Object[openFields.length * 2];
        for (int i = 0; i < openFields.length; i++) {
            changes[2 * i] = openFields[i];
            changes[2 * i + 1] = "1";
        }
        app.main.handleTelegram(telegram(changes));
        int[] ids = {R.id.door_1, R.id.door_2, R.id.door_3, R.id.door_4};
        int[] open = {R.drawable.door_1_open, R.drawable.door_2_open, R.drawable.door_3_open, R.drawable.door_4_open};
        int[] state = new int[4];
        for (int i = 0; i < 4; i++) {
            View door = app.main.findViewById(ids[i]);
            // A hidden door gives -1 before its image is looked at; otherwise 1 means the door
            // shows its open drawable.
            state[i] = door.getVisibility() != View.VISIBLE ? -1 : image(ids[i]) == open[i] ? 1 : 0;
        }
        return state;
    }

    @Test
    public void theDoorsFollowTheFieldsOfEachBusModel() {
        app = TestApp.start("D92");
        app.selectTab("Control");
        // For a D92, fields 11 and 12 open doors 1 and 2, door 3 stays closed and door 4 is not
        // shown.
        assertEquals("[1, 1, 0, -1]", java.util.Arrays.toString(doors("D92", 11, 12)));
        assertEquals("[0, 0, 1, 1]", java.util.Arrays.toString(doors("MAN NG272", 13, 17)));
        assertEquals("[1, 1, -1, -1]", java.util.Arrays.toString(doors("O305", 11, 13)));
        assertEquals("[0, 1, 1, -1]", java.util.Arrays.toString(doors("Lions City", 16, 17)));
        assertEquals("[0, 1, -1, -1]", java.util.Arrays.toString(doors("MB O530/520 (2 Türen)", 15)));
        // Field 45, the last field of the telegram, opens door 4 of this model.
        assertEquals("[0, 0, 0, 1]", java.util.Arrays.toString(doors("MB O530 G (4 Türen)", 45)));
        assertEquals("[0, 1, 1, -1]", java.util.Arrays.toString(doors("Solaris Urbino 18", 15, 17)));
    }
}
