package simulator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the control-centre server that takes the app's status submissions, which can't be
 * had here. It accepts the form POST and prints the form. The app posts to a fixed URL, so it
 * reaches this server as its HTTP proxy: the app's JVM gets http.proxyHost and http.proxyPort
 * pointed at it.
 *
 * Usage: ControlCentreStandIn [PORT]   (default 8880)
 */
public class ControlCentreStandIn {

    private final HttpServer server;

    public ControlCentreStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8880;
        new ControlCentreStandIn(port).start();
        System.out.println("control centre on port " + port + "; start the app with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + port);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 405;
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = new LinkedHashMap<>();
            try (InputStream body = exchange.getRequestBody()) {
                for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) {
                        form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            received(exchange.getRequestURI().toString(), form);
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** Prints a submission. */
    protected void received(String url, Map<String, String> form) {
        System.out.println("POST " + url + " " + form);
    }
}
