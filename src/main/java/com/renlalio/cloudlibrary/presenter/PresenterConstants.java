/*
 * Holds no members; as a final class it cannot be subclassed.
 */
package com.renlalio.cloudlibrary.presenter;

public final class PresenterConstants {
}
