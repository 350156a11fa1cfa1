/*
 * Drives the page's QR reader in two ways. One test feeds the shadow camera a frame with a drawn
 * code and checks that the page stores the text and a PNG image. It then checks that torch, pause
 * and resume from script, and the activity's own pause and resume, release and reopen the camera.
 * The other test returns scan intents to the activity: a result must run the page's qrcodeResult,
 * and a cancel must show a toast.
 */
package com.jalnovex.pointvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Base64;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraManager;

import java.util.Arrays;

import org.fenmevex.moml.component.MOMLHelper;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class QrcodeReaderTest extends AppHarness {

	/** An NV21 frame of the camera's preview size with the code drawn in its middle. */
	private static byte[] frameWithCode(String text, int width, int height) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		// NV21 is a full-size luminance plane followed by a half-size chroma plane, so a 640x480
		// preview needs 460800 bytes; only the luminance plane is drawn.
		byte[] frame = new byte[width * height * 3 / 2];
		// Luminance 255 is white, so the code gets a white margin around it.
		Arrays.fill(frame, (byte) 255);
		// Centring assumes a preview of at least 240 pixels each way; otherwise left or top goes
		// negative.
		int left = (width - code.getWidth()) / 2;
		int top = (height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				// Each luminance row is width bytes long, so pixel (x, y) sits at row times width
				// plus column.
				frame[(top + y) * width + left + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}

	@Test
	public void aCodeSeenByTheCameraReachesOnResultWithItsPicture() throws Exception {
		// Robolectric reports no cameras unless one is added before launch.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		launch("server");
		BarcodeView barcodeView = (BarcodeView) MOMLHelper.findViewByClass(MainActivity.momlView, BarcodeView.class);
		await(() -> barcodeView.getPreviewSize() != null);
		// the device makes the preview's surface
		TextureView texture = (TextureView) MOMLHelper.findViewByClass(barcodeView, TextureView.class);
		SurfaceTexture surfaceTexture = new SurfaceTexture(false);
		texture.setSurfaceTexture(surfaceTexture);
		// Robolectric never calls this listener on its own; the call lets the view go on to start
		// the preview, which the next await checks.
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, texture.getWidth(), texture.getHeight());
		// Reached by reflection; the manager holds the open camera and the preview size it chose.
		CameraManager cameraManager = ReflectionHelpers.callInstanceMethod(barcodeView.getCameraInstance(), "getCameraManager");
		await(() -> cameraManager.getCamera() != null && shadowOf(cameraManager.getCamera()).isPreviewing());
		// The frame has to match the chosen preview size, or its rows are read with the wrong
		// length.
		byte[] frame = frameWithCode("POINT-0042", cameraManager.getPreviewSize().width, cameraManager.getPreviewSize().height);
		// The frame is fed again on every poll until the page stores a result, so a frame that
		// arrives before decoding starts does not end the test.
		await(() -> {
			shadowOf(cameraManager.getCamera()).invokePreviewCallback(frame);
			return rootProperty("scanned") != null;
		});
		assertEquals("POINT-0042", rootProperty("scanned"));
		byte[] png = Base64.decode((String) rootProperty("png"), Base64.DEFAULT);
		// A PNG starts with one non-ASCII byte and then the letters PNG, so bytes 1 to 3 identify
		// the format.
		assertEquals("PNG", new String(png, 1, 3));

		run("qr.torch('true')");
		// torch returns nothing; the log line shows the call went through.
		assertTrue(logged("script qr.torch('true') -> null"));
		run("qr.pause()");
		assertFalse(barcodeView.isPreviewActive());
		// Pausing from script drops the camera instance, and resume creates a new one.
		assertNull(barcodeView.getCameraInstance());
		run("qr.resume()");
		assertNotNull(barcodeView.getCameraInstance());
		// The activity's own pause and resume have the same effect.
		controller.pause();
		assertNull(barcodeView.getCameraInstance());
		controller.resume();
		assertNotNull(barcodeView.getCameraInstance());
	}

	@Test
	public void aReturnedScanReachesQrcodeResultAndACancelledOneShowsCancelled() {
		launch("server");
		Intent scan = new Intent("com.google.zxing.client.android.SCAN");
		// This request code is the one the integrator parses, so the result is treated as a scan.
		activity.startActivityForResult(scan, IntentIntegrator.REQUEST_CODE);
		// SCAN_RESULT is the extra that holds the scanned text.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ORDER-7"));
		awaitScript("function\\.root\\.qrcodeResult\\('ORDER-7'\\)");

		activity.startActivityForResult(scan, IntentIntegrator.REQUEST_CODE);
		// A cancelled result has no data; instead of a page function, a toast is shown.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
		assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
	}
}
