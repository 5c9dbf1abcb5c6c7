/*
 * A callback that receives how far a download has got.
 */
package com.cyroza.engine.download;

public interface ProgressListener {
    /**
     * @param progress the downloaded share of the whole file, from 0 to 1; 0 while the length is unknown
     */
    void onProgress(float progress);
}
