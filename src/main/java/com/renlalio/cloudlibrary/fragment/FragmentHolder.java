/*
 * Declares an empty final class with no fields or methods.
 */
package com.renlalio.cloudlibrary.fragment;

public final class FragmentHolder {
}
