/*
 * Serializes one Customer into an XML document with a single clientinfo element whose attributes
 * come from the customer's getters, while room_type, province, city and remark are always empty.
 * Returns the text, or null if the serializer throws IOException.
 */
package com.renlalio.cloudlibrary.dao;

import android.util.Xml;

import com.renlalio.cloudlibrary.entity.Customer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.xmlpull.v1.XmlSerializer;

public class XmlIOManger
{			
			/**
			 * 获取客户的XML字符串
			 * @param customer
			 * @return
			 */
			public static String getUploadXmlStr(Customer customer)
			{
				String xmlStr = null;
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				// This writer has no explicit charset, and baos.toString() below decodes with the
				// platform default as well, even though the declaration says utf-8.
				OutputStreamWriter osw=new OutputStreamWriter(baos);
				XmlSerializer serializer = Xml.newSerializer();
				try
				{
					serializer.setOutput(osw);
					serializer.startDocument("utf-8", true);
					serializer.startTag(null, "clientinfo");
					serializer.attribute(null,"client_name",customer.getCname());
					serializer.attribute(null,"client_tel",customer.getCtel());
					serializer.attribute(null,"client_sex",customer.getCsex());
					serializer.attribute(null, "room_type","");
					serializer.attribute(null, "client_addr", customer.getCaddr());
					serializer.attribute(null, "visit_date",customer.getCtime());
					serializer.attribute(null, "visit_time",customer.getLctime0());
					serializer.attribute(null, "province", "");
					serializer.attribute(null, "city", "");
					serializer.attribute(null, "house", customer.getLoupan());
					serializer.attribute(null, "gps", customer.getGps());
					serializer.attribute(null, "remark","");
					serializer.attribute(null, "status", customer.getCstatus());
					serializer.endTag(null, "clientinfo");
					// endDocument closes open tags and flushes the serializer's output into baos,
					// so it must run before toString reads the buffer.
					serializer.endDocument();
					xmlStr = baos.toString();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				return xmlStr;
			}
}
