package com.allabex.client.node;

/**
 * Base of every linked node: identifier is its key in a NodeMap, nextNode and previousNode its
 * links in a LinkedNodeList or a NodeMap bucket. A non-null previousNode means linked.
 */
public class Node {

    public long identifier;
    public Node nextNode;
    public Node previousNode;

    /**
     * Unlinks the node from the list or map it is in and nulls both links; no-op when not linked.
     */
    public void remove() {
        if (previousNode != null) {
            previousNode.nextNode = nextNode;
            nextNode.previousNode = previousNode;
            nextNode = null;
            previousNode = null;
        }
    }

}
