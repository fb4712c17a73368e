/*
 * Static helpers for the platform layer that read the context and app id PlatformManager stores,
 * so init must run first or the cache and device-id helpers return early. Cached values live as
 * Base64 text in a private SharedPreferences file per app id. httpGet sends a fire-and-forget
 * request on the shared thread pool. The remaining methods return device, system and encoding
 * results as byte arrays.
 */
package com.privonix.platform;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class Common {
    private static final String  SPPrefix = "hjc";
    private static final String  TAG = "hjc_platform";

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void cacheData(String key, byte[] data) {
        Log.i(TAG, "cache Data begin");
        // The file name ties the cache to the current app id, e.g. app id 1001 uses file hjc1001,
        // so values written under one id are not seen after setAppId changes it.
        String prefsName = SPPrefix + PlatformManager.getAppId();
        Context ctx = PlatformManager.getContext();
        if (ctx == null) {
            Log.i(TAG, "cache Data fail: platform is not Init");
            return ;
        }
        SharedPreferences sp = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String dataStr = Base64.encodeToString(data, Base64.DEFAULT);
        // apply() exists from API 9 and writes to disk asynchronously; older versions fall back to
        // the blocking commit().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Log.i(TAG, "build version " + Build.VERSION.SDK_INT + " apply");
            sp.edit().putString(key, dataStr).apply();
        } else {
            Log.i(TAG, "build version "+ Build.VERSION.SDK_INT + " commit");
            sp.edit().putString(key, dataStr).commit();
        }
    }

    public static byte[] getDataFromCache(String key) {
        Log.i(TAG, "getDataFromCache begin");
        String prefsName = SPPrefix + PlatformManager.getAppId();
        Context ctx = PlatformManager.getContext();
        if (ctx == null) {
            Log.i(TAG, "cache Data fail: platform is not Init");
            return null;
        }
        SharedPreferences sp = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // A missing key falls back to an empty string, not null.
        String dataStr = sp.getString(key, "");
        byte[] data = Base64.decode(dataStr, Base64.DEFAULT);
        Log.i(TAG, "getDataFromCache appId=" + PlatformManager.getAppId() + " key=" + key + " datasize=" + data.length);
        return data;
    }

    /**
     * The request runs as a ThreadPool task and the caller gets no result: the bytes become the
     * query string after a '?', the body is never read, and any failure is only printed.
     */
    public static void httpGet(final String strUrl, final byte[] data) {
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(strUrl + "?" + new String(data));
                    conn = (HttpURLConnection) url.openConnection();
                    // Both the connect and the read wait are capped at 5000 ms, so a stalled
                    // server holds a pool thread for at most about that long per phase.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.getInputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Prefixes tell the source apart: a telephony id becomes "I" plus the id and the build serial
     * becomes "S" plus the serial, e.g. serial ABC123 gives the bytes of SABC123; null means there
     * is no context or neither source gave a value.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static byte[] getDeviceID() {
        Log.i(TAG, "getDeviceID");
        Context ctx = PlatformManager.getContext();
        if (ctx == null) {
            Log.i(TAG, "cache Data fail: platform is not Init");
            return null;
        }
        TelephonyManager telMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceID = null;
        try {
            deviceID = telMgr.getDeviceId();
        } catch (SecurityException e) {
            // No phone permission, or a newer Android: fall back to the serial.
        }
        if(deviceID != null) {
            return ("I" + deviceID).getBytes();
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            deviceID = Build.SERIAL;
            if (deviceID != null) {
                return ("S" + deviceID).getBytes();
            }
        }
        return null;
    }

    public static byte[] getDeviceModel() {
        Log.i(TAG, "getDeviceModel");

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer Foo with model Foo 5 yields Foo 5, and with
        // model 5 it yields Foo 5.
        if (model.startsWith(manufacturer)) {
            return model.getBytes();
        }
        return (manufacturer + " " + model).getBytes();
    }

    public static byte[] getSystemName() {
        return "Android".getBytes();
    }

    public static byte[] getSystemVersion() {
        return Build.VERSION.RELEASE.getBytes();
    }

    public static byte[] base64Encode(byte[] data) {
        return Base64.encode(data, Base64.DEFAULT);
    }

    public static byte[] base64Decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static int getISPType() {
        return SysStatusManager.getISPType();
    }
}
