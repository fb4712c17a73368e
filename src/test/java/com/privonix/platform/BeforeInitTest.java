/*
 * Checks that nothing is served before init: the net-type query answers 127, the cache stores
 * nothing, and updateAppStatus reaches no core method.
 */
package com.privonix.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privonix.stubs.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The platform is never started in this class: Surefire gives it a JVM of its own.
@RunWith(RobolectricTestRunner.class)
public class BeforeInitTest {
    @Test
    public void nothingIsServedBeforeInit() {
        assertEquals(127, SysStatusManager.getNetTypeJNI());

        Common.cacheData("a", new byte[] {1});
        assertNull(Common.getDataFromCache("a"));

        // After reset, netType is -1, so if it is still -1 after the call, notifyNetState never
        // ran.
        NativeCore.reset();
        PlatformManager.updateAppStatus();
        assertEquals(-1, NativeCore.netType);
    }
}
