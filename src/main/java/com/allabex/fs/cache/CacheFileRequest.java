package com.allabex.fs.cache;

import com.allabex.client.node.fs.GameFileNode;

/**
 * A read of one file of indexFile, listIndex being its file id. FileSystemWorker sets status (1
 * read on the caller's thread, 3 queued for the worker thread) and data, then clears waiting.
 */
public class CacheFileRequest extends GameFileNode {

    public IndexFile indexFile;
    public int status;
    public byte[] data;

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public int getProgression() {
        return waiting ? 0 : 100;
    }

}
