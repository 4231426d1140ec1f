package com.renlalio.common.platform;

import com.renlalio.common.Node;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes nodes as XML documents (XmlDomContext), for NodeFactory.
 */
public class PlatformStore {

	/** The document's root, or null when the stream is missing or holds no well-formed XML. */
	public static Node read(InputStream is) {
		if (is == null)
			return null;
		XmlDomContext context = new XmlDomContext(is);
		return context.isValid() ? context : null;
	}

	public static boolean write(Node node, OutputStream os) {
		if (!(node instanceof XmlDomContext) || os == null)
			return false;
		return ((XmlDomContext) node).writeTo(os);
	}

	public static boolean isValid(InputStream is) {
		return read(is) != null;
	}
}
