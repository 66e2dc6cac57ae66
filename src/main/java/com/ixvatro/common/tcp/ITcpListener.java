package com.ixvatro.common.tcp;

/**
 * Callback for a one-shot TcpRequest; exactly one of the two methods is called per run.
 */
public interface ITcpListener {
    public void     onTcpAborted           (TcpRequest request);
    /**
     * A failed read is reported through onTcpAborted, so data is never null here.
     */
    public void     onTcpResponseReceived  (TcpRequest request, byte[] data);
}
