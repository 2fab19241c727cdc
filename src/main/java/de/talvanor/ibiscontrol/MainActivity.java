/*
 * Connects to a WebSocket server, splits each pipe-separated telegram it receives into public
 * static fields, and pushes those values into whichever display fragment is currently visible.
 * setupTabs builds the action-bar tabs in an order that depends on isTabletLayout and ModelUtils
 * checks. onTabSelected maps each tab position back to a fragment under a fixed tag, and
 * handleTelegram later finds the fragments by the same tags. The connected, reconnectWanted and
 * disconnectRequested flags are shared by the socket callbacks, lifecycle methods and menu
 * actions: they decide whether onResume reconnects and whether onClose shows a connection-lost
 * toast. A keep-alive thread and the blinker threads poll these flags and post their UI work to
 * the main thread, while a background task periodically posts the current run data as a form.
 */
package de.talvanor.ibiscontrol;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.kevinsawicki.http.HttpRequest;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Implements ActionBar.TabListener so the tabs built in setupTabs report back to onTabSelected and
 * onTabUnselected. Most fields are public static, so the values from the latest telegram can be
 * reached through the class without an activity reference.
 */
public class MainActivity extends android.support.v4.app.FragmentActivity implements ActionBar.TabListener {

    /**
     * Default shared preferences, loaded in onCreate. The keys read there are lastbus, lastbusid,
     * secondaryConnection, deviceId, money and pebble.
     */
    SharedPreferences preferences;


    /**
     * Each of these is overwritten with the raw text of one telegram field on every telegram that
     * passes the version and temperature checks. All of them stay null until the first such
     * telegram arrives.
     */
    public static String omsiVersion;
    public static String outsideTemp;
    public static String secondsOfDay;
    public static String destinationName;
    public static String stopNameAlt;
    public static String lineNumber;
    public static String displayMode;
    public static String routeTag;
    public static String destinationAlt;
    public static String routeCode;
    public static String delaySign;
    public static String delayMinutes;
    public static String delayDecimal;
    public static String stopName;
    public static String ibisMode;
    /**
     * Parsed from telegram field 40 after trimming. It falls back to 0 when that field is not an
     * integer, and a value of 1 underlines the stop name on the control screen.
     */
    public static int brakeAtStop;

    /**
     * Set to the content frame each time toggleNightMode runs, so it stays null until night mode
     * is first toggled.
     */
    public static FrameLayout backgroundFrame;
    /**
     * True from onOpen until onClose, onPause, onDestroy or the disconnect menu item clears it.
     * The keep-alive loop stops on the next check after it becomes false, and onCreateOptionsMenu
     * reads it to choose between the connect and disconnect items.
     */
    Boolean connected = false;
    public static String lightCode;
    public static String interiorLightCode;
    public static float speedKmh;

    public static String busModel;
    /**
     * Starts as "D92" but is replaced in onCreate by the stored "lastbus" preference, and again on
     * each drawer click. It is sent with the form data and chooses the door layout in
     * handleTelegram.
     */
    public static String busName = "D92";

    /**
     * A single static connection shared by every instance of the activity, so the static
     * sendSocketMessage can use it without an activity reference.
     */
    public final static WebSocketConnection webSocket = new WebSocketConnection();
    /**
     * Default map label that is replaced by telegram field 37 and then sent as the "map" form
     * value.
     */
    public static String mapName = "Berlin";

    /**
     * Mirrors telegram field 9: true only when that field is exactly "1". It is set only while the
     * control fragment is visible.
     */
    public static Boolean interiorLightOn = false;


    /**
     * Read from the "deviceId" preference with "0" as the default, and sent as the user_id form
     * value.
     */
    String deviceId;

    // leftBlinker
    public static Boolean leftBlinkerOn = false;
    // rightBlinker
    public static Boolean rightBlinkerOn = false;

    /**
     * Tells onResume whether to reconnect. onOpen and onDestroy set it true; the disconnect item
     * and the error paths in handleTelegram and onTextMessage set it false, so a rejected session
     * is not reopened on resume.
     */
    Boolean reconnectWanted = false;
    /**
     * When true, onClose skips the connection-lost toast. It is set before every deliberate
     * disconnect and in onPause, and reset to false in onOpen.
     */
    Boolean disconnectRequested = false;
    Boolean hazardOn = false;
    /**
     * Set true on each path in handleTelegram and onTextMessage that rejects a telegram and closes
     * the socket.
     */
    Boolean errorFlag = false;

    /**
     * Raw telegram field 5. The control screen colours the stop name red when this field is "1"
     * and orange otherwise.
     */
    public static String stopRequested;

    /**
     * Suffix read from the "money" preference, with "_dm" as the default.
     */
    public static String moneyCurrency = "_dm";

    /**
     * Integer part of telegram field 1, kept as text; passengerCount holds field 3. Both are shown
     * on the control screen.
     */
    String insideTemp = "0";
    String passengerCount = "0";

    /**
     * For each blinker, the phase flag records which image the next tick will show, and the
     * running flag is true while its thread is looping. handleTelegram checks the running flag so
     * it never starts a second thread for the same blinker.
     */
    boolean leftBlinkerPhase = false;
    boolean leftBlinkerRunning = false;
    boolean rightBlinkerPhase = false;
    boolean rightBlinkerRunning = false;
    boolean hazardPhase = false;
    boolean hazardRunning = false;

    /**
     * Holds the raw payload. It is stored before parsing, so it keeps even a telegram that
     * handleTelegram then rejects.
     */
    public static String lastMessage;

    /**
     * Raw copies of telegram fields 11 to 18. The door images in handleTelegram read these states
     * straight from the split array instead.
     */
    public static String telegramField11;
    public static String telegramField12;
    public static String telegramField13;
    public static String telegramField14;
    public static String telegramField15;
    public static String telegramField16;
    public static String telegramField17;
    public static String telegramField18;

    public static String telegramField30;
    public static String telegramField31;
    public static String telegramField32;
    /**
     * Field 34 after handleTelegram zero-pads its first two dot-separated parts. scheduleTimeShort
     * is the same value with the first two characters of the third part removed.
     */
    public static String scheduleTime;
    public static String scheduleTimeShort;
    public static String telegramField35;
    /**
     * Both are built from the seconds-of-day field: clockTime as HH:MM:SS and clockHourMinute as
     * HH:MM.
     */
    public static String clockTime;
    public static String clockHourMinute;

    /**
     * Cached in onCreate so that onWindowFocusChanged can use the same KitKat check before
     * applying the immersive flags.
     */
    int sdkVersion;

    View contentView;
    FrameLayout contentFrame;
    /**
     * Loopback default that connectSocket replaces with the "ip" preference before it builds the
     * URL.
     */
    String ipAddress = "127.0.0.1";
    /**
     * The Handler is created while the activity is being constructed on the main thread, so the
     * Runnables the keep-alive thread posts to it run on that thread.
     */
    Handler uiHandler = new Handler(); //Necessary to update Views from inside a Thread!
    /**
     * Counts handled telegrams between form submissions; handleTelegram resets it to 0 when it
     * passes 59.
     */
    int submitCounter = 0;
    private final Random random = new Random();


    public static String telegramField36;

    /**
     * Sent to the server as "SetMap-" followed by this value as soon as the socket opens.
     */
    public static int mapId;
    public static String busId;
    public static String destinationId;
    /**
     * Index into the bus list, restored from "lastbusid" in onCreate and used to preselect the
     * drawer item.
     */
    public int lastBusId;

    public static String appVersionName;

    /**
     * Window brightness captured when night mode is turned on, and written back when it is turned
     * off.
     */
    public float savedBrightness;


    /**
     * When true, the keep-alive loop only logs instead of pinging, and handleTelegram skips the
     * periodic form submission.
     */
    public static Boolean secondaryConnection;


    public boolean loaded = false;

    /**
     * Title to restore when the drawer closes; onDrawerOpened captures it.
     */
    private String savedTitle;
    private String[] busNames;
    /**
     * Static flag checked by onBackPressed. While it is true, back pops the fragment back stack
     * instead of running the default back behaviour.
     */
    public static boolean subFragmentOpen = false;
    private DrawerLayout drawerLayout;
    private LinearLayout drawerContainer;
    private ListView drawerListView;
    private android.support.v4.app.ActionBarDrawerToggle drawerToggle;


    /**
     * Chooses the prefix text in setTitle. With the value 0 the prefix is the app name.
     */
    private int titleIndex;


    /**
     * Drives both toggleNightMode and the label of the night-mode menu item.
     */
    public boolean nightMode = false;
    UiModeManager uiModeManager;


    /**
     * Builds the full-screen UI, the bus drawer and the tabs, restores the last selected bus and
     * reads the connection preferences. No socket is opened here; a connection starts from the
     * connect menu item or from onResume once reconnectWanted is true.
     */
    @SuppressLint("NewApi")
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Hides the status bar on every API level. The immersive flags below additionally hide the
        // navigation bar on KitKat and later.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        contentView = findViewById(R.id.content_frame);


        sdkVersion = android.os.Build.VERSION.SDK_INT;
        // Immersive sticky mode is only available from KitKat on, hence the version check.
        if (sdkVersion >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // The system clears the fullscreen bit when the user reveals the bars.
                            // The listener re-applies every flag at that moment so the bars hide
                            // again.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
                            }
                        }
                    });
        }


        // Seeds savedTitle so that closing the drawer before it was ever opened still has a title
        // to restore.
        savedTitle = (String) getTitle();
        busNames = getResources().getStringArray(R.array.bus_array);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerContainer = (LinearLayout) findViewById(R.id.drawer_Linearlayout);
        drawerListView = (ListView) findViewById(R.id.left_drawer);
        uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        // The two overrides swap the action bar title. onDrawerOpened saves the current title and
        // shows the select_bus prompt. onDrawerClosed restores the saved title. Both refresh the
        // menu.
        drawerToggle = new android.support.v4.app.ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                // Only restores the saved title while the select_bus prompt is still showing.
                // selectBus calls setTitle and then closeDrawer, so after a pick the new bus title
                // is kept instead of being replaced by the stale savedTitle.
                if (getString(R.string.select_bus).equals(getActionBar().getTitle())) {
                    getActionBar().setTitle(savedTitle);
                }
                invalidateOptionsMenu(); //update
            }

            public void onDrawerOpened(View drawerView) {
                savedTitle = (String) getActionBar().getTitle();
                getActionBar().setTitle(getString(R.string.select_bus));
                invalidateOptionsMenu();
                // Raises the drawer above the content frame so that the fragments inside it do not
                // draw over the open drawer.
                drawerContainer.bringToFront();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        // getActionBar can return null, for example under a theme without an action bar; the
        // NullPointerException is logged and the home button is simply left unset.
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        } catch (NullPointerException e) {
            Crashlytics.log(Log.ERROR, "de.talvanor.ibiscontrol", "setDisplayHomeAsUpEnabled: " + e);
        }

        // List positions are indices into the bus_array resource. selectBus, lastbusid and
        // BusListClickListener all rely on that same order.
        drawerListView.setAdapter(new ArrayAdapter(this, R.layout.drawer_list_item, busNames));
        drawerListView.setOnItemClickListener(new MainActivity.BusListClickListener());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Restores the last chosen bus name and index. Both default to the first configuration,
        // "D92" and 0, when nothing has been stored yet.
        busName = preferences.getString("lastbus", "D92");
        lastBusId = preferences.getInt("lastbusid", 0);
        // Checks the stored item in the list and sets the action-bar title to that bus name. It
        // also closes the drawer, which has no effect if the drawer is already closed.
        selectBus(lastBusId);
        Log.d("IBIS", "Lastbus: " + lastBusId);
        // The Crashlytics calls throw IllegalStateException when the library has not been
        // initialised, so that case is only logged.
        try {
            Crashlytics.setInt("BusId", lastBusId);
            Crashlytics.setString("Bus", busName);
        } catch (IllegalStateException e) {
            Log.i("de.talvanor.ibiscontrol", "Crashlytics not initialized. This is fine as the user probably hasn't agreed. " + e);
        }
        // Builds the tabs after busName is restored, because the tab set depends on the ModelUtils
        // checks.
        setupTabs();

        secondaryConnection = preferences.getBoolean("secondaryConnection", false);
        deviceId = preferences.getString("deviceId", "0");
        moneyCurrency = preferences.getString("money", "_dm");
        Boolean pebbleEnabled = preferences.getBoolean("pebble", false);

        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stores the installed version name in a static field so it can be read without a Context.
        appVersionName = packageInfo.versionName;


    }

    /**
     * Rebuilds the tab bar from scratch. The order used here must match the position switches in
     * onTabSelected exactly, because tabs are identified only by their position.
     */
    public void setupTabs() {
        ActionBar actionBar = getActionBar();
        // All existing tabs are removed first, because this method runs again whenever a new bus
        // is picked in the drawer.
        actionBar.removeAllTabs();
        actionBar.addTab(actionBar.newTab().setText(getString(R.string.display_ibis)).setTabListener(this));

        // Tablet order is IBIS, then an optional Rollband tab, then the ticket printer
        // (CashTicketFragment), and finally control. That gives four tabs when the Rollband check
        // passes and three when it does not.
        if (isTabletLayout(this)) {
            if (ModelUtils.isRollbandModel()) {
                actionBar.addTab(actionBar.newTab().setText(getString(R.string.display_rollband)).setTabListener(this));
            }
            actionBar.addTab(actionBar.newTab().setText(getString(R.string.display_ticketdrucker)).setTabListener(this));

        } else {
            // Phone order is IBIS, then an optional Rollband tab, an optional ticket tab, the pay
            // desk (CashdeskFragment) and control. That gives three to five tabs.
            if (ModelUtils.isRollbandModel()) {
                actionBar.addTab(actionBar.newTab().setText(getString(R.string.display_rollband)).setTabListener(this));
            }
            if (ModelUtils.isUnlistedModel()) {
                actionBar.addTab(actionBar.newTab().setText(getString(R.string.display_ticketdrucker_sp)).setTabListener(this));
            }
            actionBar.addTab(actionBar.newTab().setText(getString(R.string.display_zahltisch_sp)).setTabListener(this));
        }
        // The control tab is always added last, whatever the layout and model checks return.
        actionBar.addTab(actionBar.newTab().setText(getString(R.string.display_control_sp)).setTabListener(this));

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

    }

    /**
     * Opens the WebSocket to the address stored in the "ip" preference. All connection state is
     * changed later, in the handler callbacks, not in this method.
     */
    private void connectSocket() {
        final String url;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ipAddress = preferences.getString("ip", "127.0.0.1");
        if (preferences.getBoolean("altPort", false) == false) {
            url = "ws://" + ipAddress + ":50123";
        } else {
            url = "ws://" + ipAddress + ":8080";
        }

        try {
            webSocket.connect(url, new WebSocketHandler() {

                @Override
                public void onOpen() {
                    Log.d("de.talvanor.ibiscontrol", "Status: Connected to " + url);
                    connected = true;
                    disconnectRequested = false;
                    reconnectWanted = true;
                    // Once the socket opens, the map id is sent first and then the keep-alive
                    // thread starts. Because connected is already true at this point, the
                    // keep-alive loop does not exit immediately.
                    sendSocketMessage("SetMap-" + mapId);
                    startKeepAlive();
                    // Keep the screen on while connected.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    invalidateOptionsMenu();
                }

                @Override
                public void onTextMessage(String payload) {
                    Log.d("de.talvanor.ibiscontrol", "Response: " + payload);
                    try {
                        MainActivity.lastMessage = payload;
                        // Java's split drops trailing empty fields, and handleTelegram indexes
                        // fields up to 40 and sometimes 45. A short or incomplete telegram
                        // therefore throws ArrayIndexOutOfBoundsException, which is caught here
                        // and ends the session without reconnecting.
                        handleTelegram(payload);
                    } catch (java.lang.ArrayIndexOutOfBoundsException e) {
                        showToast("Please start OMSI and load a map and bus first!", Toast.LENGTH_SHORT);
                        Log.d("omsi", "Caught exception: " + e);
                        errorFlag = true;
                        reconnectWanted = false;
                        disconnectRequested = true;
                        webSocket.disconnect();

                    }
                }

                @Override
                public void onClose(int code, String reason) {
                    Log.d("de.talvanor.ibiscontrol", "Connection closed:" + reason);
                    // Blanks the IBIS displays only when that fragment exists and is visible, so
                    // the screen does not keep showing stale data after the connection drops.
                    IbisFragment ibisFragment = (IbisFragment) getFragmentManager().findFragmentByTag("IbisTag");
                    if ((ibisFragment != null) && ibisFragment.isVisible()) {
                        ibisFragment.blankDisplays();
                    }
                    connected = false;
                    invalidateOptionsMenu();

                    // Removes the keep-screen-on flag that onOpen added.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // The toast appears only when the close was not requested. It shows the third
                    // colon-separated part of the reason when there is one: for example, "a:b:c"
                    // shows "c", and otherwise the whole reason is shown.
                    if (disconnectRequested == false) {
                        String[] errorParts = reason.split(":");
                        try {
                            showToast(getString(R.string.connection_lost) + ": " + errorParts[2], Toast.LENGTH_LONG);
                        } catch (java.lang.ArrayIndexOutOfBoundsException e1) {
                            showToast(getString(R.string.connection_lost) + ": " + reason, Toast.LENGTH_LONG);
                        }

                    }
                }
            });
        } catch (WebSocketException e) {
            Log.e("de.talvanor.ibiscontrol", e.toString());
        }
    }

    /**
     * Setting connected to false lets the keep-alive loop end. disconnectRequested is set so that
     * a later onClose does not toast. reconnectWanted is left as it is, so onResume can reconnect.
     */
    public void onPause() {
        super.onPause();
        Log.d("IBIS", "App paused");

        connected = false;
        disconnectRequested = true;

    }

    /**
     * Reconnects only when a session had opened before and was not ended by the user or by a
     * rejected telegram.
     */
    public void onResume() {
        super.onResume();
        Log.d("IBIS", "App resumed");

        if (reconnectWanted) {
            connectSocket();
        }

    }

    /**
     * Marks the close as requested, so onClose stays silent, and leaves reconnectWanted true
     * before disconnecting the shared static socket.
     */
    public void onDestroy() {
        super.onDestroy();
        Log.d("IBIS", "App destroyed");
        connected = false;
        reconnectWanted = true;
        disconnectRequested = true;
        webSocket.disconnect();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Syncing the toggle state on configuration changes (landscape/portrait)
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Marks the list item, sets the title to the bus name at that position and closes the drawer.
     * The position must be a valid index into bus_array.
     */
    private void selectBus(int position) {
        drawerListView.setItemChecked(position, true);
        setTitle((String) drawerListView.getItemAtPosition(position));
        drawerLayout.closeDrawer(drawerContainer);
    }

    /**
     * Prefixes the given title with a tab text chosen by titleIndex. For example, index 0 with
     * title "D92" gives the app name, " - ", then "D92".
     */
    @Override
    public void setTitle(CharSequence title) {
        String tabText;
        switch (titleIndex) {
            case 0:
                tabText = getString(R.string.app_name);
                break;
            case 1:
                tabText = getString(R.string.display_ibis);
                break;
            case 2:
                tabText = getString(R.string.display_zahltisch);
                break;
            case 3:
                tabText = getString(R.string.display_ticketdrucker);
                break;

            case 4:
                tabText = getString(R.string.display_control);
                break;

            default:
                // An index outside 0 to 4 puts this literal text in the title; it is not looked up
                // as a string resource.
                tabText = "@string/app_name";
        }
        getActionBar().setTitle(tabText + " - " + title);
    }

    /**
     * Runs again after each invalidateOptionsMenu call. It shows only one of connect or
     * disconnect, chosen from connected, and labels the night item with the mode that a tap would
     * switch to.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem item = menu.findItem(R.id.action_connect);
        MenuItem itemDisconnect = menu.findItem(R.id.action_disconnect);

        MenuItem itemNight = menu.findItem(R.id.action_nightmode);


        if (connected) {
            item.setVisible(false);
            itemDisconnect.setVisible(true);
        } else {
            itemDisconnect.setVisible(false);
            item.setVisible(true);
        }

        if (nightMode) {
            itemNight.setTitle(R.string.daymode);
        } else itemNight.setTitle(R.string.nightmode);


        return true;
    }

    //Called whenever we call invalidateOptionsMenu()
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        drawerLayout.isDrawerOpen(drawerContainer);
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Replaces the content frame with the fragment for the tab's position under a fixed tag.
     * handleTelegram finds fragments by these same tags, so a fragment added under any other tag
     * receives no updates.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        // When the given tab is selected, show the tab contents in the container

        if (isTabletLayout(this)) {
            //show the appropriate fragments on a large layout default screen layout
            if (ModelUtils.isRollbandModel()) {
                // Tablet with Rollband: positions 0 to 3 map to IBIS, Rollband, CashTicket and
                // Control, matching the four tabs added in setupTabs.
                switch (tab.getPosition()) {
                    case 0:
                        setCrashKey("FragmentId", "IbisTag");
                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, new IbisFragment(), "IbisTag")
                                .commit();
                        break;
                    case 1:
                        setCrashKey("FragmentId", "RollbandTag");
                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, new RollbandFragment(), "RollbandTag")
                                .commit();
                        break;
                    case 2:
                        setCrashKey("FragmentId", "CashTicketTag");
                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, new CashTicketFragment(), "CashTicketTag")
                                .commit();
                        break;
                    case 3:
                        setCrashKey("FragmentId", "ControlTag");
                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, new ControlFragment(), "ControlTag")
                                .commit();
                        break;
                }
            } else {
                // Tablet without Rollband: there are only three tabs, so positions 0 to 2 map to
                // IBIS, CashTicket and Control.
                switch (tab.getPosition()) {
                    case 0:
                        setCrashKey("FragmentId", "IbisTag");

                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, new IbisFragment(), "IbisTag")
                                .commit();
                        break;
                    case 1:
                        setCrashKey("FragmentId", "CashTicketTag");

                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, new CashTicketFragment(), "CashTicketTag")
                                .commit();
                        break;

                    case 2:
                        setCrashKey("FragmentId", "ControlTrag");

                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, new ControlFragment(), "ControlTag")
                                .commit();
                        break;
                }
            }
        } else {
            // Phone where both model checks pass: all five tabs exist, so each position maps to
            // one fragment directly.
            if (ModelUtils.isRollbandModel() && ModelUtils.isUnlistedModel()) {
                switch (tab.getPosition()) {
                    case 0:
                        setCrashKey("FragmentId", "IbisTag");
                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, new IbisFragment(), "IbisTag")
                                .commit();
                        break;
                    case 1:
                        setCrashKey("FragmentId", "RollbandTag");
                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, new RollbandFragment(), "RollbandTag")
                                .commit();
                        break;

                    case 2:
                        setCrashKey("FragmentId", "TicketTag");
                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, new TicketFragment(), "TicketTag")
                                .commit();
                        break;


                    case 3:
                        setCrashKey("FragmentId", "CashTag");
                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, new CashdeskFragment(), "CashTag")
                                .commit();
                        break;


                    case 4:
                        setCrashKey("FragmentId", "ControlTag");
                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, new ControlFragment(), "ControlTag")
                                .commit();
                        break;
                }

            } else {
                // Phone with at most one optional tab: the fragment shown at positions 1 to 3
                // depends on which optional tab setupTabs inserted.
                switch (tab.getPosition()) {
                    case 0:
                        setCrashKey("FragmentId", "IbisTag");
                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, new IbisFragment(), "IbisTag")
                                .commit();
                        break;
                    case 1:
                        // Position 1 is Rollband if that check passes, otherwise Ticket if the
                        // unlisted check passes, and the pay desk when neither does.
                        if (ModelUtils.isRollbandModel()) {
                            setCrashKey("FragmentId", "Rollband");
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.content_frame, new RollbandFragment(), "RollbandTag")
                                    .commit();
                        } else if (ModelUtils.isUnlistedModel()) {
                            setCrashKey("FragmentId", "Ticket");
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.content_frame, new TicketFragment(), "TicketTag")
                                    .commit();
                        } else {
                            setCrashKey("FragmentId", "Cash");
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.content_frame, new CashdeskFragment(), "CashTag")
                                    .commit();
                        }
                        break;
                    case 2:
                        // Position 2 is the pay desk when an optional tab moved it one place to
                        // the right, and Control when no optional tab exists.
                        if (ModelUtils.isUnlistedModel() || ModelUtils.isRollbandModel()) {
                            setCrashKey("FragmentId", "Cash");
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.content_frame, new CashdeskFragment(), "CashTag")
                                    .commit();

                        } else {
                            setCrashKey("FragmentId", "Control");
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.content_frame, new ControlFragment(), "ControlTag")
                                    .commit();
                        }
                        break;
                    case 3:
                        // Position 3 exists only when one optional tab was added, and in that case
                        // it holds Control.
                        if (ModelUtils.isRollbandModel() || ModelUtils.isUnlistedModel()) {
                            setCrashKey("FragmentId", "Control");
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.content_frame, new ControlFragment(), "ControlTag")
                                    .commit();
                        }
                        break;
                }
            }
        }
    }


    /**
     * Clears the views in the content frame before the next tab's fragment is put in.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        contentFrame.removeAllViews();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Returns true only when a Wi-Fi network is present and connected. Other network types, such
     * as mobile data, return false.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi != null && mWifi.isConnected()) {
            return true;
        } else return false;


    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle is asked first, so a tap on the home icon opens or closes the drawer
        // and nothing else.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else {
            // Handle item selection
            switch (item.getItemId()) {

                case R.id.action_settings:

                    Log.d("IBIS2", "Starting Preferences");
                    // Adds the settings fragment only when it is not already showing, which avoids
                    // stacking duplicates. Adding it to the back stack means Back returns to the
                    // previous screen.
                    SettingsFragment fragment = (SettingsFragment) getFragmentManager().findFragmentByTag("SettingsTag");
                    if (fragment != null) {
                        if (!fragment.isVisible()) {
                            setCrashKey("FragmentId", "Settings");
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.content_frame, new SettingsFragment(), "SettingsTag")
                                    .addToBackStack(null)
                                    .commit();
                        }
                    } else {
                        setCrashKey("FragmentId", "Settings");
                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, new SettingsFragment(), "SettingsTag")
                                .addToBackStack(null)
                                .commit();
                    }
                    return (true);

                case R.id.action_connect:
                    // Connecting is attempted only on Wi-Fi; otherwise the request is only logged
                    // and nothing is shown to the user.
                    if (isWifiConnected() == true) {
                        connectSocket();
                    } else {
                        Log.d("de.talvanor.ibiscontrol", "No Internet Connection!");
                    }
                    return (true);
                // Clearing reconnectWanted stops onResume from reopening the session, and
                // disconnectRequested stops onClose from showing the loss toast.
                case R.id.action_disconnect:
                    connected = false;
                    disconnectRequested = true;
                    reconnectWanted = false;
                    webSocket.disconnect();
                    return (true);

                case R.id.action_about:
                    AboutDialog about = new AboutDialog(this);
                    about.setTitle("about this app");
                    about.show();
                    return (true);

                // Unlike the other items, this case breaks and falls through to the superclass
                // call instead of returning true directly.
                case R.id.action_nightmode:
                    toggleNightMode();
                    break;
            }


            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Switches between a black background at 1% window brightness and the normal background at the
     * saved brightness. Each branch calls invalidateOptionsMenu so the menu label follows the new
     * state.
     */
    private void toggleNightMode() {
        if (nightMode) {
            backgroundFrame = (FrameLayout) findViewById(R.id.content_frame);
            backgroundFrame.setBackgroundResource(R.drawable.background);
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = savedBrightness;
            getWindow().setAttributes(layout);
            nightMode = false;
            invalidateOptionsMenu();
        } else {
            backgroundFrame = (FrameLayout) findViewById(R.id.content_frame);
            backgroundFrame.setBackgroundResource(0);
            backgroundFrame.setBackgroundColor(getResources().getColor(android.R.color.black));

            nightMode = true;
            invalidateOptionsMenu();
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            // The current brightness is saved before it is lowered, so leaving night mode restores
            // it. A window that uses the system brightness holds -1 here, and restoring -1 hands
            // control back to the system.
            savedBrightness = layout.screenBrightness;
            layout.screenBrightness = 0.01f;
            getWindow().setAttributes(layout);
        }
    }

    public void showToast(String message, int length) {
        Toast.makeText(this, message, length).show();
    }



    /**
     * Keep-alive thread that pings the server while connected.
     */
    public void startKeepAlive() {
        // Runs while connected is true. Every 500 ms it posts a Runnable that sends
        // "ibiscontrol-1" if the socket is open, so each onOpen starts one loop that ends once
        // connected is cleared.
        new Thread(new Runnable() {
            public void run() {
                while (connected) {
                    try {
                        Thread.sleep(500);
                        uiHandler.post(new Runnable() { //Call this thread via Handler to update UI Elements
                            public void run() {

                                if (webSocket.isConnected()) {
                                    if (secondaryConnection == false) {
                                        webSocket.sendTextMessage("ibiscontrol-1");
                                    } else {
                                        Log.i("IBIS", "Using secondary Connection");
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }


    /**
     * Send a message to the Websocket if it is connected.
     */

    public static void sendSocketMessage(String message) {
        // Messages are dropped without any error when the socket is not open.
        if (webSocket.isConnected()) {
            webSocket.sendTextMessage(message);
            Log.d("de.talvanor.ibiscontrol", "Sending: " + message);
        }
    }

    /**
     * Starts a thread that toggles the left indicator image every 400 ms until leftBlinkerOn turns
     * false, so one full on/off cycle takes 800 ms. The image change runs on the UI thread because
     * views may only be changed there.
     */
    public void startLeftBlinker(final ImageView l) {
        new Thread(new Runnable() {

            public void run() {

                while (leftBlinkerOn == true) { //as long as property is true

                    try {
                        // Setting the running flag inside the loop lets handleTelegram see that a
                        // thread is already active and skip starting another one.
                        leftBlinkerRunning = true;
                        Thread.sleep(400); //blink interval
                        runOnUiThread(new Runnable() {

                            public void run() {
                                if (leftBlinkerPhase == true) {
                                    l.setImageResource(R.drawable.blinker_l_0);
                                    leftBlinkerPhase = false;
                                } else {
                                    l.setImageResource(R.drawable.blinker_l_1);
                                    leftBlinkerPhase = true;
                                }

                            }
                        });

                    } catch (Exception e) {
                    }
                }
                // Cleared only after the loop exits, so a later telegram with the left indicator
                // on can start a new thread.
                leftBlinkerRunning = false;
            }

        }).start();
    }

    /**
     * Same 400 ms cycle as the left blinker, but for the right image. A NullPointerException from
     * a missing view is logged instead of crashing the UI thread.
     */
    public void startRightBlinker(final ImageView r) {
        new Thread(new Runnable() {

            public void run() {

                while (rightBlinkerOn == true) { //as long as property ist true

                    try {
                        rightBlinkerRunning = true;
                        Thread.sleep(400); //blink interval
                        runOnUiThread(new Runnable() {

                            public void run() {
                                try {
                                    if (rightBlinkerPhase == true) {
                                        r.setImageResource(R.drawable.blinker_r_0);
                                        rightBlinkerPhase = false;
                                    } else {
                                        r.setImageResource(R.drawable.blinker_r_1);
                                        rightBlinkerPhase = true;
                                    }
                                } catch (NullPointerException e) {
                                    Log.e("de.talvanor.ibiscontrol", "Blinker Drawable Nullpointerexception, this needs to be fixed.");
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
                rightBlinkerRunning = false;
            }

        }).start();
    }

    /**
     * Looks up both indicator views on every tick instead of holding references, and toggles them
     * together, so both images always show the same phase.
     */
    public void startHazardBlinker() {
        new Thread(new Runnable() {

            public void run() {

                while (hazardOn == true) { //as long as property ist true

                    try {
                        hazardRunning = true;
                        Thread.sleep(400); //blink interval
                        runOnUiThread(new Runnable() {

                            public void run() {
                                try {
                                    final ImageView l = (ImageView) findViewById(R.id.blinker_l);
                                    final ImageView r = (ImageView) findViewById(R.id.blinker_r);
                                    if (hazardPhase == true) {
                                        l.setImageResource(R.drawable.blinker_l_0);
                                        r.setImageResource(R.drawable.blinker_r_0);
                                        hazardPhase = false;
                                    } else {
                                        l.setImageResource(R.drawable.blinker_l_1);
                                        r.setImageResource(R.drawable.blinker_r_1);
                                        hazardPhase = true;
                                    }
                                } catch (NullPointerException e) {
                                    Log.e("de.talvanor.ibiscontrol", "Blinker Drawable Nullpointerexception, this needs to be fixed.");
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
                hazardRunning = false;
            }


        }).start();
    }

    /**
     * Looks up a string resource by its name; returns the name itself if no such resource exists.
     */
    public String getStringByResourceName(String aString) {
        String packName = this.getPackageName();
        int resId = getResources().getIdentifier(aString, "string", packName);
        // getIdentifier returns 0 when no string resource with that name exists in this package.
        if (resId == 0) {
            return aString;
        } else {
            return getString(resId);
        }
    }

    /**
     * Returns the stop name, or the "next_stop" text if no name has been received via IBIS.
     */
    public String pickStopName(String stopName, String simpleName, String epaStationCode) {
        // An empty stopName gives the "next_stop" text; any other value is returned unchanged. For
        // example, "" gives the next_stop string, and "Main St" gives "Main St".
        if (stopName.equals("")) {
            return getStringByResourceName("next_stop");
        } else {
            return stopName;
        }
    }



    /*
    Start parsing the string, split it and assign content to global variables
    Then call the functions to set data.
     */

    public void handleTelegram(String telegram) {
        /**
         * 0.Plugin Version
         * 1.innentemperatur
         * 2.Aussentemperatur
         * 3.Anzahl Fahrgäste
         * 4.sekunden des tages
         * 5.haltestellenwunsch
         * 6.linker blinker
         * 7.rechter blinker
         * 8.Standlicht
         * 9.Innenlicht
         * 10.speed in km/h
         * 11 - 18 Doors (1 = open)
         * 19-22 Ibis
         */
        String[] telegramFields = telegram.split("\\|");
        // Counts and logs every field of the telegram.
        int counter = 0;

        for (String s : telegramFields) {
            Log.d("omsi", counter + ": " + s);
            counter++;
        }

        // Field 0 carries the plugin version. Only the value "13" is accepted.
        omsiVersion = telegramFields[0];
        Log.d("omsi", "Version: " + omsiVersion);

        // Any other version shows the old-plugin toast and ends the session with reconnect turned
        // off, and disconnectRequested set so that onClose does not add a second toast.
        if (!omsiVersion.equals("13")) {
            showToast(getString(R.string.oldplugin), Toast.LENGTH_LONG);
            errorFlag = true;
            reconnectWanted = false;
            disconnectRequested = true;
            webSocket.disconnect();
        } else {
            // Keeps only the integer part, so "21.7" becomes "21". An empty result is treated as
            // no map and bus loaded, and the session ends the same way as for a wrong version.
            insideTemp = telegramFields[1].split("\\.")[0];
            if (insideTemp.equals("")) {
                showToast(getString(R.string.load_map_and_bus_first), Toast.LENGTH_LONG);
                errorFlag = true;
                reconnectWanted = false;
                disconnectRequested = true;
                webSocket.disconnect();
            } else {
                outsideTemp = telegramFields[2];
                passengerCount = telegramFields[3];
                secondsOfDay = telegramFields[4];
                destinationName = telegramFields[19];
                stopNameAlt = telegramFields[20];
                lineNumber = telegramFields[21];
                displayMode = telegramFields[22];
                Log.d("omsi", "Mode: " + displayMode);


                Log.d("omsi", "Tablet: " + isTabletLayout(this));


                routeTag = telegramFields[23];
                destinationAlt = telegramFields[24];
                routeCode = telegramFields[25];
                delaySign = telegramFields[27]; //plus oder minus
                delayMinutes = telegramFields[28];
                delayDecimal = telegramFields[29];

                // Keeps at most the first 20 characters of the stop name; a 25-character name is
                // cut to its first 20, and shorter names stay whole.
                stopName = telegramFields[26].substring(0, Math.min(20, telegramFields[26].length())); //Haltestellenname

                ibisMode = telegramFields[33];


                stopRequested = telegramFields[5];
                // Commas are replaced with dots before storing, so a comma-formatted value such as
                // "0,5" matches the "0.5" and "1.0" checks further down.
                telegramFields[8] = telegramFields[8].replace(',', '.');
                lightCode = telegramFields[8];
                interiorLightCode = telegramFields[9];

                // Fixes the decimal separator to '.' so the speed parses the same on every device
                // locale. For example, "47.9" gives 47.9f.
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                otherSymbols.setDecimalSeparator('.');
                DecimalFormat decimalFormat = new DecimalFormat("0.#");
                decimalFormat.setDecimalFormatSymbols(otherSymbols);

                try {
                    speedKmh = decimalFormat.parse(telegramFields[10]).floatValue();
                } catch (ParseException e) {
                    // -1 marks a speed that could not be parsed.
                    speedKmh = -1;
                    Log.e("IBIS", "Speed ParseException: " + e);
                }
                telegramField11 = telegramFields[11];
                telegramField12 = telegramFields[12];
                telegramField13 = telegramFields[13];
                telegramField14 = telegramFields[14];
                telegramField15 = telegramFields[15];
                telegramField16 = telegramFields[16];
                telegramField17 = telegramFields[17];
                telegramField18 = telegramFields[18];

                telegramField30 = telegramFields[30];
                telegramField31 = telegramFields[31];
                telegramField32 = telegramFields[32];
                scheduleTime = telegramFields[34];
                telegramField35 = telegramFields[35];
                telegramField36 = telegramFields[36];
                mapName = telegramFields[37]; //Map Name
                busId = telegramFields[38];
                destinationId = telegramFields[39];
                try {
                    brakeAtStop = Integer.parseInt(telegramFields[40].trim());
                } catch (NumberFormatException e) {
                    brakeAtStop = 0;
                    Log.e("IBIS", "Bremse_halte NumberFormatException: " + e);
                }
                // A non-numeric seconds field leaves 0 here, so the clock reads 00:00:00.
                int secondsOfDayINT = 0;
                try {
                    secondsOfDayINT = Integer.parseInt(secondsOfDay);
                } catch (NumberFormatException e) {
                }

                // Splits seconds of day into hours, minutes and seconds. For example, 45296 gives
                // 754 minutes and 12 hours, then 34 minutes and 56 seconds, so clockTime is
                // "12:34:56" and clockHourMinute is "12:34".
                int minutes = secondsOfDayINT / 60;
                int hours = minutes / 60;
                minutes -= hours * 60;
                int seconds = secondsOfDayINT - (minutes * 60) - (hours * 60 * 60);

                String mins = String.format("%02d", minutes);

                String hour = String.format("%02d", hours);

                clockTime = hour + ":" + mins + ":" + String.format("%02d", seconds);
                clockHourMinute = hour + ":" + mins;

                if (counter == 5) {
                    try {
                        if (delaySign.equals("-")) {
                            int delayNegative = Integer.parseInt(delayMinutes.trim());
                        } else {
                            Integer delayPositive = Integer.parseInt(delayMinutes.trim());
                        }
                    } catch (java.lang.NumberFormatException e) {
                        Log.i("IBIS", "No IBIS 2 delay information available");
                    }
                }

                // The check runs before the increment, so the first submission happens on the 61st
                // telegram. After the reset to 0 and the increment to 1, every further 60th
                // telegram submits again.
                if (submitCounter > 59) {
                    if (secondaryConnection == false) {
                        new MainActivity.LeitstelleSubmitTask().execute(new String[0]);
                    }
                    submitCounter = 0;
                }
                submitCounter++;


                // Pads the first two dot-separated parts to two digits when they parse below 10,
                // for example "5.3.abcd" becomes "05.03.abcd". Parts that are not numbers are left
                // unchanged.
                String[] scheduleTimeParts = scheduleTime.split("\\.");
                try {
                    if (Integer.parseInt(scheduleTimeParts[0]) < 10) {
                        scheduleTimeParts[0] = "0" + scheduleTimeParts[0];
                    }
                } catch (NumberFormatException e) {
                }
                try {
                    if (Integer.parseInt(scheduleTimeParts[1]) < 10) {
                        scheduleTimeParts[1] = "0" + scheduleTimeParts[1];
                    }
                } catch (NumberFormatException e) {
                }

                // Needs at least three dot-separated parts. With fewer, indexing throws
                // ArrayIndexOutOfBoundsException, which onTextMessage catches and handles by
                // ending the session.
                scheduleTime = scheduleTimeParts[0] + "." + scheduleTimeParts[1] + "." + scheduleTimeParts[2];
                // Drops the first two characters of the third part, so "05.03.abcd" gives the
                // short form "05.03.cd".
                scheduleTimeParts[2] = scheduleTimeParts[2].substring(2);
                scheduleTimeShort = scheduleTimeParts[0] + "." + scheduleTimeParts[1] + "." + scheduleTimeParts[2];

                // Each fragment is updated only when it is found under its tag and is currently
                // visible. Fragments in other tabs are skipped until their tab is selected again.
                IbisFragment fragment = (IbisFragment) getFragmentManager().findFragmentByTag("IbisTag");
                if ((fragment != null) && fragment.isVisible()) {
                    // For this one bus name, the IBIS fragment hides all of its views instead of
                    // showing any display data.
                    if (busName.equals("O305")) {
                        fragment.hideAllViews();
                    } else {
                        // Mode "1" shows the mode-one layout; any other mode clears the display
                        // first. updateDisplays runs either way.
                        if (ibisMode.equals("1")) {
                            fragment.restoreDisplays();
                        } else {
                            fragment.blankDisplays();
                        }

                        try {
                            fragment.updateDisplays();
                        } catch (Resources.NotFoundException e) {
                            showToast("Fatal error in IBIS module!", Toast.LENGTH_SHORT);
                        }
                    }
                }


                // Mirrors the IBIS rule for the ticket fragment: mode "1" shows the top
                // background, and any other mode resets the display before it is updated.
                TicketFragment ticketFragment = (TicketFragment) getFragmentManager().findFragmentByTag("TicketTag");
                if ((ticketFragment != null) && ticketFragment.isVisible()) {
                    if (ibisMode.equals("1")) {
                        ticketFragment.showTopBackground();
                    } else {
                        ticketFragment.resetDisplay();
                    }
                    try {
                        ticketFragment.updateDisplay();
                    } catch (Resources.NotFoundException e) {
                        showToast("Fatal error in Ticket module!", Toast.LENGTH_SHORT);
                    }
                }


                // Same mode rule for the cash-ticket fragment. Only showTime is called afterwards
                // to refresh it.
                CashTicketFragment cashTicketFragment = (CashTicketFragment) getFragmentManager().findFragmentByTag("CashTicketTag");
                if ((cashTicketFragment != null) && cashTicketFragment.isVisible()) {
                    if (ibisMode.equals("1")) {
                        cashTicketFragment.highlightDisplay();
                    } else {
                        cashTicketFragment.clearDisplay();
                    }
                    try {
                        cashTicketFragment.showTime();
                    } catch (Resources.NotFoundException e) {
                        showToast("Fatal error in Ticket module!", Toast.LENGTH_SHORT);
                    }
                }


                // The control views are looked up through the activity with findViewById. This
                // works because the control fragment's layout sits inside the activity's content
                // frame.
                ControlFragment controlFragment = (ControlFragment) getFragmentManager().findFragmentByTag("ControlTag");
                if ((controlFragment != null) && controlFragment.isVisible()) {

                    HoloCircularProgressBar speedometer = (HoloCircularProgressBar) findViewById(R.id.speedgauge);
                    // The gauge shows the speed as a fraction of 120, so 60 km/h fills half of it.
                    speedometer.setProgress(speedKmh / 120);

                    TextView speed = (TextView) findViewById(R.id.speedtext);
                    // The int cast drops the fraction, so 47.9 shows as "47".
                    speed.setText((int) speedKmh + "\nkm/h");
                    ImageView l = (ImageView) findViewById(R.id.blinker_l);
                    ImageView r = (ImageView) findViewById(R.id.blinker_r);
                    // Field 6 is the left indicator and field 7 the right. One side blinks alone
                    // only while the other is not "1". Both "1" means hazard, any other pair ends
                    // it, and both "0" resets both images.
                    if ((telegramFields[6].equals("1")) && (telegramFields[7].equals("0"))) {
                        leftBlinkerOn = true;
                        if (leftBlinkerRunning == false) {
                            startLeftBlinker(l);
                        }
                    } else if (telegramFields[6].equals("0")) {
                        leftBlinkerOn = false;
                        l.setImageResource(R.drawable.blinker_l_0);
                    }

                    if ((telegramFields[7].equals("1")) && (!telegramFields[6].equals("1"))) {
                        rightBlinkerOn = true;
                        if (rightBlinkerRunning == false) {
                            startRightBlinker(r);
                        }
                    } else if (telegramFields[7].equals("0")) {
                        rightBlinkerOn = false;
                        r.setImageResource(R.drawable.blinker_r_0);
                    }
                    if ((telegramFields[7].equals("1")) && (telegramFields[6].equals("1"))) {
                        hazardOn = true;
                        if (hazardRunning == false) {
                            startHazardBlinker();
                        }
                    } else if ((telegramFields[7].equals("0")) && (telegramFields[6].equals("0"))) {
                        r.setImageResource(R.drawable.blinker_r_0);
                        l.setImageResource(R.drawable.blinker_l_0);
                        hazardOn = false;
                    } else {
                        hazardOn = false;
                    }

                    TextView time = (TextView) findViewById(R.id.time);
                    time.setText(clockHourMinute);


                    // Starts at 99, so an unparseable minutes field with a "+" sign still counts
                    // as more than one minute late.
                    Integer delayMinutesValue = 99;

                    TextView delay = (TextView) findViewById(R.id.delay);
                    try {
                        delayMinutesValue = Integer.parseInt(delayMinutes.trim());

                    } catch (java.lang.NumberFormatException e) {
                        Log.d("IBIS", "No IBIS2: " + e);
                    }

                    try {
                        // More than one minute late turns the text red, more than one minute early
                        // turns it orange, and anything else is green. For example, "+" with "3"
                        // is red and "+" with "1" is green. With a "-" sign, a minutes field that
                        // does not parse throws and shows "Error".
                        if (delaySign.equals("+") && delayMinutesValue > 1) {
                            delay.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        } else if (delaySign.equals("-") && (Integer.parseInt(delayMinutes.trim()) > 1)) { //early / negative delay
                            delay.setTextColor(getResources().getColor(R.color.orange));
                        } else {
                            delay.setTextColor(getResources().getColor(R.color.green));
                        }
                        // The delay is shown only when the decimal field is non-empty. For
                        // example, "+", "3" and "5" give "+3.5".
                        if (!delayDecimal.equals("")) {
                            delay.setText(delaySign + delayMinutes.trim() + "." + delayDecimal);
                        } else {
                            delay.setText("");
                        }
                    } catch (java.lang.NumberFormatException e) {
                        delay.setText("Error");
                        delay.setTextColor(getResources().getColor(android.R.color.holo_red_dark));

                    }

                    TextView amountPax = (TextView) findViewById(R.id.amountPax);
                    amountPax.setText(passengerCount);


                    TextView temp_digit = (TextView) findViewById(R.id.temp_digit);
                    temp_digit.setText(insideTemp + "°C | " + outsideTemp + "°C");

                    ImageView light = (ImageView) findViewById(R.id.standlicht);
                    ImageView beam = (ImageView) findViewById(R.id.abblendlicht);
                    ImageView indoor = (ImageView) findViewById(R.id.indoor_light);
                    TextView stopNameView = (TextView) findViewById(R.id.stop_name);
                    // Field 5 equal to "1" colours the stop name red, and brakeAtStop equal to 1
                    // underlines it. The underline flag is added or removed with a bit mask so the
                    // other paint flags are kept.
                    stopNameView.setText(pickStopName(stopName, stopNameAlt, destinationAlt));

                    if (telegramFields[5].equals("1")) {
                        stopNameView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));

                    } else {
                        stopNameView.setTextColor(getResources().getColor(R.color.orange));
                    }

                    Log.d("IBIS", "Bremse halte: " + brakeAtStop);
                    if (brakeAtStop == 1) {
                        stopNameView.setPaintFlags(stopNameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    } else {
                        stopNameView.setPaintFlags(stopNameView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                    }


                    // The lights use fixed codes: "0.5" turns the parking-light image on, and
                    // "1.0" or "2.0" switch the beam image between its two lit states. Any other
                    // code shows the unlit images.
                    if (telegramFields[8].equals("0.5")) {
                        light.setImageResource(R.drawable.standlicht_ein);

                    } else {
                        light.setImageResource(R.drawable.standlicht);
                    }
                    if (lightCode.equals("1.0")) {

                        beam.setImageResource(R.drawable.abblendlicht_ein);
                    } else if (lightCode.equals("2.0")) {
                        beam.setImageResource(R.drawable.abblendlicht_fern);

                    } else {
                        beam.setImageResource(R.drawable.abblendlicht);
                    }
                    if (telegramFields[9].equals("1")) {
                        interiorLightOn = true;
                        indoor.setImageResource(R.drawable.indoor_light_1);

                    } else {
                        indoor.setImageResource(R.drawable.indoor_light_0);
                        interiorLightOn = false;
                    }

                    // Runs just before busModel is read in the door layout below.
                    ModelUtils.chooseModel();

                    // Each bus branch sets which door views take part: VISIBLE shows a view,
                    // INVISIBLE hides it but keeps its space, and GONE collapses it. The branch
                    // then maps its own telegram fields to door images, where "1" means open.
                    if (busModel.equals("MAN SD202")) {
                        final ImageView door1 = (ImageView) findViewById(R.id.door_1);
                        final ImageView door2 = (ImageView) findViewById(R.id.door_2);
                        final ImageView door3 = (ImageView) findViewById(R.id.door_3);
                        final ImageView door4 = (ImageView) findViewById(R.id.door_4);
                        door3.setVisibility(View.VISIBLE);
                        door4.setVisibility(View.GONE);
                        if (telegramFields[11].equals("1")) {
                            door1.setImageResource(R.drawable.door_1_open);
                        } else door1.setImageResource(R.drawable.door_1);
                        if (telegramFields[12].equals("1")) {
                            door2.setImageResource(R.drawable.door_2_open);
                        } else door2.setImageResource(R.drawable.door_2);
                        if (telegramFields[13].equals("1")) {
                            door3.setImageResource(R.drawable.door_3_open);
                        } else door3.setImageResource(R.drawable.door_3);

                    } else if (busModel.equals("MAN NG272")) {
                        final ImageView door1 = (ImageView) findViewById(R.id.door_1);
                        final ImageView door2 = (ImageView) findViewById(R.id.door_2);
                        final ImageView door3 = (ImageView) findViewById(R.id.door_3);
                        final ImageView door4 = (ImageView) findViewById(R.id.door_4);
                        door3.setVisibility(View.VISIBLE);
                        door4.setVisibility(View.VISIBLE);
                        if (telegramFields[11].equals("1")) {
                            door1.setImageResource(R.drawable.door_1_open);
                        } else door1.setImageResource(R.drawable.door_1);
                        if (telegramFields[12].equals("1")) {
                            door2.setImageResource(R.drawable.door_2_open);
                        } else door2.setImageResource(R.drawable.door_2);
                        if (telegramFields[13].equals("1")) {
                            door3.setImageResource(R.drawable.door_3_open);
                        } else door3.setImageResource(R.drawable.door_3);

                        if (telegramFields[17].equals("1")) {
                            door4.setImageResource(R.drawable.door_4_open);
                        } else door4.setImageResource(R.drawable.door_4);

                    } else if (busName.equals("O305")) {
                        final ImageView door1 = (ImageView) findViewById(R.id.door_1);
                        final ImageView door2 = (ImageView) findViewById(R.id.door_2);
                        final ImageView door3 = (ImageView) findViewById(R.id.door_3);
                        final ImageView door4 = (ImageView) findViewById(R.id.door_4);
                        door3.setVisibility(View.INVISIBLE);
                        door4.setVisibility(View.GONE);
                        if (telegramFields[11].equals("1")) {
                            door1.setImageResource(R.drawable.door_1_open);
                        } else door1.setImageResource(R.drawable.door_1);
                        if (telegramFields[13].equals("1")) {
                            door2.setImageResource(R.drawable.door_2_open);
                        } else door2.setImageResource(R.drawable.door_2);
                    } else if (busName.equals("O405")) {
                        final ImageView door1 = (ImageView) findViewById(R.id.door_1);
                        final ImageView door2 = (ImageView) findViewById(R.id.door_2);
                        final ImageView door3 = (ImageView) findViewById(R.id.door_3);
                        final ImageView door4 = (ImageView) findViewById(R.id.door_4);
                        door3.setVisibility(View.INVISIBLE);
                        door4.setVisibility(View.GONE);
                        if (telegramFields[11].equals("1")) {
                            door1.setImageResource(R.drawable.door_1_open);
                        } else door1.setImageResource(R.drawable.door_1);
                        if (telegramFields[13].equals("1")) {
                            door2.setImageResource(R.drawable.door_2_open);
                        } else door2.setImageResource(R.drawable.door_2);
                    } else if (busName.equals("Lions City")) {
                        final ImageView door1 = (ImageView) findViewById(R.id.door_1);
                        final ImageView door2 = (ImageView) findViewById(R.id.door_2);
                        final ImageView door3 = (ImageView) findViewById(R.id.door_3);
                        final ImageView door4 = (ImageView) findViewById(R.id.door_4);
                        door3.setVisibility(View.VISIBLE);
                        door4.setVisibility(View.GONE);
                        if (telegramFields[11].equals("1")) {
                            door1.setImageResource(R.drawable.door_1_open);
                        } else door1.setImageResource(R.drawable.door_1);
                        if (telegramFields[16].equals("1")) {
                            door2.setImageResource(R.drawable.door_2_open);
                        } else door2.setImageResource(R.drawable.door_2);
                        if (telegramFields[17].equals("1")) {
                            door3.setImageResource(R.drawable.door_3_open);
                        } else door3.setImageResource(R.drawable.door_3);
                    } else if (busName.equals("O405")) {
                        final ImageView door1 = (ImageView) findViewById(R.id.door_1);
                        final ImageView door2 = (ImageView) findViewById(R.id.door_2);
                        final ImageView door3 = (ImageView) findViewById(R.id.door_3);
                        final ImageView door4 = (ImageView) findViewById(R.id.door_4);
                        door3.setVisibility(View.INVISIBLE);
                        door4.setVisibility(View.GONE);
                        if (telegramFields[11].equals("1")) {
                            door1.setImageResource(R.drawable.door_1_open);
                        } else door1.setImageResource(R.drawable.door_1);
                        if (telegramFields[13].equals("1")) {
                            door2.setImageResource(R.drawable.door_2_open);
                        } else door2.setImageResource(R.drawable.door_2);
                    } else if (busName.equals("MB O530/520 (2 Türen)")) {
                        final ImageView door1 = (ImageView) findViewById(R.id.door_1);
                        final ImageView door2 = (ImageView) findViewById(R.id.door_2);
                        final ImageView door3 = (ImageView) findViewById(R.id.door_3);
                        final ImageView door4 = (ImageView) findViewById(R.id.door_4);
                        door3.setVisibility(View.GONE);
                        door4.setVisibility(View.GONE);
                        if (telegramFields[11].equals("1")) {
                            door1.setImageResource(R.drawable.door_1_open);
                        } else door1.setImageResource(R.drawable.door_1);
                        if (telegramFields[15].equals("1")) {
                            door2.setImageResource(R.drawable.door_2_open);
                        } else door2.setImageResource(R.drawable.door_2);
                    } else if (busName.equals("MB O530 (G) (3 Türen)")) {
                        final ImageView door1 = (ImageView) findViewById(R.id.door_1);
                        final ImageView door2 = (ImageView) findViewById(R.id.door_2);
                        final ImageView door3 = (ImageView) findViewById(R.id.door_3);
                        final ImageView door4 = (ImageView) findViewById(R.id.door_4);
                        door3.setVisibility(View.VISIBLE);
                        door4.setVisibility(View.GONE);
                        if (telegramFields[11].equals("1")) {
                            door1.setImageResource(R.drawable.door_1_open);
                        } else door1.setImageResource(R.drawable.door_1);
                        if (telegramFields[15].equals("1")) {
                            door2.setImageResource(R.drawable.door_2_open);
                        } else door2.setImageResource(R.drawable.door_2);
                        if (telegramFields[17].equals("1")) {
                            door3.setImageResource(R.drawable.door_3_open);
                        } else door3.setImageResource(R.drawable.door_3);
                    } else if (busName.equals("MB O530 G (4 Türen)")) {
                        final ImageView door1 = (ImageView) findViewById(R.id.door_1);
                        final ImageView door2 = (ImageView) findViewById(R.id.door_2);
                        final ImageView door3 = (ImageView) findViewById(R.id.door_3);
                        final ImageView door4 = (ImageView) findViewById(R.id.door_4);
                        door3.setVisibility(View.VISIBLE);
                        door4.setVisibility(View.VISIBLE);
                        if (telegramFields[11].equals("1")) {
                            door1.setImageResource(R.drawable.door_1_open);
                        } else door1.setImageResource(R.drawable.door_1);
                        if (telegramFields[15].equals("1")) {
                            door2.setImageResource(R.drawable.door_2_open);
                        } else door2.setImageResource(R.drawable.door_2);
                        if (telegramFields[17].equals("1")) {
                            door3.setImageResource(R.drawable.door_3_open);
                        } else door3.setImageResource(R.drawable.door_3);
                        // This four-door branch reads field 45, so it needs a telegram with at
                        // least 46 fields after trailing empty fields are dropped.
                        if (telegramFields[45].equals("1")) {
                            door4.setImageResource(R.drawable.door_4_open);
                        } else door4.setImageResource(R.drawable.door_4);
                    } else if (busName.equals("Solaris Urbino 12")) {
                        final ImageView door1 = (ImageView) findViewById(R.id.door_1);
                        final ImageView door2 = (ImageView) findViewById(R.id.door_2);
                        final ImageView door3 = (ImageView) findViewById(R.id.door_3);
                        final ImageView door4 = (ImageView) findViewById(R.id.door_4);

                        door3.setVisibility(View.GONE);
                        door4.setVisibility(View.GONE);
                        if (telegramFields[11].equals("1")) {
                            door1.setImageResource(R.drawable.door_1_open);
                        } else door1.setImageResource(R.drawable.door_1);
                        if (telegramFields[15].equals("1")) {
                            door2.setImageResource(R.drawable.door_2_open);
                        } else door2.setImageResource(R.drawable.door_2);
                    } else if (busName.equals("Solaris Urbino 18")) {
                        final ImageView door1 = (ImageView) findViewById(R.id.door_1);
                        final ImageView door2 = (ImageView) findViewById(R.id.door_2);
                        final ImageView door3 = (ImageView) findViewById(R.id.door_3);
                        final ImageView door4 = (ImageView) findViewById(R.id.door_4);

                        door3.setVisibility(View.VISIBLE);
                        door4.setVisibility(View.GONE);
                        if (telegramFields[11].equals("1")) {
                            door1.setImageResource(R.drawable.door_1_open);
                        } else door1.setImageResource(R.drawable.door_1);
                        if (telegramFields[15].equals("1")) {
                            door2.setImageResource(R.drawable.door_2_open);
                        } else door2.setImageResource(R.drawable.door_2);
                        if (telegramFields[17].equals("1")) {
                            door3.setImageResource(R.drawable.door_3_open);
                        } else door3.setImageResource(R.drawable.door_3);
                    }
                }
            }
        }
    }

    /**
     * Posts the current run data as a form on a background thread and logs the result on the UI
     * thread. handleTelegram starts one task each time the submit counter passes 59.
     */
    private class LeitstelleSubmitTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return submitLeitstelleData((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Receives the HTTP status code, or 0 when the request failed with
            // HttpRequestException.
            handleSubmitResult((Integer) o);

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onLongProgress((Long[]) values);
        }

        protected void onLongProgress(Long... progress) {
        }

        /**
         * Every value is read from fields at the moment the task runs. A telegram that arrives
         * during the request can therefore mix new and old values in one submission.
         */
        protected Integer submitLeitstelleData(String... params) {
            try {
                Map<String, String> formData = new HashMap<>();
                formData.put("user_id", deviceId);
                formData.put("map", mapName);
                formData.put("bus", busName);
                formData.put("stopname_id", stopName);
                formData.put("destination_id", destinationId);
                formData.put("linie", lineNumber);
                formData.put("bus_id", busId);
                // Joins the sign, minutes and decimal into one delay string. For example, "+", "3"
                // and "5" give "+ 3.5".
                formData.put("delay", delaySign + " " + delayMinutes + "." + delayDecimal);

                // Returns the HTTP status code of the POST, such as 200; the response body is not
                // read.
                return HttpRequest.post("http://control.example/api/v1/leitstelle/data/submit")
                        .form(formData)
                        .code();
            } catch (HttpRequest.HttpRequestException exception) {
                return 0;
            }
        }

        protected void handleSubmitResult(Integer result) {
            // A non-zero code, even an error status, is logged at debug level. Only 0, which
            // stands for a failed request, is logged as an error.
            if (result != 0) {
                Log.d("IBIS", "Leitstelle: " + result);

            } else {
                Log.e("IBIS", "Leitstelle: " + result);
            }
        }

    }


    /**
     * On a drawer pick it updates the title and busName, saves both the index and the name, then
     * rebuilds the tabs so the tab set is worked out again for the new bus.
     */
    private class BusListClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView adapterView, View view, int i, long l) {
            selectBus(i);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            busName = (String) drawerListView.getItemAtPosition(i);
            // Two separate apply calls write the index and the name without blocking the UI
            // thread.
            preferences.edit().putInt("lastbusid", i).apply();
            preferences.edit().putString("lastbus", busName).apply();
            Log.d("IBIS", "Setting lastbus: " + i);
            setupTabs();
        }
    }

    @Override
    public void onBackPressed() {

        // When a sub-fragment is open, Back pops only the fragment back stack and leaves the
        // activity running.
        if (subFragmentOpen == true) {
            closeSubFragment();
        } else {
            super.onBackPressed();

        }
    }

    /**
     * Clears the flag before popping, so the next Back press goes to the default behaviour.
     */
    private void closeSubFragment() {
        subFragmentOpen = false;
        getFragmentManager().popBackStack();
    }

    /**
     * Returns true only for an extra-large screen whose density is medium, high or extra-high. Any
     * other size or density uses the phone tab layout.
     */
    public static boolean isTabletLayout(Context context) {

        // Masks out the screen-size bits from screenLayout so they can be compared with the size
        // constants.
        int layout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean isXLarge = (layout == Configuration.SCREENLAYOUT_SIZE_XLARGE);

        if (isXLarge) {
            DisplayMetrics densityMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(densityMetrics);
            int densityDpi = densityMetrics.densityDpi;
            if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                return true;
            } else if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
                return true;
            } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                return true;
            } else if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                return true;
            } else return false;
        } else return false;
    }

    /**
     * Records a Crashlytics key, logging instead when the library has not been initialised and
     * throws IllegalStateException.
     */
    public void setCrashKey(String key, String value) {
        try {
            Crashlytics.setString(key, value);
        } catch (IllegalStateException e) {
            Log.i("de.talvanor.ibiscontrol", "Crashlytics not initialized. This is fine as the user probably hasn't agreed. " + e);
        }
    }

    /**
     * Re-applies the immersive flags each time the window regains focus, on KitKat or later. For
     * example, the bars hidden again after a dialog such as the about screen closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (sdkVersion >= android.os.Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

}
