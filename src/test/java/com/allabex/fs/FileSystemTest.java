/*
 * Writes caches with TestCache into a temporary directory and reads them back through FileSystem
 * and IndexDecompressor. The tests cover all three compressions, a file spread over several
 * sectors, a CRC mismatch, a listed but unstored file, an index with no reference table, and how
 * many idx files are opened.
 */
package com.allabex.fs;

import com.allabex.TestCache;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Random;

import static com.allabex.TestCache.container;
import static org.junit.jupiter.api.Assertions.*;

class FileSystemTest {

    @TempDir
    Path dir;

    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    @Test
    void readsEachFileOfAnIndexAndShutsDown() throws Exception {
        // Stored as container(0, large) plus its 2-byte version, this is 1507 bytes, which fill
        // three sectors of 512, 512 and 483 data bytes.
        byte[] large = randomBytes(1500);
        byte[] text = "the cache holds this text in bzip2 and gzip form".repeat(20).getBytes();
        new TestCache()
                .putIndex(0, container(0, large), container(1, text), container(2, text),
                        container(0, text), null)
                // File 3's stored bytes no longer match the CRC the reference holds.
                .put(0, 3, container(0, large))
                .putIndex(1, container(2, large))
                .put(2, 0, container(0, text))
                .write(dir);

        FileSystem fileSystem = new FileSystem(dir + "/");
        // TestCache wrote idx0, idx1 and idx2 besides idx255, and the count of 3 leaves idx255
        // out.
        assertEquals(3, fileSystem.getIndexCount());
        IndexDecompressor index0 = fileSystem.getDecompressor(0);
        assertArrayEquals(large, index0.getFile(0));
        assertArrayEquals(text, index0.getFile(1));
        assertArrayEquals(text, index0.getFile(2));
        assertNull(index0.getFile(3));
        // File 4 is listed in the table but has no stored data.
        assertNull(index0.getFile(4));
        // getDecompressor(index) discards what it unpacks; discardUnpacked 0 keeps it.
        assertNotSame(index0.getFile(0), index0.getFile(0));
        IndexDecompressor index1 = fileSystem.getDecompressor(1, 0);
        assertArrayEquals(large, index1.getFile(0));
        assertSame(index1.getFile(0), index1.getFile(0));
        // Index 2 has a file but no reference table in idx255.
        assertNull(fileSystem.getDecompressor(2).getFile(0));
        assertTimeoutPreemptively(Duration.ofSeconds(10), fileSystem::shutdown);
    }

    @Test
    void opensAllFortyIndexFiles() throws Exception {
        byte[] text = "the last index".getBytes();
        // write fills idx0 to idx38 with empty files, so 40 index files exist.
        new TestCache().putIndex(39, container(0, text)).write(dir);
        FileSystem fileSystem = new FileSystem(dir + "/");
        assertEquals(40, fileSystem.getIndexCount());
        assertArrayEquals(text, fileSystem.getDecompressor(39).getFile(0));
        fileSystem.shutdown();
    }

}
