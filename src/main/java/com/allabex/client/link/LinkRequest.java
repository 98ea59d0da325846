/*
 * Holds one queued operation for Link: an opcode, up to three arguments, the queue link and the
 * result.
 */
package com.allabex.client.link;

/**
 * Request to perform an operation (create socket, create thread etc)
 */
public class LinkRequest {

    public Object objArgument;
    public int intArgument;
    public int intArgument2;
    public int opcode;
    public LinkRequest nextSignObject;
    public volatile Object requestResult;
    /**
     * Stays UNPROCESSED until Link.run sets PROCESSED or ERROR; it is volatile so pollers see the
     * change.
     */
    public volatile int state;
    public static final int UNPROCESSED = 0;
    public static final int PROCESSED = 1;
    public static final int ERROR = 2;

    public LinkRequest() {
        state = UNPROCESSED;
    }

    public LinkRequest(int opcode) {
        this.opcode = opcode;
        state = UNPROCESSED;
    }

}
