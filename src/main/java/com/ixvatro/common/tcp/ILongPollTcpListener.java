/*
 * Callback contract for long-poll TCP messages, where the reply's return code decides whether the
 * message is dropped or resent.
 */
package com.ixvatro.common.tcp;

public interface ILongPollTcpListener {
    public final static int SUCCESS = 0;
    public final static int QUEUE_AT_FRONT = 1;
    public final static int QUEUE_AT_END = 2;

    /**
     * Receives null instead of a message when the connection cannot be opened after its retries.
     */
    public void     onTcpAborted                (TcpMessage msg);
    /**
     * SUCCESS drops the message, QUEUE_AT_FRONT sends it again on the next loop, and QUEUE_AT_END
     * re-queues it behind the others.
     */
    public int      onTcpMessageReceived        (TcpMessage msg, byte[] data);
}
