/*
 * Tests the USB accessory link. It covers opening a permitted accessory at start, the send,
 * receive and log callbacks, and detaching. It also covers a stream that ends at once, an
 * accessory from another manufacturer, and the permission request. Each test attaches its
 * accessory before launch because the accessory is opened as the activity starts, and it checks
 * the outcome through usbComm scripts or the shared AccessoryControl instance.
 */
package com.jalnovex.pointvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.jalnovex.pointvt.component.AccessoryControl;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's accessory is a named pipe where Robolectric's UsbManager opens it: what the app
 * writes comes back to it, and what the test writes reaches it.
 */
public class UsbCommTest extends AppHarness {
	/**
	 * The accessory that is accepted; OTHER differs in manufacturer and serial and is refused.
	 */
	private static final UsbAccessory POINT = new UsbAccessory("Yooicsoft", "Cont.act_Point", "", "1", "", "1");
	private static final UsbAccessory OTHER = new UsbAccessory("Other", "Cont.act_Point", "", "1", "", "2");

	private UsbManager attach(UsbAccessory accessory, boolean permitted) throws Exception {
		UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		shadowOf(usbManager).setAttachedUsbAccessory(accessory);
		if (permitted) {
			// Without the grant, opening asks for permission instead of connecting.
			shadowOf(usbManager).grantPermission(accessory);
		}
		return usbManager;
	}

	private static Path accessoryPipe() throws Exception {
		Path pipe = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file");
		// mkfifo is a POSIX command; the pipe is made only when the path is not there already.
		if (!pipe.toFile().exists()) {
			assertEquals(0, new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor());
		}
		return pipe;
	}

	private static void deviceSends(Path pipe, String message) throws Exception {
		// Opening a pipe for writing blocks until the app has it open for reading.
		try (FileOutputStream out = new FileOutputStream(pipe.toFile())) {
			out.write(message.getBytes());
		}
	}

	@Test
	public void opensThePermittedAccessoryAtStartAndTalksToIt() throws Exception {
		Path pipe = accessoryPipe();
		attach(POINT, true);
		launch("server");
		try {
			assertEquals("true", run("usbComm.isConnected()"));
			run("usbComm.setRecvFunc('function.root.received')");
			run("usbComm.setLogFunc('function.root.logged')");
			// The pipe echoes what is written, so one send gives sent true, the echo as received,
			// and a log line.
			run("usbComm.sendMsg('ping','function.root.sent')");
			awaitScript("function\\.root\\.sent\\('true'\\)");
			awaitScript("function\\.root\\.received\\('ping'\\)");
			awaitScript("function\\.root\\.logged\\('send data:: ping'\\)");
			deviceSends(pipe, "hello");
			awaitScript("function\\.root\\.received\\('hello'\\)");
		} finally {
			// Detached in finally so the accessory is closed even when an assertion fails.
			activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
			await(() -> !AccessoryControl.getInstance().isConnected());
		}
		assertEquals("false", run("usbComm.isConnected()"));
		run("usbComm.sendMsg('ping','function.root.sent')");
		// After detach, send reports false.
		awaitScript("function\\.root\\.sent\\('false'\\)");
	}

	@Test
	public void anAccessoryWhoseStreamEndsIsClosed() throws Exception {
		// a plain file where the pipe would be: its stream ends at once
		Files.createFile(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file"));
		attach(POINT, true);
		launch("server");
		// Reading hits the end of the stream at once, and that closes the link.
		await(() -> !AccessoryControl.getInstance().isConnected());
	}

	@Test
	public void refusesAnotherAccessoryAndAsksPermissionOnce() throws Exception {
		accessoryPipe();
		attach(OTHER, true);
		launch("server");
		assertEquals("false", run("usbComm.isConnected()"));
		// Opening by hand reports the manufacturer mismatch.
		assertEquals(AccessoryControl.OpenStatus.UNKNOWN_ACCESSORY, AccessoryControl.getInstance().open());
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, OTHER));
		// An attach broadcast for the other accessory is only logged.
		await(() -> logged("ACCESSORY_ATTACHED Other"));
		assertFalse(AccessoryControl.getInstance().isConnected());

		attach(POINT, false);
		// Without permission the first open asks for it; the second gives NO_ACCESSORY instead of
		// asking again.
		assertEquals(AccessoryControl.OpenStatus.REQUESTING_PERMISSION, AccessoryControl.getInstance().open());
		assertEquals(AccessoryControl.OpenStatus.NO_ACCESSORY, AccessoryControl.getInstance().open());

		// A granted permission broadcast opens the accessory.
		activity.sendBroadcast(new Intent(AccessoryControl.ACTION_USB_PERMISSION)
				.putExtra(UsbManager.EXTRA_ACCESSORY, POINT).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		await(() -> AccessoryControl.getInstance().isConnected());
		// Closed by hand because this test sends no detach.
		AccessoryControl.getInstance().close();
	}
}
