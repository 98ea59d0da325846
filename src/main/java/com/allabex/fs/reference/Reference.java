package com.allabex.fs.reference;

import com.allabex.fs.IndexDecompressor;

import java.nio.ByteBuffer;

/**
 * The reference table of one index, parsed from its container in idx255. The arrays are indexed
 * by file id and sized to fileCount, the highest id + 1; actualfileCount is how many files the
 * table lists.
 */
public class Reference {

    public int fileCount;
    public int actualfileCount;
    public int[] entryCounts;
    public int[] crcContainer;
    public int[] versionList;

    /**
     * Throws a RuntimeException when the table cannot be read: an unknown protocol, or data that
     * ends early.
     */
    public Reference(byte[] container) {
        ByteBuffer buffer = ByteBuffer.wrap(IndexDecompressor.unpack(container));
        int protocol = buffer.get() & 0xff;
        if (protocol != 5 && protocol != 6) {
            throw new RuntimeException("Unknown reference protocol " + protocol);
        }
        if (protocol == 6) {
            // The table's revision, which nothing reads.
            buffer.getInt();
        }
        boolean named = (buffer.get() & 0x1) != 0;
        actualfileCount = buffer.getShort() & 0xffff;
        int[] fileIds = new int[actualfileCount];
        for (int i = 0, fileId = 0; i < actualfileCount; i++) {
            fileId += buffer.getShort() & 0xffff;
            fileIds[i] = fileId;
            fileCount = Math.max(fileCount, fileId + 1);
        }
        if (named) {
            buffer.position(buffer.position() + actualfileCount * 4);
        }
        crcContainer = new int[fileCount];
        versionList = new int[fileCount];
        entryCounts = new int[fileCount];
        for (int fileId : fileIds) {
            crcContainer[fileId] = buffer.getInt();
        }
        for (int fileId : fileIds) {
            versionList[fileId] = buffer.getInt();
        }
        for (int fileId : fileIds) {
            entryCounts[fileId] = buffer.getShort() & 0xffff;
        }
    }

}
