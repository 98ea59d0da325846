/*
 * Tests Link's request handling. Each test starts a Link over a fresh temporary directory on its
 * own thread and submits a request for a thread, a buffered file or a socket. await then polls the
 * request until it leaves UNPROCESSED, and the test checks its state and requestResult. closeLink
 * ends the link after every test; loadFile is a static call tested apart, under ./cache relative
 * to the working directory.
 */
package com.allabex.client.link;

import com.allabex.client.io.BufferedFileOnDisk;
import com.allabex.util.SleepyTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class LinkTest {

    @TempDir
    Path dir;
    Link link;

    @BeforeEach
    void startLink() throws Exception {
        // Started as FileSystem starts it.
        link = new Link(dir + "/");
        link.signlinkThread = new Thread(link);
        link.signlinkThread.start();
    }

    @AfterEach
    void closeLink() {
        link.closeSignlink();
    }

    /**
     * Polls at most 500 times with 10 ms sleeps, about 5 seconds, and returns the request either
     * way, so a request that never finishes fails the state assertion instead of hanging the test.
     */
    static LinkRequest await(LinkRequest request) {
        for (int i = 0; i < 500 && request.state == LinkRequest.UNPROCESSED; i++) {
            SleepyTime.sleep(10);
        }
        return request;
    }

    @Test
    void newThreadStartsADaemonThatRunsTheRunnable() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        LinkRequest request = await(link.newThread(ran::countDown, Thread.NORM_PRIORITY));
        assertEquals(LinkRequest.PROCESSED, request.state);
        assertTrue(((Thread) request.requestResult).isDaemon());
        // The new thread runs on its own schedule, so the latch is awaited for up to 5 seconds
        // instead of checked at once.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    void getBufferedFodReadsTheFile() throws Exception {
        byte[] bytes = "bytes of a cache file".getBytes();
        Files.write(dir.resolve("file"), bytes);
        FileOnDisk fileOnDisk = new FileOnDisk(dir.resolve("file").toFile(), "rw", 100);
        // The 21 bytes are at least the 8-byte buffer, so BufferedFileOnDisk.read skips its buffer
        // and reads straight into the destination, looping until all 21 arrive.
        LinkRequest request = await(link.getBufferedFod(fileOnDisk, 8, 0));
        assertEquals(LinkRequest.PROCESSED, request.state);
        byte[] read = new byte[bytes.length];
        ((BufferedFileOnDisk) request.requestResult).read(read, 0, read.length);
        assertArrayEquals(bytes, read);
        fileOnDisk.close();
    }

    @Test
    void getSocketConnectsOrAnswersError() throws Exception {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            LinkRequest request = await(link.getSocket(host, server.getLocalPort()));
            assertEquals(LinkRequest.PROCESSED, request.state);
            try (Socket socket = (Socket) request.requestResult) {
                assertTrue(socket.isConnected());
            }
        }
        int closedPort;
        // Binding port 0 picks a free port, and closing the server right away leaves a port with
        // no listener, where the connect is expected to fail and answer ERROR.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = server.getLocalPort();
        }
        assertEquals(LinkRequest.ERROR, await(link.getSocket(host, closedPort)).state);
    }

    @Test
    void closeSignlinkServesQueuedRequestsFirst() {
        // Five requests are queued before closing; assertTimeoutPreemptively aborts closeSignlink
        // after 10 seconds, and each request must end PROCESSED, not left UNPROCESSED.
        LinkRequest[] requests = new LinkRequest[5];
        for (int i = 0; i < requests.length; i++) {
            requests[i] = link.newThread(() -> { }, Thread.NORM_PRIORITY);
        }
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), link::closeSignlink);
        for (LinkRequest request : requests) {
            assertEquals(LinkRequest.PROCESSED, request.state);
        }
    }

    @Test
    void loadFileCreatesAndRemembersAFileUnderCache() throws Exception {
        File cacheDir = new File("./cache");
        boolean cacheDirExisted = cacheDir.exists();
        // A folder named by nanoTime keeps each run apart; the second loadFile call must return
        // the very same File object, and the finally block removes ./cache only if the test
        // created it.
        String folder = "link-test-" + System.nanoTime();
        File file = Link.loadFile("link-test-file", 0, folder);
        try {
            assertTrue(file.exists());
            assertEquals(new File("./cache/" + folder + "/link-test-file").getCanonicalFile(), file.getCanonicalFile());
            assertSame(file, Link.loadFile("link-test-file", 0, folder));
        } finally {
            file.delete();
            new File(cacheDir, folder).delete();
            if (!cacheDirExisted) {
                cacheDir.delete();
            }
        }
    }

}
