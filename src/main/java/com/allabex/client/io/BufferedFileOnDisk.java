package com.allabex.client.io;

import com.allabex.client.link.FileOnDisk;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads a FileOnDisk through a read buffer. Nothing in the project writes, so writeBufferSize is
 * not used. Not thread-safe: callers that share one instance lock it around seek and read.
 */
public class BufferedFileOnDisk {

    private FileOnDisk fileOnDisk;
    private byte[] readBuffer;
    /**
     * File offset of readBuffer[0]; readBufferLength bytes from there are valid.
     */
    private long readBufferPosition;
    private int readBufferLength;
    private long position;

    public BufferedFileOnDisk(FileOnDisk fileOnDisk, int readBufferSize, int writeBufferSize) {
        this.fileOnDisk = fileOnDisk;
        readBuffer = new byte[readBufferSize];
    }

    public long length() throws IOException {
        return fileOnDisk.length();
    }

    public void seek(long position) {
        this.position = position;
    }

    /**
     * Fills destination[offset, offset + length) from the current position and moves past them;
     * throws EOFException when the file ends first.
     */
    public void read(byte[] destination, int offset, int length) throws IOException {
        while (length > 0) {
            if (position < readBufferPosition || position >= readBufferPosition + readBufferLength) {
                fileOnDisk.seek(position);
                if (length >= readBuffer.length) {
                    // A read at least the buffer's size goes straight to the destination.
                    int read = fileOnDisk.read(destination, offset, length);
                    if (read < 0) {
                        throw new EOFException();
                    }
                    position += read;
                    offset += read;
                    length -= read;
                    continue;
                }
                readBufferPosition = position;
                readBufferLength = Math.max(0, fileOnDisk.read(readBuffer, 0, readBuffer.length));
                if (readBufferLength == 0) {
                    throw new EOFException();
                }
            }
            int count = (int) Math.min(length, readBufferPosition + readBufferLength - position);
            System.arraycopy(readBuffer, (int) (position - readBufferPosition), destination, offset, count);
            position += count;
            offset += count;
            length -= count;
        }
    }

}
