/*
 * Finds the host on the local network by UDP broadcast and stores its address for MainActivity. If
 * the preference "ip" already holds a value, the screen forwards to MainActivity at once.
 * Otherwise the scan button runs ScanTask off the main thread. ScanTask broadcasts
 * "IBISCONTROL_WHERE" on port 50124, waits for a datagram reading "IBISCONTROL_HERE" and takes the
 * sender's address. On success the address is saved under "ip" and shown in green; on any error a
 * not-found message is shown in red. In both cases the continue button replaces the scan button.
 */
package de.talvanor.ibiscontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPBroadcastScreen extends Activity {
    Button scanButton;
    Button continueButton;
    /**
     * The socket binds the same port it sends to, so the reply must also be addressed to 50124.
     */
    int localPort = 50124;
    int remotePort = 50124;
    InetAddress broadcastAddress;
    Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_udpscreen);

        SharedPreferences sharedPref;


        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String ip = sharedPref.getString("ip", "");
        // Any stored address, even one that no longer answers, skips the scan.
        if (!ip.equals("")) {
            Log.d("IBIS", "IP: " + ip);


            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        }


        this.scanButton = (Button) findViewById(R.id.scan);
        this.continueButton = (Button) findViewById(R.id.conti);

        try {
            broadcastAddress = InetAddress.getByName("255.255.255.255");
        } catch (IOException e) {
            e.printStackTrace();
        }

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ScanTask().execute();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Continue opens MainActivity whether or not a host was found.
                Intent mainIntent = new Intent(UDPBroadcastScreen.this, MainActivity.class);
                UDPBroadcastScreen.this.startActivity(mainIntent);
                UDPBroadcastScreen.this.finish();
            }
        });

    }


    private class ScanTask extends AsyncTask<String, Long, String> {
        @Override
        protected String doInBackground(String... strings) {
            return discoverHost(strings);
        }

        @Override
        protected void onPostExecute(String string) {
            showResult(string);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            logProgress(values);
        }


        protected String discoverHost(String... params) {

            DatagramSocket socket = null;
            try {

                Log.d("IBIS", "Starting UDP Broadcast");

                // Binding throws SocketException if the port is already taken, which ends as an
                // "Error:" result.
                socket = new DatagramSocket(localPort);

                socket.setBroadcast(true);
                // The one-second limit applies to each receive call. When it expires, receive
                // throws SocketTimeoutException, an IOException, so the loop ends in the error
                // branch.
                socket.setSoTimeout(1000);
                byte[] sendData = "IBISCONTROL_WHERE".getBytes();


                // Sent to the subnet broadcast address computed from the Wi-Fi DHCP data.
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, getBroadcastAddress(), remotePort);
                socket.send(sendPacket);

                // Datagrams longer than 1024 bytes are cut to the buffer size.
                byte[] recvBuf = new byte[1024];
                // Placeholder only; the loop exits normally just after replacing it with the
                // sender's address.
                InetAddress hostAddress = InetAddress.getLocalHost();
                boolean find = true;

                // Wait for the answer of the PC; a timeout ends in the IOException branch
                while (find) {

                    DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                    socket.receive(receivePacket);

                    // Any other datagram, such as this device's own broadcast if it comes back,
                    // fails the exact match. The loop then waits again with a fresh timeout.
                    String message = new String(receivePacket.getData(), 0, receivePacket.getLength());
                    if (message.equals("IBISCONTROL_HERE")) {
                        hostAddress = receivePacket.getAddress();
                        find = false;
                    }
                }

                socket.close();

                return hostAddress.getHostAddress();
            } catch (SocketException ex) {
                // Both error strings contain "Error", which showResult checks for; an address
                // string never does.
                return "Error:" + ex;
            } catch (IOException ex) {
                return "Error" + ex;
            } finally {
                // Also after a timeout, so that a later scan can bind the port again.
                if (socket != null) {
                    socket.close();
                }
            }
        }

        protected void logProgress(Long... progress) {
            Log.d("MyApp", "Downloaded bytes: " + progress[0]);
        }


        protected void showResult(String result) {
            if (!result.contains("Error")) {
                Log.d("IBIS", "IP: " + result);

                SharedPreferences sharedPref;
                sharedPref = PreferenceManager.getDefaultSharedPreferences(UDPBroadcastScreen.this);
                // The saved address makes the next launch of this screen skip straight to
                // MainActivity.
                sharedPref.edit().putString("ip", result).apply();
                TextView ipText = (TextView) findViewById(R.id.iptext);
                ipText.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                ipText.setText("IP: " + result);
                continueButton.setVisibility(Button.VISIBLE);
                scanButton.setVisibility(Button.GONE);

            } else {
                TextView ipText = (TextView) findViewById(R.id.iptext);
                ipText.setText(getString(R.string.omsi_not_found_udp));
                ipText.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                // The scan button is hidden after a failure too, so a new scan needs this screen
                // to be opened again.
                continueButton.setVisibility(Button.VISIBLE);
                scanButton.setVisibility(Button.GONE);
            }

        }


    }

    InetAddress getBroadcastAddress() throws UnknownHostException {
        WifiManager wifi = (WifiManager) this.appContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }
}
