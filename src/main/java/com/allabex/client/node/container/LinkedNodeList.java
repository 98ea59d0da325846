/*
 * Circular doubly linked list of Node objects around the sentinel keyNode, which is never
 * returned; in an empty list keyNode links to itself. A single cursor drives iteration: nextKey or
 * previousKey starts a walk, and nextEntry or previousEntry continues it.
 */
package com.allabex.client.node.container;

import com.allabex.client.node.Node;

public final class LinkedNodeList {

    Node keyNode = new Node();
    private Node currentEntry;

    /**
     * A node with a non-null previousNode is taken to be in a list and removed first, so a node
     * sits in only one list at a time.
     */
    public void addFirst(Node entry) {
        if (entry.previousNode != null) {
            entry.remove();
        }
        entry.nextNode = keyNode.nextNode;
        entry.previousNode = keyNode;
        entry.previousNode.nextNode = entry;
        entry.nextNode.previousNode = entry;
    }

    public void addLast(Node entry) {
        if (entry.previousNode != null) {
            entry.remove();
        }
        entry.nextNode = keyNode;
        entry.previousNode = keyNode.previousNode;
        entry.previousNode.nextNode = entry;
        entry.nextNode.previousNode = entry;
    }

    /**
     * Relies on Node.remove unlinking each entry, or the loop would not end; the cursor is reset
     * so a removed entry is not returned later.
     */
    public void clear() {
        while (true) {
            Node entry = keyNode.nextNode;
            if (keyNode == entry) {
                break;
            }
            entry.remove();
        }
        currentEntry = null;
    }

    public Node removeKey() {
        Node firstNode = keyNode.nextNode;
        if (keyNode == firstNode) {
            return null;
        }
        firstNode.remove();
        return firstNode;
    }

    public Node previousKey() {
        Node lastNode = keyNode.previousNode;
        if (keyNode == lastNode) {
            currentEntry = null;
            return null;
        }
        // The cursor already points at the next node to return, so removing the returned node does
        // not break the walk.
        currentEntry = lastNode.previousNode;
        return lastNode;
    }

    public Node nextKey() {
        Node firstNode = keyNode.nextNode;
        if (keyNode == firstNode) {
            currentEntry = null;
            return null;
        }
        currentEntry = firstNode.nextNode;
        return firstNode;
    }

    /**
     * Needs a prior previousKey; with a null cursor this throws NullPointerException. After it
     * returns null the cursor is null again, so a new walk must restart with a key call.
     */
    public Node previousEntry() {
        Node node = currentEntry;
        if (keyNode == node) {
            currentEntry = null;
            return null;
        }
        currentEntry = node.previousNode;
        return node;
    }

    /**
     * Needs a prior nextKey; with a null cursor this throws NullPointerException, and once it has
     * returned null the walk must restart with nextKey.
     */
    public Node nextEntry() {
        Node node = currentEntry;
        if (keyNode == node) {
            currentEntry = null;
            return null;
        }
        currentEntry = node.nextNode;
        return node;
    }

    /**
     * Entries from addPoint to the tail move, in order, to the tail of linkedNodeList, and entries
     * before addPoint stay. Example: this list is [A,B,C], addPoint is B and the other list is
     * [X], giving [A] and [X,B,C]. If addPoint is keyNode, nothing moves. Neither cursor is
     * touched.
     */
    private final void addEntries(Node addPoint, LinkedNodeList linkedNodeList) {
        Node lastNode = keyNode.previousNode;
        keyNode.previousNode = addPoint.previousNode;
        addPoint.previousNode.nextNode = keyNode;
        if (addPoint != keyNode) {
            addPoint.previousNode = linkedNodeList.keyNode.previousNode;
            addPoint.previousNode.nextNode = addPoint;
            linkedNodeList.keyNode.previousNode = lastNode;
            lastNode.nextNode = linkedNodeList.keyNode;
        }
    }

    public LinkedNodeList() {
        keyNode.previousNode = keyNode;
        keyNode.nextNode = keyNode;
    }

    public boolean isEmpty() {
        if (keyNode.nextNode == keyNode) {
            return true;
        }
        return false;
    }

    /**
     * Walks the whole list, so the cost grows with its length.
     */
    public int entryCount() {
        int entryCount = 0;
        for (Node node = keyNode.nextNode; keyNode != node; node = node.nextNode) {
            entryCount++;
        }

        return entryCount;
    }

    /**
     * Passing the first node moves every entry, so this list ends empty and its entries are
     * appended to nodeList. Example: this list [A,B] and nodeList [X] give nodeList [X,A,B].
     */
    public void putEntries(LinkedNodeList nodeList) {
        addEntries(keyNode.nextNode, nodeList);
    }

}
