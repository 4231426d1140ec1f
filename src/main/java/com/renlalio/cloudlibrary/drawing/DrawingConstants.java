/*
 * Holds two mode values, a debug flag and a bundle key name.
 */
package com.renlalio.cloudlibrary.drawing;

public class DrawingConstants {
    public final static int	MODE_MULTI = 2;

    public final static int	MODE_SINGLE = 1;
    public final static boolean FLAG_DEBUG = false;

	public static final String KEY_CLICK_POSITION = "bundle_click_position";
}
