/*
 * Turns one Customer into an XML document with a single clientinfo element whose attributes hold
 * the customer's fields, and returns it as a string. The serializer writes through a character
 * writer into an in-memory byte buffer, and that buffer is turned back into text at the end. An
 * IOException is printed and gives null.
 */
package com.renlalio.cloudlibrary.dao;

import android.util.Xml;

import com.renlalio.cloudlibrary.entity.Customer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 与Xml相关
 */
public class CustomerXmlWriter {
	/**
	 * 将客户信息转换成xml字符串, 各字段写为clientinfo节点的属性
	 */
	public static String toXml(Customer customer){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(bos);

        XmlSerializer serializer = Xml.newSerializer();
        try {
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", true);
			serializer.startTag(null, "clientinfo");
				serializer.attribute(null, "client_name", customer.getCname());
				serializer.attribute(null, "client_tel", customer.getCtel());
				serializer.attribute(null, "client_sex", customer.getCsex());
				// Room type, province, city and remark are always written as empty strings, so the
				// element always carries the same thirteen attributes.
				serializer.attribute(null, "room_type", "");
				serializer.attribute(null, "client_addr", customer.getCaddr());
				serializer.attribute(null, "visit_date", customer.getCtime());
				serializer.attribute(null, "visit_time", customer.getLctime0());
				serializer.attribute(null, "province", "");
				serializer.attribute(null, "city", "");
				serializer.attribute(null, "house", customer.getLoupan());
				serializer.attribute(null, "gps", customer.getGps());
				serializer.attribute(null, "remark", "");
				serializer.attribute(null, "status", customer.getCstatus());
			serializer.endTag(null, "clientinfo");
			// Closing the document flushes the serializer, so its text reaches the buffer before
			// toString reads it.
			serializer.endDocument();
			return bos.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return null;
	}
}
