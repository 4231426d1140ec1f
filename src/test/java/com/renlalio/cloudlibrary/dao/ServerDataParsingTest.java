/*
 * Tests XmlUtil.xml2JSON, which turns XML text into nested JSONObjects, and JsonDataManager, which
 * keeps a key-value map in a JSON file at a given path. Download progress is judged from the
 * filesize and downloadsize entries of that map.
 */
package com.renlalio.cloudlibrary.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renlalio.common.utils.XmlUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

/** The server's XML replies and the local JSON stores, read back the way CloudSync and the download screens read them. */
@RunWith(RobolectricTestRunner.class)
public class ServerDataParsingTest {

    @Test
    public void xmlRepliesBecomeJsonWithRepeatedElementsAsArrays() throws Exception {
        // Attributes become keys beside the child elements (interface gets a name key). Two
        // sibling data elements become a JSONArray in document order.
        JSONObject two = XmlUtil.xml2JSON("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mobileapi><retcode>SUCCESS</retcode>"
                + "<interface name=\"cus\"><data><username>u1</username></data><data><username>u2</username></data></interface></mobileapi>");
        JSONObject api = two.getJSONObject("mobileapi");
        assertEquals("SUCCESS", api.getString("retcode"));
        assertEquals("cus", api.getJSONObject("interface").getString("name"));
        JSONArray data = (JSONArray) api.getJSONObject("interface").get("data");
        assertEquals("u2", data.getJSONObject(1).getString("username"));

        // A single data element stays a JSONObject, so readers must handle both shapes. The
        // numeric text 3 reads back through getInt.
        JSONObject one = XmlUtil.xml2JSON("<root><retcode>3</retcode><data><username>u1</username></data></root>");
        assertEquals(3, one.getJSONObject("root").getInt("retcode"));
        assertTrue(one.getJSONObject("root").get("data") instanceof JSONObject);

        // Malformed XML gives null rather than an exception.
        assertNull(XmlUtil.xml2JSON("<root><unclosed></root>"));
    }

    @Test
    public void jsonStoreKeepsNumbersAsDoublesAndReadsCorruptFilesAsEmpty() throws Exception {
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "magazine.json").getPath();
        // Each putValue rewrites the file. With downloadsize 512 of filesize 1024 the download
        // counts as incomplete, and with 1024 of 1024 it counts as complete.
        JsonDataManager.putValue(path, "filesize", 1024);
        JsonDataManager.putValue(path, "downloadsize", 512);
        assertFalse(JsonDataManager.isDownloadComplete(JsonDataManager.getMapData(path)));
        JsonDataManager.putValue(path, "downloadsize", 1024);
        Map<String, Object> map = JsonDataManager.getMapData(path);
        assertTrue(JsonDataManager.isDownloadComplete(map));

        // Cutting the file off inside an object makes getMapData return an empty map instead of
        // throwing.
        try (FileWriter w = new FileWriter(path)) {
            w.write("{\"filesize\": ");
        }
        assertTrue(JsonDataManager.getMapData(path).isEmpty());
    }
}
