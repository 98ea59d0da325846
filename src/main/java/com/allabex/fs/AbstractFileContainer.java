/*
 * Contract for a per-index file store: its reference table, plus preloading, reading and progress
 * by file id.
 */
package com.allabex.fs;

import com.allabex.fs.reference.Reference;

public abstract class AbstractFileContainer
{
    public abstract Reference getReference();

    public abstract void preload(int fileId);

    public abstract byte[] getData(int fileId);

    public abstract int getProgress(int fileId);
}
