/*
 * Reads the app's update description from a bundled document and checks the installed version
 * against a minimum.
 */
package com.renlalio.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.math.BigInteger;

public class UpdateUtils
{
	/**
	 * Parses the asset dc.xml into a Node, queries it for docKey and converts its android/current
	 * child to a Bundle. A failed query, a missing child or any exception gives null.
	 */
	public static Bundle loadUpdateInfo(Context context, String docKey)
	{
		Bundle bundle;
		try
		{
			Node root = NodeFactory.read(context.getAssets().open("dc.xml"));
			Node tree = root.queryServer(docKey, false, true, false);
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
	
	/**
	 * If the package info cannot be read, the version counts as too old. For example, installed
	 * 1.10 against minimum 1.9 is true because segments compare as numbers.
	 */
	public static boolean isVersionAtLeast(Context context, String minVersion)
	{
		try
		{
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return compareVersions(version, minVersion) >= 0;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Splits on dots and pads the shorter version with "0", so 1.2 equals 1.2.0. Segments that are
	 * both all digits compare as BigInteger, which avoids overflow; any other pair compares as
	 * plain strings, so "2a" sorts before "2b".
	 */
	private static int compareVersions(String a, String b)
	{
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++)
		{
			String sa = i < pa.length ? pa[i].trim() : "0";
			String sb = i < pb.length ? pb[i].trim() : "0";
			int c;
			if (sa.matches("\\d+") && sb.matches("\\d+"))
				c = new BigInteger(sa).compareTo(new BigInteger(sb));
			else
				c = sa.compareTo(sb);
			if (c != 0)
				return c;
		}
		return 0;
	}
}
