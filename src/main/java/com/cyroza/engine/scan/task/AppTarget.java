/*
 * Describes one app to scan by package name and file path, either of which may start null, plus a
 * string map of extra results filled in later.
 */
package com.cyroza.engine.scan.task;

import java.util.HashMap;
import java.util.Map;

/**
 * An app to scan: found by package name in package mode, by archive path otherwise
 */
public final class AppTarget {
    /**
     * Not final, so whichever of name or path was missing can be filled in after construction.
     */
    private String packageName;
    private String filePath;
    private final boolean packageMode;
    /**
     * Results such as "appName" and "certMd5" land here; a missing key reads as null and a
     * repeated put replaces the value.
     */
    private final Map<String, String> extras = new HashMap<String, String>();

    public AppTarget(String packageName, String filePath, boolean packageMode) {
        this.packageName = packageName;
        this.filePath = filePath;
        this.packageMode = packageMode;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isPackageMode() {
        return packageMode;
    }

    public String getExtra(String key) {
        return extras.get(key);
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }
}
