/*
 * Plain data holders handed to the SDK: LoginInfo carries credentials, a login type and int-keyed
 * byte properties, and AppInfo carries the app key, version, log path and flags that
 * PlatformManager.systemInit copies into its system-info request.
 */
package com.privonix.SDKParam;

import android.util.SparseArray;

public class SDKParam {
    public static class LoginInfo {
        public static final int LOGIN_TYPE_PASSPORT = 1;
        public static final int LOGIN_TYPE_3RD = 2;//todo: 第3方账号类型

        public String account = null;//账号名
        public String passwd = null;//密码
        public String token = null;//3rd_token
        public int loginType;//账号类型
        public SparseArray<byte[]> props = new SparseArray<byte[]>();

        /**
         * Strings start empty rather than null, and the login type defaults to passport login.
         */
        public LoginInfo() {
            account = "";
            passwd = "";
            token = "";
            loginType = LOGIN_TYPE_PASSPORT;
        }
    }

    public static class Platform {
        public final static int PLATFORM_ANDROID    = 0;
        public final static int PLATFORM_IOS        = 1;
    }

    public static class AppInfo {
        public int appKey;              // appId.
        public byte[] appVer = null;    // app version.
        public byte[] logPath = null;   // log file path.
        public long terminalType;
        public boolean needAutoSubOnlineStatBC;  // whether need auto subscribe online status broadcast

        /**
         * appVer and logPath stay null, so systemInit uses an empty version and builds a log path
         * itself.
         */
        public AppInfo() {
            needAutoSubOnlineStatBC = true;
            terminalType = 0;
        }
    }
}
