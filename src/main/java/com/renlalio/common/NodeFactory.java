/*
 * Builds new trees from SimpleNode instances and passes reading, writing and validating serialized
 * node streams straight to PlatformStore, which defines the format.
 */
package com.renlalio.common;

import com.renlalio.common.platform.PlatformStore;

import java.io.InputStream;
import java.io.OutputStream;

public class NodeFactory {

	public static Node create(String name) {
		return new SimpleNode(name);
	}

	public static Node read(InputStream is) {
		return PlatformStore.read(is);
	}
	
	public static boolean write(Node node, OutputStream os) {
		return PlatformStore.write(node, os);
	}
	
	public static boolean isValid(InputStream is) {
		return PlatformStore.isValid(is);
	}
}
