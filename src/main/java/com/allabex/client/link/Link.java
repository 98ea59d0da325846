/*
 * Runs a background worker that carries out queued requests to build buffered files, start daemon
 * threads and open sockets, and owns the cache files it opens at construction. Callers enqueue a
 * LinkRequest through getSocket, newThread or getBufferedFod, which return at once. The thread
 * running run takes requests in FIFO order, stores the result, sets the request's state and then
 * notifies on the request object. The link's own monitor guards the queue and the closed flag, and
 * closeSignlink stops the worker before it closes the files. A static map, shared by all
 * instances, remembers each file that loadFile has located.
 */
package com.allabex.client.link;

import com.allabex.client.io.BufferedFileOnDisk;
import com.allabex.util.Clock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Hashtable;

public class Link implements Runnable {
    /**
     * Keyed by cacheName alone, so a later loadFile call with the same name but another folder
     * gets back the first file found.
     */
    private static Hashtable<String, File> cache = new Hashtable<>(16);
    /**
     * Tail of the pending-request queue; getSignObject links each new request after it.
     */
    private LinkRequest requestQueue;
    /**
     * Head of the pending-request queue and the next request run will take; head and tail are both
     * null when the queue is empty.
     */
    private LinkRequest waitingRequest;
    /**
     * Volatile so a deadline written by one thread is seen by the others without locking.
     */
    public static volatile long timeout = 0L;

    /**
     * The connect happens on the link thread, because run constructs the Socket there; the
     * returned request stays UNPROCESSED until the connect finishes or fails.
     */
    public final LinkRequest getSocket(String ipAdress, int port) {
        return this.getSignObject(SOCKET, ipAdress, port, 0);
    }

    /**
     * The thread that runs this link; whoever starts it assigns it here.
     */
    public Thread signlinkThread;
    /**
     * Written under the monitor by closeSignlink; run checks it only when the queue is empty, so
     * requests queued before the close are still carried out.
     */
    private boolean processClosed;

    /**
     * Must not be called from the link thread itself, because joining the current thread would
     * wait forever.
     */
    public final void closeSignlink() {
        synchronized (this) {
            this.processClosed = true;
            this.notifyAll();
        }

        try {
            // The join has no timeout, so this waits until run has drained every queued request,
            // including a slow socket connect; an interrupt here is ignored and closing goes on.
            this.signlinkThread.join();
        } catch (InterruptedException e) {
        }

        try {
            if (this.dataFile != null) {
                this.dataFile.close();
            }

            if (this.referenceFile != null) {
                this.referenceFile.close();
            }

            if (this.indexFiles != null) {
                for (int i = 0; i < this.indexFiles.length; ++i) {
                    if (this.indexFiles[i] != null) {
                        this.indexFiles[i].close();
                    }
                }
            }

            if (this.randomDataFile != null) {
                this.randomDataFile.close();
            }
        } catch (IOException e) {
        }

    }

    public FileOnDisk randomDataFile = null;
    public FileOnDisk referenceFile = null;
    public FileOnDisk dataFile = null;
    public FileOnDisk[] indexFiles;
    private String cachePath;

    /**
     * Plain concatenation with no separator, so cachePath must end with one, e.g. "cache/" +
     * "main_file_cache.dat2".
     */
    public final File fetchFile(String fileName) {
        return new File(this.cachePath + fileName);
    }

    /**
     * Appends under the monitor. With an empty queue, A becomes head and tail; enqueuing B then
     * sets A.nextSignObject to B and makes B the tail while A stays the head. The request is
     * returned before it runs, so callers must check its state.
     */
    private final LinkRequest getSignObject(int opcode, Object objArgument, int intArg1, int intArg2) {
        LinkRequest request = new LinkRequest(opcode);
        request.objArgument = objArgument;
        request.intArgument = intArg1;
        request.intArgument2 = intArg2;
        synchronized (this) {
            if (this.requestQueue == null) {
                this.waitingRequest = request;
                this.requestQueue = request;
            } else {
                this.requestQueue.nextSignObject = request;
                this.requestQueue = request;
            }

            this.notify();
            return request;
        }
    }

    public final LinkRequest newThread(Runnable runnable, int priority) {
        return this.getSignObject(NEW_THREAD, runnable, priority, 0);
    }

    public final LinkRequest getBufferedFod(FileOnDisk fileOnDisk, int readBufferSize, int writeBufferSize) {
        return this.getSignObject(BUFFERED_FOD, fileOnDisk, readBufferSize, writeBufferSize);
    }

    public int storeId;

    /**
     * Opcodes that run dispatches on; any other value makes run end the request in ERROR.
     */
    private static final int BUFFERED_FOD = 1;
    private static final int NEW_THREAD = 2;
    private static final int SOCKET = 3;

    /**
     * Searches every root and directory pair in two passes: pass 0 accepts only files that already
     * exist, and pass 1 creates the directories and the file. A file is cached by name once found,
     * and if no candidate works a RuntimeException is thrown.
     */
    public static final File loadFile(String cacheName, int childId, String folder) {
        File file = cache.get(cacheName);
        if (file != null) {
            return file;
        }

        String[] roots = {"./"};
        String[] dirs = {"cache/"};

        for (int pass = 0; pass < 2; ++pass) {
            for (int dirIndex = 0; dirs.length > dirIndex; ++dirIndex) {
                for (int rootIndex = 0; rootIndex < roots.length; ++rootIndex) {
                    String finalPath = roots[rootIndex] + dirs[dirIndex] + "/" + (folder == null ? "" : folder + "/") + cacheName;

                    RandomAccessFile randomAccessFile = null;

                    try {
                        File cacheFile = new File(finalPath);
                        // A missing file is skipped on pass 0, so an existing file at any
                        // candidate path wins over creating a new one.
                        if (pass != 0 || cacheFile.exists()) {
                            String root = roots[rootIndex];
                            // On pass 1 the root must exist, or be empty, before directories are
                            // created under it.
                            if (pass != 1 || root.length() == 0 || new File(root).exists()) {
                                new File(roots[rootIndex] + dirs[dirIndex]).mkdir();
                                if (folder != null) {
                                    new File(roots[rootIndex] + dirs[dirIndex] + "/" + folder).mkdir();
                                }

                                // Rewrite the first byte to make sure the file is writable
                                randomAccessFile = new RandomAccessFile(cacheFile, "rw");
                                int firstByte = randomAccessFile.read();
                                randomAccessFile.seek(0L);
                                randomAccessFile.write(firstByte);
                                randomAccessFile.seek(0L);
                                randomAccessFile.close();
                                // Caching happens only after the "rw" open and probe succeed, so a
                                // file that cannot be written is never cached.
                                cache.put(cacheName, cacheFile);
                                return cacheFile;
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure closes the stream and moves on to the next candidate path.
                        try {
                            if (randomAccessFile != null) {
                                randomAccessFile.close();
                                randomAccessFile = null;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        throw new RuntimeException();
    }

    public final void setTimeOut() {
        // The deadline is Clock.getTime() plus 5000, in Clock's units.
        timeout = 5000L + Clock.getTime();
    }

    @Override
    public final void run() {
        while (true) {
            LinkRequest request;
            synchronized (this) {
                // Waits on the link's monitor until a request is queued or a close is asked for.
                // Queued work is checked before the closed flag.
                while (true) {
                    if (waitingRequest != null) {
                        request = waitingRequest;
                        waitingRequest = waitingRequest.nextSignObject;
                        // When the last request is taken, the tail is cleared as well, so
                        // getSignObject starts a fresh queue.
                        if (waitingRequest == null) {
                            requestQueue = null;
                        }
                        break;
                    }
                    if (processClosed) {
                        return;
                    }
                    try {
                        this.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }

            try {
                // The work runs outside the monitor, so callers can keep enqueuing while a slow
                // request such as a socket connect is in progress.
                switch (request.opcode) {
                    case BUFFERED_FOD: {
                        request.requestResult = new BufferedFileOnDisk((FileOnDisk) request.objArgument, request.intArgument, request.intArgument2);
                        break;
                    }
                    case NEW_THREAD: {
                        Thread thread = new Thread((Runnable) request.objArgument);
                        // setDaemon must come before start, or Thread throws
                        // IllegalThreadStateException; a daemon thread does not keep the JVM
                        // alive.
                        thread.setDaemon(true);
                        thread.start();
                        thread.setPriority(request.intArgument);
                        request.requestResult = thread;
                        break;
                    }
                    case SOCKET: {
                        request.requestResult = new Socket((String) request.objArgument, request.intArgument);
                        break;
                    }
                    default:
                        throw new Exception("Unknown opcode:" + request.opcode);
                }

                // The Throwable catch makes sure every taken request gets a final state and a
                // notify, so no waiter is left blocked.
                request.state = LinkRequest.PROCESSED;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                request.state = LinkRequest.ERROR;
            }

            // Waiters must wait on the request object itself, and notify wakes only one of them.
            // requestResult is written before the volatile state, so a thread that sees PROCESSED
            // also sees the result.
            synchronized (request) {
                request.notify();
            }
        }
    }

    /**
     * The cache files are opened right away, so any failure in initFiles propagates and no Link is
     * built.
     */
    public Link(String cachePath) throws Exception {
        this.cachePath = cachePath;
        this.processClosed = false;
        this.waitingRequest = null;
        this.requestQueue = null;
        initFiles();
    }

    public int indexCount;

    public void initFiles() throws Exception {
        dataFile = new FileOnDisk(fetchFile("main_file_cache.dat2"), "rw", 209715200L);
        referenceFile = new FileOnDisk(fetchFile("main_file_cache.idx255"), "rw", 1048576L);
        indexFiles = new FileOnDisk[indexCount];
        // indexCount becomes the number of the first missing idx file, so only a gap-free run from
        // idx0 is opened. If all 40 exist, it stays 40.
        indexCount = 40;
        for (int i = 0; i < 40; i++) {
            File index = new File(cachePath + "/" + "main_file_cache.idx" + i);
            if (!index.exists()) {
                indexCount = i;
                break;
            }
        }
        // Example: if idx0 to idx3 exist and idx4 is missing, indexCount is 4, the array holds 4
        // files and any idx5 or later is ignored.
        indexFiles = new FileOnDisk[indexCount];
        for (int i = 0; i < indexCount; i++) {
            indexFiles[i] = new FileOnDisk(fetchFile("main_file_cache.idx" + i), "rw", 1048576L);
        }
    }
}
