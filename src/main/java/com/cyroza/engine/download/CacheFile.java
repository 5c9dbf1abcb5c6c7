/*
 * Bundles a file with a FileChannel and a FileLock so they travel together; each field starts null
 * and is set only through its setter, and nothing here opens, locks or closes anything.
 */
package com.cyroza.engine.download;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * A cache file with the channel that writes it and the lock held on it
 */
final class CacheFile {
    private File file;
    private FileChannel channel;
    private FileLock lock;

    File getFile() {
        return file;
    }

    void setFile(File file) {
        this.file = file;
    }

    FileChannel getChannel() {
        return channel;
    }

    void setChannel(FileChannel channel) {
        this.channel = channel;
    }

    FileLock getLock() {
        return lock;
    }

    void setLock(FileLock lock) {
        this.lock = lock;
    }
}
