package de.tavendo.autobahn;

/**
 * Stand-in for the WebSocket library's exception: thrown when a connection cannot be started.
 */
public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
