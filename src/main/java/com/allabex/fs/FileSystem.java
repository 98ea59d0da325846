/*
 * Opens the cache files through a Link whose thread is started first, and builds one index file
 * handle per index plus the reference index with id 255. Per-index containers and decompressors
 * are created lazily by getDecompressor and reused afterwards. A single FileSystemWorker is shared
 * by every container. processPreloading drives all existing containers and is meant to be called
 * repeatedly.
 */
package com.allabex.fs;

import com.allabex.client.io.BufferedFileOnDisk;
import com.allabex.client.link.Link;
import com.allabex.fs.cache.IndexFile;

public class FileSystem {

    private BufferedFileOnDisk[] bufferedFiles;
    private BufferedFileOnDisk dataFile;
    private BufferedFileOnDisk referenceIndex;
    private IndexFile referenceIndexFile;
    private IndexDecompressor[] decompressors;
    private ClientFileContainer[] clientFileContainers;
    private FileSystemWorker fileSystemWorker;
    private Link link;

    public FileSystem(String cachePath) throws Exception {
        link = new Link(cachePath);
        link.signlinkThread = new Thread(link);
        link.signlinkThread.start();
        // Every per-index array is sized by the link's index count, so valid index ids run from 0
        // to indexCount - 1.
        bufferedFiles = new BufferedFileOnDisk[link.indexCount];
        decompressors = new IndexDecompressor[link.indexCount];
        clientFileContainers = new ClientFileContainer[link.indexCount];
        dataFile = new BufferedFileOnDisk(link.dataFile, 5200, 0);
        referenceIndex = new BufferedFileOnDisk(link.referenceFile, 6000, 0);
        for (int i = 0; i < link.indexCount; i++) {
            bufferedFiles[i] = new BufferedFileOnDisk(link.indexFiles[i], 6000, 0);
        }
        referenceIndexFile = new IndexFile(255, dataFile, referenceIndex, 500000);
        fileSystemWorker = new FileSystemWorker(link);
    }

    /**
     * Each container's single-file queue runs before any bulk scan, so explicitly preloaded files
     * are queued before processPreload reaches its 250-request limit.
     */
    public void processPreloading() {
        if (clientFileContainers == null) {
            return;
        }
        for (int index = 0; clientFileContainers.length > index; index++) {
            if (clientFileContainers[index] == null) {
                continue;
            }
            clientFileContainers[index].processFileStates();
        }
        for (int i = 0; i < clientFileContainers.length; i++) {
            if (clientFileContainers[i] == null) {
                continue;
            }
            clientFileContainers[i].processPreload();
        }
    }
    
    public IndexDecompressor getDecompressor(int index) {
        // Defaults discardUnpacked to 1.
        return getDecompressor(index, 1);
    }

    public IndexDecompressor getDecompressor(int index, int discardUnpacked) {
        // Nothing is stored after a failure, so the next call retries and reuses any container
        // already created.
        if (decompressors[index] != null) {
            return decompressors[index];
        }
        try {
            boolean preloadIndex = true;
            boolean forcedCacheLoad = false;
            // Indexes 6 and 14 skip the preloadFully pass.
            if (index == 6 || index == 14) {
                preloadIndex = false;
            }
            if (index == 5 || index == 6 || index == 19 || index == 23 || index == 26 || index == 28) {
                forcedCacheLoad = true;
            }
            IndexFile indexFile = null;
            if (dataFile != null) {
                indexFile = new IndexFile(index, dataFile, bufferedFiles[index], 1000000);
            }
            clientFileContainers[index] = getContainer(indexFile, referenceIndexFile, index, true);
            if (preloadIndex) {
                clientFileContainers[index].preloadFully();
            }
            decompressors[index] = new IndexDecompressor(clientFileContainers[index], forcedCacheLoad, discardUnpacked);
            return decompressors[index];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private final ClientFileContainer getContainer(IndexFile indexFile, IndexFile referenceIndex, int indexId, boolean timeout) {
        // An existing container is returned as is and the other arguments are ignored.
        if (clientFileContainers[indexId] != null) {
            return clientFileContainers[indexId];
        }
        clientFileContainers[indexId] = new ClientFileContainer(indexId, indexFile, referenceIndex, fileSystemWorker, timeout);
        return clientFileContainers[indexId];
    }
    
    public int getIndexCount() {
        // Counts every index slot, including those whose container has not been created.
        return clientFileContainers.length;
    }

    /**
     * Stops the worker thread, then lets the link finish its queue and closes the cache files.
     */
    public void shutdown() {
        fileSystemWorker.shutdown();
        link.closeSignlink();
    }
}
