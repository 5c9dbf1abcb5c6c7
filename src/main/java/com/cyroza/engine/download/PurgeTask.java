/*
 * A Runnable that purges one downloader's cache by passing it to ResumableDownloader.doPurgeCache.
 */
package com.cyroza.engine.download;

final class PurgeTask implements Runnable {
    private final ResumableDownloader downloader;

    PurgeTask(ResumableDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void run() {
        ResumableDownloader.doPurgeCache(downloader);
    }
}
