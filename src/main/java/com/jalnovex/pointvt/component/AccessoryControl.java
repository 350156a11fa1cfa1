/*
 * Keeps one process-wide connection to a USB accessory and relays bytes in both directions. `init`
 * must run first: without it, `open()` returns `NO_ACCESSORY`, and the log helper has no context.
 * `open()` takes the first attached accessory and either opens it, if permission is already held,
 * or requests permission once. `open(UsbAccessory)` wraps the accessory's file descriptor in
 * streams, sets `mfConnectionOpen` and starts a `Receiver` thread. That thread broadcasts each
 * chunk it reads as an "rx" local broadcast, while `write` sends bytes. `close` and `appIsClosing`
 * shut this down, and the latter waits briefly for the receiver's end signal.
 */
package com.jalnovex.pointvt.component;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnovex.pointvt.R;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AccessoryControl {
    /**
     * Action of the broadcast `PendingIntent` that `UsbManager.requestPermission` fires when the
     * user answers the permission dialog.
     */
    public static final String ACTION_USB_PERMISSION = "com.jalnovex.pointv2.USB_PERMISSION";

    /**
     * `open(UsbAccessory)` opens an accessory only when both its manufacturer and model equal
     * these two strings exactly; any other pair gives `UNKNOWN_ACCESSORY`.
     */
    private static final String ACC_MANUF = "Yooicsoft";
    private static final String ACC_MODEL = "Cont.act_Point";
    public enum OpenStatus {
        CONNECTED,
        REQUESTING_PERMISSION,
        UNKNOWN_ACCESSORY,
        NO_ACCESSORY,
        NO_PARCEL
    }
    private static final String TAG = AccessoryControl.class.getSimpleName();

    /**
     * Guards `mReceiverEnded`, which the receiver thread signals as it exits so that
     * `appIsClosing` can stop waiting early.
     */
    private final Lock mLock = new ReentrantLock();
    private final Condition mReceiverEnded = mLock.newCondition();

    private Context mContext;
    private UsbManager mUSBManager;
    private ParcelFileDescriptor mParcelFileDescriptor;
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;
    private Receiver mReceiver;

    /**
     * Set once a permission request is sent, so repeated `open()` calls do not raise the dialog
     * again; only `close()` clears it.
     */
    private boolean mfPermissionRequested = false;
    private boolean mfConnectionOpen = false;


    /**
     * The holder class is initialised on the first call, so the instance is created lazily, and
     * JVM class initialisation makes that creation happen once.
     */
    public static AccessoryControl getInstance(){
        return AccessoryControl.LazyHolder.INSTANCE;
    }

    private static class LazyHolder{
        private static final AccessoryControl INSTANCE = new AccessoryControl();
    }

    public void init(Context context){
        mContext = context;
        mUSBManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
    }
    public boolean isConnected(){
        return mfConnectionOpen;
    }

    public OpenStatus open(){
        updateTextOnUI("open() mfConnectionOpen::::"+mfConnectionOpen);
        if(mfConnectionOpen){
            return OpenStatus.CONNECTED;
        }

        updateTextOnUI("open() getAccessoryList");
        if(mUSBManager==null)return OpenStatus.NO_ACCESSORY;
        // Only the first entry of the accessory list is ever considered.
        UsbAccessory[] accList = mUSBManager.getAccessoryList();
        if(accList==null)updateTextOnUI("open() getAccessoryList is null");
        if(accList != null && accList.length > 0){
            updateTextOnUI("accList count:" + accList.length);
            if(mUSBManager.hasPermission(accList[0])){
                updateTextOnUI("hasPermission 0"+accList[0].getManufacturer()+","+accList[0].getModel());
                return open(accList[0]);
            }

            // If a request was already sent and permission is still missing, control falls through
            // and the result is `NO_ACCESSORY`, not `REQUESTING_PERMISSION`.
            if(!mfPermissionRequested) {

                updateTextOnUI("Requesting USB permission");
                PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                mUSBManager.requestPermission(accList[0], permissionIntent);
                mfPermissionRequested = true;
                return OpenStatus.REQUESTING_PERMISSION;
            }
        }
        return OpenStatus.NO_ACCESSORY;
    }

    public OpenStatus open(UsbAccessory accessory){
        updateTextOnUI("open(accessory) mfConnectionOpen::::"+mfConnectionOpen);
        if(mfConnectionOpen){
            return OpenStatus.CONNECTED;
        }
        updateTextOnUI("~~accessory: " + accessory.getManufacturer() + ", "  + accessory.getModel()+","+accessory.getSerial());
        // `equals` is called on the constants, so a null manufacturer or model simply fails the
        // match.
        if(ACC_MANUF.equals(accessory.getManufacturer()) && ACC_MODEL.equals(accessory.getModel())){
            mParcelFileDescriptor = mUSBManager.openAccessory(accessory);
            if(mParcelFileDescriptor != null){
                updateTextOnUI("open receiver");
                FileDescriptor fileDescriptor = mParcelFileDescriptor.getFileDescriptor();
                mOutputStream = new FileOutputStream(fileDescriptor);
                mInputStream = new FileInputStream(fileDescriptor);
                // The flag is set before the receiver starts, because the receiver's loop and
                // `write` both rely on the connection being marked open.
                mfConnectionOpen = true;
                mReceiver = new Receiver();
                (new Thread(mReceiver)).start();
                return OpenStatus.CONNECTED;
            }
            else{
                updateTextOnUI("Couldn't get any ParcelDescriptor");
                return OpenStatus.NO_PARCEL;
            }
        }
        else{
            updateTextOnUI("Unknown accessory: " + accessory.getManufacturer() + ", "  + accessory.getModel());
            return OpenStatus.UNKNOWN_ACCESSORY;
        }
    }

    public void appIsClosing(){
        updateTextOnUI("appIsClosing mfConnectionOpen::::"+mfConnectionOpen);
        // A call with no open connection does nothing, which also keeps `mReceiver` from being
        // used while null.
        if(!mfConnectionOpen) return;
        mReceiver.close();
        mLock.lock();
        try{
            // The wait is capped at 100 ms; a timeout just returns, and the method carries on
            // whether or not the receiver has ended.
            mReceiverEnded.await(100L, TimeUnit.MILLISECONDS);
        }
        catch(InterruptedException x){
            Log.w(TAG, "Exception in disconnect timeout", x);
        }
        finally{
            mLock.unlock();
        }
    }

    public void close(){
        updateTextOnUI("close mfConnectionOpen::::"+mfConnectionOpen);
        if(!mfConnectionOpen) return;
        // Clearing this flag lets a later `open()` ask for permission again.
        mfPermissionRequested = false;
        mfConnectionOpen = false;
        // This only lowers the receiver's running flag; the receiver sees it after its current
        // blocking read returns and then drops whatever it read.
        mReceiver.close();
        updateTextOnUI("Receiver Thread closed");
        try{
            mInputStream.close();
            Log.i(TAG, "Input Stream closed");
        }
        catch(IOException x){
            Log.w(TAG, "Exception when closing Input Stream", x);
        }
        try{
            mOutputStream.close();
            Log.i(TAG, "Output Stream closed");
        }
        catch(IOException x){
            Log.w(TAG, "Exception when closing Output Stream", x);
        }
        try{
            mParcelFileDescriptor.close();
            Log.i(TAG, "File Descriptor closed");
        }
        catch(IOException x){
            Log.w(TAG, "Exception when closing File Descriptor", x);
        }
    }

    public boolean write(byte [] data){
        if(!mfConnectionOpen) return false;
        updateTextOnUI("send data:: "+new String(data));
        try{
            // Locking the stream keeps writes from different threads from interleaving their
            // bytes.
            synchronized(mOutputStream){
                mOutputStream.write(data);
            }
            return true;
        }
        catch(IOException x){
            // A failed write tears down the whole connection, so later writes return false until
            // `open` succeeds again.
            close();
            return false;
        }
    }

    private class Receiver implements Runnable{
        private AtomicBoolean fRunning = new AtomicBoolean(true);
        @Override
        public void run(){
            // Each read takes at most 512 bytes, so one broadcast carries at most 512 bytes,
            // decoded with the platform default charset.
            final byte [] receiveBuffer = new byte[512];
            updateTextOnUI("Receiver thread started::::"+fRunning.toString());
            try{
                int bytesRead;
                updateTextOnUI("Receiver thread started"+fRunning.get());
                while(fRunning.get()){
                    bytesRead = mInputStream.read(receiveBuffer);
                    updateTextOnUI("fRunning.get()"+bytesRead+" bytes::"+isConnected());
                    // Re-checked after the read returns, so data that arrives after `close()` is
                    // discarded, not broadcast.
                    if(fRunning.get()){
                        if(bytesRead > 0){
                            final byte [] intermediate = new byte[bytesRead];
                            System.arraycopy(receiveBuffer, 0, intermediate, 0, bytesRead);
                            Intent intent = new Intent(UsbComm.BROADCAST_FILTER);
                            intent.putExtra("type","rx");
                            intent.putExtra("message",new String(intermediate));
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                        else if(bytesRead < 0){
                            // End of stream: the accessory is gone, so the connection is closed.
                            AccessoryControl.this.close();
                        }
                    }
                }
            }
            catch(IOException x){
                // On a read error the connection is closed, which also clears the running flag,
                // and control goes on to signal the waiter.
                Log.w(TAG, "Exception reading input stream", x);
                AccessoryControl.this.close();
            }
            // wake up anyone waiting in appIsClosing()
            mLock.lock();
            try{
                mReceiverEnded.signal();
            }
            finally{
                mLock.unlock();
            }
            Log.i(TAG, "Receiver thread ended");
        }
        public void close(){
            fRunning.set(false);
        }
    }



    private static StringBuffer convertToHexString(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (int i=0; i<bytes.length; i++) {
            // Shifting right by four leaves 0 only for values 0x00 to 0x0F, which get a leading
            // zero. For example, 0x0A becomes "0A ", while 0xF0 shifts to -1, gets no pad and
            // becomes "F0 ".
            if (bytes[i] >> 4 == 0) {
                result.append('0');
            }
            result.append(Integer.toHexString(bytes[i] & 0xFF).toUpperCase(Locale.US) + " ");
        }
        return result;
    }
    private static StringBuffer convertToString(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (int i=0; i<bytes.length; i++) {
            // Appends each byte's signed decimal value with no separator, so {1, -2} yields "1-2".
            result.append(bytes[i]);
        }
        return result;
    }
    public static String byteToBinaryString(byte n)
    {
        StringBuilder sb = new StringBuilder("00000000");
        for (int bit = 0; bit < 8; bit++) {
            // Bit k of `n` sets character 7-k, most significant first. For example, n = 5 sets
            // characters 7 and 5, giving "00000101", and -1 gives "11111111".
            if (((n >> bit) & 1) > 0){
                sb.setCharAt(7-bit, '1');
            }
        }
        return sb.toString();
    }

    private void updateTextOnUI(final String sDisplay){
        // Each message goes out twice: as a "log" local broadcast on `UsbComm`'s filter, and
        // appended to the `usbmsg` text view on the UI thread.
        Intent intent = new Intent(UsbComm.BROADCAST_FILTER);
        intent.putExtra("type","log");
        intent.putExtra("message",sDisplay);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        final Activity activity = (Activity)mContext;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView tf = activity.findViewById(R.id.usbmsg);
                    if(tf!=null) {
                        tf.setText(tf.getText() + "\n" + sDisplay);
                        // After each message, the context's `toString()` is also appended on its
                        // own line.
                        tf.setText(tf.getText() + "\n" + mContext.toString());
                    }
                }
            });
        }

    }
}
