/*
 * Abstract list entry holding an int position; subclasses define canRemove and getObject.
 */
package com.allabex.client.node.container;

public abstract class AbstractEntryNode extends ListEntryNode {

    int position;

    abstract boolean canRemove(byte arg);

    abstract Object getObject(int arg);

    AbstractEntryNode(int id) {
        position = id;
    }

}
