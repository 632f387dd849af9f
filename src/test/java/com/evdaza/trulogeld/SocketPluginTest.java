/*
 * Runs SocketPlugin's open, write, setOptions, shutdownWrite and close against a ServerSocket
 * owned by the test, so both ends are real TCP sockets. Each open is paired with an accept that
 * gives the test the peer's end. Bytes and closes are then checked through that peer, or through
 * the window.Socket.dispatchEvent calls the page is sent.
 */
package com.evdaza.trulogeld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SocketPlugin's socket jobs against a peer on 127.0.0.1. */
public class SocketPluginTest extends AppBridgeTest {
    private ServerSocket server;

    @Before
    public void listen() throws Exception {
        // Port 0 picks a free port, and backlog 1 is enough because each connection is accepted
        // before the next open.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void stopListening() throws Exception {
        server.close();
    }

    @Test
    public void opensWritesReceivesSetsOptionsAndHearsThePeerClose() throws Exception {
        Socket peer = open("s1", "open1");

        // Bytes travel as a JSON array of numbers; 255 arrives at the peer as (byte) 255.
        exec("SocketPlugin", "write", "write1", "[\"s1\",[1,2,255]]");
        await("S01 write1 ");
        byte[] bytes = new byte[3];
        InputStream in = peer.getInputStream();
        // readNBytes waits for all three bytes, so a split delivery still passes.
        assertEquals(3, in.readNBytes(bytes, 0, 3));
        assertArrayEquals(new byte[]{1, 2, (byte) 255}, bytes);

        peer.getOutputStream().write(new byte[]{7, 8});
        // Received data goes out as an event naming the socket key, not through a callback id.
        await("window.Socket.dispatchEvent({\"type\":\"DataReceived\",\"data\":[7,8],\"socketKey\":\"s1\"});");

        // soTimeout 0 keeps reads unbounded, so the read thread survives, and the next write
        // proves the socket still works.
        exec("SocketPlugin", "setOptions", "options1", "[\"s1\",{\"keepAlive\":true,\"soTimeout\":0,\"trafficClass\":16}]");
        await("S01 options1 ");
        exec("SocketPlugin", "write", "write2", "[\"s1\",[9]]");
        await("S01 write2 ");
        assertEquals(9, in.read());

        peer.close();
        // The peer's close ends the read at end of stream, so the close event carries no error.
        await("window.Socket.dispatchEvent({\"type\":\"Close\",\"hasError\":false,\"socketKey\":\"s1\"});");
        exec("SocketPlugin", "write", "write3", "[\"s1\",[1]]");
        // After the close, the key no longer reaches a connected socket, so the write fails with
        // that text.
        assertTrue(await("F09 write3 ").contains("Socket isn't connected."));
    }

    @Test
    public void closeAndShutdownWriteActOnTheSocketAndAPeerResetIsAnError() throws Exception {
        Socket peer = open("s2", "open1");

        exec("SocketPlugin", "shutdownWrite", "shutdown1", "[\"s2\"]");
        await("S01 shutdown1 ");
        // After shutdownWrite the peer reads end of stream, while the socket itself stays open.
        assertEquals(-1, peer.getInputStream().read());

        exec("SocketPlugin", "close", "close1", "[\"s2\"]");
        await("S01 close1 ");
        // A local close makes read() see a closed socket, so the close has no error and no Error
        // event appears.
        String events = await("{\"type\":\"Close\",\"hasError\":false,\"socketKey\":\"s2\"}");
        assertFalse(events.contains("\"type\":\"Error\""));
        peer.close();

        peer = open("s3", "open2");
        // Linger on with 0 seconds makes the peer's close send a reset. The plugin's read reports
        // it as an Error event, then a close with hasError true.
        peer.setSoLinger(true, 0);
        peer.close();
        await("{\"type\":\"Error\",\"errorMessage\":\"java.net.SocketException: Connection reset");
        await("{\"type\":\"Close\",\"hasError\":true,\"socketKey\":\"s3\"}");
    }

    @Test
    public void failsToOpenWhereNobodyListensAndOnAnUnknownKey() throws Exception {
        int port = server.getLocalPort();
        // Closing the listener frees the port, so the connect is refused.
        server.close();
        exec("SocketPlugin", "open", "open1", "[\"s3\",\"127.0.0.1\"," + port + ",false]");
        // The open callback receives a failure carrying the exception text.
        assertTrue(await("F19 open1 s").contains("java.net.ConnectException"));

        exec("SocketPlugin", "write", "write1", "[\"unknown\",[1]]");
        // An unknown key fails with the same text as a closed socket.
        assertTrue(await("F09 write1 ").contains("Socket isn't connected."));
    }

    /** Opens socketKey to the test's peer and gives back the peer's end. */
    private Socket open(String socketKey, String callbackId) throws Exception {
        exec("SocketPlugin", "open", callbackId, "[\"" + socketKey + "\",\"127.0.0.1\"," + server.getLocalPort() + ",false]");
        // Blocks until the plugin's thread has connected; the open result is awaited after that.
        Socket peer = server.accept();
        await("S01 " + callbackId + " ");
        return peer;
    }
}
