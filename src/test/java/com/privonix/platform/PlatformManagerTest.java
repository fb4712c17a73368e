/*
 * Starts PlatformManager under Robolectric and checks what reaches the native core, through the
 * fields the NativeCore shadow records. The tests cover the system-info bytes decoded field by
 * field, the signal-server config, net state after connectivity broadcasts, the heartbeat alarm
 * and the app state. setUp resets NativeCore before each test, because its fields are static and
 * would otherwise carry values over from earlier tests. The static helpers appInfo and setNetwork
 * are shared with CommonTest.
 */
package com.privonix.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.privonix.SDKParam.SDKParam;
import com.privonix.stubs.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlatformManagerTest {
    private Application app;
    private PlatformManager platform;

    @Before
    public void setUp() {
        NativeCore.reset();
        app = RuntimeEnvironment.getApplication();
        platform = new PlatformManager();
    }

    /**
     * Fixed key 1234 and version "2.5". A null logPath stays null, which makes init fall back to
     * its default log folder.
     */
    static SDKParam.AppInfo appInfo(String logPath) {
        SDKParam.AppInfo info = new SDKParam.AppInfo();
        info.appKey = 1234;
        info.appVer = "2.5".getBytes();
        info.logPath = logPath == null ? null : logPath.getBytes();
        return info;
    }

    static void setNetwork(int type) {
        // A negative type stands for no active network, so the shadow is given a null NetworkInfo,
        // which the net queries report as 2.
        NetworkInfo info = type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * Mirrors Packer.str: a 2-byte length, then that many UTF-8 bytes. The buffer must already be
     * little-endian for the length to read correctly.
     */
    private static String str(ByteBuffer in) {
        byte[] b = new byte[in.getShort()];
        in.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    @Test
    public void initHandsSystemInfoToCore() {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        platform.init(app, appInfo(null));
        assertEquals(1234, PlatformManager.getAppId());

        // ByteBuffer defaults to big-endian, so the order must be set to match Packer's byte
        // order.
        ByteBuffer in = ByteBuffer.wrap(NativeCore.systemInfo).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0, in.get());                 // platform: Android
        assertEquals(1, in.getInt());              // net type: mobile
        in.getInt();                               // mnc
        in.getInt();                               // mcc
        assertEquals(1234, in.getInt());           // app key
        str(in);                                   // device info
        str(in);                                   // phone model
        str(in);                                   // system version
        str(in);                                   // mac address
        assertEquals("2.5", str(in));
        // With no log path given, init uses the external-storage root followed by LogToES's
        // folder.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/yysdk/logs", str(in));
        assertEquals(0, in.getLong());             // terminal type
        assertEquals(1, in.get());                 // auto subscribe
        // No bytes are left over, so the layout read above is the whole message.
        assertFalse(in.hasRemaining());

        // init can run again, and the new system info replaces the recorded one.
        platform.init(app, appInfo("/data/mylogs"));
        in = ByteBuffer.wrap(NativeCore.systemInfo).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the 17 bytes of numbers; after five strings comes the log path, here the one the
        // app gave.
        in.position(17);
        for (int i = 0; i < 5; i++) {
            str(in);
        }
        assertEquals("/data/mylogs", str(in));
    }

    @Test
    public void signalServerSettingIsSentOnlyWhenConfigured() throws Exception {
        platform.init(app, appInfo(null));
        // No config file exists, so setConfigInfo is never called and the field stays null after
        // reset.
        assertNull(NativeCore.configInfo);

        // Only the "signal:" line should become config; the "log" and "other" lines add nothing to
        // the bytes checked below.
        byte[] text = "log:debug\nsignal:127.0.0.1:8080\nother:x:1\n".getBytes();
        File shared = new File(Environment.getExternalStorageDirectory(), "yysdk");
        shared.mkdirs();
        Files.write(new File(shared, "sigconfig.txt").toPath(), text);
        platform.init(app, appInfo(null));
        assertNull(NativeCore.configInfo);          // other apps can write shared storage

        File dir = new File(app.getExternalFilesDir(null), "yysdk");
        dir.mkdirs();
        Files.write(new File(dir, "sigconfig.txt").toPath(), text);
        // A file in the app-specific directory is read, so this time the config is sent.
        platform.init(app, appInfo(null));
        ByteBuffer in = ByteBuffer.wrap(NativeCore.configInfo).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, in.get());
        assertEquals("127.0.0.1", str(in));
        assertEquals(8080, in.getInt());
        assertFalse(in.hasRemaining());
    }

    @Test
    public void connectivityBroadcastsReachCore() {
        platform.init(app, appInfo(null));
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        setNetwork(ConnectivityManager.TYPE_WIFI);
        broadcastConnectivity();
        // On Wi-Fi, the core gets type 0, the telephony type as set, and the quoted SSID.
        assertEquals(0, NativeCore.netType);
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, NativeCore.telType);
        assertEquals("\"home\"", new String(NativeCore.ssid));

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        broadcastConnectivity();
        assertEquals(1, NativeCore.netType);
        // On mobile, the SSID is sent as an empty array rather than null.
        assertEquals(0, NativeCore.ssid.length);

        setNetwork(-1);
        broadcastConnectivity();
        assertEquals(2, NativeCore.netType);
        // With no network, the telephony type is sent as 0 even though LTE is still set.
        assertEquals(0, NativeCore.telType);
    }

    private void broadcastConnectivity() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper. Idling it runs the receiver before the
        // asserts; without this, NativeCore would still hold the values from before.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void heartbeatAlarmReachesCore() throws Exception {
        platform.init(app, appInfo(null));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // init schedules a repeating alarm every 60000 ms.
        assertEquals(60000, alarm.interval);

        // Firing the alarm's PendingIntent and idling the looper delivers it to the receiver,
        // which passes the interval on to the core.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, NativeCore.alarmInterval);
        // One firing gives exactly one notifyAlarm call.
        assertEquals(1, NativeCore.alarmCount);
    }

    @Test
    public void appStateReachesCore() {
        platform.init(app, appInfo(null));
        platform.sendAppStatus(true);
        // true is sent as 1 and false as 0.
        assertEquals(1, NativeCore.appState);
        platform.sendAppStatus(false);
        assertEquals(0, NativeCore.appState);

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
        // isForeGround matches the process by package name: foreground importance gives true,
        // cached importance gives false.
        assertTrue(platform.isForeGround(app));
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertFalse(platform.isForeGround(app));
    }

    @Test
    public void updateAppStatusSendsCurrentNetState() {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        platform.init(app, appInfo(null));
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        // The static call sends the network state read at call time: mobile gives 1, together with
        // the UMTS type just set.
        PlatformManager.updateAppStatus();
        assertEquals(1, NativeCore.netType);
        assertEquals(TelephonyManager.NETWORK_TYPE_UMTS, NativeCore.telType);

        shadowOf(tm).setReadPhoneStatePermission(false);
        PlatformManager.updateAppStatus();
        // Without the READ_PHONE_STATE permission, the telephony type falls back to
        // NETWORK_TYPE_UNKNOWN instead of failing.
        assertEquals(TelephonyManager.NETWORK_TYPE_UNKNOWN, NativeCore.telType);
    }
}
