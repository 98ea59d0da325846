package com.allabex;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

/**
 * Writes a cache directory in the layout of cache-format.md, for tests.
 */
public final class TestCache {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private final Map<Integer, byte[]> indexes = new TreeMap<>();

    public TestCache() {
        data.writeBytes(new byte[520]);
    }

    /**
     * Stores bytes as file fileId of index in a chain of new sectors, replacing any entry it had.
     */
    public TestCache put(int index, int fileId, byte[] stored) {
        int headerSize = fileId > 65535 ? 10 : 8;
        int sector = pad();
        byte[] entry = indexes.getOrDefault(index, new byte[0]);
        entry = Arrays.copyOf(entry, Math.max(entry.length, fileId * 6 + 6));
        writeMedium(entry, fileId * 6, stored.length);
        writeMedium(entry, fileId * 6 + 3, sector);
        indexes.put(index, entry);
        for (int offset = 0, chunk = 0; offset < stored.length; chunk++, sector = pad()) {
            int count = Math.min(stored.length - offset, 520 - headerSize);
            byte[] header = new byte[headerSize];
            if (headerSize == 10) {
                header[0] = (byte) (fileId >>> 24);
                header[1] = (byte) (fileId >>> 16);
            }
            header[headerSize - 8] = (byte) (fileId >> 8);
            header[headerSize - 7] = (byte) fileId;
            header[headerSize - 6] = (byte) (chunk >> 8);
            header[headerSize - 5] = (byte) chunk;
            writeMedium(header, headerSize - 4, offset + count < stored.length ? sector + 1 : 0);
            header[headerSize - 1] = (byte) index;
            data.writeBytes(header);
            data.write(stored, offset, count);
            offset += count;
        }
        return this;
    }

    /**
     * Stores each container (ids 0, 1, ...) with version 1, and the index's reference table in
     * idx255. A null container is listed in the table but not stored.
     */
    public TestCache putIndex(int index, byte[]... containers) throws IOException {
        int[] ids = new int[containers.length];
        int[] crcs = new int[containers.length];
        for (int fileId = 0; fileId < containers.length; fileId++) {
            ids[fileId] = fileId;
            if (containers[fileId] != null) {
                byte[] stored = Arrays.copyOf(containers[fileId], containers[fileId].length + 2);
                stored[stored.length - 1] = 1;
                crcs[fileId] = crc(stored);
                put(index, fileId, stored);
            }
        }
        int[] ones = new int[containers.length];
        Arrays.fill(ones, 1);
        return put(255, index, container(0, referenceTable(6, false, ids, crcs, ones, ones)));
    }

    /**
     * Writes main_file_cache.dat2, idx255 and idx0 to the highest index stored.
     */
    public void write(Path dir) throws IOException {
        Files.write(dir.resolve("main_file_cache.dat2"), data.toByteArray());
        for (int index : indexes.keySet()) {
            if (index != 255) {
                for (int i = 0; i < index; i++) {
                    Path idx = dir.resolve("main_file_cache.idx" + i);
                    if (!Files.exists(idx)) {
                        Files.write(idx, new byte[0]);
                    }
                }
            }
            Files.write(dir.resolve("main_file_cache.idx" + index), indexes.get(index));
        }
    }

    public static byte[] container(int compression, byte[] file) throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        OutputStream out = compression == 1 ? new BZip2CompressorOutputStream(packed, 1)
                : compression == 2 ? new GZIPOutputStream(packed) : packed;
        out.write(file);
        out.close();
        byte[] bytes = packed.toByteArray();
        if (compression == 1) {
            // The cache stores bzip2 data without its "BZh1" header.
            bytes = Arrays.copyOfRange(bytes, 4, bytes.length);
        }
        ByteArrayOutputStream container = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(container);
        header.writeByte(compression);
        header.writeInt(bytes.length);
        if (compression != 0) {
            header.writeInt(file.length);
        }
        header.write(bytes);
        return container.toByteArray();
    }

    /**
     * A reference table up to its entry counts, which is all that Reference reads.
     */
    public static byte[] referenceTable(int protocol, boolean named, int[] ids, int[] crcs,
            int[] versions, int[] entryCounts) throws IOException {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        out.writeByte(protocol);
        if (protocol == 6) {
            out.writeInt(42);
        }
        out.writeByte(named ? 1 : 0);
        out.writeShort(ids.length);
        for (int i = 0; i < ids.length; i++) {
            out.writeShort(ids[i] - (i == 0 ? 0 : ids[i - 1]));
        }
        for (int i = 0; named && i < ids.length; i++) {
            out.writeInt(-1);
        }
        for (int crc : crcs) {
            out.writeInt(crc);
        }
        for (int version : versions) {
            out.writeInt(version);
        }
        for (int entryCount : entryCounts) {
            out.writeShort(entryCount);
        }
        return table.toByteArray();
    }

    /**
     * The CRC32 a reference holds for stored bytes: all but the 2-byte version.
     */
    public static int crc(byte[] stored) {
        CRC32 crc = new CRC32();
        crc.update(stored, 0, stored.length - 2);
        return (int) crc.getValue();
    }

    /**
     * Pads the data file to a whole sector and returns the next sector's number; the last sector
     * ends where its data ends.
     */
    private int pad() {
        data.writeBytes(new byte[(520 - data.size() % 520) % 520]);
        return data.size() / 520;
    }

    private static void writeMedium(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 16);
        bytes[offset + 1] = (byte) (value >> 8);
        bytes[offset + 2] = (byte) value;
    }

}
