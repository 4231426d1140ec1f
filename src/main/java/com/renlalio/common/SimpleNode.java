/*
 * Keeps a node's string values and its children in two hash maps keyed by name, so lookup by key
 * or by child name is direct and insertion order is not kept. size counts children only, not
 * values.
 */
package com.renlalio.common;

import android.os.Bundle;

import java.util.HashMap;

public class SimpleNode implements Node {

	private String name = "";
	private HashMap<String, String> values = new HashMap<String, String>();
	private HashMap<String, SimpleNode> children = new HashMap<String, SimpleNode>();

	public SimpleNode(String name) {
		this.name = name;
	}

	@Override
	public int size() {
		return this.children.size();
	}

	/**
	 * Returns false every time, including when the value was stored or replaced.
	 */
	@Override
	public boolean putValue(String key, String value) {
		this.values.put(key, value);
		return false;
	}

	@Override
	public Node merge(Node node) {
		return null;
	}

	@Override
	public boolean removeChild(String name) {
		return this.children.remove(name) != null;
	}

	@Override
	public String[] getValueNames() {
		return null;
	}

	/**
	 * The force flag is not read: a child with the same name is replaced by a new empty node, and
	 * its whole subtree is dropped from this node.
	 */
	@Override
	public Node addChild(String name, boolean force) {
		SimpleNode node = new SimpleNode(name);
		this.children.put(name, node);
		return node;
	}

	@Override
	public Node queryServer(String url, boolean needPostdata, boolean xmlResult, boolean isPost) throws Exception {
		return null;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getValue(String key) {
		return this.values.get(key);
	}

	@Override
	public Node transform(Node src) {
		return null;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public Node findNode(String name) {
		return null;
	}

	@Override
	public Node getChild(String name) {
		return this.children.get(name);
	}

	@Override
	public Node getChildAt(int i) {
		return null;
	}

	@Override
	public Bundle toBundle() {
		return null;
	}

	@Override
	public boolean removeValue(String key) {
		return this.values.remove(key) != null;
	}
	
	public Node createChildWithOptions(String name, boolean findDup, boolean multiRoot) {
		return null;
	}
}
