package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Stand-in for the WebSocket library's connection. The protocol is handed on to Java-WebSocket;
 * each connect opens a new client and closes the one before, so one instance can connect again.
 * The handler's callbacks are posted to the main thread.
 */
public class WebSocketConnection {

    private volatile WebSocketClient client;

    /** Opens a connection to a ws:// URL and reports to the handler. */
    public void connect(String url, final WebSocketHandler handler) throws WebSocketException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException ex) {
            throw new WebSocketException("invalid WebSocket URL: " + url);
        }
        if (!"ws".equals(uri.getScheme()) || uri.getHost() == null) {
            throw new WebSocketException("invalid WebSocket URL: " + url);
        }
        WebSocketClient previous = client;
        final Handler mainThread = new Handler(Looper.getMainLooper());
        client = new WebSocketClient(uri) {
            // Only the newest connection reports, so a connection replaced by a later connect
            // closes without a word to the handler.
            private void deliver(final Runnable callback) {
                final WebSocketClient from = this;
                mainThread.post(new Runnable() {
                    public void run() {
                        if (from == client) {
                            callback.run();
                        }
                    }
                });
            }

            @Override
            public void onOpen(ServerHandshake handshake) {
                deliver(new Runnable() {
                    public void run() {
                        handler.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                deliver(new Runnable() {
                    public void run() {
                        handler.onTextMessage(message);
                    }
                });
            }

            @Override
            public void onClose(final int code, final String reason, boolean remote) {
                deliver(new Runnable() {
                    public void run() {
                        handler.onClose(code, reason);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                // Java-WebSocket closes the connection after an error and reports it in onClose.
            }
        };
        if (previous != null) {
            previous.close();
        }
        client.connect();
    }

    /** Closes the connection, if there is one. */
    public void disconnect() {
        if (client != null) {
            client.close();
        }
    }

    /** Whether the connection is open. */
    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    /** Sends a text message. */
    public void sendTextMessage(String payload) {
        client.send(payload);
    }
}
