/*
 * Tests preloading of index 0 in two ways: through repeated FileSystem.processPreloading calls,
 * and on a ClientFileContainer wired by hand. The second test checks the container's progress
 * counts and file states, and that a file failing its CRC ends ERROR with null data.
 */
package com.allabex.fs;

import com.allabex.TestCache;
import com.allabex.client.io.BufferedFileOnDisk;
import com.allabex.client.link.Link;
import com.allabex.fs.cache.IndexFile;
import com.allabex.util.SleepyTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.allabex.TestCache.container;
import static org.junit.jupiter.api.Assertions.*;

class PreloadingTest {

    @TempDir
    Path dir;

    /**
     * Index 0: files 0 and 1 good, file 2 stored with bytes that do not match its CRC.
     */
    void writeCache() throws Exception {
        new TestCache()
                .putIndex(0, container(0, "zero".getBytes()), container(2, "one".getBytes()),
                        container(0, "two".getBytes()))
                .put(0, 2, container(0, "changed".getBytes()))
                .write(dir);
    }

    @Test
    void processPreloadingRunsWellOverASecondWithAFailedFile() throws Exception {
        writeCache();
        FileSystem fileSystem = new FileSystem(dir + "/");
        IndexDecompressor decompressor = fileSystem.getDecompressor(0);
        // About 125 calls, 20 ms apart over 2.5 seconds, all passing over file 2, which fails its
        // CRC.
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            fileSystem.processPreloading();
            SleepyTime.sleep(20);
        }
        assertArrayEquals("one".getBytes(), decompressor.getFile(1));
        assertNull(decompressor.getFile(2));
        fileSystem.shutdown();
    }

    @Test
    void containerReportsPreloadProgressAndFailedFiles() throws Exception {
        writeCache();
        // Built as FileSystem builds it.
        Link link = new Link(dir + "/");
        link.signlinkThread = new Thread(link);
        link.signlinkThread.start();
        // Both IndexFile instances share this data file, so their reads lock the same object; 5200
        // bytes buffer ten 520-byte sectors.
        BufferedFileOnDisk dataFile = new BufferedFileOnDisk(link.dataFile, 5200, 0);
        IndexFile referenceIndex = new IndexFile(255, dataFile,
                new BufferedFileOnDisk(link.referenceFile, 6000, 0), 500000);
        IndexFile indexFile = new IndexFile(0, dataFile,
                new BufferedFileOnDisk(link.indexFiles[0], 6000, 0), 1000000);
        FileSystemWorker worker = new FileSystemWorker(link);
        ClientFileContainer container = new ClientFileContainer(0, indexFile, referenceIndex, worker, true);

        container.preload(1);
        // Id 99 is past the three ids the table lists; the saved count of 1 below shows that only
        // file 1 was counted.
        container.preload(99);
        // fileStates can still be null here, so it is checked before indexing; at most 200 passes
        // of 5 ms, about a second.
        for (int i = 0; i < 200 && (container.fileStates == null || container.fileStates[1] != ClientFileContainer.LOADED); i++) {
            container.processFileStates();
            SleepyTime.sleep(5);
        }
        assertEquals(1, container.getSavedFileCount());

        container.preloadFully();
        for (int i = 0; i < 200 && container.getCurrentFileCount() != 3; i++) {
            container.processPreload();
            SleepyTime.sleep(5);
        }
        assertEquals(100, container.getReferenceProgress());
        assertEquals(3, container.getTotalFileCount());
        assertEquals(3, container.getCurrentFileCount());
        // Three files count as current but only two as saved, since file 2 failed its CRC.
        assertEquals(2, container.getSavedFileCount());
        assertEquals(ClientFileContainer.ERROR, container.fileStates[2]);
        assertNull(container.getData(2));
        // A repeat call on the failed file still returns null.
        assertNull(container.getData(2));
        assertNotNull(container.getData(0));

        worker.shutdown();
        link.closeSignlink();
    }

}
