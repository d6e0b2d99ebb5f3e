/*
 * Starts a Tcp2WsServer on a free port, checks that it answers a raw SOCKS5 greeting with no-auth,
 * then stops it and waits until new connections are refused.
 */
package app.syvador.tcp2ws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class Tcp2WsServerTest {

    @Test
    void answersSocks5GreetingUntilStopped() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the probe socket is closed before start() so that
        // the server can bind to it.
        try (var probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        var server = new Tcp2WsServer();
        server.start(port);
        // start() binds on its own thread; wait for the channel before connecting.
        for (var i = 0; i < 100 && server.serverChannel == null; i++) Thread.sleep(50);

        try (var socket = new Socket("127.0.0.1", port)) {
            // A greeting with version 5, one method offered, and method 0 (no authentication).
            socket.getOutputStream().write(new byte[]{5, 1, 0});
            assertArrayEquals(new byte[]{5, 0}, socket.getInputStream().readNBytes(2));
        }

        server.stop();
        var refused = false;
        // Retries for up to 100 × 50 ms, about five seconds, until a connect is refused.
        for (var i = 0; i < 100 && !refused; i++) {
            try (var ignored = new Socket("127.0.0.1", port)) {
                Thread.sleep(50);
            } catch (ConnectException e) {
                refused = true;
            }
        }
        assertTrue(refused);
    }
}
