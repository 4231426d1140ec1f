package com.renlalio.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class UpdateUtils
{
	public static Bundle loadUpdateInfo(Context context, String docKey)
	{
		Bundle bundle;
		try
		{
			Node root = NodeFactory.read(context.getAssets().open("dc.xml"));
			Node tree = root.addChildWithFlags(docKey, false, true, false);
			if (tree != null)
			{
				Node node = tree.getChild("android/current");
				if (node != null)
					bundle = node.toBundle();
				else
					bundle = null;
			}
			else
				bundle = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		if (bundle == null)
			return null;
		return bundle;
	}
	
	public static boolean isVersionAtLeast(Context context, String minVersion)
	{
		try
		{
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version.compareTo(minVersion) >= 0;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
