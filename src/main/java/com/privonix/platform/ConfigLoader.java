/*
 * Loads an optional debug config text file, sigconfig.txt under yysdk in the app's external files
 * directory, for PlatformManager.configDbgInfo to parse. Every failure path returns an empty
 * string, and PlatformManager's context must already be set.
 */
package com.privonix.platform;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class ConfigLoader {
	private static final String        CONFIG_FILE_DIR = "/yysdk/";
	private static final String        CONFIG_FILE_NAME = "sigconfig.txt";
	
	public static String readConfig() {
		String res = "";
        // The app's own folder: shared storage can be written by other apps.
        File dir = PlatformManager.getContext().getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable.
        if (dir == null) {
        	return res;
        }
        String path = dir.getPath();
        String filePath = path + CONFIG_FILE_DIR + CONFIG_FILE_NAME;
        if(isFileExist(filePath)) {
	        try {
	        	res = readSDFile(filePath);
	        } catch (Throwable e) {
	        	Log.e("YCSDK", "loadConfig.readSDFile exception, " + e);
	        }
        } else {
        	Log.i("YCSDK", "loadConfig.readSDFile file not exist");
        }

        return res;
	}
	
	/**
	 * A zero-length file counts as absent, and any exception while checking yields false.
	 */
	public static Boolean isFileExist(String fileName) { 
        if (FP.empty(fileName)) { 
            return false; 
        } 
 
        try { 
        	File file = new File(fileName); 
        	return (file.exists() && file.length() > 0);
        } catch (Exception e) { 
            return false; 
        }
	}
	
	/**
	 * Sizes the buffer from available() and decodes the bytes as UTF-8; IOExceptions propagate to
	 * readConfig, which logs them.
	 */
	public static String readSDFile(String fileName) throws IOException {   
        File file = new File(fileName);   
        FileInputStream fis = new FileInputStream(file);
        int length = fis.available();
        
        byte [] buffer = new byte[length];
        fis.read(buffer);
        
        String res = EncodingUtils.getString(buffer, "UTF-8");
        
        fis.close();
        return res;
	}
}
