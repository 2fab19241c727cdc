/*
 * Exercises MainActivity's own behaviour on a running app from TestApp: the bus drawer, tab sets
 * per model and screen, settings, about, night mode, and the timed status upload. settle steps the
 * looper clock and the drawer's scroller by hand, choose clicks a bus in the drawer list, and tabs
 * selects each tab in turn to read its fragment tag. For the upload test, a RecordingControlCentre
 * takes HTTP form posts on port 8880, and JVM proxy properties send the app's requests there.
 * formText renders a received form in a fixed key order.
 */
package de.talvanor.ibiscontrol;

import static de.talvanor.ibiscontrol.TestApp.telegram;
import static de.talvanor.ibiscontrol.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import simulator.ControlCentreStandIn;

/** The main screen's own jobs: bus choice, tabs, settings, about, night mode, status submission. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    TestApp app;

    @After
    public void stop() {
        // Each test sets app, and some restart it, so this stops whichever instance is current.
        app.stop();
    }

    SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    String title() {
        return app.main.getActionBar().getTitle().toString();
    }

    /** Runs the drawer's animation: drawing drives it, and the host draws no frames. */
    void settle() {
        // Sixty steps of 16 ms cover about a second of looper time. computeScroll advances the
        // drawer's scroller on each step, as a drawn frame would.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            app.main.findViewById(R.id.drawer_layout).computeScroll();
        }
    }

    void choose(String bus) {
        ListView list = (ListView) app.main.findViewById(R.id.left_drawer);
        // The list position is the bus's index in the bus_array resource, so the list must show
        // that array in the same order.
        shadowOf(list).performItemClick(Arrays.asList(app.main.getResources().getStringArray(R.array.bus_array)).indexOf(bus));
        settle();
    }

    /** Each tab's text and the tag of the fragment it opens. */
    String tabs() {
        ActionBar bar = app.main.getActionBar();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // Selecting a tab queues a fragment transaction, and idle runs it before the content
            // frame's tag is read. The last tab stays selected afterwards.
            bar.selectTab(bar.getTabAt(i));
            TestApp.idle();
            tabs.add(bar.getTabAt(i).getText() + ":" + app.main.getFragmentManager().findFragmentById(R.id.content_frame).getTag());
        }
        return String.join(", ", tabs);
    }

    String menuTitle(int id) {
        return app.menu().findItem(id).getTitle().toString();
    }

    @Test
    public void choosingABusSavesItRetitlesClosesTheDrawerRebuildsTheTabsAndIsRestored() {
        app = TestApp.start("D92");
        DrawerLayout drawer = (DrawerLayout) app.main.findViewById(R.id.drawer_layout);
        View drawerContainer = app.main.findViewById(R.id.drawer_Linearlayout);
        // The home button opens the drawer, and while it is open the title reads "Select a bus".
        // Closing the drawer brings back the bus title.
        shadowOf(app.main).clickMenuItem(android.R.id.home);
        settle();
        assertTrue(drawer.isDrawerOpen(drawerContainer));
        assertEquals("Select a bus", title());
        drawer.closeDrawer(drawerContainer);
        settle();
        assertEquals("Bus Panel Remote - D92", title());

        shadowOf(app.main).clickMenuItem(android.R.id.home);
        settle();
        choose("MAN SD200 (Rollband)");
        assertFalse(drawer.isDrawerOpen(drawerContainer));
        assertEquals("Bus Panel Remote - MAN SD200 (Rollband)", title());
        assertEquals("MAN SD200 (Rollband)", preferences().getString("lastbus", null));
        assertEquals(5, preferences().getInt("lastbusid", -1));
        assertEquals("IBIS:IbisTag, Roll band:RollbandTag, Pay desk:CashTag, Control:ControlTag", tabs());

        app.stop();
        // Restarting with the saved bus name must give back the title and the four-tab set for
        // that model.
        app = TestApp.start(preferences().getString("lastbus", null));
        assertEquals("Bus Panel Remote - MAN SD200 (Rollband)", title());
        assertEquals(4, app.main.getActionBar().getTabCount());
    }

    @Test
    public void aPhoneShowsTheTicketPrinterForUnlistedModelsAndTheRollBandForItsModels() {
        app = TestApp.start("D92");
        assertEquals("IBIS:IbisTag, Ticket printer:TicketTag, Pay desk:CashTag, Control:ControlTag", tabs());
        choose("MAN SD200");
        // The same phone gives three, four or five tabs, depending only on the chosen model.
        assertEquals("IBIS:IbisTag, Pay desk:CashTag, Control:ControlTag", tabs());
        choose("MAN SD200 (Drucker/Rollband)");
        assertEquals("IBIS:IbisTag, Roll band:RollbandTag, Ticket printer:TicketTag, Pay desk:CashTag, Control:ControlTag", tabs());
    }

    @Test
    @Config(qualifiers = "xlarge-land-hdpi")
    public void aTabletShowsTheCashTicketPanelAndTheRollBandForItsModels() {
        app = TestApp.start("D92");
        assertEquals("IBIS:IbisTag, Ticket printer:CashTicketTag, Control:ControlTag", tabs());
        choose("MAN SD200 (Rollband)");
        assertEquals("IBIS:IbisTag, Roll band:RollbandTag, Ticket printer:CashTicketTag, Control:ControlTag", tabs());
    }

    @Test
    @Config(qualifiers = "xlarge-land-xxhdpi")
    public void anXlargeScreenAtAnotherDensityGetsThePhoneTabs() {
        app = TestApp.start("D92");
        assertEquals("IBIS:IbisTag, Ticket printer:TicketTag, Pay desk:CashTag, Control:ControlTag", tabs());
    }

    @Test
    public void theSettingsOpenOverTheTabStoreWhatTheAppReadsAndBackReturns() {
        app = TestApp.start("D92");
        shadowOf(app.main).clickMenuItem(R.id.action_settings);
        TestApp.idle();
        SettingsFragment settings = (SettingsFragment) app.main.getFragmentManager().findFragmentByTag("SettingsTag");
        assertTrue(settings.isVisible());
        ((EditTextPreference) settings.findPreference("ip")).setText("localhost");
        ((CheckBoxPreference) settings.findPreference("altPort")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("secondaryConnection")).setChecked(true);
        ((EditTextPreference) settings.findPreference("deviceId")).setText("42");
        ((ListPreference) settings.findPreference("money")).setValue("_euro");
        assertTrue(preferences().getBoolean("altPort", false));
        assertEquals("localhost", preferences().getString("ip", null));

        Preference button = settings.findPreference("button");
        // The listener is called directly. The first call has its mail intent recorded, and after
        // checkActivities(true) the same start fails because nothing handles the intent, which
        // sends the second call into the error toast.
        button.getOnPreferenceClickListener().onPreferenceClick(button);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        button.getOnPreferenceClickListener().onPreferenceClick(button);
        assertEquals("Error: No Activity found. Email not send!", ShadowToast.getTextOfLatestToast());

        // Back takes the settings fragment off and leaves the IBIS tab's fragment in the content
        // frame.
        app.main.onBackPressed();
        TestApp.idle();
        assertEquals("IbisTag", app.main.getFragmentManager().findFragmentById(R.id.content_frame).getTag());

        app.stop();
        app = TestApp.start("D92");
        // The values are read again on start into MainActivity's static fields and into deviceId.
        assertEquals("_euro", MainActivity.moneyCurrency);
        assertEquals("42", app.main.deviceId);
        assertTrue(MainActivity.secondaryConnection);
    }

    @Test
    public void aboutShowsTheLegalTextAndTheAppsVersion() {
        app = TestApp.start("D92");
        shadowOf(app.main).clickMenuItem(R.id.action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String info = ((TextView) about.findViewById(R.id.info_text)).getText().toString();
        assertTrue(info, info.contains("Version 1.0"));
        // The raw token VERSIONR must have been replaced in the shown text.
        assertFalse(info.contains("VERSIONR"));
        assertTrue(((TextView) about.findViewById(R.id.legal_text)).getText().toString().startsWith("This app is a remote control"));
    }

    @Test
    public void nightModeDarkensAndDimsThenRestoresTheBackgroundAndBrightness() {
        app = TestApp.start("D92");
        View frame = app.main.findViewById(R.id.content_frame);
        float brightness = app.main.getWindow().getAttributes().screenBrightness;
        shadowOf(app.main).clickMenuItem(R.id.action_nightmode);
        assertEquals(0xFF000000, ((ColorDrawable) frame.getBackground()).getColor());
        // Delta 0 asks for exactly 0.01, and the second toggle must restore the brightness
        // recorded before.
        assertEquals(0.01f, app.main.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals("Day mode", menuTitle(R.id.action_nightmode));

        shadowOf(app.main).clickMenuItem(R.id.action_nightmode);
        assertEquals(R.drawable.background, TestApp.resourceOf(frame.getBackground()));
        assertEquals(brightness, app.main.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals("Night mode", menuTitle(R.id.action_nightmode));
    }

    static class RecordingControlCentre extends ControlCentreStandIn {
        final List<Map<String, String>> forms = new CopyOnWriteArrayList<>();

        RecordingControlCentre() throws Exception {
            super(8880);
            start();
        }

        @Override
        protected void received(String url, Map<String, String> form) {
            assertEquals("http://control.example/api/v1/leitstelle/data/submit", url);
            forms.add(form);
        }
    }

    void telegrams(int count) {
        for (int i = 0; i < count; i++) {
            app.main.handleTelegram(telegram());
        }
    }

    boolean logged(int priority, String message) {
        return ShadowLog.getLogsForTag("IBIS").stream().anyMatch(log -> log.type == priority && log.msg.equals(message));
    }

    @Test
    public void theStatusGoesToTheControlCentreOnThe61stTelegramAndEvery60thAfter() throws Exception {
        RecordingControlCentre centre = new RecordingControlCentre();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "8880");
        try {
            preferences().edit().putString("deviceId", "42").commit();
            app = TestApp.start("D92");
            app.selectTab("Pay desk");
            telegrams(60);
            // Sixty telegrams must send nothing. The pause and idle give any stray post time to
            // arrive before the check.
            Thread.sleep(300);
            TestApp.idle();
            assertTrue(centre.forms.isEmpty());
            // The 61st telegram triggers the post, and the debug log line with status 200 marks
            // its completion.
            telegrams(1);
            waitFor(() -> logged(Log.DEBUG, "Leitstelle: 200"));
            // The form's values come from the default telegram() fields, the stored device id and
            // the bus D92. Its key set is exact, as formText checks.
            assertEquals("{user_id=42, map=Berlin, bus=D92, stopname_id=Hauptbahnhof, destination_id=Zoo, linie=2400, "
                    + "bus_id=4711, delay=+  3.5}", formText(centre.forms.get(0)));

            // With secondaryConnection set, the upload due at the 121st telegram must be skipped,
            // leaving one form.
            MainActivity.secondaryConnection = true;
            telegrams(60);
            Thread.sleep(300);
            assertEquals(1, centre.forms.size());

            MainActivity.secondaryConnection = false;
            centre.stop();
            // The centre is stopped, so the attempt at the 181st telegram fails and must be logged
            // as an error with status 0.
            telegrams(60);
            waitFor(() -> logged(Log.ERROR, "Leitstelle: 0"));
        } finally {
            centre.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    static String formText(Map<String, String> form) {
        List<String> keys = Arrays.asList("user_id", "map", "bus", "stopname_id", "destination_id", "linie", "bus_id", "delay");
        List<String> pairs = new ArrayList<>();
        for (String key : keys) {
            pairs.add(key + "=" + form.get(key));
        }
        // Every expected key is rendered, so a missing key shows as "=null", and the size check
        // catches any extra key.
        assertEquals(keys.size(), form.size());
        return "{" + String.join(", ", pairs) + "}";
    }
}
