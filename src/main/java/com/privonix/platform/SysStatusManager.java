/*
 * Bridges Android system state to native code. init keeps the context in a static, registers a
 * receiver that turns connectivity broadcasts into notifyNetState calls, and schedules a repeating
 * one-minute alarm whose broadcast triggers notifyAlarm. The query helpers classify the active
 * network, telephony network type, Wi-Fi SSID, foreground state and SIM operator. getNetTypeJNI,
 * updateAppStatus and getISPType depend on init having stored the context. All results leave
 * through the static native methods, so their library must be loaded before any of these paths
 * fires.
 */
package com.privonix.platform;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

public class SysStatusManager {
	private static final String       TAG = SysStatusManager.class.getName();
	
    /**
     * Codes sent as netType; getNetType and the receiver only produce WIFI, MOBILE, DISCONNECT or
     * UNKNOWN, never the 2G, 3G or 4G codes.
     */
    class SysNetState {
		public final static int SYSNET_WIFI         = 0;
		public final static int SYSNET_MOBILE       = 1;
        public final static int SYSNET_DISCONNECT   = 2;
        public final static int SYSNET_2G           = 3;
        public final static int SYSNET_3G           = 4;
        public final static int SYSNET_4G           = 5;
		public final static int SYSNET_UNKNOWN      = 127;
	};
	
	class Platform {
		public final static byte PLATFORM_ANDROID   = 0;
		public final static byte PLATFORM_IOS       = 1;
		public final static byte PLATFORM_WINPHONE  = 2;
		public final static byte PLATFORM_UNKNOWN   = 127;
	}
	
	/**
	 * Values returned by getISPType; AUTO_DETECT also serves as the answer whenever the operator
	 * cannot be worked out.
	 */
	class ISPType {
		public final static byte AUTO_DETECT        = 0;
		public final static byte CTL                = 1;
		public final static byte CNC                = 2;
		public final static byte MOB                = 32;
	}
	private static Context             mContext = null;
	private static BroadcastReceiver   mNetReceiver = null;
	private static BroadcastReceiver   mAlarmReceiver = null;
	/**
	 * 60 * 1000 = 60000 ms, one minute, used both as the alarm repeat interval and as the interval
	 * reported to notifyAlarm.
	 */
	private static final int           AlarmInterval = 60 * 1000;
	/**
	 * The same string is the alarm intent's action and the receiver's filter, so the two must
	 * match for the alarm to arrive.
	 */
	private static final String        AlarmAction = "Heartbeat";
	/**
	 * Receivers are registered on the passed context and nothing here unregisters them; the alarm
	 * is scheduled to fire at once and then every minute.
	 */
	public static void init(final Context context) {
		mContext = context; 
		mNetReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				//Get the broadcast action.
				String   action = intent.getAction();
				if ( action.equals( ConnectivityManager.CONNECTIVITY_ACTION ) ) {
					Log.i(TAG, "connectivity action");
	                // Uses the stored context for the connectivity service and the callback's
	                // context for the telephony and SSID lookups.
	                ConnectivityManager connectivityManager = (ConnectivityManager) mContext
	    			.getSystemService(Context.CONNECTIVITY_SERVICE);
	                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
	    			// Mobile reports MOBILE with an empty SSID, Wi-Fi reports WIFI with the
	    			// current SSID, and other connected types are only logged; no usable network
	    			// reports DISCONNECT with telType 0.
	    			if (info != null && info.isAvailable()) {
	    			    int nType = info.getType();
	    				int telType = getTelephoneNetType(context);
	    				if (nType == ConnectivityManager.TYPE_MOBILE) {
	    					notifyNetState(SysNetState.SYSNET_MOBILE, telType, "".getBytes(), 
	                                       System.currentTimeMillis());
	    					Log.i(TAG, "netState: TYPE_MOBILE");
	    				} else if(nType == ConnectivityManager.TYPE_WIFI) {
	    					Log.i(TAG, "netState: TYPE_WIFI");
							String ssid = getWiFiSsid(context);
							notifyNetState(SysNetState.SYSNET_WIFI, telType, ssid.getBytes(),
							               System.currentTimeMillis());
						} else {
							Log.i(TAG, "netState: " + info.getTypeName());
						}
					} else {
						Log.i(TAG, "netState: No usable network!!");
						notifyNetState(SysNetState.SYSNET_DISCONNECT, 0, "".getBytes(),
		                               System.currentTimeMillis());
					}
				}
			}
		};
		mAlarmReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String   action = intent.getAction();
				if (action.equals(AlarmAction)) {
					// Reports the fixed interval, not the time that actually passed since the last
					// alarm.
					notifyAlarm(AlarmInterval,  System.currentTimeMillis());
					Log.i(TAG, "alarm Manager onRecive tid name " + Thread.currentThread().getName()  
							+ ", tid " + Thread.currentThread().getId());
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mNetReceiver, filter);

		Intent alarmIntent = new Intent(AlarmAction);
		// FLAG_UPDATE_CURRENT reuses a matching pending intent, so calling init again replaces the
		// alarm instead of adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device for each firing; from API 19 repeating alarms are inexact,
		// so one minute is a target rather than a guarantee.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmInterval, pi);
		mContext.registerReceiver(mAlarmReceiver, new IntentFilter(AlarmAction));
	}

	/**
	 * Finds this app's process by package name and answers true only when its importance is
	 * IMPORTANCE_FOREGROUND; a null context or an unlisted process gives false.
	 */
	public static Boolean isForeGround(Context ctx) {
		if ( ctx == null ) {
			return false;
		}
		ActivityManager activityManager = (ActivityManager)
				ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses =
				activityManager.getRunningAppProcesses();
		for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if(appProcess.processName.equals(ctx.getPackageName())) {
				return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ;
			}
		}
		return false;
	}

	public static int getNetType(Context context) {
		// Starts at UNKNOWN (127), which is also what an available network of any type other than
		// mobile or Wi-Fi returns.
		byte netType = SysNetState.SYSNET_UNKNOWN;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();	
		if (networkInfo != null && networkInfo.isAvailable()) {
		    int nType = networkInfo.getType();
			if(nType == ConnectivityManager.TYPE_MOBILE ) {
				netType = SysNetState.SYSNET_MOBILE;
			} else if (nType == ConnectivityManager.TYPE_WIFI) {
				netType = SysNetState.SYSNET_WIFI;
			}
		} else {
			netType = SysNetState.SYSNET_DISCONNECT;
		}
		return netType;
	}

	public static int getTelephoneNetType(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) 
			context.getSystemService(Context.TELEPHONY_SERVICE);
		// Without phone permission the lookup throws, and NETWORK_TYPE_UNKNOWN is returned
		// instead.
		try {
			return telephonyManager.getNetworkType();	
		} catch (SecurityException e) {
			return TelephonyManager.NETWORK_TYPE_UNKNOWN;
		}
	}

	/**
	 * A missing manager, missing connection info or any exception all give an empty string instead
	 * of an exception.
	 */
	public static String  getWiFiSsid(Context context) {
	    try {
	        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        if (wm == null || wm.getConnectionInfo() == null) {
	            return "";
	        }
	        return wm.getConnectionInfo().getSSID();
	    } catch (Exception e){
	        Log.i(TAG, "getWiFiSsid exception, message=" + e.toString());
	        return "";
	    }
	}
	
	/**
	 * Splits mobile technologies by rough speed: the 3G-and-later types listed return true, while
	 * the 2G-era types, NETWORK_TYPE_UNKNOWN and any type not listed return false.
	 */
	private static boolean isFastMobileNetwork(Context context) {
	    TelephonyManager telephonyManager = (TelephonyManager) 
	        context.getSystemService(Context.TELEPHONY_SERVICE);

	    switch (telephonyManager.getNetworkType()) {
	    case TelephonyManager.NETWORK_TYPE_1xRTT:
	        return false; // ~ 50-100 kbps  
	    case TelephonyManager.NETWORK_TYPE_CDMA:
	        return false; // ~ 14-64 kbps  
	    case TelephonyManager.NETWORK_TYPE_EDGE:
	        return false; // ~ 50-100 kbps  
	    case TelephonyManager.NETWORK_TYPE_EVDO_0:
	        return true; // ~ 400-1000 kbps
	    case TelephonyManager.NETWORK_TYPE_EVDO_A:
	        return true; // ~ 600-1400 kbps
	    case TelephonyManager.NETWORK_TYPE_GPRS:
	        return false; // ~ 100 kbps  
	    case TelephonyManager.NETWORK_TYPE_HSDPA:
	        return true; // ~ 2-14 Mbps  
	    case TelephonyManager.NETWORK_TYPE_HSPA:
	        return true; // ~ 700-1700 kbps
	    case TelephonyManager.NETWORK_TYPE_HSUPA:
	        return true; // ~ 1-23 Mbps  
	    case TelephonyManager.NETWORK_TYPE_UMTS:
	        return true; // ~ 400-7000 kbps
	    case TelephonyManager.NETWORK_TYPE_EHRPD:  
	        return true; // ~ 1-2 Mbps  
	    case TelephonyManager.NETWORK_TYPE_EVDO_B:  
	        return true; // ~ 5 Mbps  
	    case TelephonyManager.NETWORK_TYPE_HSPAP:  
	        return true; // ~ 10-20 Mbps  
	    case TelephonyManager.NETWORK_TYPE_IDEN:  
	        return false; // ~25 kbps  
	    case TelephonyManager.NETWORK_TYPE_LTE:  
	        return true; // ~ 10+ Mbps
	    // Unknown  
	    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
	    default:
	        return false;
	    }
	}
	
	/**
	 * Returns UNKNOWN (127) until init has stored a context.
	 */
	public static int getNetTypeJNI() {
 		if(mContext != null){
			return getNetType(mContext); 	
		} else {
			return SysNetState.SYSNET_UNKNOWN;
		}
	}
	
	/**
	 * Unlike the receiver, this always notifies: the SSID is sent whatever the network type,
	 * UNKNOWN goes through as is, and telType is not zeroed on disconnect.
	 */
	public static void updateAppStatus() {
	    if (mContext == null) {
            return;
        }

        int netState = getNetType(mContext);
        int telType = getTelephoneNetType(mContext);
        String ssid = getWiFiSsid(mContext);
        notifyNetState(netState, telType, ssid.getBytes(),
                System.currentTimeMillis());

        Log.i(TAG, "updateAppStatus: netType:" + netState);
	}

    /**
     * AUTO_DETECT (0) is the result when Wi-Fi is enabled, the SIM is not ready, the operator code
     * is not in the lists below, or anything throws, including a null context before init.
     */
    public static int getISPType() {
        int isp = ISPType.AUTO_DETECT;
    	try {
	        WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
	        // Only query the isp type when wifi is not available.
		    if (wm != null) {
	            int wifiState = wm.getWifiState();
	            // An enabled Wi-Fi radio is enough to skip the SIM check, even if it is not
	            // connected.
	            if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    Log.i("YCSDK", "SysStatusManager::getISPType: wifiState:" + wifiState);
	                return isp;
	            }
	        }

	        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	        // getSimOperator gives the MCC and MNC joined as one string, e.g. 46001 maps to CNC
	        // (2) below.
	        String op = tm.getSimOperator();
	        int state = tm.getSimState();
	        if( state == TelephonyManager.SIM_STATE_READY ) {
                /**
                 *  SIMcom Mobile Operator
                 *  MCC(460)
                 *  30  00 Mobile_China 中国移动 CMCC
                 *  30  02 Mobile_China 中国移动TD CMCC
                 *  30  07 Mobile_China 中国移动2G CMCC
                 *  30  20 Mobile_China 中国移动铁通 CMCC
                 */
                if (op.equals("46000") || op.equals("46002") || op.equals("46007") || op.equals("46020")) {
                    isp = ISPType.MOB;
                }
                /**
                 * UNICOM Mobile Operator
                 * MCC(460)
                 * 30  01 Unicom_China 中国联通 UNICOM－GSM
                 * 30  06 Unicom_China 联通3G UNICOM－UMTS
                 */
                else if (op.equals("46001") || op.equals("46006")) {
                    isp = ISPType.CNC;
                }
                /**
                 * TELECOM Mobile Operator
                 * MCC(460):
                 * 30  03 Telecom_China 中国电信 TELECOM－CDMA
                 * 30  05 Telecom_China 中国电信 TELECOM－CDMA
                 */
                else if (op.equals("46003") || op.equals("46005")) {
                    isp = ISPType.CTL;
                }
	        }

            Log.i("YCSDK", "SysStatusManager::getISPType: state:" + state + ", op:" + op + ", isp:" + isp);
    	} catch(Exception e) {
    	    isp = ISPType.AUTO_DETECT;
            Log.i("YCSDK", "SysStatusManager::getISPType: Exception:" + e.getMessage());
    	}
	    return isp;
	}
	/**
	 * Implemented in native code; calling any of these before its library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native void notifyNetState(int netType, int telType,
	                                          byte[] ssid, long timestamp);
	public static native void notifyAppState(int isForeground, long timestamp);
	public static native void notifyAlarm(int interval, long timestamp);

    // Init system info
    public static native void initSystemInfo(byte[] initInfo);

    /**
     * Receives the serialized debug config from PlatformManager.configDbgInfo, and only when the
     * config file has content.
     */
    public static native void setConfigInfo(byte[] configInfo);
}
