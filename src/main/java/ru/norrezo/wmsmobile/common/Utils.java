/*
 * Static helpers: choose the app's data directory, turn control characters in scanned text into
 * visible escapes, log characters, and turn the wms scanner profile on or off by broadcast.
 */
package ru.norrezo.wmsmobile.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	public static File getDataDirectory(Context context){
		// Uses the WMS4 folder in app-specific external storage while that storage is mounted, and
		// internal app files otherwise.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())?context.getExternalFilesDir("WMS4"):context.getFilesDir();
	}

	public static String correctBarcode(String data) {
		for (int i = 0x00; i< 0x20; i++){
			String r = Integer.toHexString(i).toUpperCase();
			if(r.length() == 1)
				r= "0"+r;
			data = replaceSimbol(data, "\\u00"+r, "\\\\x"+r);
		}
		
		return data;
	}
	
	public static String replaceSimbol(String data, String pattern, String repl){
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(data);
		// pattern is a regex, and the input comes back unchanged when nothing matches.
		return m.find()?m.replaceAll(repl):data;
	}
	
	public static void logSimbols(String data){
		char[] chars = data.toCharArray();

		StringBuffer sbResult = new StringBuffer();
		for (char aChar: chars) {
			sbResult.append("Char: "+aChar + ": "+(int)aChar);
			sbResult.append("\n");

		}
		Log.d("TEST", sbResult.toString());
	}
	
	/**
	 * Broadcasts a SET_CONFIG update that enables the wms profile. The disable method sends the
	 * same request with false.
	 */
	public static void enableScannerProfile(Context context){
		Bundle b = new Bundle();
		b.putString("PROFILE_NAME", "wms");
		b.putString("PROFILE_ENABLED", "true"); //  Enable the profile
		b.putString("CONFIG_MODE", "UPDATE"); // Update specified settings in profile


		Intent i = new Intent();
		i.setAction("com.symbol.datawedge.api.ACTION");
		i.putExtra("com.symbol.datawedge.api.SET_CONFIG", b);

		context.sendBroadcast(i);
	}
	
	public static void disableScannerProfile(Context context){
		Bundle b = new Bundle();
		b.putString("PROFILE_NAME", "wms");
		b.putString("PROFILE_ENABLED", "false"); //  Disable the profile
		b.putString("CONFIG_MODE", "UPDATE"); // Update specified settings in profile


		Intent i = new Intent();
		i.setAction("com.symbol.datawedge.api.ACTION");
		i.putExtra("com.symbol.datawedge.api.SET_CONFIG", b);

		context.sendBroadcast(i);
	}
	
}
