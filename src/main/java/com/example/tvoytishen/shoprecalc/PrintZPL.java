/*
 * Sends a ZPL string to a Bluetooth printer on a new background thread. The thread opens an
 * insecure connection, writes the bytes, waits half a second and closes. printZPLString takes the
 * target address from WorkBluetooth.getMacAddress.
 */
package com.example.tvoytishen.shoprecalc;

import android.os.Looper;

import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;

public class PrintZPL {

    public String choosePrinter(){
        String res="";
        //TODO: choose the printer
        return res;
    }

    public void printZPLString(String ZPLStr){
        printZPLViaBluetooth(ZPLStr,WorkBluetooth.getMacAddress());
    }

    /**
     * Returns at once and never reports the outcome; any connection or write error is only printed
     * from the worker thread.
     */
    public void printZPLViaBluetooth(final String zplString, final String btMacAddress){
        new Thread(new Runnable() {
            public void run() {
                try {
                    Connection connection = new BluetoothConnectionInsecure(btMacAddress);
                    Looper.prepare();
                    connection.open();
                    try {
                        // getBytes uses the platform default charset to encode the label text.
                        connection.write(zplString.getBytes());
                        // Holds the connection open for 500 ms after the write, before the finally
                        // block closes it.
                        Thread.sleep(500);
                    } finally {
                        connection.close();
                    }
                    Looper.myLooper().quit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
