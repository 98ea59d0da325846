/*
 * Tests the node containers built on Node's nextNode and previousNode links: LinkedNodeList order,
 * moves and draining, a NodeListIterator queue whose entries keep separate links, and NodeMap
 * lookup by key and full iteration while removing. The identifiers helper walks a list with
 * nextKey, then nextEntry until null, without changing it.
 */
package com.allabex.client.node.container;

import com.allabex.client.node.Node;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class NodeContainersTest {

    static Node node(long identifier) {
        Node node = new Node();
        node.identifier = identifier;
        return node;
    }

    static List<Long> identifiers(LinkedNodeList list) {
        List<Long> identifiers = new ArrayList<>();
        for (Node node = list.nextKey(); node != null; node = list.nextEntry()) {
            identifiers.add(node.identifier);
        }
        return identifiers;
    }

    @Test
    void linkedNodeListMovesRemovesAndHandsOnNodes() {
        LinkedNodeList first = new LinkedNodeList();
        LinkedNodeList second = new LinkedNodeList();
        Node moved = node(1);
        first.addLast(moved);
        first.addLast(node(2));
        first.addLast(node(3));
        // A node added to another list leaves the one it was in.
        second.addFirst(moved);
        assertEquals(List.of(2L, 3L), identifiers(first));
        assertEquals(List.of(1L), identifiers(second));

        // putEntries empties first into second behind its node 1, so the nodes come out as 1, 2,
        // 3.
        first.putEntries(second);
        assertTrue(first.isEmpty());
        assertEquals(List.of(1L, 2L, 3L), identifiers(second));

        // Removing each node as it is visited still visits them all.
        List<Long> visited = new ArrayList<>();
        for (Node node = second.nextKey(); node != null; node = second.nextEntry()) {
            visited.add(node.identifier);
            node.remove();
        }
        assertEquals(List.of(1L, 2L, 3L), visited);
        // Node.remove alone empties the list; no call on the list itself is needed.
        assertEquals(0, second.entryCount());
    }

    @Test
    void nodeListIteratorKeepsItsOwnLinks() {
        NodeListIterator queue = new NodeListIterator();
        ListEntryNode entry = new ListEntryNode();
        LinkedNodeList list = new LinkedNodeList();
        list.addLast(entry);
        queue.add(entry);
        queue.add(new ListEntryNode());
        // The entry sits in both; leaving the queue keeps it in the list.
        assertSame(entry, queue.remove());
        assertFalse(entry.exists());
        assertEquals(1, queue.entryCount());
        assertEquals(1, list.entryCount());
    }

    @Test
    void nodeMapFindsTheNewestNodeAndVisitsEachOnce() {
        NodeMap map = new NodeMap(16);
        Node older = node(0);
        Node newer = node(0);
        map.addNode(5, older);
        map.addNode(5, newer);
        // 21 and 37 share bucket 5 with the two nodes of identifier 5.
        map.addNode(21, node(0));
        map.addNode(37, node(0));
        map.addNode(2, node(0));
        // getNode(5) yields the node added last under key 5; findNextNode then yields the older
        // one, and null after it, passing over 21 and 37 though they share the bucket.
        assertSame(newer, map.getNode(5));
        assertSame(older, map.findNextNode(-1));
        assertNull(map.findNextNode(-1));

        List<Node> visited = new ArrayList<>();
        for (Node node = map.firstEntry((byte) 0); node != null; node = map.nextEntry((byte) 0)) {
            visited.add(node);
            node.remove();
        }
        // Removing each node during the walk still visits all five exactly once and leaves nothing
        // under key 5.
        assertEquals(5, visited.size());
        assertEquals(5, visited.stream().distinct().count());
        assertEquals(0, map.entryCount());
        assertNull(map.getNode(5));
    }

}
