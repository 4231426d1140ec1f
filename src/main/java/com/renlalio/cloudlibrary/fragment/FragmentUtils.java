/*
 * Declares a final class in the fragment package that has no members.
 */
package com.renlalio.cloudlibrary.fragment;

public final class FragmentUtils {

}
