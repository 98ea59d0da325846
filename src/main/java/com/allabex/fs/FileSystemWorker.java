/*
 * Runs a background thread that reads queued cache files and hands the results back through the
 * request nodes. requestFile queues an asynchronous read whose node stays waiting until the thread
 * fills in its data. getCachedFile reads on the caller's thread. The queue, requestCount and the
 * wait/notify handshake all use processingRequestIterator as their lock. The thread is started
 * through the Link in the constructor and stopped by shutdown, which joins it.
 */
package com.allabex.fs;

import com.allabex.client.link.Link;
import com.allabex.client.link.LinkRequest;
import com.allabex.client.node.container.NodeListIterator;
import com.allabex.fs.cache.CacheFileRequest;
import com.allabex.fs.cache.IndexFile;
import com.allabex.util.SleepyTime;

public class FileSystemWorker implements Runnable {

    private NodeListIterator processingRequestIterator;
    private boolean processShutdown;
    private Thread workerThread;
    
    /**
     * Queued reads not yet taken by the worker; changed only under the queue lock, and read by
     * ClientFileContainer to throttle its bulk scan.
     */
    int requestCount;

    public FileSystemWorker(Link link) {
        processingRequestIterator = new NodeListIterator();
        processShutdown = false;
        requestCount = 0;
        // Once processed, the result is the started thread.
        LinkRequest signObject = link.newThread(this, Thread.NORM_PRIORITY);
        // Blocks the caller until the link has handled the thread request.
        while (signObject.state == LinkRequest.UNPROCESSED) {
            SleepyTime.sleep(10);
        }
        if (signObject.state == LinkRequest.ERROR) {
            throw new RuntimeException("FSWorker could not be started!");
        }
        workerThread = (Thread) signObject.requestResult;
    }

    /**
     * Status 3 marks the node for the worker to read. It returns with waiting still true, and with
     * processed false so getGameFile unlinks it once validated.
     */
    final CacheFileRequest requestFile(IndexFile indexFile, int listIndex) {
        CacheFileRequest cacheFileRequest = new CacheFileRequest();
        cacheFileRequest.processed = false;
        cacheFileRequest.indexFile = indexFile;
        cacheFileRequest.listIndex = listIndex;
        cacheFileRequest.status = 3;
        addRequest(cacheFileRequest);
        return cacheFileRequest;
    }

    /**
     * A queued status-2 request for the same index file and slot supplies its data instead of
     * disk, and that copy keeps processed false. Either way the node comes back with waiting
     * false.
     */
    final CacheFileRequest getCachedFile(IndexFile indexFile, int listIndex) {
        CacheFileRequest cacheFileRequest = new CacheFileRequest();
        cacheFileRequest.status = 1;
        synchronized (processingRequestIterator) {
            for (CacheFileRequest request = (CacheFileRequest) processingRequestIterator.next();
                    request != null; request = (CacheFileRequest) processingRequestIterator.getEntry()) {
                if (listIndex == request.listIndex && request.indexFile == indexFile
                        && request.status == 2) {
                    cacheFileRequest.waiting = false;
                    cacheFileRequest.data = request.data;
                    return cacheFileRequest;
                }
            }
        }
        cacheFileRequest.data = indexFile.readFile(listIndex);
        cacheFileRequest.processed = true;
        cacheFileRequest.waiting = false;
        return cacheFileRequest;
    }

    final CacheFileRequest requestFileSaving(IndexFile indexFile, int listIndex,
            byte[] values) {
        // Not implemented.
        return null;
    }

    public void shutdown() {
        processShutdown = true;
        synchronized (processingRequestIterator) {
            processingRequestIterator.notifyAll();
        }
        try {
            workerThread.join();
        } catch (InterruptedException e) {
        }
        workerThread = null;
    }

    @Override
    public final void run() {
        while (!processShutdown) {
            CacheFileRequest request;
            synchronized (processingRequestIterator) {
                request = (CacheFileRequest) processingRequestIterator.remove();
                if (request == null) {
                    try {
                        // Checked under the lock, so a shutdown after the loop's check still
                        // wakes this wait or is seen here.
                        if (!processShutdown) {
                            processingRequestIterator.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                // Decremented under the same lock as addRequest's increment.
                requestCount--;
            }
            try {
                // The read runs outside the lock so callers can keep queueing; nodes with any
                // other status are only released.
                if (request.status == 3) {
                    request.data = request.indexFile.readFile((int) request.listIndex);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // waiting is volatile and written after data, so a thread that sees it false also sees
            // the data.
            request.waiting = false;
        }
    }

    private final void addRequest(CacheFileRequest request) {
        synchronized (processingRequestIterator) {
            processingRequestIterator.add(request);
            // Wakes the worker if it is waiting on an empty queue.
            processingRequestIterator.notifyAll();
            requestCount++;
        }
    }
}
