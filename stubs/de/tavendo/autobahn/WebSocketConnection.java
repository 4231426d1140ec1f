/*
 * STAND-IN for autobahn's WebSocket client (Android library, not served): connect, send text,
 * disconnect. The work is handed on to okhttp's WebSocket client; the handler is called on
 * okhttp's threads.
 */
package de.tavendo.autobahn;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WebSocketConnection {
    private static final OkHttpClient client = new OkHttpClient();

    private volatile WebSocket socket;
    private volatile boolean connected;

    /** Starts connecting to a ws:// or wss:// address; the handler hears how it goes. */
    public void connect(String uri, final WebSocketHandler handler) throws WebSocketException {
        if (connected) {
            throw new WebSocketException("already connected");
        }
        Request request;
        try {
            request = new Request.Builder().url(uri).build();
        } catch (IllegalArgumentException e) {
            throw new WebSocketException(e.getMessage());
        }
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                connected = true;
                handler.onOpen();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                handler.onTextMessage(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                connected = false;
                handler.onClose(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                int code = connected ? WebSocketHandler.CLOSE_CONNECTION_LOST : WebSocketHandler.CLOSE_CANNOT_CONNECT;
                connected = false;
                handler.onClose(code, String.valueOf(t.getMessage()));
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void sendTextMessage(String payload) {
        if (socket != null) {
            socket.send(payload);
        }
    }

    /** Closes normally; from now on the connection counts as closed. */
    public void disconnect() {
        connected = false;
        if (socket != null) {
            socket.close(1000, null);
        }
    }
}
