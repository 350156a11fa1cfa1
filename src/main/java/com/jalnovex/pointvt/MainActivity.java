/*
 * Hosts the MOML view as the main screen: onCreate sets up a fullscreen immersive window,
 * registers the communication and QR reader components with the view, loads the application
 * description from a remote XML, and registers receivers for USB accessory events and for screen
 * off. Accessory broadcasts open or close the shared AccessoryControl, and screen off ends the
 * whole process. Status text goes through showToastFromThread, which both broadcasts it locally
 * and appends it to a text view. onPause and onResume forward to the MOML script functions after a
 * 100 ms delay, and onActivityResult passes ZXing scan results to a script function.
 */
package com.jalnovex.pointvt;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jalnovex.pointvt.component.AccessoryControl;
import com.jalnovex.pointvt.component.TcpClientComm;
import com.jalnovex.pointvt.component.TcpComm;
import com.jalnovex.pointvt.component.UdpComm;
import com.jalnovex.pointvt.component.UsbComm;
import com.jalnovex.pointvt.component.Util;

import java.io.IOException;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.component.QrcodeReaderView;
import org.fenmevex.moml.framework.pub.core.MOMLFragmentActivity;
import org.fenmevex.moml.framework.pub.core.MOMLView;

public class MainActivity extends MOMLFragmentActivity {

    /**
     * Request code sent with the overlay-permission settings intent; that result is not the ZXing
     * code, so onActivityResult hands it to the superclass.
     */
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
    /**
     * Static, assigned in onCreate; onActivityResult reads it to deliver QR scan results.
     */
    public static MOMLView momlView;

    public UsbAccessory mAccessory;
    public AccessoryControl mAccessoryControl;
    public View updateInfoView;
    /**
     * Taken from updateInfoView in onCreate; showToastFromThread appends each message to it on a
     * new line.
     */
    TextView usbmsg;

    ScrollView mScrollView;

    /**
     * Decides whether onResume runs the script; only isConnected changes it, setting true when
     * Wi-Fi is up and false otherwise.
     */
    private boolean isRunnable = true;

    /**
     * Handles the three actions registered in onCreate: a granted permission or an attach event
     * opens the accessory through AccessoryControl and reports the returned OpenStatus, and detach
     * closes it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Logged for every broadcast, before the action is dispatched.
            showToastFromThread("onReceive");
            if (AccessoryControl.ACTION_USB_PERMISSION.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                // A missing extra defaults to false, so it is treated as a denied permission.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    showToastFromThread("Permission Granted:: " + accessory.getManufacturer() + ", " + accessory.getModel());

                    AccessoryControl.OpenStatus nRetVal = AccessoryControl.getInstance().open(accessory);
                    if (nRetVal == AccessoryControl.OpenStatus.CONNECTED) {
                        showToastFromThread("Connected (onReceive)");
                    } else {
                        showToastFromThread("Error: " + nRetVal);
                    }
                } else {
                    showToastFromThread("Permission NOT Granted");
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {

                showToastFromThread("Detached");

                AccessoryControl.getInstance().close();

            } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {

                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                showToastFromThread("ACCESSORY_ATTACHED " + accessory.getManufacturer() + ", " + accessory.getModel());

                AccessoryControl.OpenStatus nRetVal = AccessoryControl.getInstance().open(accessory);
                if (nRetVal == AccessoryControl.OpenStatus.CONNECTED) {
                    showToastFromThread("Connected (onReceive)");
                } else {
                    showToastFromThread("Error: " + nRetVal);
                }
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        showToastFromThread("onNewIntent");
    }

    /**
     * On screen off, finishes every activity in the task and then terminates the process with
     * status 0, so the next launch starts from scratch.
     */
    BroadcastReceiver screenOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(action.equals(Intent.ACTION_SCREEN_OFF)){
                Log.d("MOML","화면 꺼짐");

                finishAffinity();
                System.runFinalization();
                System.exit(0);
            }
        }
    };

    /**
     * The components are registered with the MOML view before loadApplication is called, and the
     * USB receiver is registered before the accessory is opened.
     */
    @Override
    public void onCreate(Bundle momlInstance) {
        super.onCreate(momlInstance);

        momlView = getMomlView();
        JalnovexApplication.setMainActivity(this);


        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; its views serve only as the log target for showToastFromThread.
        updateInfoView = inflater.inflate(R.layout.activity_main, null);

        usbmsg = updateInfoView.findViewById(R.id.usbmsg);
        mScrollView = updateInfoView.findViewById(R.id.SCROLLER_ID);

        usbmsg.setText("aaa");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //full screen
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        // OR-ing a flag leaves the value unchanged only if the flag is already set; for example,
        // with uiOptions 0 the OR gives 4096, which differs, so the result is false.
        boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            Log.d("cgy", "Turning immersive mode mode off. ");
        } else {
            Log.d("cgy", "Turning immersive mode mode on.");
        }

        // XOR toggles each flag, clearing those already set and setting the rest; from a window
        // with none of them set, all three are turned on.
        uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        getMomlView().registerObjectComponent(UdpComm.class.getName(), "udpComm", "object", this);
        getMomlView().registerObjectComponent(UsbComm.class.getName(), "usbComm", "object", this);
        getMomlView().registerObjectComponent(TcpComm.class.getName(), "tcpComm", "object", this);
        getMomlView().registerObjectComponent(TcpClientComm.class.getName(), "tcpClientComm", "object", this);
        getMomlView().registerObjectComponent(Util.class.getName(), "util", "object", this);
        getMomlView().registerUIComponent(QrcodeReaderView.class.getName(), "QRCODEREADER", "WINDOW", this);

        // init with this activity comes before the receiver registration and before the
        // no-argument open call.
        AccessoryControl.getInstance().init(this);
        IntentFilter usbFilter = new IntentFilter(AccessoryControl.ACTION_USB_PERMISSION);
        usbFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        // onDestroy unregisters this receiver only inside a package-name check.
        registerReceiver(receiver, usbFilter);
        AccessoryControl.getInstance().open();

        Log.d("cgy", "DEBUG Main : " + BuildConfig.DEBUG);

        loadApplication("https://apps.example/appMgr/point_tcp/applicationInfo.xml");

        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Registered in every onCreate, so the unconditional unregister in onDestroy always has a
        // matching registration.
        registerReceiver(screenOff, screenOffFilter);
    }

    @TargetApi(23)
    public void onObtainingPermissionOverlayWindow() {
        // Opens the system settings page for this package's overlay permission.
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only ZXing scan results are handled here; every other request code goes to the
        // superclass.
        if(requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // Null contents mean the scan was cancelled.
            if(result.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                // The scanned text goes to the MOML function qrcodeResult on the main thread after
                // a 100 ms delay.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    MOMLHelper.runFunction(momlView.getRoot(), "function.root.qrcodeResult", result.getContents());
                }, 100);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("cgy", "onDestroy");

        unregisterReceiver(screenOff);

        // These static sockets are shared with the communication classes, so each is closed and
        // set to null, letting later null checks see it as gone.
        if (UdpComm.recvSocket != null) {
            UdpComm.recvSocket.close();
            UdpComm.recvSocket = null;
        }

        if (TcpComm.serverSocket != null) {
            try {
                TcpComm.serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            TcpComm.serverSocket = null;
        }

        if (getPackageName().equals("com.jalnovex.pointv2")) {
            try {
                if (receiver != null) {
                    unregisterReceiver(receiver);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.d("cgy", "onPause");

        // Posted to the main looper, so the script runs after this method returns, which is after
        // both super.onPause and the QR reader pause.
        new Handler(Looper.getMainLooper()).postDelayed(()-> getMomlView().getRoot().runScript("function.root.onPause"), 100);

        super.onPause();

        QrcodeReaderView view = QrcodeReaderView.getObject(getMomlView());
        if(view != null) view.pause();
    }

    @Override
    public void onResume() {
        Log.d("cgy", "onResume");
        super.onResume();

        QrcodeReaderView view = QrcodeReaderView.getObject(getMomlView());
        if(view != null) view.resume();

        // Skipped while isConnected last found no Wi-Fi.
        if (isRunnable) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> getMomlView().getRoot().runScript("function.root.onResume"), 100);
        }
    }

    /**
     * Shows no toast: it sends a local broadcast with type "log" and the message, then appends the
     * message to usbmsg on the UI thread, so it can be called from any thread.
     */
    public void showToastFromThread(String sToast) {
        Intent msgIntent = new Intent(UsbComm.BROADCAST_FILTER);
        msgIntent.putExtra("type", "log");
        msgIntent.putExtra("message", sToast);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                usbmsg.setText(usbmsg.getText() + "\n" + sToast);
                scrollToBottom();
            }
        });
    }

    private void scrollToBottom() {
        // Posting defers the scroll until after queued work such as the layout pass from setText,
        // so getBottom includes the line just appended.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.smoothScrollTo(0, usbmsg.getBottom());
            }
        });
    }

    /**
     * Returns true only when the Wi-Fi network is connected and Wi-Fi is enabled; otherwise it
     * shows a dialog that cannot be cancelled and whose only button exits the process.
     */
    private boolean isConnected() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (info.isConnected() && wifiManager.isWifiEnabled()) {
            isRunnable = true;
            return true;

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("와이파이가 연결되지 않았습니다.\n공유기에 연결되었는지 확인 후 다시 실행해주시기 바랍니다.")
                    .setCancelable(false)
                    .setPositiveButton("종료", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            System.exit(0);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setTitle("WIFI 연결 확인");
            alert.show();

            isRunnable = false;
            return false;
        }
    }
}
