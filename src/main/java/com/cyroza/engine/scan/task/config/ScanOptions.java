/*
 * An immutable bit set of options.
 */
package com.cyroza.engine.scan.task.config;

/**
 * Option bits of a scan: 1 asks for the app name, 8 for the signing certificate's MD5
 */
public final class ScanOptions {
    private final int options;

    public ScanOptions(int options) {
        this.options = options;
    }

    public boolean isEnabled(int option) {
        // True when any bit of the mask is set: with options 9, isEnabled(8) gives 9 & 8 = 8, so
        // true.
        return (options & option) != 0;
    }
}
