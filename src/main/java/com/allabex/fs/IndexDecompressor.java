package com.allabex.fs;

import com.allabex.fs.reference.Reference;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

/**
 * Hands out the decompressed files of one index. With discardUnpacked 0 a file's decompressed
 * bytes are kept and handed out again; without forcedCacheLoad its stored bytes are kept after
 * the first read, with it every call loads them from the cache.
 */
public class IndexDecompressor {

    private static final byte[] BZIP2_HEADER = {'B', 'Z', 'h', '1'};

    private ClientFileContainer fileContainer;
    private boolean forcedCacheLoad;
    private int discardUnpacked;
    private byte[][] packedFiles;
    private byte[][] unpackedFiles;

    public IndexDecompressor(ClientFileContainer fileContainer, boolean forcedCacheLoad, int discardUnpacked) {
        this.fileContainer = fileContainer;
        this.forcedCacheLoad = forcedCacheLoad;
        this.discardUnpacked = discardUnpacked;
    }

    /**
     * Returns the file's decompressed bytes, or null while the reference is not loaded, for an id
     * the reference does not cover, and when the file is absent or fails its CRC.
     */
    public byte[] getFile(int fileId) {
        Reference reference = fileContainer.getReference();
        if (reference == null || fileId < 0 || fileId >= reference.fileCount) {
            return null;
        }
        if (packedFiles == null) {
            packedFiles = new byte[reference.fileCount][];
            unpackedFiles = new byte[reference.fileCount][];
        }
        if (unpackedFiles[fileId] != null) {
            return unpackedFiles[fileId];
        }
        byte[] packed = packedFiles[fileId];
        if (packed == null) {
            packed = fileContainer.getData(fileId);
            if (packed == null) {
                return null;
            }
            if (!forcedCacheLoad) {
                packedFiles[fileId] = packed;
            }
        }
        byte[] unpacked = unpack(packed);
        if (discardUnpacked == 0) {
            unpackedFiles[fileId] = unpacked;
        }
        return unpacked;
    }

    /**
     * Unpacks a container: compression (0 none, 1 bzip2, 2 gzip), compressed length, the
     * uncompressed length unless stored plain, then the data. Bytes after it (a file's version)
     * are ignored. Throws a RuntimeException when the container cannot be read.
     */
    public static byte[] unpack(byte[] container) {
        ByteBuffer buffer = ByteBuffer.wrap(container);
        int compression = buffer.get() & 0xff;
        int length = buffer.getInt();
        if (compression == 0) {
            byte[] data = new byte[length];
            buffer.get(data);
            return data;
        }
        byte[] data = new byte[buffer.getInt()];
        InputStream compressed = new ByteArrayInputStream(container, buffer.position(), length);
        try {
            if (compression == 1) {
                // The stored bzip2 stream lacks its header, which the decoder needs.
                compressed = new BZip2CompressorInputStream(new SequenceInputStream(
                        new ByteArrayInputStream(BZIP2_HEADER), compressed));
            } else if (compression == 2) {
                compressed = new GZIPInputStream(compressed);
            } else {
                throw new RuntimeException("Unknown compression " + compression);
            }
            try (DataInputStream input = new DataInputStream(compressed)) {
                input.readFully(data);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return data;
    }

}
