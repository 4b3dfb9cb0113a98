/*
 * Reads this app's own versionCode and versionName from the PackageManager. If the lookup of its
 * own package throws, it returns -1 or an empty string.
 */
package com.dorsaria.lzdxmap.helper;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * 读取本应用的版本信息
 */
public class AutoUpdateHelper {

	/** 当前版本号（versionCode） */
	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** 当前版本名（versionName） */
	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}
}
