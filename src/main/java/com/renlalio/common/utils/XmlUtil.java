/*
 * Wraps org.json's XML conversion so that malformed XML yields null and a message on standard
 * error instead of a thrown JSONException.
 */
package com.renlalio.common.utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * xml解析工具类
 * 
 */
public class XmlUtil
{
	/**
	 * xml转换成json
	 * 
	 * @param xml
	 * @return 转换失败时返回null
	 */
	public static JSONObject xml2JSON(String xml)
	{
		JSONObject obj = null;
		try
		{
			obj = XML.toJSONObject(xml);
		}
		catch (JSONException e)
		{
			System.err.println("xml->json失败" + e.getLocalizedMessage());
		}
		return obj;
	}
	
}
