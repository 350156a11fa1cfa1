/*
 * Gives MOML script code UDP sending and receiving, with results posted to named callbacks on the
 * main thread. sendMsg creates a new socket for each datagram and reports "true" or "false"
 * through its callback. recvMsg first calls stop, then binds the static recvSocket to the given
 * port in a background loop and posts the text of each datagram. stop clears isRunning and closes
 * recvSocket, which makes a blocked receive throw, and the receiver's catch treats that as a
 * normal end. getLocalIpAddress and getBroadcastAddress work out addresses from the device's
 * network settings.
 */
package com.jalnovex.pointvt.component;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalnovex.pointvt.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.fenmevex.moml.component.DefaultObjectComponent;
import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.IMOMLBaseActivityProxy;
import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.object.MOMLComponent;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class UdpComm extends DefaultObjectComponent {

	private static final String TAG = "UdpComm";

    public static DatagramSocket sendSocket;
	/**
	 * Static, so all instances share one receive socket; it is null whenever no receiver is bound.
	 */
	public static DatagramSocket recvSocket;
    Context mContext;
    /**
     * Per instance, while recvSocket is static: the receiver sets it true before looping and stop
     * clears it.
     */
    boolean isRunning = true;

    @Override
    public void initBase(Context context, MOMLComponent component, Object userObj, MOMLObject momlObject) {
        mContext = context;
        super.initBase(context, component, userObj, momlObject);
        Log.d("cgy","udpcomm initBase");
    }

    @Override
    public ObjectApiInfo createObjectApiInfo() {
        ObjectApiInfo api = ObjectApiInfo.createObjectApiInfo("udpComm", "1.0.0", "1.0.0", "", getBase().getObjectApiInfo());
        // The numbers equal the parameter counts of sendMsg (4), recvMsg (2) and stop (0).
        api.registerMethod("sendMsg", null, 4, "1.0.0", "1.0.0", "");
        api.registerMethod("recvMsg",null,2,"1.0.0","1.0.0","");
        api.registerMethod("stop",null,0,"1.0.0","1.0.0","");
        Log.d("cgy","udpcomm createObjectApiInfo");
        return api;
    }

    public Activity getActivity() {
        if (userObj instanceof Activity) {
            return (Activity) userObj;
        }
        return null;
    }

    public MOMLView getMomlView() {
        if (userObj instanceof IMOMLBaseActivityProxy) {
            return ((IMOMLBaseActivityProxy) userObj).getMomlView();
        }
        return null;
    }

    /**
     * Each call binds a new socket to a port the system chooses. "true" means only that send
     * returned, since UDP does not confirm delivery; an unknown host, a bad port or a send error
     * gives "false".
     */
    public void sendMsg(String ipAddress,String port,String msg,String callbackFunc){
        new Thread(new Runnable() {
			public void run() {
				DatagramSocket dsocket = null;
				try {
                    InetAddress serverAddr = InetAddress.getByName(ipAddress);
                    dsocket = new DatagramSocket();

                    //message
					byte[] buf = msg.getBytes();
                    // A non-numeric port throws NumberFormatException, which is reported as
                    // "false".
                    DatagramPacket dpack = new DatagramPacket(buf, buf.length, serverAddr, Integer.parseInt(port));
					Log.d("cgy", ipAddress + "S: send packet" + buf.length);
                    dsocket.send(dpack);
					dsocket.close();

					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(() -> {
						MOMLHelper.runFunction(MainActivity.momlView.getRoot(), callbackFunc, "true");
					}, 100);
				}catch (Exception e) {
					// dsocket is still null when the address lookup failed before the socket was
					// created.
					if (dsocket != null) {
						dsocket.close();
					}
					Log.d("cgy", "S: Error " + e.toString());
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(() -> {
						MOMLHelper.runFunction(MainActivity.momlView.getRoot(), callbackFunc, "false");
					}, 100);
				}
			}
		}).start();
    }

	public void recvMsg(String port,String callbackFunc){
		// one receiver at a time: a new one replaces the running one, on its own port
		stop();
        new Thread(new Runnable() {
			public void run() {
				DatagramSocket socket = null;
				try {
					// stop() just nulled it, so normally a new socket is created here for the
					// requested port.
					if(recvSocket == null) {
						// reuse is set before binding, so the port of a socket just closed can be bound again
						recvSocket = new DatagramSocket(null);
						recvSocket.setReuseAddress(true);
						recvSocket.bind(new InetSocketAddress(Integer.parseInt(port)));
					}
					socket = recvSocket;
					isRunning = true;
					while (isRunning) {
                        //UDP packet server received message port
                        byte[] buf = new byte[4096];
						DatagramPacket dpack = new DatagramPacket(buf, buf.length);
                        socket.receive(dpack);

						//construct message
						String msg = new String(dpack.getData(), 0, dpack.getLength());
						Log.d("cgy", "R: receive packet: " + msg);

						Handler handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(() -> {
                            MOMLHelper.runFunction(MainActivity.momlView.getRoot(), callbackFunc, msg);
						}, 100);
					}
				} catch (Exception e) {
					if(socket!=null && socket.isClosed()){
						// stop() closed it: the receiver ends, with no error and the newer socket left alone
						return;
					}
					if(recvSocket!=null){
						recvSocket.close();
						// drop the closed socket so a later recvMsg opens a new one
						recvSocket = null;
					}
					
					// The callback gets the literal "error" in place of a message.
					Log.d("cgy", "R: Error" + e.toString());
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(() -> {
						MOMLHelper.runFunction(MainActivity.momlView.getRoot(), callbackFunc, "error");
					}, 100);
				}
			}
		}).start();
	}
	
	/**
	 * Returns the first non-loopback address in enumeration order, which can be IPv6 since none
	 * are filtered out. Returns null when none is found or enumeration fails.
	 */
	public static String getLocalIpAddress(){
        try{
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }catch (SocketException ex){
            Log.d("cgy","get Address error");
        }
        return null;
	}

	/**
	 * Clearing the flag alone would not wake a blocked receive; closing the socket makes it throw,
	 * and the receiver's catch then sees a closed socket and returns quietly.
	 */
	public void stop(){
		isRunning = false;
		//recv
		if(recvSocket!=null){
			recvSocket.close();
			recvSocket = null;
		}
	}

	private InetAddress getBroadcastAddress() {
		try{
		WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifi.getConnectionInfo();
		DhcpInfo dhcp = wifi.getDhcpInfo();
		int ip = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		
		byte[] quads = new byte[4];
		// The lowest byte becomes the first octet, matching the byte order that DhcpInfo's int
		// holds here.
		for(int k = 0; k < 4; k++){
			quads[k] = (byte)((ip >> k* 8) & 0xFF);
		}
		Log.d("cgy","main ipadd1 = : " + dhcp.ipAddress);
		Log.d("cgy","main ipadd2 = : " + dhcp.netmask);
		Log.d("cgy","main ipadd3 = : " + InetAddress.getByAddress(quads));
		
		return InetAddress.getByAddress(quads);
		}catch (Exception e){
			// Any failure, including getActivity() returning null, yields null.
			return null; 
		}
	}

}
