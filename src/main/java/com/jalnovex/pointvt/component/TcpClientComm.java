/*
 * Script-callable component that sends text over TCP and returns one reply line to a script
 * function. `send` does its work on a new thread, holding the class lock. If the static shared
 * socket is absent, closed or unconnected, it reconnects through `stop` and then `start` before
 * writing. `start` connects with a 10 s timeout and launches `MessageThreadSingle`. That thread
 * reads one line, posts it to the callback on the main thread after 100 ms, and then closes the
 * socket, so the next `send` reconnects. When the socket is missing or the write fails, the
 * callback is posted with "fail" and the IP.
 */
package com.jalnovex.pointvt.component;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalnovex.pointvt.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.fenmevex.moml.component.DefaultObjectComponent;
import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.IMOMLBaseActivityProxy;
import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.object.MOMLComponent;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class TcpClientComm extends DefaultObjectComponent {
    private String SERVER_IP = "";
    private int SERVER_PORT = 4488;
    /**
     * Static, so every instance of this component shares one connection.
     */
    public static Socket socket;
    InputStream input;
    OutputStream output;

    private Context mContext;
    /**
     * The reader thread takes this value when `start` runs, so a send over an already open socket
     * keeps the callback given at connect time.
     */
    private String mRecvCallbackFunc;

    public static final String BROADCAST_FILTER = "com.jalnovex.pointvt.tcpclientcomm";

    /**
     * Gives the user object as an `Activity`, or null if it is of another type; the two methods
     * below work the same way.
     */
    public Activity getActivity() {
        if (userObj instanceof Activity){
            return (Activity) userObj;
        }else {
            return null;
        }
    }
    public MainActivity getMainActivity() {
        if (userObj instanceof MainActivity){
            return (MainActivity) userObj;
        }else {
            return null;
        }
    }

    public MOMLView getMomlView(){
        if (userObj instanceof IMOMLBaseActivityProxy){
            return ((IMOMLBaseActivityProxy)userObj).getMomlView();
        }else {
            return null;
        }
    }

    @Override
    public void initBase(Context context,
                         MOMLComponent parentMOMLComponent,
                         Object userObj,
                         MOMLObject momlObject)
    {
        // The context is kept before the base class is initialised.
        this.mContext = context;
        super.initBase(context, parentMOMLComponent, userObj, momlObject);
    }


    @Override
    public ObjectApiInfo createObjectApiInfo(){
        ObjectApiInfo info = ObjectApiInfo.createObjectApiInfo("tcpClientComm", "1.0.0", "1.0.0", "", getBase().getObjectApiInfo());


        // The argument counts registered here, 4 and 0, match the parameter counts of `send` and
        // `stop`.
        info.registerMethod("send", null, 4, "1.0.0","1.0.0", "");
        info.registerMethod("stop", null, 0, "1.0.0","1.0.0", "");

        return info;
    }

    /**
     * Blocks for up to 10 s while connecting, so it must not run on the main thread; send() calls
     * it from a worker. Errors, a port that is not a number among them, are only printed, which
     * leaves socket null or set but unconnected.
     */
    public void start(String ip, String port, String callback) {
        Log.d("D/MOML", "start:::"+ip+":"+port);
        mRecvCallbackFunc = callback;
        SERVER_IP = ip;
        try {
            SERVER_PORT = Integer.parseInt(port);
            socket = new Socket();
            socket.connect(new InetSocketAddress(SERVER_IP, SERVER_PORT), 10000);
            // The reader is started from an extra short-lived thread, so `start` returns as soon
            // as the connection is made.
            new Thread(() -> {
                new MessageThreadSingle(socket, mRecvCallbackFunc, getMomlView()).start();
            }).start();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    public void stop() {
        if(socket!=null) {
            try {
                Log.d("D/MOML", "TcpClientComm stop::: 1");
                // The output stream is closed here only when the socket is open but unconnected;
                // otherwise the socket is closed directly below.
                if (!socket.isClosed() && !socket.isConnected()) {
                    Log.d("D/MOML", "TcpClientComm stop::: 2");
                    output = socket.getOutputStream();
                    if (output != null) {
                        output.close();
                    }
                }
                Log.d("D/MOML", "TcpClientComm stop::: 3");
                // In both the normal and the failing path the shared socket ends up null, so the
                // next `send` always reconnects.
                output = null;
                socket.close();
                socket = null;
            } catch (Exception e) {
                Log.d("D/MOML", "TcpClientComm stop::: 4");
                e.printStackTrace();
                output = null;
                socket = null;
            }
        }
    }

    public void send(final String ip, final String port, final String msg, final String callback) {
        Log.d("D/MOML", "TcpClientComm send:::"+msg);
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                // One send at a time: the check, the connection and the write use the shared
                // socket, and the reader closes it only between sends.
                synchronized (TcpClientComm.class) {
                    // `isConnected()` stays true after a socket has been closed, so it is
                    // `isClosed()` that notices when the reader has closed the socket after a
                    // reply.
                    if (socket == null || socket.isClosed() || !socket.isConnected()) {
                        Log.d("D/MOML", "TcpClientComm send::: 1");
                        stop();
                        start(ip, port, callback);
                    }
                    Log.d("D/MOML", "TcpClientComm send::: 2");
                    try {
                        if(socket !=null) {
                            output = socket.getOutputStream();
                            Log.d("D/MOML", "TcpClientComm send::: 3");
                            // The message is encoded with the platform default charset and no line
                            // terminator is added.
                            output.write(msg.getBytes());
                            output.flush();
                        }else{
                            stop();
                            // After `start` has failed, this reports failure with the arguments
                            // "fail" and the IP, posted to the main thread after 100 ms.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                Log.d("D/MOML", "run function:::" + callback);
                                MOMLHelper.runFunction(MainActivity.momlView.getRoot(), callback, "fail", ip);
                            }, 100);
                        }
                    } catch (Exception e) {
                        Log.d("D/MOML", "TcpClientComm send::: 4");
                        e.printStackTrace();
                        stop();
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            Log.d("D/MOML", "run function:::" + callback);
                            MOMLHelper.runFunction(MainActivity.momlView.getRoot(), callback, "fail", ip);
                        }, 100);
                    }
                }
            }
        });
        thread.start();
    }

    public long getTimestamp(){
        return System.currentTimeMillis();
    }

    /**
     * Serves exactly one reply per connection; it gets its own socket reference, so a later
     * reconnect replaces the static field without affecting this thread.
     */
    private class MessageThreadSingle extends Thread {
        private Socket socket;
        private String callbackFunc;
        private MOMLView momlView;

        public MessageThreadSingle(Socket socket, String callbackFunc, MOMLView momlView) {
            this.socket = socket;
            this.callbackFunc = callbackFunc;
            this.momlView = momlView;
        }

        public void run() {
            BufferedReader input = null;
            try {
                input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Blocks until a newline or end of stream; at end of stream `readLine` returns
                // null, and then no callback runs.
                String line = input.readLine();
                if (line != null && callbackFunc != null) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        Log.d("D/MOML", "run function:::"+callbackFunc);
                        // Uses the static `MainActivity.momlView`, not the `momlView` passed in,
                        // and passes the line without its terminator.
                        MOMLHelper.runFunction(MainActivity.momlView.getRoot(), callbackFunc, line);
                    }, 100);

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (socket != null) {
                    // The socket is closed under the class lock, so it cannot close between a
                    // sender's state check and its write.
                    synchronized (TcpClientComm.class) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
