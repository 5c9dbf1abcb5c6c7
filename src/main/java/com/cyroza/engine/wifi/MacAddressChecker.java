/*
 * Checks whether the vendor prefix of a MAC address is listed in small integer tables. isFiltered
 * turns the first six hex digits into an int, then binary-searches the shared table and the table
 * picked by type.
 */
package com.cyroza.engine.wifi;

import android.text.TextUtils;

public final class MacAddressChecker {

    private static final int[] SHARED_PREFIXES = {};
    private static final int[] TYPE_ONE_PREFIXES = {};
    private static final int[] TYPE_TWO_PREFIXES = {94};

    // Binary search for the vendor prefix in the sorted table selected by type.
    private static boolean containsPrefix(int prefix, int type) {
        int mid;
        int[] prefixes;
        boolean found;
        if (type == 1) {
            prefixes = TYPE_ONE_PREFIXES;
        } else if (type == 2) {
            prefixes = TYPE_TWO_PREFIXES;
        } else if (type != 3) {
            return false;
        } else {
            prefixes = SHARED_PREFIXES;
        }
        // An empty table matches nothing, and this check is required: without it, prefixes[0]
        // below would throw.
        if (prefixes.length == 0) {
            return false;
        }
        int high = prefixes.length;
        int low = 0;
        while (true) {
            // Tables must be sorted ascending, and high is exclusive. When mid reaches a bound,
            // one candidate is left; for a one-entry table, low 0 and high 1 give mid 0.
            mid = low + high >> 1;
            if (mid == low || mid == high) {
                found = prefixes[mid] == prefix;
                break;
            }
            if (prefixes[mid] > prefix) {
                high = mid;
            } else if (prefixes[mid] < prefix) {
                low = mid;
            } else {
                found = true;
                break;
            }
        }
        return found;
    }

    public static boolean isFiltered(String mac, int type) {
        // Null or empty input is never filtered. After colons are removed, the input must start
        // with six hex digits or substring or parseInt throws; "AA:BB:CC:11:22:33" yields
        // 0xAABBCC.
        if (TextUtils.isEmpty(mac)) {
            return false;
        }
        // The first three bytes of the MAC address (the vendor prefix) as an integer.
        int prefix = Integer.parseInt(mac.replace(":", "").substring(0, 6), 16);
        return containsPrefix(prefix, 3) || containsPrefix(prefix, type);
    }
}
