/*
 * Fills gaps in an AppTarget from PackageManager data. Each lookup goes by package name when the
 * target is in package mode and otherwise parses the archive at its file path. The package name
 * and file path are written only when they are empty. ScanOptions decides which extras are wanted:
 * option 1 asks for the app label under "appName", and option 8 asks for a certificate digest
 * under "certMd5".
 */
package com.cyroza.engine.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.cyroza.engine.scan.task.AppTarget;
import com.cyroza.engine.scan.task.config.ScanOptions;
import com.cyroza.engine.util.PackageUtils;
import com.cyroza.engine.util.codec.CodecUtils;

public final class AppInfoFiller {

    /**
     * Acts only when exactly one of the file path and package name is empty. With both empty there
     * is nothing to look up with, and with both set there is nothing to fill.
     */
    public static void fillMissingSource(Context context, AppTarget target) {
        String sourceDir = target.getFilePath();
        String packageName = target.getPackageName();
        if (!(TextUtils.isEmpty(sourceDir) && TextUtils.isEmpty(packageName))
                && !(!TextUtils.isEmpty(sourceDir) && !TextUtils.isEmpty(packageName))) {
            PackageManager pm = context.getPackageManager();
            PackageInfo info;
            if (target.isPackageMode()) {
                info = PackageUtils.getPackageInfo(pm, packageName, 0);
            } else {
                info = PackageUtils.getArchiveInfo(pm, sourceDir, 0);
            }

            if (info != null) {
                ApplicationInfo ai = info.applicationInfo;
                if (TextUtils.isEmpty(packageName)) {
                    target.setPackageName(info.packageName);
                }

                if (TextUtils.isEmpty(sourceDir)) {
                    target.setFilePath(ai.sourceDir);
                }
            }
        }
    }

    /**
     * Queries only when option 1 is on and no label is stored yet; the same lookup also fills an
     * empty package name.
     */
    public static void fillAppName(Context context, AppTarget target, ScanOptions options) {
        String appName = target.getExtra("appName");
        // 选项 1 表示需要应用名
        if (!options.isEnabled(1)
                || !TextUtils.isEmpty(appName)) {
            return;
        }

        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        if (target.isPackageMode()) {
            info = PackageUtils.getPackageInfo(pm, target.getPackageName(), 0);
        } else {
            info = PackageUtils.getArchiveInfo(pm, target.getFilePath(), 0);
        }

        if (info != null) {
            ApplicationInfo ai = info.applicationInfo;
            if (TextUtils.isEmpty(target.getPackageName())) {
                target.setPackageName(info.packageName);
            }

            if (options.isEnabled(1)
                    && TextUtils.isEmpty(appName)) {
                // Points the ApplicationInfo at the target's file before reading the label,
                // because an ApplicationInfo from an archive parse carries no source path and
                // PackageManager needs one to load label resources from the APK.
                info.applicationInfo.sourceDir = target.getFilePath();
                info.applicationInfo.publicSourceDir = target.getFilePath();
                target.putExtra("appName", PackageUtils.getAppLabel(pm, ai));
            }
        }
    }

    /**
     * Makes at most one PackageManager query, with flags chosen by what is still missing:
     * GET_SIGNATURES when option 8 is on and no digest is stored, 0 when only the label is
     * missing, and no query otherwise.
     */
    public static void fillNameAndCert(Context context, AppTarget target, ScanOptions options) {
        String certMd5 = target.getExtra("certMd5");
        String appName = target.getExtra("appName");

        int flags = -1; // -1 表示无需查询PackageInfo

        // 选项 8 表示需要证书MD5
        if (options.isEnabled(8)
                && TextUtils.isEmpty(certMd5)) {
            flags = PackageManager.GET_SIGNATURES;
        }

        // The flags < 0 check keeps GET_SIGNATURES when both are needed, since that query also
        // returns applicationInfo for the label.
        if (options.isEnabled(1)
                && TextUtils.isEmpty(appName)
                && flags < 0) {
            flags = 0;
        }

        if (flags >= 0) {
            PackageManager pm = context.getPackageManager();
            PackageInfo info;
            if (target.isPackageMode()) {
                info = PackageUtils.getPackageInfo(pm, target.getPackageName(), flags);
            } else {
                info = PackageUtils.getArchiveInfo(pm, target.getFilePath(), flags);
            }

            if (info != null) {
                ApplicationInfo ai = info.applicationInfo;
                if (TextUtils.isEmpty(target.getPackageName())) {
                    target.setPackageName(info.packageName);
                }

                if (options.isEnabled(1)
                        && TextUtils.isEmpty(appName)) {
                    info.applicationInfo.sourceDir = target.getFilePath();
                    info.applicationInfo.publicSourceDir = target.getFilePath();
                    target.putExtra("appName", PackageUtils.getAppLabel(pm, ai));
                }

                // process cert md5
                Signature[] signatures = info.signatures;
                if (signatures != null && signatures.length > 0) {
                    // Only the first signature is used; its raw bytes go through CodecUtils.md5.
                    Signature signature = signatures[0];
                    if (signature != null) {
                        target.putExtra("certMd5", CodecUtils.md5(signature.toByteArray()));
                    }
                }
            }
        }
    }
}
