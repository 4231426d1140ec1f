/*
 * Process-wide singleton backed by IOstreamUtil storage under the key TAG. The first getInstance
 * call reads the stored object, and if nothing is stored it creates and writes a fresh one.
 * readResolve replaces the static instance on each deserialization, and reset writes the current
 * instance back under the same key.
 */
package com.renlalio.cloudlibrary.entity;

import com.renlalio.common.utils.IOstreamUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * @description:全局变量
 */
public class GlobalVariables implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "GlobalVariables";
	private static GlobalVariables instance;

	private GlobalVariables() {
	}

	/**
	 * Only the first call touches storage. Later calls return the cached instance without reading
	 * again.
	 */
	public static GlobalVariables getInstance() {
		if (null == instance) {
			Object tempInstance = IOstreamUtil.readObject(TAG);
			if (tempInstance == null) {
				tempInstance = new GlobalVariables();
				IOstreamUtil.writeObject(TAG, tempInstance);
			}
			instance = (GlobalVariables) tempInstance;
		}
		return instance;
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
	}

	/**
	 * Deserialization hands back a clone and stores it as the static instance, so the most
	 * recently read object becomes the one getInstance returns.
	 */
	private GlobalVariables readResolve() throws ObjectStreamException, CloneNotSupportedException {
		GlobalVariables singleton = (GlobalVariables) this.clone();
		instance = singleton;
		return instance;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Overwrites the stored copy with this object's current state. Despite the name, nothing is
	 * cleared first.
	 */
	public void reset() {
		IOstreamUtil.writeObject(TAG,this);
	}
}
