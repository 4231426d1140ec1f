/*
 * Declares an empty final class with no members.
 */
package com.renlalio.cloudlibrary.fragment;

public final class FragmentUtils2 {
}
