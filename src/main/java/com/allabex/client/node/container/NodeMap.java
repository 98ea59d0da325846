/*
 * Hash table of Node chains keyed by a long identifier. Each bucket is a sentinel Node heading a
 * circular list. addNode appends at the tail and lookups walk backwards from the tail, so the
 * newest node with an id is found first. getNode and findNextNode share lookupNode and
 * currentIndex to return further nodes with the same id, and firstEntry and nextEntry share
 * iterIndex and iterNode to walk every bucket. Duplicate ids are not checked.
 */
package com.allabex.client.node.container;

import com.allabex.client.node.Node;

public class NodeMap {

    private Node lookupNode;
    private Node iterNode;
    private long currentIndex;
    private int iterIndex;
    int capacity;
    Node[] nodes;

    /**
     * size should be a power of two because buckets are chosen by identifier & (size - 1). With
     * 16, id 37 maps to 37 & 15 = 5; with 12, the mask 11 never selects buckets 4 to 7.
     */
    public NodeMap(int size) {
        capacity = size;
        nodes = new Node[capacity];
        iterIndex = 0;

        for (int i = 0; i < capacity; i++) {
            Node node = nodes[i] = new Node();
            node.nextNode = node;
            node.previousNode = node;
        }
    }

    final Node findNextNode(int offset) {
        if (lookupNode == null) {
            return null;
        } else {
            Node currentNode;
            // With offset -1, the bucket index is (capacity - 1) & currentIndex, the same bucket
            // getNode used. The walk resumes where getNode or the last call stopped, and reaching
            // the sentinel clears lookupNode so later calls return null.
            for (currentNode = nodes[(int) (offset + capacity & currentIndex)]; currentNode != lookupNode; lookupNode = lookupNode.previousNode) {
                if (currentIndex == lookupNode.identifier) {
                    currentNode = lookupNode;
                    lookupNode = lookupNode.previousNode;
                    return currentNode;
                }
            }

            lookupNode = null;
            return null;
        }
    }

    /**
     * Visits every bucket, so the cost grows with capacity plus the number of entries.
     */
    final int entryCount() {
        int entryCount = 0;

        for (int idx = 0; capacity > idx; ++idx) {
            Node currentNode = nodes[idx];

            for (Node entry = currentNode.previousNode; entry != currentNode; entry = entry.previousNode) {
                ++entryCount;
            }
        }

        return entryCount;
    }

    /**
     * Both cursors are reset so they cannot point at removed nodes. iterIndex is left as it was,
     * so iteration must restart with firstEntry.
     */
    final void clear() {
        for (int idx = 0; idx < capacity; ++idx) {
            Node bucket = nodes[idx];

            while (true) {
                Node currentNode = bucket.previousNode;
                if (currentNode == bucket) {
                    break;
                }

                currentNode.remove();
            }
        }

        lookupNode = null;
        iterNode = null;
    }

    /**
     * On a hit, lookupNode is left on the predecessor so findNextNode can continue from there; on
     * a miss it becomes null.
     */
    public Node getNode(long index) {
        currentIndex = index;
        Node startingNode = nodes[(int) (index & capacity - 1)];
        lookupNode = startingNode.previousNode;

        Node node;
        while (startingNode != lookupNode) {
            if (index == lookupNode.identifier) {
                node = lookupNode;
                lookupNode = lookupNode.previousNode;
                return node;
            }

            lookupNode = lookupNode.previousNode;
        }

        lookupNode = null;
        return null;
    }

    /**
     * A node that is already linked is removed first; its id is not checked against existing
     * nodes.
     */
    public void addNode(long identifier, Node node) {
        if (null != node.previousNode) {
            node.remove();
        }

        Node previous = nodes[(int) (identifier & capacity - 1)];
        node.identifier = identifier;
        node.nextNode = previous;
        node.previousNode = previous.previousNode;
        node.previousNode.nextNode = node;
        node.nextNode.previousNode = node;
    }

    /**
     * iterIndex is the next bucket to scan and iterNode is the next node in the current bucket.
     * When iterNode reaches that bucket's sentinel, the scan moves forward to the next non-empty
     * bucket, and after the last bucket it returns null. The byte argument is ignored.
     */
    public Node nextEntry(byte unused) {
        Node entry;
        if (iterIndex > 0 && iterNode != nodes[iterIndex - 1]) {
            entry = iterNode;
            iterNode = iterNode.previousNode;
            return entry;
        }

        do {
            if (iterIndex >= capacity) {
                return null;
            }

            entry = nodes[iterIndex++].previousNode;
        } while (nodes[iterIndex - 1] == entry);

        iterNode = entry.previousNode;
        return entry;
    }

    public Node firstEntry(byte unused) {
        iterIndex = 0;
        return this.nextEntry((byte) -20);
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * Copies all stored nodes into the destination array.
     * @return entry count
     */
    public int collectNodes(int unused, Node[] destination) {
        // destination must hold at least entryCount() slots, or ArrayIndexOutOfBoundsException is
        // thrown. Nodes are stored bucket by bucket, newest first within each bucket.
        int entriesFound = 0;

        for (int hashIndex = 0; capacity > hashIndex; ++hashIndex) {
            Node bucket = nodes[hashIndex];

            for (Node entry = bucket.previousNode; entry != bucket; entry = entry.previousNode) {
                destination[entriesFound++] = entry;
            }
        }

        return entriesFound;
    }

}
