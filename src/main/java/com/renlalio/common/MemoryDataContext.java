/*
 * Keeps a data context entirely in memory, with string values and child nodes held in two hash
 * maps keyed by name. Lookup, insertion and removal by name, the child count and the emptiness
 * check all work through those two maps.
 */
package com.renlalio.common;

import android.os.Bundle;

import java.util.HashMap;

public class MemoryDataContext implements IDataContext {
	private String name_ = "";
	/**
	 * A HashMap holds one value per name and keeps no order, so setting a name again overwrites
	 * the old value.
	 */
	private HashMap<String, String> values_ = new HashMap<String, String>();
	/**
	 * One child per name; the map type means every child is itself a MemoryDataContext, so the
	 * whole tree stays in memory.
	 */
	private HashMap<String, MemoryDataContext> children_ = new HashMap<String, MemoryDataContext>();

	public MemoryDataContext(String name) {
		name_ = name;
	}

	@Override
	public String getName() {
		return name_;
	}

	@Override
	public String[] getValueNames() {
		return null;
	}

	@Override
	public String getValue(String valueName) {
		return values_.get(valueName);
	}

	@Override
	public int getChildCount() {
		return children_.size();
	}
	
	public boolean isEmpty(){
		// The node's name does not count, so a freshly named node with nothing added is empty.
		return values_.isEmpty() && children_.isEmpty();
	}

	@Override
	public IDataContext getChild(int index) {
		return null;
	}

	@Override
	public IDataContext getChild(String child) {
		return children_.get(child);
	}

	@Override
	public IDataContext search(String expr) {
		return null;
	}

	@Override
	public IDataContext transform(IDataContext src) {
		return null;
	}

	@Override
	public boolean setValue(String valueName, String value) {
		values_.put(valueName, value);
		return true;
	}

	@Override
	public IDataContext addChild(String child, boolean bDuplicated) {
		// An existing child with the same name is replaced and its subtree dropped, whatever
		// bDuplicated says; the new empty child is returned so the caller can fill it in place.
		MemoryDataContext dc = new MemoryDataContext(child);
		children_.put(child, dc);
		return dc;
	}

	@Override
	public IDataContext addChild(IDataContext childDC) {
		return null;
	}

	@Override
	public boolean removeValue(String valueName) {
		// False for an unknown name, and also for a name whose stored value is null, because
		// HashMap.remove returns the old value.
		return values_.remove(valueName) != null;
	}

	@Override
	public boolean removeChild(String child) {
		return children_.remove(child) != null;
	}

	public IDataContext queryServer(String servurl, boolean needPostdata,
			boolean xmlResult) {
		return null;
	}

	@Override
	public Bundle toBundle() {
		return null;
	}

	@Override
	public IDataContext queryServer(String servurl, boolean needPostdata,
			boolean xmlResult, boolean isPost) throws Exception {
		return null;
	}
}
