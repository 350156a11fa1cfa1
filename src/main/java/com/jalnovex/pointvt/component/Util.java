/*
 * Exposes a set of device helpers to MOML script under the name "util": phone formatting, Wi-Fi
 * address and SSID, file and directory work, media scanning, app launching and restart, package
 * checks, timestamp formatting and decrypting AES strings. Most methods are independent and run on
 * the caller's thread, using the context kept by initBase or the Activity passed as userObj.
 * downloadImages is the one stateful path: it fetches images through Picasso, writes them as JPEG
 * files under the external cache, and counts pending loads in targetCount so that the script
 * function finishedDownloadImages runs once the last load completes or fails.
 */
package com.jalnovex.pointvt.component;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.jalnovex.pointvt.MainActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.fenmevex.moml.component.DefaultObjectComponent;
import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.IMOMLBaseActivityProxy;
import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.object.MOMLComponent;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class Util extends DefaultObjectComponent {

    private static final String TAG = Util.class.getSimpleName();
    Context mContext;
    /**
     * Strong references to pending Picasso targets; Picasso holds targets only weakly, so without
     * this list a target could be collected before its callback runs. Each callback removes its
     * own target.
     */
    private ArrayList<Target> targets = new ArrayList<>();
    /**
     * Number of image loads not yet finished; reset at the start of each downloadImages call and
     * decremented once by each success or failure.
     */
    private AtomicInteger targetCount = new AtomicInteger(0);

    /**
     * IV and key for decryptString, used as the UTF-8 bytes of these strings; AES needs a 16, 24
     * or 32 byte key and CBC a 16 byte IV.
     */
    private static String initVector = "RandomInitVector";
    private static String key = "AES_KEY_16_BYTES";


    @Override
    public void initBase(Context context, MOMLComponent component, Object userObj, MOMLObject momlObject) {
        mContext = context;
        super.initBase(context, component, userObj, momlObject);
        Log.d("cgy", "util initBase");
    }

    @Override
    public ObjectApiInfo createObjectApiInfo() {
        ObjectApiInfo parent = getBase().getObjectApiInfo();
        ObjectApiInfo apiInfo = ObjectApiInfo.createObjectApiInfo("util",
                "1.0.0",	// 오브젝트 최소 버전
                "1.0.0",	// 오브젝트 최대 버전
                "",	// 런타임 권한명
                parent);

        //api 등록
        apiInfo.registerMethod("printPhone", null, 1, "1.0.0", "1.0.0", "");
        // Each registration is the name script calls plus its argument count, which must match the
        // method below, for example 2 for writeFile(path, content) and
        // getDateFromTimestamp(timestamp, format); getPackageList and getApplicationName are not
        // registered.
        apiInfo.registerMethod("DEBUG", null, 0, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("getAddressIP", null, 0, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("getWiFiSSID", null, 0, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("downloadImages", null, 1, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("makeDir", null, 1, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("scanMedia", null, 1, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("writeFile", null, 2, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("killMedia", null, 0, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("removeMediaData", null, 0, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("getRunningProcessList", null, 0, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("restart", null, 0, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("decryptString", null, 1, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("isExist", null, 1, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("getDateFromTimestamp", null, 2, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("moveTaskToFront", null, 1, "1.0.0", "1.0.0", "");
        apiInfo.registerMethod("launchIntent", null, 1, "1.0.0", "1.0.0", "");

        return apiInfo;
    }

    public Activity getActivity() {
        Activity activity = null;
        if (userObj instanceof Activity) {
            activity = (Activity) userObj;
        }
        return activity;
    }

    /**
     * Gets the view through the activity proxy, or null when userObj is not one.
     */
    public MOMLView getMomlView() {
        MOMLView momlView = null;
        if (userObj instanceof IMOMLBaseActivityProxy) {
            IMOMLBaseActivityProxy iMomlBaseActivity = (IMOMLBaseActivityProxy) userObj;
            momlView = iMomlBaseActivity.getMomlView();
        }
        return momlView;
    }

    /**
     * From API 21 it formats for the default locale's country, where PhoneNumberUtils returns null
     * for a number it cannot format; below that it uses the older single-argument formatter.
     */
    public String printPhone(String phone) {
        String phoneNumber = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            phoneNumber = PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
        }else{
            phoneNumber = PhoneNumberUtils.formatNumber(phone);
        }
        return phoneNumber;
    }

    public String getAddressIP() {
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        int ip = wm.getConnectionInfo().getIpAddress();
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ip = Integer.reverseBytes(ip);
        }

        try {
            // toByteArray gives 4 bytes when the first octet is nonzero (0xC0A80005 gives C0 A8 00
            // 05), but 0 with no Wi-Fi address gives a single byte, which getByAddress rejects, so
            // the method returns an empty string.
            final byte[] ipAddress = BigInteger.valueOf(ip).toByteArray();
            return InetAddress.getByAddress(ipAddress).getHostAddress();
        } catch (UnknownHostException e) {
            Log.e("WIFIIP", "Unable to get host address.");
            return "";
        }
    }

    /**
     * Returns the SSID as WifiInfo reports it, which may be wrapped in double quotes.
     */
    public String getWiFiSSID() {
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        return info.getSSID();
    }

    /**
     * Input is a backtick-separated list of segments, each an &-separated field list in which a
     * field "iname=..." names the file to save. Returns the target paths, each followed by a
     * backtick, e.g. a.jpg and b.jpg give ".../shopimages/a.jpg`.../shopimages/b.jpg`". Images are
     * written later; if no segment has an iname field the count stays 0 and finishedDownloadImages
     * is never run.
     */
    public String downloadImages(String jsonStr) {

        targetCount.set(0);
        String imageFiles = "";
        String path = getActivity().getExternalCacheDir().getPath() + "/shopimages";

        File f = new File(path);

        if (!f.exists()) {
            f.mkdirs();
        }

        String[] files = jsonStr.split("`");

        for (String fileString : files) {

            String[] fileInfo = fileString.split("&");
            for (String url : fileInfo) {
                if (url.startsWith("iname=")) {
                    // replace removes every occurrence of the prefix, not only the leading one.
                    String fileName = url.replace("iname=", "");
                    Uri.parse("file://" + path + "/" + fileName);
                    File file = new File(path + "/" + fileName);
                    // Names that resolve outside shopimages, such as "../x.jpg", are skipped and
                    // left out of the returned list.
                    if (!isInsideDir(f, file)) {
                        continue;
                    }

                    imageFiles += path + "/" + fileName + "`";
                    // An older file of the same name is removed first, so a failed load leaves no
                    // stale image behind.
                    if (file.exists()) {
                        file.delete();
                    }

                    Target imageTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // The bitmap is compressed and written on a new thread, and this
                            // target's count drops only after its write, so the decrement that
                            // reaches 0 comes after every successful write.
                            targets.remove(this);
                            Thread imgThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        File file = new File(path + "/" + fileName);
                                        file.createNewFile();
                                        FileOutputStream ostream = new FileOutputStream(file);
                                        // JPEG at quality 100; a write error is only printed, and
                                        // the count is still decremented so the completion
                                        // callback is not held back.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                                        ostream.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Only the decrement that reaches 0 posts the completion, 10
                                    // ms later on the main thread where script functions run.
                                    if (targetCount.decrementAndGet() == 0) {
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.postDelayed(()->{
                                            MOMLHelper.runFunction(MainActivity.momlView.getRoot(), "function.root.finishedDownloadImages", "");
                                        }, 10);
                                    }
                                }
                            });
                            imgThread.start();
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            // Picasso delivers target callbacks on the main thread, so here the
                            // completion is run directly without posting.
                            targets.remove(this);
                            // a failed image is finished too
                            if (targetCount.decrementAndGet() == 0) {
                                MOMLHelper.runFunction(MainActivity.momlView.getRoot(), "function.root.finishedDownloadImages", "");
                            }
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    };


                    // Counted before loading: a cached image is delivered inside into()
                    targets.add(imageTarget);
                    targetCount.incrementAndGet();
                    // The whole segment string is passed to Picasso as the image source; the iname
                    // field only picks the output file.
                    Picasso.with(context).load(fileString).into(imageTarget);
                }
            }
        }
        return imageFiles;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; adding the separator keeps
     * a sibling such as shopimages2 from passing as inside shopimages. A path that cannot be
     * resolved counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates the directory and any missing parents; a failure is ignored.
     */
    public void makeDir(String fileName) {
        File file = new File(fileName);

        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Asks the media scanner to index one path, with the MIME type inferred from the file and no
     * completion callback.
     */
    public void scanMedia(String filePath) {
        MediaScannerConnection.scanFile(getActivity().getApplicationContext(), new String[]{filePath}, null, null);
    }

    /**
     * Replaces the file's content, since FileWriter does not append, using the default charset;
     * errors are only printed. Closing the BufferedWriter also closes the FileWriter, so the
     * second close has no effect.
     */
    public void writeFile(String filePath, String fileContent) {

        File file = new File(filePath);
        FileWriter fileWriter;
        try {
            fileWriter = new FileWriter(file);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

            bufferedWriter.write(fileContent);

            bufferedWriter.close();
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the system to kill the media provider's background process, which needs the
     * KILL_BACKGROUND_PROCESSES permission; the installed-app list is only logged, and any
     * exception is printed and swallowed.
     */
    public void killMedia() {
        try {
            List<ApplicationInfo> packages = getActivity().getPackageManager().getInstalledApplications(0);
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses("com.android.providers.media");

            for (ApplicationInfo packageInfo : packages) {
                Log.d("MOML", packageInfo.packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Before API 21 it logs running process names; from API 21 it reads daily usage stats for the
     * last 1000 × 1000 ms, about 16 minutes 40 seconds, and orders them by last-used time in a
     * local map. Nothing is returned.
     */
    public void getRunningProcessList() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> tasks = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo task : tasks) {
                Log.d("MyService", "...." + task.processName);
            }
        } else {
            UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

            long time = System.currentTimeMillis();
            List<UsageStats> appList = usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
            if (appList != null && appList.size() > 0) {
                // Keyed by last-used time, so two entries with the same time keep the later one.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
            }
        }
    }

    /**
     * Linear scan of installed packages for an exact package-name match, returning its display
     * label, or null when none matches.
     */
    String getApplicationName(String processString) {
        List<PackageInfo> packages = getActivity().getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo p = packages.get(i);
            if(processString.equals(p.packageName)) {
                return p.applicationInfo.loadLabel(getActivity().getPackageManager()).toString();
            }
        }
        
        return null;
    }
    /**
     * Recursively deletes the media provider's data directory through deleteDir; the result is
     * discarded.
     */
    public void removeMediaData() {
        deleteDir(new File("/data/data/com.android.providers.media"));
    }

    /**
     * Depth-first: children go before their parent because File.delete removes only empty
     * directories. Returns whether dir itself was deleted; the log line is written for each child
     * whether or not it was removed.
     */
    public boolean deleteDir(File dir) {
        // list() gives null for a folder that can't be read
        String[] files = dir != null && dir.isDirectory() ? dir.list() : null;
        if (files != null) {
            for (String file : files) {
                deleteDir(new File(dir, file));
                Log.d(TAG, "**************** File " + dir.getPath() + "/" + file + " DELETED *******************");
            }
        }

        return dir.delete();
    }

    /**
     * Starts this app's launcher activity with CLEAR_TASK and NEW_TASK, which ends the current
     * task and opens the launcher activity as a fresh root.
     */
    public void restart() {
        Intent mStartActivity = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(mStartActivity);
    }

    public void moveTaskToFront(String packageName) {
        launchIntent(packageName);
    }

    /**
     * Targets the class packageName + ".MainActivity", e.g. "com.example.app" opens
     * com.example.app.MainActivity; if the app or class is absent, startActivity throws and the
     * error is ignored.
     */
    public void launchIntent(String packageName) {
        try{
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.setComponent(new ComponentName(packageName, packageName + ".MainActivity"));
            context.startActivity(intent);
        } catch (Exception e) {
            return;
        }
    }


    /**
     * Prefix match over launcher activities, so "com.example" is found when "com.example.app" is
     * installed; stops at the first match and returns false on any error.
     */
    public boolean getPackageList(String packageName) {
        boolean isExist = false;

        PackageManager pkgMgr = mContext.getPackageManager();
         Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
         mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
         List<ResolveInfo> mApps = pkgMgr.queryIntentActivities(mainIntent, 0);
         try {
            for (int i = 0; i < mApps.size(); i++) {
                if(mApps.get(i).activityInfo.packageName.startsWith(packageName)){
                    isExist = true;
                    break;
                 }
            }
         }catch (Exception e) {
        }
         return isExist;
    }

    /**
     * After the space-to-plus step, the Base64 bytes are decrypted with AES-CBC and PKCS5 padding
     * using the static key and IV, and the plaintext is read with the default charset. Bad Base64,
     * bad padding or a wrong key returns null.
     */
    public static String decryptString (String inMessage) {
        try {
            //android에서는 +를 자동으로 space화 하니 +를 다시 변환시켜야 한다. 
            String message = inMessage.replace(" ", "+");
            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            byte[] original = cipher.doFinal(Base64.decode(message, Base64.DEFAULT) );

            return new String(original);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * Case-insensitive check against four fixed names, e.g. "qrscanner" gives 1 and anything else
     * gives 0; the package manager is not queried.
     */
    public int isExist(String packageName) {
        Log.d("D/MOML", "isExist"+packageName);
        if("QRSCANNER".equalsIgnoreCase(packageName)) return 1;
        if("VIDEO_VIEW".equalsIgnoreCase(packageName)) return 1;
        if("SAFEPASS".equalsIgnoreCase(packageName)) return 1;
        if("TcpClientComm".equalsIgnoreCase(packageName)) return 1;
        return 0;
    }

    /**
     * timestamp is milliseconds since the epoch, formatted in the default time zone and locale:
     * "86400000" with "yyyy-MM-dd" gives 1970-01-02 in UTC. A non-numeric timestamp throws from
     * parseLong outside the try, while a bad pattern is caught and gives an empty string.
     */
    public static String getDateFromTimestamp(String timestamp, String format) {
        long time = Long.parseLong(timestamp);
        String dateTimeStr = "";

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            dateTimeStr = sdf.format(new Date(time));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dateTimeStr;
    }

    /**
     * Always reports "false" as a string, not a boolean.
     */
    public String DEBUG()
    {
        return "false";
    }


    /**
     * Maps five importance constants to their names; any other value, such as IMPORTANCE_GONE,
     * gives null.
     */
    String getProcessImportance(int importance) {

        String important = null;
        if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY == importance) {
            important = "IMPORTANCE_EMPTY";/* 비활성 프로세스 */
        }
        else if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND == importance) {
            important = "IMPORTANCE_BACKGROUND"; /* 백그라운드 프로세스 */
        }
        else if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE == importance) {
            important = "IMPORTANCE_SERVICE";/* 서비스 실행중인 프로세스 */
        }
        else if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE == importance) {
            important = "IMPORTANCE_VISIBLE"; /*백그라운드 프로세스지만 사용자가 인식할 수 있는 프로세스*/
        }
        else if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == importance) {
            important = "IMPORTANCE_FOREGROUND";/*포그라운드 프로세스 */
        }
        return important;
     }
}
