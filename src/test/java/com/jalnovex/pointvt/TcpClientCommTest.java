/*
 * Tests the TCP client component. When a server is listening, send passes the server's first reply
 * line to the callback. When the port is closed or cannot be parsed, the callback gets fail and
 * the host.
 */
package com.jalnovex.pointvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalnovex.pointvt.component.TcpClientComm;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class TcpClientCommTest extends AppHarness {

	@Test
	public void sendGivesTheFirstReplyLineToTheCallback() throws Exception {
		launch("server");
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
				try (Socket socket = server.accept()) {
					// Reads exactly the four bytes of ping, so the reply is written only after the
					// whole request has arrived.
					byte[] request = new byte[4];
					new DataInputStream(socket.getInputStream()).readFully(request);
					// Two lines are written, and the callback must get only the first.
					socket.getOutputStream().write("pong\nmore\n".getBytes());
					return new String(request);
				} catch (Exception e) {
					return e.toString();
				}
			});
			run("tcpClientComm.send('127.0.0.1','" + server.getLocalPort() + "','ping','function.root.got')");
			awaitScript("function\\.root\\.got\\('pong'\\)");
			assertEquals("ping", received.get());
		}
		run("tcpClientComm.stop()");
		// stop clears the shared static socket.
		assertNull(TcpClientComm.socket);
	}

	@Test
	public void sendWithoutAServerCallsBackFail() throws Exception {
		launch("server");
		// Nothing is listening on the port freePort just released, so the connect fails.
		run("tcpClientComm.send('127.0.0.1','" + freePort() + "','ping','function.root.got')");
		awaitScript("function\\.root\\.got\\('fail','127\\.0\\.0\\.1'\\)");
		// A port that is not a number fails the same way.
		run("tcpClientComm.send('127.0.0.1','no port','ping','function.root.bad')");
		awaitScript("function\\.root\\.bad\\('fail','127\\.0\\.0\\.1'\\)");
	}
}
