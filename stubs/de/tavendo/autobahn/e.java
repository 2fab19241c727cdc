package de.tavendo.autobahn;

/**
 * Stand-in for the WebSocket library's connection handler, under the names its callers use. Each
 * callback runs on the main thread.
 */
public interface e {

    /** The connection is open. */
    void a();

    /** A text message arrived. */
    void a(String payload);

    /** The connection closed, or could not be opened. */
    void a(int code, String reason);
}
