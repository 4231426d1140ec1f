package com.renlalio.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
    	return versionbundle;
	}
	
	private static int compareVersionNames(String a, String b){
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		int n = Math.max(pa.length, pb.length);
		for (int i = 0; i < n; i++){
			String sa = i < pa.length ? pa[i].trim() : "0";
			String sb = i < pb.length ? pb[i].trim() : "0";
			int c;
			try {
				c = Long.valueOf(Long.parseLong(sa)).compareTo(Long.valueOf(Long.parseLong(sb)));
			} catch (NumberFormatException e) {
				c = sa.compareTo(sb);
			}
			if (c != 0){
				return c;
			}
		}
		return 0;
	}
	
	public static boolean isTheLatestVersion(Context context, String onlineVersionName){		
		try {
			PackageInfo pakinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String versionName = pakinfo.versionName;
			
			if (compareVersionNames(versionName, onlineVersionName) >= 0){
				return true;
			}else{
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return  false;		
	}

}
