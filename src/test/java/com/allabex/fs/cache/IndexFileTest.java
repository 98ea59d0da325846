/*
 * Checks that IndexFile follows a file's chain of 520-byte sectors in the data file and returns
 * null as soon as one sector header disagrees. Each case copies the written data file, changes one
 * byte of sector 2, and reads it through a fresh IndexFile over that copy and the unchanged index
 * 0 file, closing both handles afterwards.
 */
package com.allabex.fs.cache;

import com.allabex.TestCache;
import com.allabex.client.io.BufferedFileOnDisk;
import com.allabex.client.link.FileOnDisk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class IndexFileTest {

    @TempDir
    Path dir;

    /**
     * Reads fileId of index 0 after changing one byte of the data file's sector 2, file 0's second.
     */
    byte[] readWithSectorTwoByte(int offset, int value, int fileId, int maxSize) throws Exception {
        byte[] dat2 = Files.readAllBytes(dir.resolve("main_file_cache.dat2"));
        // Sectors are 520 bytes, so sector 2 starts at byte 1040; offsets below 8 land in its
        // header, and higher offsets land in its data.
        dat2[2 * 520 + offset] = (byte) value;
        Path changed = dir.resolve("changed.dat2");
        Files.write(changed, dat2);
        FileOnDisk data = new FileOnDisk(changed.toFile(), "rw", 0);
        FileOnDisk index = new FileOnDisk(dir.resolve("main_file_cache.idx0").toFile(), "rw", 0);
        try {
            // maxSize caps the stored length that readFile accepts, as the 1199 case below shows.
            return new IndexFile(0, new BufferedFileOnDisk(data, 5200, 0),
                    new BufferedFileOnDisk(index, 6000, 0), maxSize).readFile(fileId);
        } finally {
            data.close();
            index.close();
        }
    }

    @Test
    void followsTheSectorChainAndAnswersNullWhenItBreaks() throws Exception {
        byte[] file = new byte[1200];
        Arrays.fill(file, (byte) 9);
        // This second file, under id 70000, reads back intact after the change, so none of its
        // sectors is sector 2.
        byte[] largeId = Arrays.copyOf(file, 700);
        new TestCache().put(0, 0, file).put(0, 70000, largeId).write(dir);

        // Changing a data byte of sector 2 leaves the chain whole.
        byte[] read = readWithSectorTwoByte(20, 5, 0, 1200);
        // The first sector holds 512 data bytes after its 8-byte header, so offset 20 of sector 2
        // is file byte 512 + (20 - 8) = 524.
        file[520 - 8 + 12] = 5;
        assertArrayEquals(file, read);
        assertArrayEquals(largeId, readWithSectorTwoByte(20, 5, 70000, 1200));
        // The bytes are the same, but a limit one below the stored length of 1200 makes the read
        // fail.
        assertNull(readWithSectorTwoByte(20, 5, 0, 1199), "larger than maxSize");
        // Each remaining case changes one header field of sector 2 so that the chain no longer
        // matches. Setting offset 6 to 99 points past the data file, and setting it to 0 ends the
        // chain before 1200 bytes are read.
        assertNull(readWithSectorTwoByte(1, 1, 0, 1200), "another file id");
        assertNull(readWithSectorTwoByte(3, 2, 0, 1200), "another chunk");
        assertNull(readWithSectorTwoByte(7, 1, 0, 1200), "another index");
        assertNull(readWithSectorTwoByte(6, 99, 0, 1200), "next sector past the end");
        assertNull(readWithSectorTwoByte(6, 0, 0, 1200), "chain ends early");
    }

}
