/*
 * Handles file and network access for cloud user data. It uses a directory named after the package
 * on external storage and opens files there or from app assets. Server requests go through an XML
 * data context built from the query.xml asset, and only when the instance was created with
 * isValidNetwork true; otherwise postX returns "[error]" and query only reads the local copy. It
 * also parses a login reply string into an XML data context.
 */
package com.renlalio.cloudlibrary.clouduser;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import com.renlalio.common.DataContextBuilder;
import com.renlalio.common.IDataContext;
import com.renlalio.common.utils.FunctionLibrary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

//从服务器下载文件并保存到本地
public class CloudUserXml 
{
	public CloudUserXml(Context context, boolean isValidNetwork)
	{
		isValidNetwork_ = false;
		isValidNetwork_ = isValidNetwork;
		context_ = context;
		
		// The base path is the external storage root, then "/", then the package name.
		path_ = Environment.getExternalStorageDirectory().getPath();
		path_ += "/";
		path_ += context.getPackageName();
	}
	
	//准备存取设备中的文件
	public boolean prepare()
	{
		// nResult never changes, so prepare returns true whether mkdirs creates the directory,
		// finds it already there or fails.
		int nResult = 1; 
		
		File f = new File(path_);
		f.mkdirs();
		
		return (nResult > 0);
	}
	
	private InputStream openFile(String local, String asset)
	{
		// The local file is tried first, then the asset; open failures are swallowed, and null
		// comes back when neither opens or both names are empty.
		InputStream xis = null;
		if (!TextUtils.isEmpty(local))
		try 
		{
			xis = new FileInputStream(FunctionLibrary.appendFileName(path_, local));
		} 
		catch (Exception e1) 
		{
		}
		
		if (xis == null && !TextUtils.isEmpty(asset))
		try 
		{
			AssetManager am = context_.getAssets();
			xis = am.open(asset);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return xis;
	}
	
	private OutputStream saveFile(String local)
	{
		OutputStream xos = null;
		// Returns null for an empty name or when the file cannot be created; an existing file is
		// truncated.
		if (!TextUtils.isEmpty(local))
		try 
		{
			
			xos = new FileOutputStream(FunctionLibrary.appendFileName(path_, local));

		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		return xos;
	}
	
	public static CloudUserXml create(Context context, boolean isValidNetwork)
	{
		return new CloudUserXml(context, isValidNetwork);
	}
	
	/**
	 * Returns the text value of the server response, or "[error]" when networking is off, the
	 * template or response is null, or an exception occurs.
	 */
	public String postX(String remote)
	{
		String sResult = "[error]";
		if (isValidNetwork_)
		try 
		{
			IDataContext dcQuery = DataContextBuilder.newXmlDomDC(openFile(null, "query.xml"));
			if (dcQuery != null)
			{
				IDataContext dcRes = dcQuery.queryServer(remote, false, false, true);
				if (dcRes != null)
				{
					sResult = dcRes.getValue(null);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return sResult;
	}
	
	//从服务器查询并保存到本地文件，再从本地文件读取
	public IDataContext query(String remote, String local)
	{
		// A disabled network or failed download still falls through to reading whatever was saved
		// locally before.
		if (isValidNetwork_ && !TextUtils.isEmpty(remote))
		try 
		{
			
			IDataContext dcRes = DataContextBuilder.newXmlDomDC(openFile(null, "query.xml"))
					.queryServer(remote, false, true, true);
			if (dcRes != null)
			{
				// This writes the same local file that is read back below, so the result reflects
				// the fresh response when saving worked.
				DataContextBuilder.saveXmlDomDC(dcRes, saveFile(local));
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		//从设备存储中读取文件
		return DataContextBuilder.newXmlDomDC(openFile(local, null));
	}
    /**
     * Encodes the string as UTF-8 bytes and parses them as XML; an encoding exception leaves the
     * result null.
     */
    public IDataContext parseLoginHtml(String remote)

    {
        IDataContext dclist = null;
        try {
              InputStream xis = new ByteArrayInputStream(remote .getBytes("UTF-8"));

              dclist=  DataContextBuilder. newXmlDomDC(xis);
            } catch (UnsupportedEncodingException e) {
            }
         return dclist;
    }
	private boolean isValidNetwork_;
	private String path_;
	private Context context_;
}
