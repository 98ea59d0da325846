/*
 * Circular list over ListEntryNode's entry links, with keyEntry as its sentinel. add appends at
 * the tail and remove takes from the head, so the list works as a FIFO queue. next starts a walk
 * at the head, and getEntry continues it through the shared currentEntry cursor.
 */
package com.allabex.client.node.container;

public class NodeListIterator {

    private ListEntryNode currentEntry;
    private ListEntryNode keyEntry = new ListEntryNode();

    public NodeListIterator() {
        keyEntry.previousEntry = keyEntry;
        keyEntry.nextEntry = keyEntry;
    }

    public void clear() {
        while (true) {
            ListEntryNode entryNode = keyEntry.nextEntry;
            if (keyEntry == entryNode) {
                break;
            }
            entryNode.removeEntry();
        }
        currentEntry = null;
    }

    /**
     * An entry that is already linked is removed from its old list first.
     */
    public void add(ListEntryNode entry) {
        if (entry.previousEntry != null) {
            entry.removeEntry();
        }
        entry.nextEntry = keyEntry;
        entry.previousEntry = keyEntry.previousEntry;
        entry.previousEntry.nextEntry = entry;
        entry.nextEntry.previousEntry = entry;
    }

    /**
     * Needs a prior next(); with a null cursor this throws NullPointerException. The cursor
     * already points past the returned entry, so that entry can be removed during a walk.
     */
    public ListEntryNode getEntry() {
        ListEntryNode entry = currentEntry;
        if (keyEntry == entry) {
            currentEntry = null;
            return null;
        }
        currentEntry = entry.nextEntry;
        return entry;
    }

    public ListEntryNode next() {
        ListEntryNode entry = keyEntry.nextEntry;
        if (entry == keyEntry) {
            currentEntry = null;
            return null;
        }
        currentEntry = entry.nextEntry;
        return entry;
    }

    /**
     * Returns null on an empty list rather than throwing.
     */
    public ListEntryNode remove() {
        ListEntryNode entry = keyEntry.nextEntry;
        if (keyEntry == entry) {
            return null;
        }
        entry.removeEntry();
        return entry;
    }

    public int entryCount() {
        int i = 0;
        ListEntryNode entry = keyEntry.nextEntry;
        while (entry != keyEntry) {
            entry = entry.nextEntry;
            i++;
        }

        return i;
    }

}
