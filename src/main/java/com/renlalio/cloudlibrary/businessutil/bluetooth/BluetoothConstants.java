/*
 * Constant holder with no members; final, so it cannot be subclassed.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

public final class BluetoothConstants {
}
