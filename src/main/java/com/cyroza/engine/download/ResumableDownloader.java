/*
 * Downloads a URL into a locked cache file in cacheDir, resuming from the file's current length
 * with an HTTP Range request, and renames the cache file onto the destination once the copy
 * completes. openCacheFile picks and locks the file, download sends the request and works out the
 * expected total, and copyStream appends the body while reporting progress and watching the cancel
 * flag. Every download that reaches the copy schedules doPurgeCache on a shared executor. A
 * cancelled copy leaves its partial file behind, so the next call for the same URL continues from
 * it.
 */
package com.cyroza.engine.download;

import com.cyroza.engine.download.client.HttpClient;
import com.cyroza.engine.download.request.HttpRequest;
import com.cyroza.engine.download.response.HttpResponse;
import com.cyroza.engine.util.IoUtils;
import com.cyroza.engine.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 断点续传的下载器，会根据每个下载任务进行缓存
 * 内部使用{@link FileChannel#tryLock()}对缓存进行互斥访问，
 * 因此，任何非本类的文件读写操作必须先取得缓存文件的锁，直到操作完成后才能释放
 */
public final class ResumableDownloader {

    /**
     * Shared by all instances; with one thread and an unbounded queue, purge tasks run one after
     * another and never overlap.
     */
    private static final ExecutorService executor;
    /**
     * 缓存文件所在目录
     */
    File cacheDir;
    /**
     * 缓存最大文件数
     */
    int maxCacheFiles;
    /**
     * 所有http操作的辅助类
     */
    HttpClient httpClient;

    private ResumableDownloader() {
    }

    /**
     * 尝试获取响应中的Content-Length
     *
     * @param response http响应
     * @return 解析到的长度, 如果无法解析, 返回0
     */
    private static long parseContentLength(HttpResponse response)
    {
        long contentLen = 0L;
        String contentLenStr = response.getHeader("Content-Length").getValue();
        try
        {
            contentLen = Long.parseLong(contentLenStr);
        }
        catch (NumberFormatException e)
        {
            Logger.exception("getContentLen", e);
        }

        return contentLen;
    }

    /**
     * Opens in append mode, so partial data is kept and new bytes go at the end, then tries a
     * non-blocking lock. tryLock returns null when another process holds the lock and throws
     * OverlappingFileLockException when this process already does, as with two concurrent
     * downloads of one URL. Either way it falls back to fileName_0 through fileName_99 and returns
     * null after all 100 fail; the returned CacheFile owns the open channel and lock.
     */
    private CacheFile openCacheFile(String fileName)
    {
        String tempFileName;
        File cacheFile = new File(cacheDir, fileName);
        FileLock lock = null;

        FileOutputStream fosForLock = null;
        CacheFile cache = new CacheFile();
        cache.setFile(cacheFile);
        FileChannel fileChan;
        try
        {
            fosForLock = new FileOutputStream(cacheFile, true);
            fileChan = fosForLock.getChannel();
            cache.setChannel(fileChan);
            lock = fileChan.tryLock();
        }
        catch (IOException e)
        {
            Logger.error("ResumeLoadMgr", "first getCacheFileLocked meets iOException ", e);
        }
        catch (OverlappingFileLockException e)
        {
            Logger.error("ResumeLoadMgr", "first getCacheFileLocked meets overlappingFileLockException", e);
        }
        finally
        {
            // Closing the stream closes the channel and drops the lock, so it stays open once
            // locked.
            if (lock == null)
            {
                IoUtils.closeQuietly(fosForLock);
            }
        }

        if (lock == null)
        {
            int i = 0;
            while (i < 100)
            {
                File tempFile = null;
                FileOutputStream fosTemp = null;
                try
                {
                    // For cache name 12345 the candidates are 12345_0, 12345_1 and so on; a
                    // fallback already holding bytes is resumed from like the main file.
                    tempFileName = fileName + "_" + i;
                    tempFile = new File(cacheDir, tempFileName);

                    fosTemp = new FileOutputStream(tempFile, true);
                    fileChan = fosTemp.getChannel();

                    cache.setFile(tempFile);
                    cache.setChannel(fileChan);
                    lock = fileChan.tryLock();
                }
                catch (IOException e)
                {
                    Logger.error("ResumeLoadMgr", "second getCacheFileLocked meets iOException", e);
                }
                catch (OverlappingFileLockException e)
                {
                    Logger.error("ResumeLoadMgr", "second getCacheFileLocked meets overlappingFileLockException", e);
                }
                finally
                {
                    if (lock == null)
                    {
                        IoUtils.closeQuietly(fosTemp);
                    }
                }

                if (lock != null)
                {
                    cache.setLock(lock);
                    return cache;
                }
                i++;
            }
            return null;
        }
        cache.setLock(lock);

        return cache;
    }

    /**
     * Runs off the caller's thread, so download does not wait for the directory scan.
     */
    private void schedulePurge() {
        executor.submit(new PurgeTask(this));
    }

    /**
     * 缓存文件数达到上限时，删除排序后前十分之一中未被锁定的缓存文件
     */
    static void doPurgeCache(ResumableDownloader downloader) {
        // Purging starts only once the file count reaches maxCacheFiles and takes files.length /
        // 10 entries from the front of the comparator's order. For example, 20 files under the
        // default limit of 20 give 2 candidates.
        File[] files = downloader.cacheDir.listFiles();
        if (files != null && files.length >= downloader.maxCacheFiles) {
            Arrays.sort(files, new CacheFileComparator(downloader));
            int purgeCount = files.length / 10;
            for (int i = 0; i < purgeCount; i++) {
                File file = files[i];
                try {
                    // Opened read-write because an exclusive lock needs a writable channel. A file
                    // locked by another process yields null and is kept; one locked inside this
                    // process throws and is only logged.
                    RandomAccessFile raf = new RandomAccessFile(file, "rw");
                    FileChannel channel = raf.getChannel();
                    FileLock lock = channel.tryLock();
                    if (lock == null) {
                        // 文件正被使用，跳过
                        channel.close();
                        raf.close();
                    } else {
                        lock.release();
                        channel.close();
                        raf.close();
                        file.delete();
                    }
                } catch (IOException e) {
                    Logger.error("ResumeLoadMgr", "doPurgeCache meets exception", e);
                } catch (OverlappingFileLockException e) {
                    Logger.error("ResumeLoadMgr", "doPurgeCache meets exception", e);
                }
            }
        }
    }

    /**
     * Returns false as soon as the cancel flag is seen and true when the stream ends. Progress
     * counts bytes already in the file: with 400 cached, a total of 1000 and 100 new bytes, the
     * listener gets 0.5. A total of 0 reports 0.0 instead of dividing.
     */
    private static boolean copyStream(FileChannel outChannel, InputStream input, long contentLen,
                                      ProgressListener listener, AtomicBoolean cancel) throws IOException {
        long localFileLen;
        boolean completed = true;

        int bytesRead = -1;

        // The buffer grows with the expected size in KB: under 2048 bytes (including an unknown 0)
        // gives 128 bytes, 50 KB gives 1 KB, and 1 MB gives 10 KB.
        long bufSize = contentLen / 1024;
        if (bufSize <= 1) {
            bufSize = 128;
        } else if (bufSize < 10) {
            bufSize = 256;
        } else if (bufSize < 100) {
            bufSize = 1024;
        } else if (bufSize < 500) {
            bufSize = 5 * 1024;
        } else {
            bufSize = 10 * 1024;
        }
        byte[] buffer = new byte[(int) bufSize];

        localFileLen = outChannel.size();
        while (true) {
            bytesRead = input.read(buffer);
            if (bytesRead == -1) {
                break;
            }

            // The check follows the read, so the chunk just read is dropped while everything
            // written before it stays cached for a later resume.
            if (cancel.get()) {
                // just stop reading and don't write to local file, and return
                completed = false;
                break;
            }

            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, bytesRead);
            outChannel.write(byteBuffer);

            localFileLen += bytesRead;
            if (contentLen == 0) {
                listener.onProgress(0.0f);
            } else {
                listener.onProgress(((float) localFileLen) / contentLen);
            }
        }

        return completed;
    }

    /**
     * 将缓存最大文件数设为默认值
     */
    static int useDefaultMaxCacheFiles(ResumableDownloader downloader) {
        downloader.maxCacheFiles = 20;
        return 20;
    }

    /**
     * Returns true when the body was copied fully and renamed to destFile, and false when
     * cancelled. I/O failures are rethrown as the original IOException even though none is
     * declared.
     */
    public final boolean download(String url, File destFile, ProgressListener listener, AtomicBoolean canceledFlag) {
        boolean success = true;
        CacheFile cache = null;
        try {
            HttpResponse response = null;
            // Deriving the name from the URL's hash code lets a later call for the same URL find
            // the same partial file.
            String cacheName = String.valueOf(url.hashCode());
            cache = openCacheFile(cacheName);
            if (cache == null) {
                throw new IOException("cannot open file in dir '" + cacheDir.getAbsolutePath() + "'");
            }

            File parentDir = destFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            boolean isPartial = false;
            long localFileLen;

            FileChannel outChannel = cache.getChannel();
            localFileLen = outChannel.size();
            HttpRequest req = new HttpRequest(url);
            // A non-empty cache asks only for the rest; for example, 4096 cached bytes send Range:
            // bytes=4096-.
            if (localFileLen != 0) {
                Map<String, String> map = new HashMap<String, String>();
                StringBuilder rangeBuilder = new StringBuilder();
                rangeBuilder.append("bytes=").append(localFileLen).append('-');
                map.put("Range", rangeBuilder.toString());
                req.setHeaders(map);
            }

            response = httpClient.execute(req);
            int responseCode = response.getStatusCode();
            // 206 means the server honoured the range, 200 means it sent a whole body, and any
            // other code fails the download.
            if (responseCode == 206) {
                isPartial = true;
            } else if (responseCode != 200) // !isPartial && !OK = error
            {
                throw new IOException("http response code is " + responseCode);
            }

            if (canceledFlag.get()) {
                // in case user has canceled the task when requesting, just return
                return false;
            }

            // A 206 Content-Length counts only the remaining bytes, so the cached length is added:
            // 6000 remaining plus 4096 cached gives 10096.
            long totalBytesExpected = parseContentLength(response);
            if (isPartial)
                totalBytesExpected += localFileLen;

            // Reports the resumed position before copying so progress does not restart from zero.
            if (localFileLen != 0) {
                if (totalBytesExpected == 0) {
                    listener.onProgress(0.0f);
                } else {
                    listener.onProgress(((float) localFileLen) / totalBytesExpected);
                }
            }

            InputStream input = response.getBody().getContent();

            try {
                success = copyStream(outChannel, input, totalBytesExpected, listener, canceledFlag);
            } finally {
                // force flush the data to storage device
                outChannel.force(true);

                // release lock
                cache.getLock().release();
                outChannel.close();

                IoUtils.closeQuietly(input);

                // 安排一个异步任务去做缓存剪裁
                schedulePurge();
            }

            // Only a finished copy is renamed into place; a cancelled one stays in cacheDir under
            // its cache name.
            if (success) {
                if (!cache.getFile().renameTo(destFile)) {
                    throw new IOException("cannot write to file '" + destFile.getAbsolutePath()
                            + "', please ensure file existence and permission");
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            // Closing the channel also releases the lock when the request fails or is cancelled
            // before the copy, which closes it itself.
            if (cache != null) {
                IoUtils.closeQuietly(cache.getChannel());
            }
        }
        return success;
    }

    /**
     * 在未声明受检异常的方法中抛出该异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception is thrown unchanged. Because T
        // is inferred as RuntimeException at the call site, no throws clause is required, and the
        // return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * Makes a downloader; without a positive maximum the default number of cache files is used
     */
    public static final class Builder {
        private File cacheDir;
        private int maxCacheFiles;
        private HttpClient httpClient;

        public Builder setCacheDir(File cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public Builder setMaxCacheFiles(int maxCacheFiles) {
            this.maxCacheFiles = maxCacheFiles;
            return this;
        }

        public Builder setHttpClient(HttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public ResumableDownloader build() {
            ResumableDownloader downloader = new ResumableDownloader();
            downloader.cacheDir = cacheDir;
            downloader.httpClient = httpClient;
            downloader.maxCacheFiles = maxCacheFiles;
            if (maxCacheFiles <= 0) {
                useDefaultMaxCacheFiles(downloader);
            }
            return downloader;
        }
    }

    static {
        // Keep-alive applies only above the core size, so with core and maximum both 1 the single
        // worker stays alive once started.
        executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }
}
