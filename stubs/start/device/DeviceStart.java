// The start, a stand-in for the device: launches MainActivity (with its JalnovexApplication) under
// Robolectric on a device with one camera, runs the main looper for start.seconds (a setting, 10 by
// default), prints the Android log to standard output, then pauses and destroys the activity.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.jalnovex.pointvt.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceStart {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(DeviceStart.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws InterruptedException {
		ShadowLog.stream = System.out;
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		long end = System.currentTimeMillis() + 1000 * Long.getLong("start.seconds", 10);
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		controller.stop().destroy();
	}
}
