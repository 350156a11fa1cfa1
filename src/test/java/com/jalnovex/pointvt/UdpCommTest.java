package com.jalnovex.pointvt;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class UdpCommTest extends AppHarness {

	@Test
	public void sendMsgSendsADatagramAndCallsBackTrue() throws Exception {
		launch("server");
		try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			listener.setSoTimeout(10000);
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
		int port;
		try (DatagramSocket probe = new DatagramSocket()) {
			port = probe.getLocalPort();
		}
		run("udpComm.recvMsg('" + port + "','function.root.got')");
		try (DatagramSocket sender = new DatagramSocket()) {
			for (String msg : new String[] {"one", "two"}) {
				byte[] data = msg.getBytes();
				await(() -> {
					try {
						sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
					} catch (Exception e) {
						throw new AssertionError(e);
					}
					return logged("function.root.got('" + msg + "')");
				});
			}
		}
		run("udpComm.stop()");
		await(() -> {
			try (DatagramSocket rebound = new DatagramSocket(port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void failuresCallBackFalseAndError() throws Exception {
		launch("server");
		run("udpComm.sendMsg('127.0.0.1','no port','hi','function.root.sent')");
		awaitScript("function\\.root\\.sent\\('false'\\)");
		try (DatagramSocket taken = new DatagramSocket()) {
			run("udpComm.recvMsg('" + taken.getLocalPort() + "','function.root.got')");
			awaitScript("function\\.root\\.got\\('error'\\)");
		}
	}
}
