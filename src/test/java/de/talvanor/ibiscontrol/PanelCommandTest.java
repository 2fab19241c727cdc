package de.talvanor.ibiscontrol;

import static de.talvanor.ibiscontrol.TestApp.telegram;
import static de.talvanor.ibiscontrol.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** Each panel's keys reach the simulator's plug-in (its stand-in) over a connected session. */
@RunWith(RobolectricTestRunner.class)
public class PanelCommandTest {

    /**
     * The coin views pair position by position with COIN_CODES. For example, cd_11 sends cd_1500,
     * and take_change sends change_take.
     */
    static final int[] COINS = {R.id.cd_11, R.id.cd_12, R.id.cd_21, R.id.cd_13, R.id.cd_22, R.id.cd_14,
            R.id.cd_23, R.id.cd_24, R.id.cd_15, R.id.cd_16, R.id.cd_25, R.id.cd_26, R.id.take_change};
    static final List<String> COIN_CODES = Arrays.asList("cd_1500", "cd_800", "cd_500", "cd_400", "cd_200",
            "cd_150", "cd_100", "cd_050", "cd_030", "cd_015", "cd_010", "cd_005", "change_take");
    /**
     * The first eight codes differ from COIN_CODES, so cd_11 sends cd_800 here, while the last
     * five are the same.
     */
    static final List<String> NG272_EURO_CODES = Arrays.asList("cd_800", "cd_400", "cd_200", "cd_150", "cd_100",
            "cd_040", "cd_050", "cd_020", "cd_030", "cd_015", "cd_010", "cd_005", "change_take");

    TestApp app;

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void theIbisKeypadShowsAndSendsItsKeys() throws Exception {
        app = TestApp.connected("D92");
        // Field 33 set to "1" enables the keypad. Set to "0", as below, it blanks the keypad.
        app.main.handleTelegram(telegram(33, "1"));
        assertEquals(Arrays.asList("IBIS_4", "IBIS_7", "IBIS_date", "IBIS_1", "IBIS_2", "IBIS_3"),
                app.click(R.id.n4, R.id.n7, R.id.date, R.id.n1, R.id.n2, R.id.n3));
        // Six keys are sent but only "47012" is shown. The date key types 0, and the default mode
        // takes five digits, so the 3 is dropped.
        assertEquals("47012", app.text(R.id.disp_2));

        assertEquals(Arrays.asList("IBIS_eingabe", "IBIS_setmode_route"), app.click(R.id.eingabe, R.id.route));
        assertEquals("", app.text(R.id.disp_2));
        // After input, disp_2 is cleared and the route key puts its prompt in disp_1. Line,
        // destination, a digit and delete then leave both displays empty.
        assertEquals("ROUTE               :   ", app.text(R.id.disp_1));
        assertEquals(Arrays.asList("IBIS_setmode_linie", "IBIS_setmode_ziel", "IBIS_5", "IBIS_loeschen"),
                app.click(R.id.linie, R.id.ziel, R.id.n5, R.id.delete));
        assertEquals("", app.text(R.id.disp_1) + app.text(R.id.disp_2));
    }

    @Test
    public void theDigitCapsFollowTheIbisModeAndABlankedKeypadOnlyStepsForwardAndBack() throws Exception {
        app = TestApp.connected("D92");
        app.main.handleTelegram(telegram(33, "1"));
        MainActivity.ibisMode = "2";
        app.click(R.id.n1, R.id.n2, R.id.n3);
        // Mode "2" caps input at two digits, so 1, 2 and 3 show "12". Mode "3" takes three: 1, 2,
        // date and 4 show "120".
        assertEquals("12", app.text(R.id.disp_2));
        app.click(R.id.eingabe);
        MainActivity.ibisMode = "3";
        app.click(R.id.n1, R.id.n2, R.id.date, R.id.n4);
        assertEquals("120", app.text(R.id.disp_2));

        app.main.handleTelegram(telegram(33, "0"));
        // Of eight keys on the blanked keypad, only forward, back and silent forward send
        // anything.
        assertEquals(Arrays.asList("IBIS_vor", "IBIS_rueck", "IBIS_stumm_vor"),
                app.click(R.id.n1, R.id.date, R.id.route, R.id.eingabe, R.id.delete, R.id.vor, R.id.rueck, R.id.vor_stumm));

        // A long click on disp_1 toggles the digit keys while the display itself stays visible.
        app.main.findViewById(R.id.disp_1).performLongClick();
        assertEquals(View.GONE, app.main.findViewById(R.id.n1).getVisibility());
        assertEquals(View.VISIBLE, app.main.findViewById(R.id.disp_1).getVisibility());
        app.main.findViewById(R.id.disp_1).performLongClick();
        assertEquals(View.VISIBLE, app.main.findViewById(R.id.n1).getVisibility());
    }

    @Test
    public void theTicketPrinterSendsItsKeysAndUsesTheHamburgTicketsOnThatMap() throws Exception {
        app = TestApp.connected("D92");
        app.selectTab("Ticket printer");
        int[] keys = {R.id.tp_c, R.id.tp_enter, R.id.tp_fs_norm, R.id.tp_tk_norm, R.id.tp_ks_norm,
                R.id.tp_fs_erm, R.id.tp_fs_ks_erm, R.id.tp_fs_tk_erm};
        // The last three keys send numbered codes instead of their view names.
        assertEquals(Arrays.asList("tp_c", "tp_enter", "tp_fs_norm", "tp_tk_norm", "tp_ks_norm", "tp_3", "tp_4", "tp_5"),
                app.click(keys));

        // Field 37 carries the map name. Leaving the tab and coming back rebuilds the fragment,
        // which then shows the Hamburg labels and sends tp_6 instead of tp_5.
        app.main.handleTelegram(telegram(37, "Hamburg (HHA)"));
        app.selectTab("IBIS");
        app.selectTab("Ticket printer");
        assertEquals(app.main.getString(R.string.tk_erm_Hamburg), app.text(R.id.tp_fs_tk_erm));
        assertEquals(app.main.getString(R.string.ks_norm_Hamburg), app.text(R.id.tp_ks_norm));
        assertEquals(Arrays.asList("tp_6"), app.click(R.id.tp_fs_tk_erm));
    }

    @Test
    public void theTicketPrinterHidesItsControlsForTheListedModels() {
        app = TestApp.start("MAN SD202");
        // The ticket fragment is put in by hand with its tag, and idle runs the commit before its
        // views are checked.
        app.main.getFragmentManager().beginTransaction().replace(R.id.content_frame, new TicketFragment(), "TicketTag").commit();
        TestApp.idle();
        assertEquals(View.INVISIBLE, app.main.findViewById(R.id.tp_fs_norm).getVisibility());
        assertEquals(View.INVISIBLE, app.main.findViewById(R.id.disp_left).getVisibility());
    }

    @Test
    @Config(qualifiers = "xlarge-land-mdpi")
    public void theTabletsCashTicketPanelSendsCoinsAndPrinterKeysRemappedForTheEuroBuses() throws Exception {
        app = TestApp.connected("D92");
        app.selectTab("Ticket printer");
        assertEquals("15 DM", app.text(R.id.cd_11));
        // On the tablet, the coin keys live on the cash-and-ticket panel and send the same codes
        // as on the pay desk.
        assertEquals(COIN_CODES, app.click(COINS));
        assertEquals(Arrays.asList("tp_c", "tp_enter", "tp_fs_norm", "tp_tk_norm", "tp_ks_norm", "tp_3", "tp_4", "tp_5"),
                app.click(R.id.fs_c, R.id.fs_enter, R.id.fs_norm, R.id.fs_tk, R.id.fs_ks, R.id.fs_erm, R.id.fs_ks_erm, R.id.fs_tk_erm));

        MainActivity.moneyCurrency = "_euro";
        // With the euro currency, both NG272 and NL202 use the remapped codes.
        MainActivity.busName = "MAN NG272";
        assertEquals(NG272_EURO_CODES, app.click(COINS));
        MainActivity.busName = "MAN NL202";
        assertEquals(NG272_EURO_CODES, app.click(COINS));
    }

    @Test
    public void thePayDeskSendsCoinsAndItsCurrencySwitchRelabelsAndSaves() throws Exception {
        app = TestApp.connected("MAN NG272");
        app.selectTab("Pay desk");
        assertEquals("0.05 DM", app.text(R.id.cd_26));
        assertEquals(COIN_CODES, app.click(COINS));

        ((Switch) app.main.findViewById(R.id.currency)).setChecked(true);
        assertEquals("0.05 €", app.text(R.id.cd_26));
        assertEquals("_euro", PreferenceManager.getDefaultSharedPreferences(app.main).getString("money", null));
        assertEquals(NG272_EURO_CODES, app.click(COINS));
        MainActivity.busName = "MAN NL202";
        assertEquals(NG272_EURO_CODES, app.click(COINS));
    }

    @Test
    public void theRollBandSendsItsKeysWithAGreenFlash() throws Exception {
        app = TestApp.connected("MAN SD200 (Rollband)");
        app.selectTab("Roll band");
        assertEquals(Arrays.asList("rollband_setL1", "rollband_setL2", "rollband_setL3", "rollband_sett",
                        "rollband_up", "rollband_up", "rollband_down", "rollband_down", "rollband_step_up", "rollband_step_down"),
                app.click(R.id.L1, R.id.L2, R.id.L3, R.id.T, R.id.L1up, R.id.L3up, R.id.L1down, R.id.L2down, R.id.Tup, R.id.Tdown));
        ImageView line1 = (ImageView) app.main.findViewById(R.id.L1);
        line1.performClick();
        assertNotNull(line1.getColorFilter());
        // A click sets a colour filter, and the flash ends when a later step clears it, which is
        // why the test polls.
        waitFor(() -> line1.getColorFilter() == null);
    }

    @Test
    public void theControlPanelSendsLightsBlinkersDoorsAndStopBrakeByModel() throws Exception {
        app = TestApp.connected("D92");
        app.selectTab("Control");
        // Ten clicks give eight commands on the D92: door keys 3 and 4 send nothing, and the
        // stop-name view sends the stop brake.
        assertEquals(Arrays.asList("blinker_left", "blinker_right", "standlicht_toggle", "scheinwerfer_toggle",
                        "licht_beide_toggle", "bus_door_0_toggle", "bus_door_1_toggle", "bus_stopbrake"),
                app.click(R.id.blinker_l, R.id.blinker_r, R.id.standlicht, R.id.abblendlicht, R.id.indoor_light,
                        R.id.door_1, R.id.door_2, R.id.door_3, R.id.door_4, R.id.stop_name));
        app.main.findViewById(R.id.abblendlicht).performLongClick();
        // A long click on the low-beam key sends the high-beam toggle instead.
        assertEquals(Arrays.asList("fernlicht_toggle"), app.sent());

        // When field 6 is "1", the left blinker key sends blinker_off, and with field 7 the right
        // one does. Field 9 chooses the lower or upper deck light on this two-door model.
        app.main.handleTelegram(telegram(6, "1", 9, "0"));
        MainActivity.busName = "MB O530/520 (2 Türen)";
        assertEquals(Arrays.asList("blinker_off", "licht_unterdeck_toggle"), app.click(R.id.blinker_l, R.id.indoor_light));
        app.main.handleTelegram(telegram(6, "0", 7, "1", 9, "1"));
        assertEquals(Arrays.asList("blinker_off", "licht_oberdeck_toggle"), app.click(R.id.blinker_r, R.id.indoor_light));

        MainActivity.busName = "Solaris Urbino 18";
        // Of the three door keys, only one sends a command on this model.
        assertEquals(Arrays.asList("bus_door_3_toggle"), app.click(R.id.door_2, R.id.door_3, R.id.door_4));
    }
}
