/*
 * STAND-IN for autobahn's WebSocket client (Android library, not served); see WebSocketConnection.
 */
package de.tavendo.autobahn;

/** What a connection reports; each does nothing unless overridden. */
public class WebSocketHandler {
    /** The connection could not be opened. */
    public static final int CLOSE_CANNOT_CONNECT = 2;
    /** The open connection was lost. */
    public static final int CLOSE_CONNECTION_LOST = 3;

    public void onOpen() {
    }

    public void onTextMessage(String payload) {
    }

    /** The connection ended: the close code and reason the peer gave, or one of the codes above. */
    public void onClose(int code, String reason) {
    }
}
