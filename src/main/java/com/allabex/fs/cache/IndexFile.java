package com.allabex.fs.cache;

import com.allabex.client.io.BufferedFileOnDisk;

import java.io.IOException;

/**
 * Reads the files of one index: its index file gives each file's size and first sector, and the
 * shared data file holds the sectors. Reads lock the data file, so readers of any index on any
 * thread take turns.
 */
public class IndexFile {

    private static final int SECTOR_SIZE = 520;

    private int indexId;
    private BufferedFileOnDisk data;
    private BufferedFileOnDisk index;
    private int maxSize;
    /**
     * One sector; used only under the data file's lock.
     */
    private byte[] buffer = new byte[SECTOR_SIZE];

    public IndexFile(int indexId, BufferedFileOnDisk data, BufferedFileOnDisk index, int maxSize) {
        this.indexId = indexId;
        this.data = data;
        this.index = index;
        this.maxSize = maxSize;
    }

    /**
     * Returns the stored bytes of the file, or null when it is absent, larger than maxSize or its
     * sector chain is broken.
     */
    public byte[] readFile(int fileId) {
        synchronized (data) {
            try {
                if (index.length() < fileId * 6L + 6) {
                    return null;
                }
                index.seek(fileId * 6L);
                index.read(buffer, 0, 6);
                int size = readMedium(0);
                int sector = readMedium(3);
                if (size <= 0 || size > maxSize) {
                    return null;
                }
                // Ids above 65535 take a 4-byte id, so their header is 10 bytes.
                boolean largeId = fileId > 65535;
                int headerSize = largeId ? 10 : 8;
                byte[] file = new byte[size];
                long dataLength = data.length();
                for (int read = 0, chunk = 0; read < size; chunk++) {
                    if (sector <= 0 || sector * (long) SECTOR_SIZE >= dataLength) {
                        return null;
                    }
                    int count = Math.min(size - read, SECTOR_SIZE - headerSize);
                    data.seek(sector * (long) SECTOR_SIZE);
                    data.read(buffer, 0, headerSize + count);
                    int headerId = largeId ? (readMedium(0) << 8) + (buffer[3] & 0xff)
                            : ((buffer[0] & 0xff) << 8) + (buffer[1] & 0xff);
                    int headerChunk = ((buffer[headerSize - 6] & 0xff) << 8) + (buffer[headerSize - 5] & 0xff);
                    int nextSector = readMedium(headerSize - 4);
                    int headerIndex = buffer[headerSize - 1] & 0xff;
                    if (headerId != fileId || headerChunk != chunk || headerIndex != indexId) {
                        return null;
                    }
                    System.arraycopy(buffer, headerSize, file, read, count);
                    read += count;
                    sector = nextSector;
                }
                return file;
            } catch (IOException e) {
                return null;
            }
        }
    }

    private int readMedium(int offset) {
        return ((buffer[offset] & 0xff) << 16) + ((buffer[offset + 1] & 0xff) << 8) + (buffer[offset + 2] & 0xff);
    }

}
