/*
 * Bridges a USB accessory link to MOML script: script calls sendMsg, setRecvFunc, setLogFunc and
 * isConnected, while incoming data and log text arrive as local broadcasts. Outgoing text is
 * written through the AccessoryControl singleton on a worker thread. Each send result, received
 * message or log line goes back to script by running a named function on the root of
 * MainActivity.momlView, posted to the main thread. The receive and log callback names must be set
 * before traffic arrives, and broadcasts are heard only once createObjectApiInfo has registered
 * the receiver.
 */
package com.jalnovex.pointvt.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnovex.pointvt.MainActivity;

import org.fenmevex.moml.component.DefaultObjectComponent;
import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.IMOMLBaseActivityProxy;
import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.object.MOMLComponent;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class UsbComm extends DefaultObjectComponent {
    /**
     * Names of the script functions run for each received message and each log line, set by
     * setRecvFunc and setLogFunc.
     */
    private String mRecvCallbackFunc;
    private String mLogCallbackFunc;
    private Context mContext;

    @Override
    public void initBase(Context context, MOMLComponent component, Object userObj, MOMLObject momlObject) {
        mContext = context;
        super.initBase(context, component, userObj, momlObject);
        Log.d("cgy", "usb initBase");
    }

    @Override
    public ObjectApiInfo createObjectApiInfo() {
        ObjectApiInfo parent = getBase().getObjectApiInfo();
        ObjectApiInfo apiInfo = ObjectApiInfo.createObjectApiInfo("usbComm",
                "1.0.0",	// 오브젝트 최소 버전
                "1.0.0",	// 오브젝트 최대 버전
                "",	// 런타임 권한명
                parent);

        //api 등록
        apiInfo.registerMethod("setLogFunc", null, 1, "1.0.0", "1.0.0", "");
        // Each registration gives the name script calls and its argument count, which must match
        // the public method of that name: sendMsg takes the text and a callback name, isConnected
        // takes none.
        apiInfo.registerMethod("sendMsg", null, 2, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("setRecvFunc", null, 1, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("isConnected", null, 0, "1.0.0", "1.0.0", "");


        // Incoming USB data and log text reach this object through this receiver, registered here
        // with the BROADCAST_FILTER action, so nothing is delivered before the API info has been
        // created.
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver,
                new IntentFilter(BROADCAST_FILTER));

        Log.d("cgy", "usb createObjectApiInfo");
        return apiInfo;
    }

    public Activity getActivity() {
        Activity activity = null;
        if (userObj instanceof Activity) {
            activity = (Activity) userObj;
        }
        return activity;
    }

    public MainActivity getMainActivity() {
        MainActivity activity = null;
        if (userObj instanceof MainActivity) {
            activity = (MainActivity) userObj;
        }
        return activity;
    }

    public MOMLView getMomlView() {
        MOMLView momlView = null;
        if (userObj instanceof IMOMLBaseActivityProxy) {
            IMOMLBaseActivityProxy iMomlBaseActivity = (IMOMLBaseActivityProxy) userObj;
            momlView = iMomlBaseActivity.getMomlView();
        }
        return momlView;
    }

    /**
     * Reports the accessory link state straight from the shared AccessoryControl instance.
     */
    public boolean isConnected() {
        return AccessoryControl.getInstance().isConnected();
    }

    /**
     * Sends msg without blocking the caller and reports the outcome later: cbFunc is run with the
     * true or false returned by the write.
     */
    public void sendMsg(String msg, String cbFunc) {
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The text is turned into bytes with the platform default charset and written on
                // this worker thread, which keeps the write off the main thread.
                boolean result = AccessoryControl.getInstance().write(msg.getBytes());

                Handler handler = new Handler(Looper.getMainLooper());
                // Script functions run on the main thread, so the result is posted to the main
                // looper with a 100 ms delay.
                handler.postDelayed(()->{
                    MOMLHelper.runFunction(MainActivity.momlView.getRoot(), cbFunc, result);
                }, 100);
            }
        });
        sendThread.start();
    }

    /**
     * Action that senders must use for their local broadcasts to reach mBroadcastReceiver.
     */
    public static final String BROADCAST_FILTER = "com.jalnovex.pointv2.usbcomm";
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The type extra picks the route: "rx" in any case goes to the receive callback, "log"
            // to the log callback, and other values are dropped; the type extra must be present.
            String type = intent.getStringExtra("type");
            String message = intent.getStringExtra("message");
            if (type.equalsIgnoreCase("rx")) {
                RxMessage(message);
            } else if (type.equalsIgnoreCase("log")) {
                sendLog(message);
            }
        }
    };

    /**
     * Hands a received message to the script function set by setRecvFunc, posted to the main
     * thread 100 ms later.
     */
    public void RxMessage(String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(()->{
            MOMLHelper.runFunction(MainActivity.momlView.getRoot(), mRecvCallbackFunc, msg);
        }, 100);
    }

    /**
     * The name is read only when each posted callback runs, so a change also applies to messages
     * already queued.
     */
    public void setRecvFunc(String cbFunc) {
        mRecvCallbackFunc = cbFunc;
    }

    public void setLogFunc(String cbFunc) {
        mLogCallbackFunc = cbFunc;
    }

    /**
     * Logs the line locally and forwards it, 100 ms later on the main thread, to the function set
     * by setLogFunc.
     */
    public void sendLog(String msg) {
        Log.d("cgy", "sendLog::" + msg);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(()->{
            MOMLHelper.runFunction(MainActivity.momlView.getRoot(), mLogCallbackFunc, msg);
        }, 100);
    }

}
