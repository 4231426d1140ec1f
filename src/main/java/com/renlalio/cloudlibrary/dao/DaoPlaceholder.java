/*
 * Declares a final class that has no fields or methods.
 */
package com.renlalio.cloudlibrary.dao;

public final class DaoPlaceholder {
}
