/*
 * Runs a TCP server that the MOML script layer controls and talks to by callback names. start or
 * start_single picks a reader mode, parses the port and launches ServerThread, which opens the
 * static serverSocket and loops on accept. Each client is wrapped in a SocketClass with a
 * generated name and added to the static socketlist. Its IP address is posted to the callback on
 * the main thread, and a reader thread is started for it. Readers post each received line with the
 * client's name, and the script answers through sendMsg with that name. stop closes serverSocket,
 * and the accept loop then ends.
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
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenmevex.moml.component.DefaultObjectComponent;
import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.IMOMLBaseActivityProxy;
import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.object.MOMLComponent;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class TcpComm extends DefaultObjectComponent {

    public static final String BROADCAST_FILTER = "com.jalnovex.pointv2.tcpcomm";
    /**
     * Static, so every instance shares one server: ServerThread assigns it and stop closes it.
     */
    public static ServerSocket serverSocket;
    // Server, reader and sendMsg threads all change or walk it
    private static List<SocketClass> socketlist = new CopyOnWriteArrayList<>();
    private Context mContext;
    private Thread serverThread = null;
    /**
     * 1 (start_single) selects MessageThreadSingle and keeps the output open after sendMsg writes;
     * any other value (start sets 999) selects MessageThread and closes the output after the
     * reply.
     */
    private int TYPE = 1;
    /**
     * Name of the script function every event of this server is posted to.
     */
    private String mRecvCallbackFunc;

    /**
     * Default only; both start methods overwrite it before the server thread reads it.
     */
    private int SERVER_PORT = 4488;

    @Override
    public void initBase(Context context, MOMLComponent component, Object userObj, MOMLObject momlObject) {
        mContext = context;
        super.initBase(context, component, userObj, momlObject);
    }

    @Override
    public ObjectApiInfo createObjectApiInfo() {
        // The number given for each method equals the parameter count of the Java method of that
        // name: 2 for sendMsg, start and start_single, 0 for stop and isExist.
        ObjectApiInfo api = ObjectApiInfo.createObjectApiInfo("tcpComm", "1.0.0", "1.0.0", "", getBase().getObjectApiInfo());
        api.registerMethod("sendMsg", null, 2, "1.0.0", "1.0.0", "");
        api.registerMethod("start", null, 2, "1.0.0", "1.0.0", "");
        api.registerMethod("start_single", null, 2, "1.0.0", "1.0.0", "");
        api.registerMethod("stop", null, 0, "1.0.0", "1.0.0", "");
        api.registerMethod("isExist", null, 0, "1.0.0", "1.0.0", "");
        return api;
    }

    /**
     * Each of these three accessors returns null when userObj is not of the tested type.
     */
    public Activity getActivity() {
        if (userObj instanceof Activity) {
            return (Activity) userObj;
        }
        return null;
    }

    public MainActivity getMainActivity() {
        if (userObj instanceof MainActivity) {
            return (MainActivity) userObj;
        } else {
            return null;
        }
    }

    public MOMLView getMomlView() {
        if (userObj instanceof IMOMLBaseActivityProxy) {
            return ((IMOMLBaseActivityProxy) userObj).getMomlView();
        }
        return null;
    }

    /**
     * Stop TCP Server
     */
    public void stop() {
        try {
            // no server socket before start, or when it could not be opened
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start TCP Server, one message per connection
     */
    public void start(String port, String callbackFunc) {
        TYPE = 999;
        mRecvCallbackFunc = callbackFunc;
        // A non-numeric port throws NumberFormatException here, before any thread is created, but
        // after TYPE and the callback have already changed.
        SERVER_PORT = Integer.parseInt(port);
        // ServerThread is itself a Thread but is used only as the Runnable of this new thread.
        serverThread = new Thread(new ServerThread());
        serverThread.start();
    }

    /**
     * Start TCP Server, connections stay open for repeated messages
     */
    public void start_single(String port, String callbackFunc) {
        TYPE = 1;
        mRecvCallbackFunc = callbackFunc;
        SERVER_PORT = Integer.parseInt(port);
        serverThread = new Thread(new ServerThread());
        serverThread.start();
    }

    /**
     * Send Msg to the client whose socket name matches socketid
     */
    public void sendMsg(String socketid, String msg) {
        // The blocking lookup and write run on a new thread, so sendMsg returns at once and
        // reports no result to its caller.
        new Thread(new Runnable() {
            public void run() {
                Log.d("D/MOML", "send socket count:::" + socketlist.size());
                // Entries whose socket is already gone are collected here and removed after the
                // loop.
                List<SocketClass> delarr = new ArrayList<SocketClass>();
                for (final SocketClass sc : socketlist) {
                    if (sc.socket != null && sc.socket.get() != null && (!sc.socket.get().isClosed() || !sc.socket.get().isOutputShutdown())) {
                        // socketid is the name that the readers pass to the callback with every
                        // received line, for example "1000:-7".
                        if (sc.name.equals(socketid)) {
                            try {
                                OutputStream outputStream = sc.socket.get().getOutputStream();
                                outputStream.write(msg.getBytes());
                                outputStream.flush();
                                // Closing a socket's output stream also closes the socket, so in
                                // start mode the client sees end of stream after one reply.
                                if (TYPE != 1) {
                                    outputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                removeSocket(sc);
                            } finally {
                                // Set in finally, so even a failed write lets MessageThread stop
                                // waiting and remove the client.
                                sc.isResponsed = true;
                            }
                            // Only the first matching entry gets the message, and entries after it
                            // are not checked for removal in this pass.
                            break;
                        }
                    } else {
                        delarr.add(sc);
                    }
                }
                for (SocketClass d : delarr) {
                    removeSocket(d);
                }
            }
        }).start();

    }

    /**
     * Can be called several times for the same entry (after a failed write, and again in a
     * reader's finally). A later call finds socket null and only removes and logs, so repeats do
     * no harm.
     */
    void removeSocket(SocketClass d) {
        if (d != null) {
            Log.d("D/MOML", "remove start socket count:::" + socketlist.size());
            socketlist.remove(d);
            if (d.socket != null && d.socket.get() != null) {
                Socket temps = d.socket.get();
                try {
                    if (!temps.isClosed()) {
                        temps.getOutputStream().close();
                    }
                    temps.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Clearing the reference makes every check of sc.socket != null in other
                    // threads treat this client as gone.
                    d.socket = null;
                }
            }
            Log.d("D/MOML", "remove end socket count:::" + socketlist.size());
        }
    }

    public long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Reports that this component is available
     */
    public String isExist() {
        return "YES_SINGLE";
    }

    // Class to accept TCP Client
    private class ServerThread extends Thread {
        public void run() {
            try {
                // A failure here is only logged. The catch below ends the loop once accept finds
                // no open socket.
                serverSocket = new ServerSocket(SERVER_PORT);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            SocketClass cc = null;
            while (true) {
                Socket socket = null;
                // a failed accept has no client of its own to remove
                cc = null;
                try {
                    socket = serverSocket.accept();
                    // The socket's toString is only logged; the entry's name is generated inside
                    // SocketClass.
                    cc = new SocketClass(socket.toString(), socket);
                    socketlist.add(cc);

                    final SocketClass tc = cc;
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The IP address is passed where a message would go, and the literal
                    // "tcpclientipaddress" stands where a message call passes the client name.
                    handler.postDelayed(() -> {
                        try {
                            MOMLHelper.runFunction(MainActivity.momlView.getRoot(), mRecvCallbackFunc, tc.socket.get().getInetAddress().getHostAddress(), "tcpclientipaddress");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }, 1);
                    if (TYPE == 1) {
                        new MessageThreadSingle(cc, mRecvCallbackFunc, getMomlView()).start();
                    } else {
                        new MessageThread(cc, mRecvCallbackFunc, getMomlView()).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // cc is null when accept failed, and non-null when setup failed after the
                    // entry was added to the list.
                    removeSocket(cc);
                    // no usable server socket (not opened or closed by stop()): end the accept loop
                    if (serverSocket == null || serverSocket.isClosed()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Socket Information Class
     */
    private class SocketClass {
        /**
         * Every use goes through get() and checks it for null.
         */
        public WeakReference<Socket> socket;
        public String name;
        // set by sendMsg's thread, polled by the MessageThread
        volatile boolean isResponsed = false;
        long timestamp;

        public SocketClass(String str, Socket socket) {
            Random r = new Random();
            long id = r.nextLong();
            this.socket = new WeakReference<Socket>(socket);
            timestamp = getTimestamp();
            // With timestamp 1000 and a random id of -7 the name is "1000:-7"; the id can be
            // negative.
            name = timestamp + ":" + id;
            isResponsed = false;
            Log.d("D/MOML", "new SocketClass" + str + ".." + timestamp);
        }

    }

    /**
     * Reader used by start_single: posts every line the client sends until end of stream or an
     * error, then removes the client.
     */
    private class MessageThreadSingle extends Thread {

        private SocketClass sc;
        private String callbackFunc;
        private MOMLView momlView;

        public MessageThreadSingle(SocketClass sc, String callbackFunc, MOMLView momlView) {
            this.sc = sc;
            this.callbackFunc = callbackFunc;
            this.momlView = momlView;
        }

        public void run() {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(sc.socket.get().getInputStream()));
                String str = null;
                // Socket.isConnected stays true after close, so the loop ends through a null
                // readLine or an exception from a closed stream.
                while (sc != null && sc.socket != null && (sc.socket.get() != null && sc.socket.get().isConnected())) {
                    str = reader.readLine();
                    Log.d("D/MOML", "single receive socket count:::" + socketlist.size() + ",," + callbackFunc);
                    if (str != null && callbackFunc != null) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        final String finalStr = str;
                        // All lines are posted with the same 100 ms delay, so the main thread runs
                        // their callbacks in arrival order.
                        handler.postDelayed(() -> {
                            Log.d("D/MOML", "run function:::" + callbackFunc);
                            MOMLHelper.runFunction(MainActivity.momlView.getRoot(), callbackFunc, finalStr, sc.name);
                        }, 100);
                    }
                    // readLine returns null at end of stream, when the client has closed its side.
                    if (str == null) {
                        removeSocket(sc);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    removeSocket(sc);
                }
            }
        }
    }

    /**
     * Reader used by start: handles one line per connection, then waits for sendMsg to reply
     * before removing the client.
     */
    private class MessageThread extends Thread {

        private SocketClass sc;
        private String callbackFunc;
        private MOMLView momlView;

        public MessageThread(SocketClass sc, String callbackFunc, MOMLView momlView) {
            this.sc = sc;
            this.callbackFunc = callbackFunc;
            this.momlView = momlView;
        }

        public void run() {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(sc.socket.get().getInputStream()));
                // Only the first line is read; anything sent after it is never passed to the
                // callback.
                String str = reader.readLine();
                Log.d("D/MOML", str);
                Log.d("D/MOML", "receive socket count:::" + socketlist.size() + ",," + callbackFunc);
                if (str != null && callbackFunc != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        Log.d("D/MOML", "run function:::" + callbackFunc);
                        MOMLHelper.runFunction(MainActivity.momlView.getRoot(), callbackFunc, str, sc.name);
                    }, 100);
                }
                // wait up to 600 * 500 ms for sendMsg to answer this client
                int i = 0;
                // The wait ends early when sendMsg sets isResponsed. An interrupt is swallowed and
                // only cuts one 500 ms sleep short.
                while (i < 600 && !sc.isResponsed) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    i++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs after the wait whether or not a reply came, so an unanswered client is
                    // dropped after about 300 seconds.
                    removeSocket(sc);
                }
            }
        }
    }

}
