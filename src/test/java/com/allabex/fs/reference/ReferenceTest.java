/*
 * Checks that Reference decodes a reference table built by TestCache for ids 0, 3 and 7, in
 * protocols 5 and 6, both with and without names. It also checks that Reference throws on an
 * unknown protocol or on a table cut short.
 */
package com.allabex.fs.reference;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static com.allabex.TestCache.container;
import static com.allabex.TestCache.referenceTable;
import static org.junit.jupiter.api.Assertions.*;

class ReferenceTest {

    /**
     * The ids are sparse so that the gaps show up in the arrays indexed by id.
     */
    private static final int[] IDS = {0, 3, 7};

    static byte[] table(int protocol, boolean named) throws Exception {
        return referenceTable(protocol, named, IDS, new int[] {11, 33, 77},
                new int[] {1, 3, 7}, new int[] {2, 4, 1});
    }

    @Test
    void readsProtocolsFiveAndSixWithAndWithoutNames() throws Exception {
        for (int protocol = 5; protocol <= 6; protocol++) {
            for (boolean named : new boolean[] {false, true}) {
                Reference reference = new Reference(container(0, table(protocol, named)));
                String label = "protocol " + protocol + " named " + named;
                // fileCount is the highest id plus one (7 + 1 = 8), while actualfileCount counts
                // the three ids present. The per-id arrays are indexed by id, so ids 1, 2, 4, 5
                // and 6 read as 0 in entryCounts.
                assertEquals(8, reference.fileCount, label);
                assertEquals(3, reference.actualfileCount, label);
                assertEquals(33, reference.crcContainer[3], label);
                assertEquals(77, reference.crcContainer[7], label);
                assertEquals(7, reference.versionList[7], label);
                assertArrayEquals(new int[] {2, 0, 0, 4, 0, 0, 0, 1}, reference.entryCounts, label);
            }
        }
    }

    @Test
    void rejectsAnUnknownProtocolAndATableCutShort() throws Exception {
        byte[] unknown = table(6, false);
        // The first table byte is the protocol, and 7 lies outside 5 and 6.
        unknown[0] = 7;
        assertThrows(RuntimeException.class, () -> new Reference(container(0, unknown)));
        // At 20 bytes, the table ends before all its fields can be read.
        byte[] cut = Arrays.copyOf(table(5, true), 20);
        assertThrows(RuntimeException.class, () -> new Reference(container(0, cut)));
    }

}
