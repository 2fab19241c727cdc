package simulator;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the bus simulator's plug-in on the PC, which is not rebuilt here. It answers the
 * app's search (IBISCONTROL_WHERE on UDP port 50124) with IBISCONTROL_HERE, serves the WebSocket
 * the app connects to, prints every message it receives, and answers each "ibiscontrol-1" with the
 * next line of a telegram file, the last line again once all are sent.
 *
 * Usage: PluginStandIn TELEGRAM_FILE [WEBSOCKET_PORT]
 */
public class PluginStandIn extends WebSocketServer {

    public static final int DISCOVERY_PORT = 50124;

    private final List<String> telegrams;
    private int next = 0;

    public PluginStandIn(int port, List<String> telegrams) {
        super(new InetSocketAddress(port));
        this.telegrams = telegrams;
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: PluginStandIn TELEGRAM_FILE [WEBSOCKET_PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 50123;
        new PluginStandIn(port, Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)).start();
        System.out.println("WebSocket on port " + port + ", search answered on UDP port " + DISCOVERY_PORT);
        answerSearches();
    }

    /** Answers every IBISCONTROL_WHERE datagram to its sender; runs until the process ends. */
    static void answerSearches() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(DISCOVERY_PORT)) {
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (message.equals("IBISCONTROL_WHERE")) {
                    System.out.println("search from " + packet.getAddress().getHostAddress());
                    byte[] answer = "IBISCONTROL_HERE".getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            }
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("connected: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("received: " + message);
        if (message.equals("ibiscontrol-1") && !telegrams.isEmpty()) {
            conn.send(telegrams.get(nextIndex()));
        }
    }

    private synchronized int nextIndex() {
        int index = Math.min(next, telegrams.size() - 1);
        next++;
        return index;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("closed: " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
    }

    @Override
    public void onStart() {
    }
}
