/*
 * Abstract list node for one file request; subclasses supply its bytes and progress, and waiting
 * starts true.
 */
package com.allabex.client.node.fs;

import com.allabex.client.node.container.ListEntryNode;

public abstract class GameFileNode extends ListEntryNode {

    public volatile boolean waiting = true;
    public boolean processed;
    public boolean expired;

    public abstract byte[] getData();

    public abstract int getProgression();

}
