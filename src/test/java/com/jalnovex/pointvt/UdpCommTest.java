/*
 * Tests the UDP component. Sending a datagram reports true through the callback, and receiving on
 * a port passes each datagram to the callback. A second recvMsg replaces the first receiver, and
 * stop frees the port. A bad port gives false, and a port already in use gives error.
 */
package com.jalnovex.pointvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;

public class UdpCommTest extends AppHarness {

	@Test
	public void sendMsgSendsADatagramAndCallsBackTrue() throws Exception {
		launch("server");
		try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// A lost datagram fails the test after ten seconds instead of blocking it.
			listener.setSoTimeout(10000);
			// Goes through a page function, which calls sent with the outcome.
			run("function.root.sendUdp('" + listener.getLocalPort() + "', 'hi')");
			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			listener.receive(packet);
			assertEquals("hi", new String(packet.getData(), 0, packet.getLength()));
		}
		awaitScript("function\\.root\\.sent\\('true'\\)");
	}

	@Test
	public void recvMsgGivesEachDatagramToTheCallbackAndStopFreesThePort() throws Exception {
		launch("server");
		int[] ports = new int[2];
		// Both ports are picked by binding and then closing, so each is very likely still free.
		try (DatagramSocket first = new DatagramSocket(); DatagramSocket second = new DatagramSocket()) {
			ports[0] = first.getLocalPort();
			ports[1] = second.getLocalPort();
		}
		try (DatagramSocket sender = new DatagramSocket()) {
			for (int i = 0; i < 2; i++) {
				// a second recvMsg replaces the first receiver, on its own port
				run("udpComm.recvMsg('" + ports[i] + "','function.root.got')");
				byte[] data = ("message" + i).getBytes();
				int port = ports[i];
				await(() -> {
					try {
						// Sent again on every poll, since the receiver may not be bound yet and
						// UDP drops datagrams that nobody receives.
						sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
					} catch (Exception e) {
						throw new AssertionError(e);
					}
					return logged("function.root.got('" + new String(data) + "')");
				});
				// the receiver is back in receive() when it is replaced or stopped
				Thread.sleep(200);
			}
		}
		run("udpComm.stop()");
		await(() -> {
			// Binding succeeds only after the stopped receiver has closed its socket.
			try (DatagramSocket rebound = new DatagramSocket(ports[1])) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		// neither the replaced receiver nor the stopped one calls back an error
		Thread.sleep(300);
		// Lets any late callback reach the log before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(logged("function.root.got('error')"));
	}

	@Test
	public void failuresCallBackFalseAndError() throws Exception {
		launch("server");
		// A port that cannot be parsed gives false.
		run("udpComm.sendMsg('127.0.0.1','no port','hi','function.root.sent')");
		awaitScript("function\\.root\\.sent\\('false'\\)");
		try (DatagramSocket taken = new DatagramSocket()) {
			// taken already holds this port, so the receiver cannot bind and calls back error.
			run("udpComm.recvMsg('" + taken.getLocalPort() + "','function.root.got')");
			awaitScript("function\\.root\\.got\\('error'\\)");
		}
	}
}
