/*
 * Runs the PC search on UDPBroadcastScreen with the wifi DHCP info changed so that the broadcast
 * stays on loopback. scan clicks the search button and waits for the continue button, which
 * appears whether or not a PC answered. One test answers from a fake PC thread and checks the
 * stored address and the step to the main screen. The other lets the search fail and checks that
 * the port is free again.
 */
package de.talvanor.ibiscontrol;

import static de.talvanor.ibiscontrol.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The search for the PC. The broadcast address comes out as 127.0.0.1, so nothing leaves this
 * machine. The app's socket holds port 50124 on every local address, so the PC's answer comes
 * from another port, sent to that socket while it waits.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    UDPBroadcastScreen screen;

    @Before
    public void loopbackAsBroadcastAddress() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        // An all-ones netmask leaves no host bits, so the broadcast address is the set address
        // itself.
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // setup() runs the activity through create, start and resume, so its views exist before
        // the clicks.
        screen = Robolectric.buildActivity(UDPBroadcastScreen.class).setup().get();
    }

    TextView scan() {
        screen.findViewById(R.id.scan).performClick();
        final View conti = screen.findViewById(R.id.conti);
        // The continue button appears only when the search has ended, with or without an answer,
        // and the scan button must be gone by then.
        waitFor(() -> conti.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.scan).getVisibility());
        return (TextView) screen.findViewById(R.id.iptext);
    }

    @Test
    public void anAnsweringPcIsStoredAndContinueOpensTheMainScreen() throws Exception {
        // The fake PC sends from a port chosen by the system, because 50124 is held by the app. It
        // repeats every 30 ms, up to 100 times, so that one packet lands while the app's socket is
        // waiting.
        Thread pc = new Thread(() -> {
            byte[] answer = "IBISCONTROL_HERE".getBytes();
            try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                for (int i = 0; i < 100 && !Thread.interrupted(); i++) {
                    socket.send(new DatagramPacket(answer, answer.length, InetAddress.getLoopbackAddress(), 50124));
                    Thread.sleep(30);
                }
            } catch (Exception e) {
                // interrupted once the answer was taken
            }
        });
        pc.start();
        TextView ipText = scan();
        // The interrupt ends the loop, either through the loop check or through sleep throwing,
        // which the empty catch swallows. join then waits until the socket is closed.
        pc.interrupt();
        pc.join();

        assertEquals("IP: 127.0.0.1", ipText.getText().toString());
        assertEquals(screen.getResources().getColor(android.R.color.holo_green_dark), ipText.getCurrentTextColor());
        // The stored address is the sender of the answer.
        assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(screen).getString("ip", null));

        screen.findViewById(R.id.conti).performClick();
        StartTest.next(screen, MainActivity.class);
    }

    @Test
    public void noAnswerShowsNotFoundAndFreesThePortForTheNextSearch() throws Exception {
        // With no sender, scan waits until the app gives up on its own.
        TextView ipText = scan();
        assertEquals(screen.getString(R.string.omsi_not_found_udp), ipText.getText().toString());
        assertEquals(screen.getResources().getColor(android.R.color.holo_red_dark), ipText.getCurrentTextColor());
        // The default "" covers both a missing key and an empty string, so either passes.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(screen).getString("ip", ""));

        // The socket of the failed search was closed: a new one binds the same port.
        new DatagramSocket(50124).close();
    }
}
