package com.ixvatro.common.tcp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

/**
 * This is a long poll TCP connection which reconnects if the connection fails.
 * 
 */
public class LongPollTcpConnection implements Runnable {
    /**
     * Values stored in lastErrorCode by openConnection.
     */
    public static final int ERROR_OK = 0;
    public static final int ERROR_UNKNOWN_HOST = 1;
    public static final int ERROR_IO_EXCEPTION = 2;

    public static interface DebugListener {
        /**
         * Registers, that the connection was connected to the server
         */
        public void onConnected();

        /**
         * Registers, that the connection was disconnected from the server
         */
        public void onClose();

        /**
         * Registers, that the input stream was shutdown
         */
        public void onShutdownStream();
    }

    public DebugListener debugListener = null;

    private InputStream in;
    private boolean isAlive;
    private boolean isConnected;
    private ByteArrayBuffer readBuffer;
    private OutputStream out;
    private boolean isPaused = false;

    private int lastErrorCode = ERROR_OK;
    private String lastError;
    private ILongPollTcpListener listener = null;
    private long lastTimeAlive;
    /**
     * Holds the active queue; only the worker thread and synchronized methods touch it.
     */
    private final ArrayList<TcpMessage> messages    = new ArrayList<TcpMessage>();
    /**
     * Staging list filled by sendMessage and moved into messages at the start of each loop pass.
     */
    private final ArrayList<TcpMessage> newMessages = new ArrayList<TcpMessage>();
    private final String                targetHostname;
    private final int                   targetPort;
    private Socket                      socket;
    private Runnable                    onConnectionLost = null;
    /**
     * Diagnostic counter of sockets opened minus sockets closed by openConnection.
     */
    private int openConnections = 0;

    /**
     * Instantiates a new long poll TCP connection.
     *
     * @param hostname the hostname
     * @param port the port
     */
    public LongPollTcpConnection(final String hostname, final int port) {
        targetHostname      = hostname;
        targetPort          = port;
    }

    /**
     * Adds the queued messages.
     */
    private synchronized void addQueuedMessages() {
        // submit all queued messages
        for(int j = 0; j < newMessages.size(); ++j) {
            final TcpMessage msg = newMessages.get(j);

            // sendMessage already rejects null listeners; this repeats the check for anything
            // added to newMessages directly.
            if(msg.getListener() == null) {
                throw new IllegalArgumentException("Listener may not be null");
            }

            // Don't queue any duplicates while the message was already proccessed
            boolean isDuplicate = false;
            for(int i = 0; i < messages.size(); ++i) {
                final TcpMessage m = messages.get(i);
                if(m.equals(msg)) {
                    isDuplicate = true;
                    break;
                }
            }

            if(!isDuplicate) {
                // Logs the whole payload, decoded with the platform charset.
                Log.d("TCP", "Queuing message: " + new String(msg.data));
                // ensure the message is null-byte terminated!
                if(msg.data[msg.data.length - 1] != 0) {
                    byte[] data = new byte[msg.data.length + 1];
                    System.arraycopy(msg.data, 0, data, 0, msg.data.length);
                    data[msg.data.length] = 0;

                    // Replaces data on the caller's object, so later equals checks see the
                    // terminated bytes.
                    msg.data = data;
                }

                // queue message (if not already done)
                {
                    if( !messages.contains(msg) ) {
                        if(msg.getPriority() == TcpMessage.PRIORITY_TRY_ONCE) {
                            // Try-once messages go to the front so they are attempted before any
                            // retried secured messages.
                            messages.add(0, msg);
                        }
                        else {
                            messages.add(msg);
                        }
                    }
                }
            }
        }

        newMessages.clear();
    }

    /**
     * Gets the last time alive.
     *
     * @return the last time alive
     */
    public long getLastTimeAlive() {
        return lastTimeAlive;
    }

    /* (non-Javadoc)
     * @see com.ixvatro.common.tcp.LongPollTcpConnection#getListener()
     */
    public ILongPollTcpListener getListener() {
        return listener;
    }

    /* (non-Javadoc)
     * @see com.ixvatro.common.tcp.LongPollTcpConnection#getOnConnectionLost()
     */
    public Runnable getOnConnectionLost() {
        return onConnectionLost;
    }

    /* (non-Javadoc)
     * @see com.ixvatro.common.tcp.LongPollTcpConnection#getReadBufferLength()
     */
    public int getReadBufferLength() {
        // Returns -1 until the first response has been read.
        return readBuffer != null ? readBuffer.length() : -1;
    }

    /**
     * Interrupts listening and tries to reconnect
     */
    public void interruptListening() {
        Log.d("TCP", ">>> interrupt listening");
        try {
            if(socket != null) {
                if(debugListener != null) debugListener.onShutdownStream();
                // Unblocks the worker's pending read so it sees end of stream and reconnects or
                // sends.
                socket.shutdownInput();
            }
        } catch(Exception e) {e.printStackTrace();}
        isConnected = false;
    }

    /* (non-Javadoc)
     * @see com.ixvatro.common.tcp.LongPollTcpConnection#isAlive()
     */
    public boolean isAlive() {
        return isAlive;
    }

    /* (non-Javadoc)
     * @see com.ixvatro.common.tcp.LongPollTcpConnection#isConnected()
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Establishes a connection if neccessary.
     *
     * @return true, if successful. False if there was no connection
     *         established. In this case abort all further operations and notify
     *         the listeners which have submitted their messages meanwhile.
     */
    protected boolean openConnection() {
        boolean connected = false;

        boolean result = true;

        try {
            if(socket != null) {
                // Every call starts from a fresh socket, even if the old one still worked.
                socket.close();
                --openConnections;
                Log.d("TCP", ">>> disconnected");
                if(debugListener != null) debugListener.onClose();
            }
        }
        catch(IOException e1) {
            e1.printStackTrace();
        }finally {
            socket = null;
        }

        // At most three attempts with 100 ms pauses; an unknown host ends retries after one
        // attempt.
        int tryCount = 0;

        // try to connect up to 3 times
        while (!connected && tryCount < 3){
            try {
                socket = new Socket(targetHostname, targetPort);

                // disable Nagle algorithm
                socket.setTcpNoDelay(true);

                in  = socket.getInputStream();
                out = socket.getOutputStream();

                connected = true;

                ++openConnections;
                Log.d("TCP", ">>> connected");
                Log.d("TCP", "Successfully connected to '" + targetHostname + ":" + targetPort + "'");
            }catch (UnknownHostException e) {
                // note: never try a reconnect again
                lastError       = "Unknown hostname '" + targetHostname + "'.";
                lastErrorCode   = ERROR_UNKNOWN_HOST;
                // Forces the loop to stop, since retrying cannot resolve the host.
                tryCount = 3;
            }catch (IOException e) {
                lastError       = "IO expection: " + e.toString();
                lastErrorCode   = ERROR_IO_EXCEPTION;

            }

            if(!connected) {
                // wait a little before attempting a reconnect
                tryCount++;
                try {Thread.sleep(100);} catch(final InterruptedException e) {}
            }
        }

        if(!connected) {
            Log.e("TCP", lastError);
            // Passes null as the message, so listeners must accept a null argument.
            if(listener != null) listener.onTcpAborted(null);
            result = false;
        }
        else{
            // notify debugListener
            if(debugListener != null) debugListener.onConnected();
        }

        return result;
    }

    /**
     * Pauses the connection
     */
    public void pause() {
        isPaused = true;
    }

    /**
     * Reads the response. Returns a byte buffer containing the response
     * or null on an I/O error
     *
     * @param in the in
     * @return the response read from the response stream
     */
    protected byte[] readResponse(final InputStream in) {
        final byte[] buffer = new byte[512];
        int read = 0;

        // Allocates a fresh 1 MB capacity buffer on every response; readBuffer stays readable
        // through getReadBufferLength.
        readBuffer = new ByteArrayBuffer(1024*1024);
        while(read >= 0) {
            try {
                read = in.read(buffer);

                if(read > 0) {
                    // check, whether we have reached the end
                    if(buffer[read - 1] == 0) {
                        readBuffer.append(buffer, 0, read - 1);
                        // The terminator is dropped and -1 ends the loop; end of stream also ends
                        // it and returns what was read so far.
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

    /**
     * Removes the current message from the queue
     *
     * @param msg the msg
     */
    private synchronized void removeCurrentMessage(final TcpMessage msg) {
        messages.remove(msg);
        Log.d("TCP", "Message removed from queue: " + new String(msg.data));
    }

    /**
     * Resumes the connection
     */
    public void resume() {
        isPaused = false;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        socket = null;
        in = null;
        out = null;

        isConnected = false;
        // One-byte buffer that shadows the field, used only to detect a closed connection while
        // idle.
        final byte[] readBuffer  = new byte[1];

        isAlive = true;

        while(isAlive) {
            Log.d("TCP", ">>> Possible open connections: " + openConnections);
            lastTimeAlive = System.currentTimeMillis();

            // suspend if paused
            while(isPaused){}

            if(!isConnected) {
                isConnected = openConnection();
            }

            // add queued messages
            addQueuedMessages();

            if(isConnected) {
                if(messages.size() > 0) {
                    // send a request if there is a request waiting in the queue...
                    TcpMessage msg = messages.get(0);

                    // Message with higher priority?
                    for(int i = 0; i < messages.size(); ++i) {
                        final TcpMessage m = messages.get(i);
                        if(m.getPriority() == TcpMessage.PRIORITY_TRY_ONCE) {
                            msg = m;
                            break;
                        }
                    }

                    // Only the first 100 bytes are logged.
                    final String s = new String(msg.data, 0, msg.data.length > 100 ? 100 : msg.data.length);
                    Log.d("TCP", ">>> sending " + s);

                    boolean error = true;
                    try {
                        out.write(msg.data);

                        if(msg.getListener() != null) {
                            // read response
                            final byte[] data = readResponse(in);

                            // An empty or null reply leaves error true, so the connection is
                            // dropped and the message kept unless it is try-once.
                            if(data != null && data.length > 0) {
                                final int returnCode = msg.getListener().onTcpMessageReceived(msg, data);
                                switch(returnCode) {
                                    case ILongPollTcpListener.SUCCESS:
                                        removeCurrentMessage(msg);
                                        break;

                                    case ILongPollTcpListener.QUEUE_AT_FRONT:
                                        // nothing to do -> request will be sent again in next loop
                                        break;

                                    case ILongPollTcpListener.QUEUE_AT_END:
                                        // item has to be re-queued at end
                                        removeCurrentMessage(msg);
                                        // sendMessage stages the message again, so it reenters the
                                        // queue at the end on the next pass.
                                        sendMessage(msg);
                                        break;
                                }
                                error = false;
                            }
                        }
                        else {
                            // nothing to receive...
                            error = false;
                            removeCurrentMessage(msg);
                        }
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }

                    if(error) {
                        // abort this "try once" message
                        if(msg.getPriority() == TcpMessage.PRIORITY_TRY_ONCE) {
                            // The message was sent but got no usable reply; it is dropped instead
                            // of retried.
                            msg.getListener().onTcpAborted(msg);

                            // this message may not be sent again!
                            removeCurrentMessage(msg);
                        }

                        // try reconnect
                        try {
                            isConnected = false;
                            Thread.sleep(1000);
                        } catch(final InterruptedException e) {}
                    }
                }
                else {
                    /* check whether the connection is still alive */
                    int read = -1;
                    try {
                        // Blocks until the server closes, sends data, or interruptListening shuts
                        // down input; received bytes are discarded.
                        read = in.read(readBuffer);
                    } catch (final IOException e) {}

                    if(read == -1) {
                        Log.d("TCP", "Long poll interrupted!");
                        isConnected = false;

                        // Runs on the worker thread before any reconnect.
                        if(onConnectionLost != null) onConnectionLost.run();
                    }
                }
            }
            else {
                // if we are not connected, better sleep a little longer before retrying reconnect...
                Log.e("TCP", "No connection could be established with '" + targetHostname + ":" + targetPort + "' at the moment.");
                boolean sleep = true;

                if(messages.size() > 0) {
                    // abort if the first message is a "try once" message
                    final TcpMessage msg = messages.get(0);
                    // Only the head of the queue is checked, so one try-once message is aborted
                    // per pass.
                    if(msg.getPriority() == TcpMessage.PRIORITY_TRY_ONCE) {
                        msg.getListener().onTcpAborted(msg);

                        // this message may not be sent again!
                        removeCurrentMessage(msg);
                        // Skips the 10 s wait so further try-once messages are aborted without
                        // delay.
                        sleep = false;
                    }
                }

                // no need to sleep if no reconnect is required...
                if(sleep) {
                    // Waits 10 s before the next connection attempt when nothing urgent is queued.
                    try {Thread.sleep(10000);} catch(final InterruptedException e) {}
                }
            }
        }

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
            } catch (final IOException e) {}
        }
    }

    /* (non-Javadoc)
     * @see com.ixvatro.common.tcp.LongPollTcpConnection#sendMessage(com.ixvatro.common.tcp.TcpMessage)
     */
    public synchronized void sendMessage(final TcpMessage msg) {
        if(msg == null) return;

        if(msg.getListener() == null) {
            throw new IllegalArgumentException("Listener may not be null");
        }

        // The idle worker is blocked reading, so the first queued message must break that read to
        // be sent soon.
        if(messages.size() == 0 && newMessages.size() == 0) {
            interruptListening();
        }

        newMessages.add(msg);
    }

    /* (non-Javadoc)
     * @see com.ixvatro.common.tcp.LongPollTcpConnection#setListener(com.ixvatro.common.tcp.ILongPollTcpListener)
     */
    public void setListener(final ILongPollTcpListener listener) {
        this.listener = listener;
    }

    /* (non-Javadoc)
     * @see com.ixvatro.common.tcp.LongPollTcpConnection#setOnConnectionLost(java.lang.Runnable)
     */
    public void setOnConnectionLost(final Runnable onConnectionLost) {
        this.onConnectionLost = onConnectionLost;
    }

    /**
     * Starts the connection. Do not call resume, pause, stop or other methods
     * on the instance before.
     */
    public void start() {
        // isAlive is set only inside run, so two quick calls can start two threads.
        isPaused = false;
        if(!isAlive) {
            // create listener thread
            final Thread t = new Thread(this);
            t.start();
        }
    }

    /**
     * Stops this instance. You cannot restart the connection again using
     * start().
     */
    public synchronized void stop() {
        // The worker exits after its current pass, then closes streams and socket.
        isAlive = false;
        interruptListening();

        // abort all pending messages
        for(final TcpMessage msg : messages) {
            // Every queued message is reported aborted; staged ones in newMessages are dropped
            // without notice.
            if(msg.getListener() != null) {msg.getListener().onTcpAborted(msg);}
        }
        messages.clear();
        newMessages.clear();
    }
}
