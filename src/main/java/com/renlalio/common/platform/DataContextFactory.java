/*
 * Adapts PlatformStore's XML nodes to IDataContext. newXmlDomDC reads a stream into a node and
 * wraps it, and each navigation or edit through the wrapper delegates to that node and wraps the
 * node it returns. wrap maps a null node to a null context, so a failed read or missing result
 * shows as null. Operations that take another context (transform, addChild, saveXmlDomDC) accept
 * only contexts made here and give null or false for any other implementation.
 */
package com.renlalio.common.platform;

import android.os.Bundle;

import com.renlalio.common.IDataContext;
import com.renlalio.common.Node;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * XML data contexts for DataContextBuilder: an IDataContext over a node read by PlatformStore.
 */
public class DataContextFactory {

	public static IDataContext newXmlDomDC(InputStream xis) {
		return wrap(PlatformStore.read(xis));
	}

	public static boolean saveXmlDomDC(IDataContext dc, OutputStream xos) {
		// Any IDataContext not made by this factory gives false without writing anything.
		return dc instanceof NodeContext && PlatformStore.write(((NodeContext) dc).node, xos);
	}

	public static boolean isValid(InputStream xis) {
		return PlatformStore.isValid(xis);
	}

	static IDataContext wrap(Node node) {
		return node == null ? null : new NodeContext(node);
	}

	private static class NodeContext implements IDataContext {
		/**
		 * Each wrap call creates a new wrapper, so two contexts for the same node are distinct
		 * objects.
		 */
		final Node node;

		NodeContext(Node node) {
			this.node = node;
		}

		public String getName() { return node.getName(); }
		public String[] getValueNames() { return node.getValueNames(); }
		public String getValue(String valueName) { return node.getValue(valueName); }
		public int getChildCount() { return node.size(); }
		public boolean isEmpty() { return node.isEmpty(); }
		/**
		 * When the node returns no child, the caller gets null instead of a context.
		 */
		public IDataContext getChild(int index) { return wrap(node.getChildAt(index)); }
		public IDataContext getChild(String child) { return wrap(node.getChild(child)); }
		public IDataContext search(String expr) { return wrap(node.findNode(expr)); }
		public IDataContext transform(IDataContext src) {
			// A source from another IDataContext implementation gives null without calling the
			// node.
			return src instanceof NodeContext ? wrap(node.transform(((NodeContext) src).node)) : null;
		}
		public boolean setValue(String valueName, String value) { return node.putValue(valueName, value); }
		public IDataContext addChild(String child, boolean bDuplicated) { return wrap(node.addChild(child, bDuplicated)); }
		public IDataContext addChild(IDataContext childDC) {
			return childDC instanceof NodeContext ? wrap(node.merge(((NodeContext) childDC).node)) : null;
		}
		public boolean removeValue(String valueName) { return node.removeValue(valueName); }
		public boolean removeChild(String child) { return node.removeChild(child); }
		/**
		 * Exceptions from the node's query pass straight through to the caller.
		 */
		public IDataContext queryServer(String servurl, boolean needPostdata, boolean xmlResult, boolean isPost) throws Exception {
			return wrap(node.queryServer(servurl, needPostdata, xmlResult, isPost));
		}
		public Bundle toBundle() { return node.toBundle(); }
	}
}
