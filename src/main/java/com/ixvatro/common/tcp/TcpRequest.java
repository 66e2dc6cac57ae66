package com.ixvatro.common.tcp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.util.ByteArrayBuffer;

/**
 * This is for instant tcp connections which are made for sending one message
 * and receiving one response. Please use LongPollTcpConnection for connections
 * which should be permanent.
 * 
 */
public class TcpRequest implements Runnable {
    /**
     * Data to send when connection is established
     */
    private byte[]      data;
    private ITcpListener listener = null;

    private String lastError;
    private final String targetHostname;
    private final int targetPort;

    /**
     * Creates a new request to the specified host and port.
     *
     * @param targetHostname the target hostname
     * @param targetPort the target port
     */
    public TcpRequest(final String targetHostname, final int targetPort) {
        this.targetHostname = targetHostname;
        this.targetPort     = targetPort;
    }

    /**
     * Creates a new request to the specified host and port.
     *
     * @param targetHostname the target hostname
     * @param targetPort the target port
     * @param data does not contain any terminating zero byte by default!
     */
    public TcpRequest(final String targetHostname, final int targetPort, final byte[] data) {
        this.targetHostname = targetHostname;
        this.targetPort     = targetPort;
        this.data           = data;
    }

    /**
     * Gets the listener.
     *
     * @return the listener
     */
    public ITcpListener getListener() {
        return listener;
    }

    /**
     * Reads until a zero byte ends a chunk or the stream ends; returns null on I/O failure.
     */
    protected byte[] readResponse(final InputStream in) {
        final byte[] buffer = new byte[512];
        int read = 0;

        final ByteArrayBuffer readBuffer = new ByteArrayBuffer(40*1024);
        while(read >= 0) {
            try {
                read = in.read(buffer);

                if(read > 0) {
                    // check, whether we have reached the end
                    if(buffer[read - 1] == 0) {
                        readBuffer.append(buffer, 0, read - 1);
                        read = -1;
                    }
                    else {
                        readBuffer.append(buffer, 0, read);
                    }
                }
            } catch (final IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return readBuffer.toByteArray();
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        Socket socket = null;
        InputStream     in  = null;
        OutputStream    out = null;

        // not connected...
        try {
            socket = new Socket(targetHostname, targetPort);

            in  = socket.getInputStream();
            out = socket.getOutputStream();

            // Data is written as given; a server that expects a zero terminator needs it added by
            // the caller.
            out.write(data);

            // read response
            final byte[] response = readResponse(in);
            // A null response means a read failure and is reported as an abort.
            if(listener != null) {
                if(response == null) listener.onTcpAborted(this);
                else listener.onTcpResponseReceived(this, response);
            }
        }catch (final UnknownHostException e) {
            lastError       = "Unknown hostname '" + targetHostname + "'.";
            Log.e("TCP", lastError);
            e.printStackTrace();
            // Each failure path reports the abort to the listener exactly once.
            if(listener != null) listener.onTcpAborted(this);
        }catch (final IOException e) {
            Log.e("TCP", "IO expection: " + e.toString());
            e.printStackTrace();
            if(listener != null) listener.onTcpAborted(this);
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (final IOException e) {}
            }

            if(out != null) {
                try {
                    out.close();
                } catch (final IOException e) {}
            }

            if(socket != null) {
                try {
                    socket.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the data.
     *
     * @param data the new data
     */
    public void setData(final byte[] data) {
        this.data = data;
    }

    /**
     * Sets the listener.
     *
     * @param listener the new listener
     */
    public void setListener(final ITcpListener listener) {
        this.listener = listener;
    }
}
