/*
 * Covers the app's start and life cycle. It checks the fullscreen window and the page functions
 * that run on resume and pause, and that a missing start page does not stop the app. It also
 * covers handler lookup by type pattern with destroy events when the page is replaced or the
 * activity ends, the exit on screen off, the overlay permission request, and that the TLS setup
 * refuses an untrusted server.
 */
package com.jalnovex.pointvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.fenmevex.moml.component.DefaultUIObjectHandler;
import org.fenmevex.moml.component.QrcodeReaderView;
import org.fenmevex.moml.core.framework.ViewController;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppHarness {

	@Test
	public void startsFullscreenLoadsThePageAndRunsItsResumeAndPauseFunctions() {
		launch("server");
		// The start page's address appears in the log once it loads.
		assertTrue(logged("page loaded: url:https://apps.example/"));
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The page's QR view is registered by the time the page has loaded.
		assertNotNull(QrcodeReaderView.getObject(MainActivity.momlView));
		assertEquals("false", run("util.DEBUG()"));
		// The page's resume function sets the root property resumed; it runs on the main looper,
		// so the test waits for it.
		await(() -> "true".equals(rootProperty("resumed")));
		assertSame(activity, JalnovexApplication.getMainActivity());
		assertSame(activity.getApplication(), JalnovexApplication.getJalnovexApplicationContext());

		// The controller's pause runs onPause, which leads to the page's pause function setting
		// paused.
		controller.pause();
		await(() -> "true".equals(rootProperty("paused")));
	}

	@Test
	public void missingStartPageIsReportedAndTheAppGoesOn() {
		launch("missing");
		assertTrue(logged("xml.fileNotFound"));
		// The missing page is only logged: the activity keeps running and scripts still answer.
		assertFalse(activity.isFinishing());
		assertEquals("false", run("util.DEBUG()"));
	}

	@Test
	public void handlersAreFoundByTypePatternAndGetThePageObjectsEvents() {
		launch("server");
		ViewController viewController = MainActivity.momlView.getViewController();
		List<String> destroyed = new ArrayList<>();
		// Records the id attribute of each object it is told is destroyed.
		DefaultUIObjectHandler handler = new DefaultUIObjectHandler() {
			@Override
			public boolean onDestroy(MOMLUIObject obj) {
				destroyed.add(obj.getAttribute("id"));
				return true;
			}
		};
		viewController.registerHandler("LIST*", new DefaultUIObjectHandler());
		// Before the WINDOW pattern is added, the LIST pattern alone must not match this type.
		assertNull(viewController.findHandler("WINDOW"));
		viewController.registerHandler("WINDOW*", handler);
		assertSame(handler, viewController.findHandler("WINDOW"));
		// The star matches the type itself but not WINDOWS, so the pattern does more than match a
		// plain prefix.
		assertNull(viewController.findHandler("WINDOWS"));
		// onEvent gives null for both names even though onDestroy is overridden, and a null object
		// is accepted.
		assertNull(handler.onEvent(null, "onClick"));
		assertNull(handler.onEvent(null, "ondestroy"));

		// opening the app again replaces the page: its QR window is told, and the new page loads
		activity.loadApplication("https://apps.example/appMgr/point_tcp/applicationInfo.xml");
		// Only the old page's qr object was destroyed, and only once.
		assertEquals(List.of("qr"), destroyed);
		// The new page has its own qr object and QR view.
		assertNotNull(viewController.getObject("qr"));
		assertNotNull(QrcodeReaderView.getObject(MainActivity.momlView));

		controller.pause().stop().destroy();
		// Destroying the activity destroys the new page's qr as well and unregisters the QR view.
		assertEquals(List.of("qr", "qr"), destroyed);
		assertNull(QrcodeReaderView.getObject(MainActivity.momlView));
	}

	@Test
	public void screenOffEndsTheApp() {
		launch("server");
		// Turns System.exit into a SecurityException so the test JVM keeps running; the empty
		// checkPermission lets every other check pass.
		SecurityManager trap = new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		};
		System.setSecurityManager(trap);
		try {
			activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			// The receiver runs on the main looper, so idling it makes the app reach its exit call
			// there, which throws.
			assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idle());
		} finally {
			// Removed in finally so the trap cannot outlive this test.
			System.setSecurityManager(null);
		}
		// The activity was already finishing when exit was called.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void asksForTheOverlayPermission() {
		launch("server");
		activity.onObtainingPermissionOverlayWindow();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
		// The permission screen is opened for the app's own package.
		assertEquals("package:com.jalnovex.pointvt", started.intent.getDataString());
		assertEquals(MainActivity.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE, started.requestCode);
	}

	@Test
	public void sslHandshakeRefusesAServerThatIsNotTrusted() throws Exception {
		File keys = RuntimeEnvironment.getTempDirectory().create("tls").resolve("self.p12").toFile();
		// Runs the JDK's keytool to make a self-signed RSA key pair in a PKCS12 store; exit code 0
		// means the store was written.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "self", "-dname", "CN=127.0.0.1", "-storepass", "secret", "-keystore", keys.getPath()).start().waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, "secret".toCharArray());
		SSLContext server = SSLContext.getInstance("TLS");
		// Only the server side needs a key; null leaves trust and randomness at their defaults.
		server.init(keyManagers.getKeyManagers(), null, null);
		try (ServerSocket listener = server.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Accepts one connection and starts the server's side of the handshake so the client
			// gets a certificate to check; the failure that follows is expected and ignored.
			new Thread(() -> {
				try (SSLSocket peer = (SSLSocket) listener.accept()) {
					peer.startHandshake();
				} catch (IOException ignored) {
				}
			}).start();
			// Called before the default factory is read, so the client socket comes from whatever
			// this call installs.
			JalnovexApplication.handleSSLHandshake();
			SSLSocket client = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
			// The self-signed certificate is not trusted, so the client's handshake fails.
			assertThrows(SSLHandshakeException.class, client::startHandshake);
			client.close();
		}
	}
}
