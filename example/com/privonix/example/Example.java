// The README's example: how an app starts the library and reports its state. It runs under
// Robolectric, the Android host here, where the native core stand-in (stubs/) takes the calls
// and logs them:
//   mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
package com.privonix.example;

import android.content.Context;

import com.privonix.SDKParam.SDKParam;
import com.privonix.platform.PlatformManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        // Sends Robolectric's log output, including each call the core logs, to the console so the
        // run shows what reached it.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();

        SDKParam.AppInfo appInfo = new SDKParam.AppInfo();
        appInfo.appKey = 1001;
        appInfo.appVer = "1.0.0".getBytes();

        PlatformManager platform = new PlatformManager();
        // init must come first: before it, updateAppStatus hands the core nothing and the cache
        // keeps nothing.
        platform.init(context, appInfo);
        platform.sendAppStatus(platform.isForeGround(context));
        // Static call that sends the network state as read now, not a value kept from init.
        PlatformManager.updateAppStatus();
    }
}
