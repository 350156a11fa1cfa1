/*
 * Shows a continuously decoding barcode scanner and reports each decode to a script function.
 * createView builds the scanner and starts decoding; onInitialUpdate, which uses the view without
 * a null check, then reads the onResult property and cameraType attribute, sets the camera and
 * resumes it. A static map finds the reader for a MOMLView, and the destroy event pauses the
 * camera and drops the entry.
 */
package org.fenmevex.moml.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.jalnovex.pointvt.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;

import org.fenmevex.moml.framework.pub.core.IMOMLBaseActivityProxy;
import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.object.MOMLComponent;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.ui.MOMLUIComponent;

public class QrcodeReaderView extends DefaultUIComponent {

	/**
	 * Holds one reader per MOMLView. A later initBase for the same view replaces the earlier
	 * entry; the page's destroy removes the reader's own entry.
	 */
	private static HashMap<MOMLView, QrcodeReaderView> objectMap = new HashMap<MOMLView, QrcodeReaderView>();
	public static QrcodeReaderView getObject(MOMLView view) {
		return objectMap.get(view);
	}

    private DecoratedBarcodeView barcodeView;
    private  BarcodeCallback callback = new BarcodeCallback() {
		@Override
		public void barcodeResult(BarcodeResult result) {
			String resultString = result.getText();
			Log.d("D/MOML","barcode result" + resultString);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument does not change the output.
			result.getBitmap().compress(Bitmap.CompressFormat.PNG, 60, baos);
			byte[] byteArrayImage = baos.toByteArray();

			// Base64.DEFAULT breaks lines; runFunction escapes those newlines as \n inside the
			// quoted argument.
			String resultBitmapAsBase64 = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
			// No script call is made until onInitialUpdate finds a non-empty onResult property.
			if(callbackFunc != null && !callbackFunc.isEmpty()) {
				// The prefix stripped in onInitialUpdate is restored: onResult "function.onScan"
				// calls function.onScan('<text>','<base64 image>') on the root of
				// MainActivity.momlView, 100 ms later on the main thread.
				new Handler(Looper.getMainLooper()).postDelayed(() -> MOMLHelper.runFunction(MainActivity.momlView.getRoot(), "function."+callbackFunc, resultString, resultBitmapAsBase64), 100);

			}
		}

		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {
		}
	};
    private String callbackFunc;

	@Override
	public void initBase(Context context, MOMLComponent baseComponent, Object attrs, MOMLObject obj) {
		super.initBase(context, baseComponent, attrs, obj);
		// getMomlView returns null when userObj is no activity proxy, in which case the reader is
		// stored under a null key.
		objectMap.put(getMomlView(), this);
	}

	@Override
	public ObjectApiInfo createObjectApiInfo() {
		// Registers torch, resume and pause on an API info named QRCODEREADER that builds on the
		// base component's info.
		ObjectApiInfo ret = ObjectApiInfo.createObjectApiInfo("QRCODEREADER","1.0.0","1.0.0","",getBase().getObjectApiInfo());
		ret.registerMethod("torch",null, 1,"1.0","1.0","");
		ret.registerMethod("resume",null, 0,"1.0","1.0","");
		ret.registerMethod("pause",null, 0,"1.0","1.0","");
		return ret;
	}


	public Activity getActivity() {
		Activity activity = null;
		if(userObj instanceof Activity) {
			activity = (Activity)userObj;
		}
		return activity;
	}

	public MOMLView getMomlView() {
		MOMLView momlView = null;
		if(userObj instanceof IMOMLBaseActivityProxy) {
			momlView = ((IMOMLBaseActivityProxy)userObj).getMomlView();
		}
		return momlView;
	}

    @Override
    public void onInitialUpdate() {
        super.onInitialUpdate();

		CameraSettings settings = new CameraSettings();
        String onResultObj = (String) uiObj.getProperty("onResult");
        if(onResultObj != null && !onResultObj.isEmpty()) {
            // Every occurrence of "function." is removed, leaving the bare name that the callback
            // prefixes again.
            callbackFunc = onResultObj.replace("function.","");
        }
        // getAttribute must return non-null here; "font" in any case selects camera id 1, any
        // other value id 0.
        if(uiObj.getAttribute("cameraType").equalsIgnoreCase("font")) {
            settings.setRequestedCameraId(1);
        } else {
            settings.setRequestedCameraId(0);
        }
        barcodeView.getBarcodeView().setCameraSettings(settings);

        barcodeView.resume();
    }

    @Override
    public View createView(Context context) {
        barcodeView = new DecoratedBarcodeView(context);
        barcodeView.decodeContinuous(callback);
        barcodeView.setStatusText("");

        return barcodeView;
    }

    @Override
    public String onEvent(String name, String... args) {
		// The camera is paused, and the reader let go, before the destroy event is forwarded.
		if(name.equalsIgnoreCase("ondestroy")){
			this.barcodeView.pause();
			// Two-argument remove only deletes the entry while it still maps to this reader, so a
			// newer reader for the same view stays registered.
			objectMap.remove(getMomlView(), this);
		}
        return ((MOMLUIComponent)baseComponent).onEvent(name, args);
    }

	/**
	 * 플래쉬조절
	 * @param isOpen	true면 조명 On false면 조명 off
	 */
	public void torch(boolean isOpen){
		if(isOpen) barcodeView.setTorchOn();
		else barcodeView.setTorchOff();
	}

	public void resume() {
		// The null check lets resume and pause be called before createView.
		if(barcodeView != null) {
			barcodeView.resume();
		}
	}

    public void pause() {
        if(barcodeView != null) {
            barcodeView.pause();
        }
    }
}
