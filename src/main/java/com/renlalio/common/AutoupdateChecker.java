/*
 * Fetches the online version record for an update check: a request built from the dc.xml asset is
 * sent to the server, and its android/current node is returned as a Bundle.
 */
package com.renlalio.common;

import android.content.Context;
import android.os.Bundle;

import java.io.InputStream;

public class AutoupdateChecker {
	
	public static Bundle getOnlineVersionBundle(Context context, String servurl){
		Bundle versionbundle = null;
    	try{
    		InputStream ais = context.getAssets().open("dc.xml");    		
    		IDataContext dcMeta = DataContextBuilder.newXmlDomDC(ais);
    		IDataContext res = dcMeta.queryServer(servurl, false, true, false);
    		if (res != null){
    	    	IDataContext vdoc = res.getChild("android/current");
    	    	if (vdoc != null){
    	    		versionbundle = vdoc.toBundle();
    	    	}
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	// Null when the asset, the reply or the android/current node is missing, or when any step
    	// throws.
    	return versionbundle;
	}
	
	public static boolean isTheLatestVersion(Context context, String onlineVersionName){		
		return UpdateUtils.isVersionAtLeast(context, onlineVersionName);
	}

}
