/*
 * Static entry points for data contexts: memory-backed ones are built here, while XML DOM parsing,
 * saving and validation are passed straight to the platform DataContextFactory.
 */
package com.renlalio.common;

import com.renlalio.common.platform.DataContextFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class DataContextBuilder {

	public static IDataContext newMemoryDC(String name) {		
		return new MemoryDataContext(name);
	}
	
	public static IDataContext newXmlDomDC(InputStream xis){
		return DataContextFactory.newXmlDomDC(xis);
	}
	
	public static boolean saveXmlDomDC(IDataContext dc, OutputStream xos){
		return DataContextFactory.saveXmlDomDC(dc, xos);
	}
	
	public static boolean isValid(InputStream xis){
		return DataContextFactory.isValid(xis);
	}
}
