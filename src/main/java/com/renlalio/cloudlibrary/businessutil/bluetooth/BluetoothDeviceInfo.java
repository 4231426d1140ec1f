package com.renlalio.cloudlibrary.businessutil.bluetooth;

/** A laser meter found by a scan or saved from an earlier connection; equal when the address is. */
public class BluetoothDeviceInfo {
    private String name;
    private String address;
    private boolean saved;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BluetoothDeviceInfo && address != null
                && address.equals(((BluetoothDeviceInfo) o).address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
}
