/*
 * Collects the adapter's bonded devices once, at construction, then checks whether a chosen one
 * accepts an RFCOMM connection on channel 1. Devices bonded later stay unseen until a new instance
 * is made. getMacAddress returns a fixed address, which PrintZPL uses as the printer target.
 */
package com.example.tvoytishen.shoprecalc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class WorkBluetooth {

    public static final String APP_PREFERENCES = "ZebraZPLPrintingSett";
    public static final String APP_PREFERENCES_BTMACADDRESS = "btMacAddress";

    private ArrayList<BluetoothDevice> btDevicesList;

    public WorkBluetooth() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        btDevicesList = new ArrayList<BluetoothDevice>();

        // With no adapter or Bluetooth switched off, btDevicesList stays empty and checkConnection
        // gives false.
        if (btAdapter == null) {
            // Device does not support Bluetooth
            return;
        }

        // Device does support Bluetooth if we reach here
        if (!btAdapter.isEnabled()) {
            // Bluetooth is switched off
            return;
        }

        addBondedDevices(btAdapter);
    }

    /**
     * Matches the address with an exact, case-sensitive equals. An address not in the bonded list
     * gives false without any connection attempt. A device with a null address would throw here.
     */
    public boolean checkConnection(String address){
        for (BluetoothDevice device : this.btDevicesList) {
            if (device.getAddress().equals(address)){
                return checkConnectionBtDevice(device);
            }
        }
        return false;
    }

    /**
     * Opens a real connection as a probe; the socket closes again right after, so nothing stays
     * connected.
     */
    public boolean checkConnectionBtDevice(BluetoothDevice btDevice){
        boolean connected = false;

        try {
            // Looks up createRfcommSocket by reflection and calls it with channel 1. If the method
            // is missing, or the call or connect fails, the swallowed exception leaves connected
            // false.
            Method m = btDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
            try (BluetoothSocket tmp = (BluetoothSocket) m.invoke(btDevice, 1)) {
                // connect blocks until it succeeds or throws, so this check can take a while on an
                // unreachable device.
                tmp.connect();
                connected = true;
            } catch (IllegalAccessException | InvocationTargetException | IOException e) {}
        } catch (NoSuchMethodException e) {}
        return connected;
    }


    /**
     * Appends every currently bonded device; a second call would add duplicates.
     */
    protected void addBondedDevices(BluetoothAdapter btAdapter) {
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        for(BluetoothDevice currentDevice : pairedDevices){
            btDevicesList.add(currentDevice);
        }
    }

    public static void selectPrinter(){
    }

    public static String getMacAddress(){
        return "00:00:5E:00:53:01";
    }
}
