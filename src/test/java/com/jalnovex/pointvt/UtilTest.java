/*
 * Calls methods of the util script object and checks their effects through Robolectric shadows, a
 * local HTTP server and the file system. It covers phone formatting, the Wi-Fi address and SSID,
 * image download, folders and files, media scanning, restarting and launching other apps,
 * decryption, isExist, date formatting and DEBUG.
 */
package com.jalnovex.pointvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowWifiInfo;

public class UtilTest extends AppHarness {

	@Test
	public void formatsPhoneNumbersAndReadsTheWifiAddressAndSsid() throws Exception {
		launch("server");
		// Ten digits become the area code in brackets, then groups of three and four digits.
		assertEquals("(212) 555-1234", run("util.printPhone('2125551234')"));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("10.1.2.3"));
		shadowOf(info).setSSID("PointNet");
		shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);
		assertEquals("10.1.2.3", run("util.getAddressIP()"));
		// The SSID comes back inside double quotes.
		assertEquals("\"PointNet\"", run("util.getWiFiSSID()"));
	}

	@Test
	public void downloadImagesWritesEachFileInsideItsFolderThenCallsBack() throws Exception {
		launch("server");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4 by 4 black image gives real PNG bytes to serve.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Requests with id=missing get 404 and no body; -1 as the length means no body is
			// sent.
			boolean missing = exchange.getRequestURI().getQuery().startsWith("id=missing");
			exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : png.size());
			if (!missing) {
				exchange.getResponseBody().write(png.toByteArray());
			}
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img?id=";
			// a missing image is finished too
			String files = run("util.downloadImages('" + url + "1&iname=a.jpg`" + url + "2&iname=../b.jpg`" + url + "missing&iname=c.jpg')");
			File folder = new File(activity.getExternalCacheDir(), "shopimages");
			// The result lists a.jpg and c.jpg, each followed by a backquote, and leaves out
			// ../b.jpg, whose name points outside the folder; c.jpg is listed even though its
			// download fails.
			assertEquals(new File(folder, "a.jpg").getPath() + "`" + new File(folder, "c.jpg").getPath() + "`", files);
			// The callback runs with an empty argument once every download has ended.
			awaitScript("function\\.root\\.finishedDownloadImages\\(''\\)");
			assertTrue(new File(folder, "a.jpg").length() > 0);
			assertFalse(new File(folder, "c.jpg").exists());
			// The 404 left no file behind, and nothing was written next to the folder.
			assertFalse(new File(folder.getParentFile(), "b.jpg").exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void makesDirsWritesFilesAndHandlesMedia() throws Exception {
		launch("server");
		File dir = new File(activity.getFilesDir(), "point/data");
		run("util.makeDir('" + dir + "')");
		assertTrue(dir.isDirectory());
		File file = new File(dir, "note.txt");
		run("util.writeFile('" + file + "','line one\\nline two')");
		// The escaped newline in the script reaches the file as a real newline.
		assertEquals("line one\nline two", new String(Files.readAllBytes(file.toPath())));
		run("util.scanMedia('" + file + "')");
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
		run("util.killMedia()");
		// killMedia stops the background processes of the media provider's package.
		assertEquals("com.android.providers.media", shadowOf(activity.getSystemService(ActivityManager.class)).getBackgroundPackage());
		run("util.removeMediaData()");
		run("util.getRunningProcessList()");
		// These two return nothing; the log shows that they ran and were not refused.
		assertTrue(logged("script util.removeMediaData() -> null"));
		assertTrue(logged("script util.getRunningProcessList() -> null"));
	}

	@Test
	public void restartsAndLaunchesOtherApps() {
		launch("server");
		run("util.restart()");
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// Only these two flags are compared, so other flags may also be set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
		run("util.moveTaskToFront('com.example.other')");
		Intent launch = shadowOf(activity).getNextStartedActivity();
		// The launched class is the package name plus .MainActivity.
		assertEquals("com.example.other.MainActivity", launch.getComponent().getClassName());
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);
	}

	@Test
	public void decryptsAndAnswersIsExistDatesAndDebug() throws Exception {
		launch("server");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		// Encrypts with the same cipher, key and IV that decryptString accepts, so the text must
		// come back unchanged.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes("UTF-8"), "AES"),
				new IvParameterSpec("RandomInitVector".getBytes("UTF-8")));
		String encrypted = Base64.encodeToString(cipher.doFinal("secret?>>".getBytes("UTF-8")), Base64.NO_WRAP);
		// The Base64 text needs a '+' for the replace below to test anything.
		assertTrue(encrypted.contains("+"));
		// a '+' that reached the app as a space is put back
		assertEquals("secret?>>", run("util.decryptString('" + encrypted.replace('+', ' ') + "')"));
		// Input that is not valid ciphertext gives null.
		assertEquals(null, run("util.decryptString('not encrypted')"));

		// Names are matched without regard to case.
		assertEquals("1", run("util.isExist('qrscanner')"));
		assertEquals("1", run("util.isExist('TcpClientComm')"));
		assertEquals("0", run("util.isExist('com.example.other')"));
		// The timestamp is in milliseconds and falls at noon UTC, so the same date comes out in
		// nearly every time zone.
		assertEquals("2023-11-14", run("util.getDateFromTimestamp('1699963200000','yyyy-MM-dd')"));
		assertEquals("false", run("util.DEBUG()"));
	}
}
