package com.ixvatro.common.tcp;

/**
 * Queued unit of a LongPollTcpConnection; data gets a terminating zero byte when queued.
 */
public class TcpMessage {
    /** The default priority: Delivery is secured and tried again if not successful */
    public static final int PRIORITY_SECURED_DELIVERY   = 2;
    /** When setting this priority, the message is not sent again after a broken connection. Only one try is made! */
    public static final int PRIORITY_TRY_ONCE           = 1;

    public byte[] data;
    private int priority = PRIORITY_SECURED_DELIVERY;

    private ILongPollTcpListener listener;

    public TcpMessage(ILongPollTcpListener listener) {
        this.listener = listener;
    }

    /**
     * Two messages are equal if they have the same listener and the same data.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        // Throws ClassCastException for other types and NullPointerException for null or null
        // data; hashCode is not overridden.
        final TcpMessage msg = (TcpMessage) o;
        // Listeners are compared by reference.
        if(msg.getListener() == getListener()) {
            // Compares decoded text, so the zero terminator added on queueing makes an unqueued
            // copy differ from a queued one.
            final String s1 = new String(msg.data);
            final String s2 = new String(data);
            if(s1.equals(s2)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Gets the data.
     *
     * @return the data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Gets the listener.
     *
     * @return the listener
     */
    public ILongPollTcpListener getListener() {
        return listener;
    }

    /**
     * Gets the priority.
     *
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Sets the data.
     *
     * @param data the new data
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Sets the listener.
     *
     * @param listener the new listener
     */
    public void setListener(ILongPollTcpListener listener) {
        this.listener = listener;
    }

    /* (non-Javadoc)
     * @see com.ixvatro.common.tcp.TcpMessage#setPriority(int)
     */
    public void setPriority(final int priority) {
        this.priority = priority;
    }

    /**
     * Creates a string representation for debugging only!
     *
     * @return a string representation of the data
     */
    @Override
    public String toString() {
        return new String(data);
    }
}
