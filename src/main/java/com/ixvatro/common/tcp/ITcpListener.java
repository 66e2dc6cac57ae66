package com.ixvatro.common.tcp;

/**
 * Callback for a one-shot TcpRequest; exactly one of the two methods is called per run.
 */
public interface ITcpListener {
    public void     onTcpAborted           (TcpRequest request);
    /**
     * The data passed here may be null when reading failed.
     */
    public void     onTcpResponseReceived  (TcpRequest request, byte[] data);
}
