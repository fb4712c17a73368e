/*
 * Checks Common, SysStatusManager and ConfigLoader against Robolectric's shadowed Android
 * services. The tests cover the byte cache, an HTTP GET to a local server, device identity
 * strings, Base64, the carrier type, the network queries the core makes, and reading the signal
 * config file. Each test sets shadow state first and then asserts on the returned values.
 */
package com.privonix.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    private Application app;
    private TelephonyManager tm;
    private WifiManager wm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Each test starts the platform, with no log path, because BeforeInitTest shows the cache
        // keeps nothing before init.
        new PlatformManager().init(app, PlatformManagerTest.appInfo(null));
    }

    @Test
    public void cacheReturnsBytesPerKey() {
        Common.cacheData("a", new byte[] {1, 2, 3});
        Common.cacheData("b", new byte[] {4});
        assertArrayEquals(new byte[] {1, 2, 3}, Common.getDataFromCache("a"));
        assertArrayEquals(new byte[] {4}, Common.getDataFromCache("b"));
        // After init, a missing key gives an empty array; before init, the same lookup gives null.
        assertEquals(0, Common.getDataFromCache("missing").length);
    }

    @Test
    public void httpGetRequestsUrlWithQuery() throws Exception {
        BlockingQueue<String> queries = new ArrayBlockingQueue<>(1);
        // Port 0 lets the OS pick a free port, which is read back for the URL. A backlog of 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            // The record is queued only after the response is sent. poll then waits up to 10
            // seconds, so the check holds whether httpGet sends on the caller's thread or on
            // another one. A timeout yields null and fails the assert.
            queries.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery());
        });
        server.start();
        try {
            // The byte array becomes the query string verbatim, sent with the GET method.
            Common.httpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/report", "uid=7&ev=login".getBytes());
            assertEquals("GET uid=7&ev=login", queries.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deviceIdentity() {
        shadowOf(tm).setDeviceId("358240051111110");
        // A device ID from the telephony service comes back prefixed with "I".
        assertEquals("I358240051111110", new String(Common.getDeviceID()));
        shadowOf(tm).setDeviceId(null);
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER42");
        // With no device ID, the build serial is used, prefixed with "S".
        assertEquals("SSER42", new String(Common.getDeviceID()));
        shadowOf(tm).setDeviceId("358240051111110");
        shadowOf(tm).setReadPhoneStatePermission(false);
        // Without the READ_PHONE_STATE permission, the serial is used even though a device ID
        // exists.
        assertEquals("SSER42", new String(Common.getDeviceID()));

        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Acme Phone 3");
        // A model that already starts with the manufacturer is returned as is.
        assertEquals("Acme Phone 3", new String(Common.getDeviceModel()));
        ShadowBuild.setModel("Phone 3");
        // Otherwise the manufacturer and a space are put in front: "Phone 3" becomes "Acme Phone
        // 3".
        assertEquals("Acme Phone 3", new String(Common.getDeviceModel()));

        ShadowBuild.setVersionRelease("15");
        assertEquals("Android", new String(Common.getSystemName()));
        assertEquals("15", new String(Common.getSystemVersion()));
    }

    @Test
    public void base64RoundTrip() {
        byte[] data = {0, 1, 2, (byte) 0xff, 'x'};
        byte[] encoded = Common.base64Encode(data);
        // Five bytes make two 3-byte groups, giving 8 characters with one '=' pad. The trim allows
        // for a trailing line break in the encoder output.
        assertEquals("AAEC/3g=", new String(encoded).trim());
        assertArrayEquals(data, Common.base64Decode(encoded));
    }

    @Test
    public void ispTypeFromWifiOrSimOperator() {
        wm.setWifiEnabled(true);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("46001");
        // With Wi-Fi enabled, the result is 0 whatever the SIM operator.
        assertEquals(0, Common.getISPType());

        wm.setWifiEnabled(false);
        String[] operators = {"46000", "46001", "46003", "31026"};
        // The operators map pairwise to these types, e.g. 46001 gives 2. An operator not among the
        // known ones gives 0. The assert message names the operator that failed.
        int[] types = {32, 2, 1, 0};
        for (int i = 0; i < operators.length; i++) {
            shadowOf(tm).setSimOperator(operators[i]);
            assertEquals(operators[i], types[i], Common.getISPType());
        }

        shadowOf(tm).setSimOperator("46000");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // A SIM that is not ready gives 0 even when the operator is a known one.
        assertEquals(0, Common.getISPType());
    }

    @Test
    public void netQueriesOfTheCore() {
        PlatformManagerTest.setNetwork(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi gives 0, mobile gives 1, and no active network gives 2. BeforeInitTest shows 127
        // before init.
        assertEquals(0, SysStatusManager.getNetTypeJNI());
        PlatformManagerTest.setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals(1, SysStatusManager.getNetTypeJNI());
        PlatformManagerTest.setNetwork(-1);
        assertEquals(2, SysStatusManager.getNetTypeJNI());

        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP);
        assertEquals(TelephonyManager.NETWORK_TYPE_HSPAP, SysStatusManager.getTelephoneNetType(app));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("office");
        shadowOf(wm).setConnectionInfo(wifi);
        // The SSID comes back in double quotes, as Android's WifiInfo.getSSID returns a UTF-8
        // network name.
        assertEquals("\"office\"", SysStatusManager.getWiFiSsid(app));
    }

    @Test
    public void readConfigGivesFileTextOrEmpty() throws Exception {
        // This looks in the app-specific external files directory under yysdk/sigconfig.txt. A
        // missing file gives "".
        assertEquals("", ConfigLoader.readConfig());
        File dir = new File(app.getExternalFilesDir(null), "yysdk");
        // mkdirs must report creation, which holds because each test gets a fresh sandbox.
        assertTrue(dir.mkdirs());
        File file = new File(dir, "sigconfig.txt");
        Files.write(file.toPath(), new byte[0]);
        // An empty file also gives "". A non-empty file comes back as its full text, trailing
        // newline included.
        assertEquals("", ConfigLoader.readConfig());
        Files.write(file.toPath(), "signal:127.0.0.1:4000\n".getBytes("UTF-8"));
        assertEquals("signal:127.0.0.1:4000\n", ConfigLoader.readConfig());
    }
}
