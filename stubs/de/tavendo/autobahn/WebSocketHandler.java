package de.tavendo.autobahn;

/**
 * Stand-in for the WebSocket library's connection handler. Each callback runs on the main thread.
 */
public interface WebSocketHandler {

    /** The connection is open. */
    void onOpen();

    /** A text message arrived. */
    void onTextMessage(String payload);

    /** The connection closed, or could not be opened. */
    void onClose(int code, String reason);
}
