/*
 * Declares an empty final class that defines nothing to call.
 */
package com.renlalio.cloudlibrary.customview;

public final class ResourceIndexF {}
