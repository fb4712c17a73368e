/*
 * Sets up the platform layer. init stores the context and app id in statics that Common and
 * ConfigLoader read, and starts SysStatusManager's receivers and alarm. It then collects device,
 * network and app facts into a system-info request, and debug settings into a config request, and
 * passes the bytes of both to the native side. The order matters because configDbgInfo's config
 * read needs the context already set. The remaining methods forward foreground state and network
 * refreshes to SysStatusManager.
 */
package com.privonix.platform;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.privonix.SDKParam.SDKParam;
import com.privonix.protocol.ProtoReq;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class PlatformManager {
	/**
	 * Shared by the package's static helpers through getContext; stays null until init or
	 * setContext runs.
	 */
	private static Context mContext = null;
	// AppID is number when packet header initiate.
    private static AtomicLong mAppId = new AtomicLong(0);

	public void init(Context context, SDKParam.AppInfo app) {
		setContext(context);
		SysStatusManager.init(context);
        setAppId(app.appKey);
        systemInit(app);
		configDbgInfo();
	}
	
	public static long getAppId() {
		return mAppId.get();
	}
	
	static Context	getContext() { return mContext; }
	
	public static void setContext(Context mContext) {
		PlatformManager.mContext = mContext;
	}	

	private void systemInit(SDKParam.AppInfo app) {
        if (app == null) {
            return;
        }

        // Get SIM card status.
        int mnc = 0;
        int mcc = 0;
        WifiManager wm = null;
        TelephonyManager tm = null;
        if (mContext != null) {
            mnc = mContext.getResources().getConfiguration().mnc;
            mcc = mContext.getResources().getConfiguration().mcc;
            wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }

        String imei = "";
        try {
            if (tm != null) {
                imei = tm.getDeviceId();
            }
        } catch (Exception e) {
            // Without phone permission getDeviceId throws, and the id falls back to an empty
            // string.
            imei = "";
            Log.i("YCSDK", "PlatformManager::systemInit: Get deviceId failed, reason:" + e);
        }

        // Get the mac info.
        String mac = "";
        try {
            if (wm != null && wm.getConnectionInfo() != null) {
                mac = wm.getConnectionInfo().getMacAddress();
            }
        } catch (Exception e) {
            mac = "";
        }

        String appVer = app.appVer == null ? "" : new String(app.appVer);
        String logFilePath = app.logPath == null ? null : new String(app.logPath);
        // With no log path given, the external storage root and LogToES.getLogPath() are joined
        // with no separator added; if either is null the path stays null.
        if(logFilePath == null) {
            File storageDir = Environment.getExternalStorageDirectory();
            String dir = storageDir.getAbsolutePath();
            String path = LogToES.getLogPath();
            if (dir != null && path != null) {
                logFilePath = dir + path;
            }
        }
        ProtoReq.PlatformSystemInfoReq sysInfo = new ProtoReq.PlatformSystemInfoReq();
        sysInfo.platform = SysStatusManager.Platform.PLATFORM_ANDROID;
        sysInfo.netType  = SysStatusManager.getNetType(mContext);
        sysInfo.mnc = mnc;
        sysInfo.mcc = mcc;
        sysInfo.appKey = app.appKey;
        sysInfo.deviceInfo = imei;
        sysInfo.phoneModel = Build.MODEL;
        sysInfo.systemVer = Build.VERSION.RELEASE;
        sysInfo.macaddr = mac;
        sysInfo.appVer = appVer;
        sysInfo.logFilePath = logFilePath;
        sysInfo.terminalType = app.terminalType;
        sysInfo.needAutoSubOnlineStatBC = app.needAutoSubOnlineStatBC;

        SysStatusManager.initSystemInfo(sysInfo.getBytes());

        Log.i("YCSdk", "PlatformManager::systemInit: platform:" + sysInfo.platform +
                ", netType:" + sysInfo.netType + ", mnc:" + sysInfo.mnc + ", mcc:" + sysInfo.mcc +
                ", appKey:" + sysInfo.appKey + ", phoneModel:" + sysInfo.phoneModel + ", systemVer:" +
                sysInfo.systemVer + ", macaddr:" + sysInfo.macaddr + ", appVer:" + sysInfo.appVer +
                ", logFilePath:" + logFilePath + ", terminalType:" + sysInfo.terminalType);
    }

	private void configDbgInfo() {
		String str = ConfigLoader.readConfig();
		// With no config file content, nothing is sent to the native side at all.
		if (str == null || str.equals("")) {
			return;
		}
		ProtoReq.PlatformConfigInfoReq config = new ProtoReq.PlatformConfigInfoReq();
		String[] strArray = str.split("\n");		
		for(String dbgStr : strArray) {
			String[] dbgStrArray = dbgStr.split(":");
			// Lines with fewer than three fields are skipped rather than read past the array end.
			if (dbgStrArray[0].contains("signal") && dbgStrArray.length > 2) {
				config.addApInfo((byte)1, dbgStrArray[1], dbgStrArray[2]);
				break;
			}
		}

		Log.i("YCSdk", "PlatformManager::configDbgInfo: Send config info: mode:" + config.mode +
			", apInfo:" + config.apIp + ":" + config.apPort);
		
		SysStatusManager.setConfigInfo(config.getBytes());
	}
	
	public static void setAppId(long appId) {
		PlatformManager.mAppId.set(appId);
	}

	public void sendAppStatus(boolean isForeground) {
		// Native code receives the state as 1 or 0 with a wall-clock timestamp in milliseconds.
		int isForegroundInt = isForeground ? 1 : 0;
		SysStatusManager.notifyAppState(isForegroundInt, System.currentTimeMillis());
	}

	public Boolean isForeGround(Context ctx) {
		return SysStatusManager.isForeGround(ctx);
	}

	/**
	 * Re-reads the current network state and pushes it; does nothing until SysStatusManager.init
	 * has run.
	 */
	public static void updateAppStatus() {
	    SysStatusManager.updateAppStatus();
	}

}
