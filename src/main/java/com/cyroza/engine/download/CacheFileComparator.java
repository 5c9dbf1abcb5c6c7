/*
 * Sorts files by last-modified time, oldest first.
 */
package com.cyroza.engine.download;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the cache files of a downloader oldest first
 */
final class CacheFileComparator implements Comparator<File> {

    CacheFileComparator(ResumableDownloader downloader) {
    }

    @Override
    public int compare(File first, File second) {
        // Long.compare avoids subtraction overflow; a missing file reports 0 and so sorts first.
        return Long.compare(first.lastModified(), second.lastModified());
    }
}
