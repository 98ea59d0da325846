/*
 * A second pair of links, separate from Node's, lets the same object sit in a Node list or map and
 * in a NodeListIterator list at once.
 */
package com.allabex.client.node.container;

import com.allabex.client.node.Node;

public class ListEntryNode extends Node {

    public long listIndex;
    public ListEntryNode nextEntry;
    public ListEntryNode previousEntry;

    /**
     * A null previousEntry means the entry is unlinked, so a second call does nothing; clearing
     * both links keeps exists accurate.
     */
    public void removeEntry() {
        if (previousEntry != null) {
            previousEntry.nextEntry = nextEntry;
            nextEntry.previousEntry = previousEntry;
            nextEntry = null;
            previousEntry = null;
        }
    }

    public boolean exists() {
        if (previousEntry != null) {
            return true;
        }
        return false;
    }

}
