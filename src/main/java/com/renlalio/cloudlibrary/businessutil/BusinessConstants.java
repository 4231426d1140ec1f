/*
 * Declares an empty final class with no declared fields or methods.
 */
package com.renlalio.cloudlibrary.businessutil;

public final class BusinessConstants {
}
