/*
 * Tests the TCP server component from a plain client socket. start_single keeps one connection
 * open and passes each line with a connection id. start answers one message and then closes.
 * Stopping the component or destroying the activity releases the port.
 */
package com.jalnovex.pointvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalnovex.pointvt.component.TcpComm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

public class TcpCommTest extends AppHarness {

	private static Socket connect(int port) {
		Socket[] socket = new Socket[1];
		// Retries until a connection succeeds, because the server may not be listening yet when
		// the script returns.
		await(() -> {
			try {
				socket[0] = new Socket(InetAddress.getLoopbackAddress(), port);
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		return socket[0];
	}

	private static boolean refused(int port) {
		// A refused connect shows that the server socket is closed.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	@Test
	public void startSingleKeepsTheConnectionALineAtATime() throws Exception {
		launch("server");
		int port = freePort();
		run("tcpComm.start_single('" + port + "','function.root.got')");
		try (Socket client = connect(port)) {
			// On connect, the callback first gets the client address followed by a fixed marker
			// instead of an id.
			awaitScript("function\\.root\\.got\\('127\\.0\\.0\\.1','tcpclientipaddress'\\)");
			OutputStream out = client.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			out.write("hello\n".getBytes());
			// The group captures the connection id that sendMsg needs.
			String id = awaitScript("function\\.root\\.got\\('hello','([^']+)'\\)");
			// The escaped newline in the script ends the line that readLine waits for.
			run("tcpComm.sendMsg('" + id + "','answer\\n')");
			assertEquals("answer", in.readLine());
			out.write("again\n".getBytes());
			// A second line on the same connection comes with the same id.
			awaitScript("function\\.root\\.got\\('again','" + id + "'\\)");
		}
	}

	@Test
	public void startAnswersOneMessageAConnectionThenCloses() throws Exception {
		launch("server");
		int port = freePort();
		run("tcpComm.start('" + port + "','function.root.got')");
		try (Socket client = connect(port)) {
			client.getOutputStream().write("order\n".getBytes());
			String id = awaitScript("function\\.root\\.got\\('order','([^']+)'\\)");
			// No newline is sent; readLine still returns done because the server closes the
			// connection, and the next readLine gives null.
			run("tcpComm.sendMsg('" + id + "','done')");
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			assertEquals("done", in.readLine());
			assertNull(in.readLine());
		}
	}

	@Test
	public void isExistStopAndDestroyCloseTheServer() throws Exception {
		launch("server");
		// isExist answers YES_SINGLE before any server has been started.
		assertEquals("YES_SINGLE", run("tcpComm.isExist()"));
		int port = freePort();
		run("tcpComm.start_single('" + port + "','function.root.got')");
		// Connecting proves the server is listening before it is stopped.
		connect(port).close();
		run("tcpComm.stop()");
		await(() -> refused(port));

		// Binding the same port again works only because stop released it.
		run("tcpComm.start('" + port + "','function.root.got')");
		connect(port).close();
		controller.pause().stop().destroy();
		// Destroying the activity clears the static server socket.
		assertNull(TcpComm.serverSocket);
		await(() -> refused(port));
	}
}
