/*
 * Declares a final class with no members.
 */
package com.renlalio.cloudlibrary.customview;

public final class PopupUtils {
}
