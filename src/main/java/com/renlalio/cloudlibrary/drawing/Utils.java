package com.renlalio.cloudlibrary.drawing;

/**
 * Final and empty; it declares no members.
 */
public final class Utils {
}
