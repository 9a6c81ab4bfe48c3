// Stand-in for the Zebra printer SDK's Connection (not served here): a link to a label printer.
package com.zebra.sdk.comm;

public interface Connection {

    /**
     * Declares no ConnectionException, unlike the SDK's open, write and close.
     */
    void open();

    void write(byte[] data);

    void close();
}
