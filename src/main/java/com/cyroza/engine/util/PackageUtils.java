/*
 * Thin wrappers over PackageManager lookups that report a missing package or an unreadable archive
 * as null instead of an exception.
 */
package com.cyroza.engine.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PackageUtils {

	/**
	 * Null when the package is not installed
	 */
	public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags) {
		try {
			// flags chooses the extra data filled in, such as signatures.
			return pm.getPackageInfo(packageName, flags);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Null when the file is no readable package archive
	 */
	public static PackageInfo getArchiveInfo(PackageManager pm, String archivePath, int flags) {
		return pm.getPackageArchiveInfo(archivePath, flags);
	}

	public static String getAppLabel(PackageManager pm, ApplicationInfo info) {
		// toString turns the returned CharSequence, which may be localized, into a String.
		return pm.getApplicationLabel(info).toString();
	}
}
