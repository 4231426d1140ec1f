/*
 * STAND-IN for autobahn's WebSocket client (Android library, not served); see WebSocketConnection.
 */
package de.tavendo.autobahn;

/** A connection that could not be started. */
public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
