/*
 * Declares an empty final class with no fields or methods of its own.
 */
package com.renlalio.cloudlibrary.service;

public final class ServiceConstants {
}
