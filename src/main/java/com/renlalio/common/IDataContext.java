/*
 * Tree-shaped data node holding a name, named string values and named children, which can be
 * edited, looked up, sent to a server with queryServer and flattened into an Android Bundle; one
 * node type serves both local data and server replies.
 */
package com.renlalio.common;

import android.os.Bundle;

public interface IDataContext {
	String getName();
	
	String [] getValueNames();
	
	String getValue(String valueName);
	
	int getChildCount();

	boolean isEmpty();
	
	IDataContext getChild(int index);
	
	IDataContext getChild(String child);
	
	IDataContext search(String expr);
	
	IDataContext transform(IDataContext src);
	
	boolean setValue(String valueName, String value);
	
	IDataContext addChild(String child, boolean bDuplicated);
	
	IDataContext addChild(IDataContext childDC);
	
	boolean removeValue(String valueName);
	
	boolean removeChild(String child);
	
	IDataContext queryServer(String servurl, boolean needPostdata, boolean xmlResult, boolean isPost) throws Exception;
	
	Bundle toBundle();
}
