// Stand-in for the SDK's native core, which is not here. A Robolectric shadow (named in
// robolectric.properties) that takes the native methods of SysStatusManager: it keeps what
// each was last handed, so that a caller can read it, and logs each call.
package com.privonix.stubs;

import android.util.Log;

import com.privonix.platform.SysStatusManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SysStatusManager.class, isInAndroidSdk = false)
public class NativeCore {
    private static final String TAG = "NativeCore";

    public static byte[] systemInfo;
    public static byte[] configInfo;
    public static int netType = -1;
    public static int telType = -1;
    public static byte[] ssid;
    public static int appState = -1;
    public static int alarmInterval;
    public static int alarmCount;

    public static void reset() {
        systemInfo = null;
        configInfo = null;
        netType = telType = appState = -1;
        ssid = null;
        alarmInterval = alarmCount = 0;
    }

    @Implementation
    protected static void initSystemInfo(byte[] initInfo) {
        Log.i(TAG, "initSystemInfo: " + initInfo.length + " bytes");
        systemInfo = initInfo;
    }

    @Implementation
    protected static void setConfigInfo(byte[] info) {
        Log.i(TAG, "setConfigInfo: " + info.length + " bytes");
        configInfo = info;
    }

    @Implementation
    protected static void notifyNetState(int type, int tel, byte[] wifiSsid, long timestamp) {
        Log.i(TAG, "notifyNetState: " + type + ", " + tel + ", " + new String(wifiSsid) + ", " + timestamp);
        netType = type;
        telType = tel;
        ssid = wifiSsid;
    }

    @Implementation
    protected static void notifyAppState(int isForeground, long timestamp) {
        Log.i(TAG, "notifyAppState: " + isForeground + ", " + timestamp);
        appState = isForeground;
    }

    @Implementation
    protected static void notifyAlarm(int interval, long timestamp) {
        Log.i(TAG, "notifyAlarm: " + interval + ", " + timestamp);
        alarmInterval = interval;
        alarmCount++;
    }
}
