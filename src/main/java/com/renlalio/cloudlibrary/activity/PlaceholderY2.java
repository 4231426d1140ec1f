/*
 * Declares an empty final class with no fields or methods.
 */
package com.renlalio.cloudlibrary.activity;

public final class PlaceholderY2 {
}
