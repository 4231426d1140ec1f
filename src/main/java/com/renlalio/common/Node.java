/*
 * Declares the operations of a named tree node: string values by key, children reached by name or
 * index, plus merge, transform, Bundle conversion and a server query taking a URL and flags;
 * implementations supply the behaviour.
 */
package com.renlalio.common;

import android.os.Bundle;

public interface Node {
	
	public int size();

	public boolean putValue(String key, String value);

	public Node merge(Node node);

	public boolean removeChild(String name);

	public String[] getValueNames();

	public Node addChild(String name, boolean force);

	public Node queryServer(String url, boolean needPostdata, boolean xmlResult, boolean isPost) throws Exception;

	public String getName();

	public String getValue(String name);

	public Node transform(Node src);

	public boolean isEmpty();

	public Node findNode(String name);

	public Node getChild(String name);

	public Node getChildAt(int i);

	public Bundle toBundle();

	public boolean removeValue(String name);

}
