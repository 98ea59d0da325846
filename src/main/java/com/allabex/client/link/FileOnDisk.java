package com.allabex.client.link;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One cache file, opened in the given RandomAccessFile mode ("rw" creates it when missing).
 * maxLength is the size the file may grow to; nothing in the project writes, so it is not used.
 */
public class FileOnDisk {

    private RandomAccessFile file;

    public FileOnDisk(File file, String mode, long maxLength) throws IOException {
        this.file = new RandomAccessFile(file, mode);
    }

    public void seek(long position) throws IOException {
        file.seek(position);
    }

    /**
     * Reads up to length bytes at the current position; returns how many were read, -1 at the end.
     */
    public int read(byte[] destination, int offset, int length) throws IOException {
        return file.read(destination, offset, length);
    }

    public long length() throws IOException {
        return file.length();
    }

    public void close() throws IOException {
        file.close();
    }

}
