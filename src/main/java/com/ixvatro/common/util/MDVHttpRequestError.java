package com.ixvatro.common.util;

/**
 * The user-readable error of a failed HTTP request: a header (title) and a description.
 */
public class MDVHttpRequestError {

    private final String header;
    private final String description;

    /**
     * Both values are kept as given; null is not checked.
     */
    public MDVHttpRequestError(String header, String description) {
        this.header = header;
        this.description = description;
    }

    public String getHeader() {
        return header;
    }

    public String getDescription() {
        return description;
    }
}
