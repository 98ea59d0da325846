/*
 * Tracks one cache index: it lazily parses the index's reference table, then serves files by id
 * through a FileSystemWorker and checks each file against the CRC and version stored in that
 * table. Requests live as GameFileNode entries in fileContainer, keyed by file id, and fileStates
 * records whether each file is unloaded, loaded or failed. processFileStates and processPreload
 * are meant to be called repeatedly, as FileSystem.processPreloading does. The first serves single
 * files queued by preload. The second scans every non-empty reference entry with asynchronous
 * reads, first while indexing and again after preloadFully, then sweeps finished nodes that nobody
 * claimed.
 */
package com.allabex.fs;

import com.allabex.client.node.Node;
import com.allabex.client.node.container.LinkedNodeList;
import com.allabex.client.node.container.NodeMap;
import com.allabex.client.node.fs.GameFileNode;
import com.allabex.fs.cache.CacheFileRequest;
import com.allabex.fs.cache.IndexFile;
import com.allabex.fs.reference.Reference;
import com.allabex.util.Clock;

import java.util.zip.CRC32;

public class ClientFileContainer extends AbstractFileContainer {

    /**
     * Pending read of this index's entry in the reference index; cleared once a Reference has been
     * built from it.
     */
    private GameFileNode referenceRequest;
    private Reference reference;
    private IndexFile referenceIndex;
    private IndexFile indexFile;
    
    /**
     * A node stays here while its read is pending; it is dropped once validated, failed or swept
     * as expired.
     */
    private NodeMap fileContainer;

    /**
     * True from construction when an index file exists, until processPreload sees every non-empty
     * entry leave UNLOADED.
     */
    private boolean indexing;
    /**
     * Set by preloadFully; asks processPreload for a second pass that waits for every non-empty
     * entry to reach LOADED.
     */
    private boolean preloadIndex;
    private boolean timeoutEnabled;
   
    private FileSystemWorker filesystem;
    private LinkedNodeList preloadQueue;
    /**
     * Ids still pending in the current bulk pass, retried on each processPreload call; null when
     * no pass remains, which also disables processFileStates.
     */
    private LinkedNodeList loadContainer;
    
    /**
     * UNLOADED, LOADED or ERROR per file id; null until getReference succeeds, then sized to
     * reference.fileCount.
     */
    protected byte[] fileStates;
    
    private long timeOut;
    /**
     * Kept between calls so a throttled scan resumes where it stopped; reset to 0 when a pass
     * completes.
     */
    private int preloadCursor;
    private int savedFileCount;
    private int indexId;
    
    /**
     * Shared by every instance and reset before each use, so getGameFile calls must not overlap
     * across threads.
     */
    static CRC32 crc = new CRC32();
    
    public static final int UNLOADED = 0;
    public static final int LOADED = 1;
    public static final int ERROR = -1;

    public ClientFileContainer(int indexId, IndexFile indexFile,
            IndexFile referenceIndex, FileSystemWorker filesystem, boolean doTimeout) {
        this.referenceIndex = referenceIndex;
        this.filesystem = filesystem;
        this.indexFile = indexFile;
        this.indexId = indexId;
        if (indexFile != null) {
            indexing = true;
            loadContainer = new LinkedNodeList();
        } else {
            indexing = false;
        }
        fileContainer = new NodeMap(16);
        preloadQueue = new LinkedNodeList();
        timeOut = 0;
        savedFileCount = 0;
        preloadCursor = 0;
        timeoutEnabled = doTimeout;
        if (referenceIndex != null) {
            referenceRequest = filesystem.getCachedFile(referenceIndex, indexId);
        }
    }
    
    /**
     * Reads the field directly, so it stays 0 until some getReference call has parsed the table.
     */
    public int getTotalFileCount() {
        if (this.reference == null) {
            return 0;
        }
        return this.reference.actualfileCount;
    }

    /**
     * Returns the validated node, or null while the read is pending or after it failed. Type 0
     * reads synchronously via getCachedFile, 1 queues a worker read, and 2 is only allowed for
     * files already in ERROR and just logs them. Needs fileStates, so getReference must have
     * succeeded first.
     */
    private GameFileNode getGameFile(int requestType, int fileId) {
        GameFileNode gameFile = (GameFileNode) fileContainer.getNode(fileId);
        // A direct read replaces a still-pending asynchronous node, so type 0 never returns null
        // just because the worker is busy.
        if (gameFile != null && requestType == 0 && !gameFile.processed
                && gameFile.waiting) {
            gameFile.remove();
            gameFile = null;
        }
        if (gameFile == null) {
            if (requestType == 0) {
                if (indexFile != null && fileStates[fileId] != ERROR) {
                    gameFile = filesystem.getCachedFile(indexFile, fileId);
                } else {
                    System.out.println("Missing file!! " + indexId + " " + fileId);
                }
            } else if (requestType == 1) {
                if (indexFile == null) {
                    throw new RuntimeException();
                }
                gameFile = filesystem.requestFile(indexFile, fileId);
            } else if (requestType == 2) {
                if (indexFile == null) {
                    throw new RuntimeException();
                }
                if (fileStates[fileId] != ERROR) {
                    throw new RuntimeException();
                }
                System.out.println("MISSING FILE!!! " + indexId + " " + fileId);
            } else {
                throw new RuntimeException("Invalid request type! " + requestType);
            }
            if (gameFile == null) {
                return null;
            }
            fileContainer.addNode(fileId, gameFile);
        }
        // Still being read by the worker: the node stays mapped so a later call reuses it instead
        // of queueing another read.
        if (gameFile.waiting) {
            return null;
        }

        byte[] fileData = gameFile.getData();
        if (gameFile instanceof CacheFileRequest) {
            try {
                // The last two bytes hold the version and the CRC covers the rest, so at least
                // three bytes are needed.
                if (fileData == null || fileData.length <= 2) {
                    throw new RuntimeException();
                }
                crc.reset();
                // For a 10-byte file the CRC covers bytes 0 to 7, and bytes 8 and 9 are the
                // version.
                crc.update(fileData, 0, fileData.length - 2);
                int crcVal = (int) crc.getValue();
                if (reference.crcContainer[fileId] != crcVal) {
                    System.out.println("Reference needs updating! Index "
                            + indexId + " file " + fileId + " crc mismatch.");
                    throw new RuntimeException();
                }
                // Big-endian 16-bit version, e.g. 0x01 then 0x2C gives 256 + 44 = 300; a mismatch
                // is only logged and the file is still accepted.
                int version = ((fileData[fileData.length - 2] << 8) & 0xFF00)
                        + ((fileData[fileData.length - 1]) & 0xFF);
                if (version != (reference.versionList[fileId] & 0xffff)) {
                    System.out.println("Reference needs updating! Index "
                            + indexId + " file " + fileId + " version mismatch.");
                }
                if (fileStates[fileId] != LOADED) {
                    fileStates[fileId] = LOADED;
                    savedFileCount++;
                }
                // Asynchronous nodes leave the map once validated; processed ones from
                // getCachedFile are left for the caller to remove, as getData does.
                if (!gameFile.processed) {
                    gameFile.remove();
                }
                return gameFile;
            } catch (Exception ex) {
                // Any exception here, such as a CRC mismatch or a fileId outside the reference
                // arrays, marks the file ERROR and falls through to unlink its node.
                fileStates[fileId] = ERROR;
            }
        }
        gameFile.remove();
        return null;
    }
    
    @Override
    public byte[] getData(int fileId) {
        GameFileNode gameFile = getGameFile(0, fileId);
        if (gameFile != null) {
            byte[] data = gameFile.getData();
            gameFile.remove();
            return data;
        }
        return null;
    }
    
    /**
     * One step of the bulk load, then the expiry sweep. Each step retries ids left in
     * loadContainer, then advances preloadCursor. A step that finds nothing pending ends the pass,
     * resets the cursor and moves from indexing to the preloadFully pass, or drops loadContainer
     * when neither remains.
     */
    public void processPreload() {
        if (loadContainer != null) {
            if (getReference() == null) {
                return;
            }
            if (indexing) {
                boolean fullyLoaded = true;
               
                for (Node node = loadContainer.nextKey();
                        node != null; node = loadContainer.nextEntry()) {
                    int fileId = (int) node.identifier;
                    // Indexing only waits for each file to leave UNLOADED, so ERROR counts as done
                    // here.
                    if (fileStates[fileId] == UNLOADED) {
                        getGameFile(1, fileId);
                    }
                    if (fileStates[fileId] == UNLOADED) {
                        fullyLoaded = false;
                    } else {
                        node.remove();
                    }
                }
                for (;
                     preloadCursor < reference.entryCounts.length;
                     preloadCursor++) {
                    if (reference.entryCounts[preloadCursor] == 0) {
                        continue;
                    }
                    // Throttle: while the worker holds 250 or more queued reads, the scan stops
                    // without advancing the cursor, so the same entry is tried next call.
                    if (filesystem.requestCount >= 250) {
                        fullyLoaded = false;
                        break;
                    }
                    if (fileStates[preloadCursor] == UNLOADED) {
                        getGameFile(1, preloadCursor);
                    }
                    if (fileStates[preloadCursor] == UNLOADED) {
                        // A fresh asynchronous request is usually still waiting on its first
                        // check, so most files pass through loadContainer and are confirmed on a
                        // later call.
                        Node loaded = new Node();
                        loaded.identifier = preloadCursor;
                        fullyLoaded = false;
                        loadContainer.addLast(loaded);
                    }
                }
                if (fullyLoaded) {
                    preloadCursor = 0;
                    indexing = false;
                }
            } else {
                // Here a file counts as done only once LOADED.
                if (preloadIndex) {
                    boolean loadComplete = true;
                    for (Node node = loadContainer.nextKey();
                        node != null; node = loadContainer.nextEntry()) {
                        int fileId = (int) node.identifier;
                        if (fileStates[fileId] != LOADED) {
                            getGameFile(2, fileId);
                        }
                        if (fileStates[fileId] != LOADED) {
                            loadComplete = false;
                        } else {
                            node.remove();
                        }
                    }
                    for (;
                         preloadCursor < reference.entryCounts.length;
                         preloadCursor++) {
                        if (reference.entryCounts[preloadCursor] == 0) {
                            continue;
                        }
                        if (fileStates[preloadCursor] != LOADED) {
                            getGameFile(2, preloadCursor);
                        }
                        if (fileStates[preloadCursor] != LOADED) {
                            Node request = new Node();
                            request.identifier = preloadCursor;
                            loadComplete = false;
                            loadContainer.addLast(request);
                        }
                    }
                    if (loadComplete) {
                        preloadCursor = 0;
                        preloadIndex = false;
                    }
                } else {
                    // With loadContainer null, this method and processFileStates skip their
                    // per-file work until preloadFully recreates it.
                    loadContainer = null;
                }
            }
        }
        // A finished node is marked expired on one sweep and removed on the next, so an unclaimed
        // result survives one or two sweeps; waiting nodes are never touched.
        if (timeoutEnabled && timeOut <= Clock.getTime()) {
            for (GameFileNode gameFile = (GameFileNode) fileContainer.firstEntry((byte) -23);
                 gameFile != null; gameFile = (GameFileNode) fileContainer.nextEntry((byte) -20)) {
                if (!gameFile.waiting) {
                    if (gameFile.expired) {
                        if (!gameFile.processed) {
                            throw new RuntimeException();
                        }
                        gameFile.remove();
                    } else {
                        gameFile.expired = true;
                    }
                }
            }
            timeOut = Clock.getTime() + 1000;
        }
    }
    
    /**
     * While indexing, reports the id at the head of loadContainer, or 0 when it is empty, as a
     * progress figure.
     */
    public int getCurrentFileCount() {
        if (reference == null) {
            return 0;
        }
        if (!indexing) {
            return reference.actualfileCount;
        }
        Node node = loadContainer.nextKey();
        if (node == null) {
            return 0;
        }
        return (int) node.identifier;
    }

    @Override
    public int getProgress(int fileId) {
        // 0 when no node is mapped, which includes after a validated node has been removed.
        GameFileNode gameFileNode = (GameFileNode) fileContainer.getNode(fileId);
        if (gameFileNode != null) {
            return gameFileNode.getProgression();
        }
        return 0;
    }
    
    /**
     * A queued file leaves preloadQueue only once LOADED, or when its id is out of range or its
     * entry is empty.
     */
    public void processFileStates() {
        if (loadContainer == null) {
            return;
        }
        if (getReference() == null) {
            return;
        }
        for (Node node = preloadQueue.nextKey(); node != null;
                node = preloadQueue.nextEntry()) {
            int fileId = (int) node.identifier;
            if (fileId < 0 || fileId >= reference.fileCount
                    || reference.entryCounts[fileId] == 0) {
                node.remove();
            } else {
                if (fileStates[fileId] == UNLOADED) {
                    getGameFile(1, fileId);
                }
                // The checks run in sequence, so a read that completes and fails within this call
                // reaches this branch immediately.
                if (fileStates[fileId] == ERROR) {
                    getGameFile(2, fileId);
                }
                if (fileStates[fileId] == LOADED) {
                    node.remove();
                }
            }
        }
    }
    
    public int getReferenceProgress() {
        if (this.getReference() == null) {
            if (referenceRequest == null) {
                return 0;
            }
            return referenceRequest.getProgression();
        }
        return 100;
    }

    @Override
    public void preload(int fileId) {
        if (indexFile == null) {
            return;
        }
        for (Node node = preloadQueue.nextKey(); node != null;
                node = preloadQueue.nextEntry()) {
            if (node.identifier == fileId) {
                return;
            }
        }
        Node node = new Node();
        node.identifier = fileId;
        preloadQueue.addLast(node);
    }
    
    public void preloadFully() {
        if (indexFile == null) {
            return;
        }
        preloadIndex = true;
        // Recreates the list if processPreload dropped it, so this pass can still run after
        // indexing finished.
        if (loadContainer == null) {
            loadContainer = new LinkedNodeList();
        }
    }
    
    public int getSavedFileCount() {
        return savedFileCount;
    }

    @Override
    public Reference getReference() {
        if (reference != null) {
            return reference;
        }
        if (referenceRequest == null) {
            referenceRequest = filesystem.getCachedFile(referenceIndex, indexId);
        }
        if (referenceRequest.waiting) {
            return null;
        }
        byte[] data = referenceRequest.getData();
        if (referenceRequest instanceof CacheFileRequest) {
            try {
                reference = new Reference(data);
            } catch (RuntimeException ex) {
                reference = null;
                return null;
            }
        }
        referenceRequest = null;
        if (indexFile != null) {
            fileStates = new byte[reference.fileCount];
            savedFileCount = 0;
        }
        return reference;
    }
}
