/*
 * Shared constants: Handler message codes for dialog clicks, a debug flag, and a Bundle key
 * string.
 */
package com.renlalio.cloudlibrary.drawing;

public class CustomDialogMsg {
	public final static int ADAPTER_ITEM_CLICK_MSG = 1;
	public final static int ADAPTER_ITEM_CLICK_EXIT = 2;
	
	public final static boolean DEBUG = false;
	
	public final static String BUNDLE_CLICK_POSITION = "bundle_click_position";
	

}
