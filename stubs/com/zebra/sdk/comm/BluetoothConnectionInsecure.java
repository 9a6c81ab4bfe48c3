// Stand-in for the Zebra printer SDK's Bluetooth connection (not served here) and for the printer
// itself: no device is reached; what the printer would receive is written to the Android log,
// tag "ZebraPrinter", as "<MAC address>: <ZPL text>".
package com.zebra.sdk.comm;

import android.util.Log;

import java.nio.charset.StandardCharsets;

public class BluetoothConnectionInsecure implements Connection {
    public static final String TAG = "ZebraPrinter";

    private final String macAddress;

    public BluetoothConnectionInsecure(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Never fails, unlike the SDK's open, which can throw ConnectionException.
     */
    public void open() {
    }

    public void write(byte[] data) {
        Log.i(TAG, macAddress + ": " + new String(data, StandardCharsets.UTF_8));
    }

    public void close() {
    }
}
