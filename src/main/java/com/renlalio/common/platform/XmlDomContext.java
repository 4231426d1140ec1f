/*
 * Wraps one DOM element behind the generic Node interface: it parses XML from streams or strings,
 * walks, creates, removes and merges child elements, reads and writes attributes and text, runs
 * XPath queries and XSLT transforms, converts subtrees to an Android Bundle and fetches XML over
 * HTTP. Contexts built from a stream or string hold both the parsed document and its root element.
 * Contexts handed back by getChild, addChild, merge and getChildAt wrap an existing element and
 * leave document null. Direct element children are cached lazily by cacheChildren, and the methods
 * that change the child list call clearChildCache so that size and getChildAt scan again.
 */
package com.renlalio.common.platform;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.renlalio.common.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlDomContext implements com.renlalio.common.Node {

	/**
	 * Set only by parseSource, so transform, which uses it as the stylesheet, needs a context
	 * parsed from a stream or string.
	 */
	private Document document = null;
	private Element element = null;
	/**
	 * Direct element children in document order, with text and comment nodes left out; null means
	 * not yet scanned.
	 */
	protected Vector<Element> childElements = null;

	/**
	 * Parsing is namespace-aware; any failure is printed and swallowed, leaving element null, so
	 * callers must check isValid.
	 */
	private void parseSource(InputSource source) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);

			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(source);
			document.normalizeDocument();

			element = document.getDocumentElement();
			if (element == null) {
				throw new Exception("XmlDomContext needs root element");
			}
		}
		catch (SAXException e) {
			System.out.println(e.toString());
		}
		catch (Exception e) {
			System.out.println(e.toString());
		}
	}
	
	/**
	 * Copies the whole stream into a timestamped file under yfdebug on external storage, which
	 * consumes the source stream; with bReset a new stream over the saved file is returned,
	 * otherwise or on an IOException the result is null.
	 */
	private InputStream saveDebugCopy(InputStream is, boolean bReset) {
		try {
			String path = Environment.getExternalStorageDirectory().getPath() + "/yfdebug/" + 
					DateFormat.format("yyyyMMdd_hhmmss", new Date()) + ".txt";

		    FileOutputStream fos = new FileOutputStream(path);
		    byte array[] = new byte[256];
		    int count;
		    
		    while ((count = is.read(array, 0, array.length)) != -1) {
		    	fos.write(array, 0, count);
		    }
		    
			fos.flush();
			fos.close();
		    
		    if (bReset) {
		    	return new FileInputStream(path);
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * The element is created through the parent's owner document so that it belongs to the same
	 * tree, and it is appended after any existing children.
	 */
	private Element createChild(Element parent, String tag) {
		Element ret = parent.getOwnerDocument().createElement(tag);
		parent.appendChild(ret);
		return ret;
	}

	/**
	 * Only direct children are searched and tags match case-insensitively, so "item" finds <Item>;
	 * the first match wins and null means none.
	 */
	private Element findChild(Element parent, String tag) {
		NodeList list = parent.getChildNodes();
		int nCount = list.getLength();
		for (int i = 0; i < nCount; i++) {
			Node child = list.item(i);
			
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) child;
				
				if (tag.compareToIgnoreCase(element.getTagName()) == 0)
					return element;
			}
		}

		return null;
	}

	/**
	 * Leaves, meaning nodes with no element children, become string entries holding their trimmed
	 * text, while inner nodes become nested bundles; the return value counts leaves at every
	 * depth. A later leaf with the same name overwrites an earlier one.
	 */
	private int fillBundle(Bundle bundle, com.renlalio.common.Node node) {
		int nCount = node.size();
		if (nCount == 0)
			return 0;
		
		int nCopiedCount = 0;
		for (int i = 0; i < nCount; i++) {
			com.renlalio.common.Node child = node.getChildAt(i);
			if (child.size() == 0) {
				// Leaf: store its text content
				bundle.putString(child.getName(), child.getValue(null));
				nCopiedCount++;
			}
			else {
				// Has children: store them as a nested bundle
				Bundle parcel = new Bundle();
				nCopiedCount += fillBundle(parcel, child);
				String key = child.getName();
				// A clashing key gets the child's index appended, so a second <row> at index 3 is
				// stored as "row3" while the first keeps "row".
				if (bundle.get(key) != null)
					key += i;

				bundle.putParcelable(key, parcel);
			}
		}

		return nCopiedCount;
	}

	// Prints a node to standard output
	private void printNode(Node o) throws Exception {
		DOMSource source = new DOMSource(o);
	    Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    transformer.transform(source, new StreamResult(System.out));		
	}
	
	// Interface
	@Override
	public int size() {
		// Counts element children only, through the cache.
		return cacheChildren();
	}

	@Override
	public boolean putValue(String key, String value) {
		// A null key replaces the element's whole content with text, which removes the child
		// elements, so the cache is dropped; otherwise the value is set as an attribute. The
		// result is true in both cases.
		if (key == null) {
			element.setTextContent(value);
			clearChildCache();
		} else {
			element.setAttribute(key, value);
		}
		return true;
	}

	@Override
	public boolean removeValue(String key) {
		// Reports whether the attribute was present before removal.
		boolean existed = element.hasAttribute(key);
		element.removeAttribute(key);
		return existed;
	}

	@Override
	public com.renlalio.common.Node merge(com.renlalio.common.Node node) {
		// Only another XmlDomContext can be merged. importNode deep-copies its element into this
		// document, and the returned context wraps that copy, so later edits change this tree and
		// not the source.
		if (!(node instanceof XmlDomContext))
			return null;

		clearChildCache();

		XmlDomContext context = (XmlDomContext)node;
		Element child = (Element)element.getOwnerDocument().importNode(context.element, true);
		element.appendChild(child);
		
		return new XmlDomContext(child);
	}

	@Override
	public boolean removeChild(String name) {
		try {
			// Looks up the first cached child whose tag matches case-insensitively. An empty
			// element or a missing name is thrown internally and reported as false, and only that
			// first match is removed.
			int nChildCount = size();

			if (nChildCount == 0) 
				throw new Exception("XmlDomContext.removeChild : empty element");
			
			Element child = null;
			for (int i = 0; i < nChildCount; i++) {
				child = childElements.elementAt(i);
				if (child.getTagName().equalsIgnoreCase(name))
					break;
				
				child = null;
			}
			
			if (child == null) {
				throw new Exception("XmlDomContext.removeChild : cannot find child");
			}
			
			element.removeChild(child);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// The cache is reset only after a successful removal.
		clearChildCache();
		return true;
	}

	@Override
	public String[] getValueNames() {
		Vector<String> list = new Vector<String>();
		
		// Collects every attribute name of this element; the result is an empty array when there
		// are none.
		for (int i = 0, length = element.getAttributes().getLength(); i < length; i++) {
			Node node = element.getAttributes().item(i);
			if (Node.ATTRIBUTE_NODE == node.getNodeType()) {
				list.add(node.getNodeName());
			}
		}
		
		String names[] = new String[list.size()];
		
		list.toArray(names);
		return names;
	}

	@Override
	public com.renlalio.common.Node addChild(String name, boolean duplicate) {
		// With duplicate false, an existing child of that name (matched case-insensitively) is
		// returned instead of creating a new one; otherwise a new child is always appended.
		clearChildCache();
		
		Element child;
		if (!duplicate) {
			child = findChild(element, name);
			if (child != null)
				return new XmlDomContext(child);
		}
		
		child = createChild(element, name);
		return new XmlDomContext(child);
	}
	
	/**
	 * Serializes this element and its subtree with an identity transformer; any error is printed
	 * and reported as false.
	 */
	public boolean writeTo(OutputStream out) {
		try {
			element.normalize();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element), new StreamResult(out));
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}

	@Override
	public com.renlalio.common.Node queryServer(String url, boolean fFromNode, boolean fContext, boolean fPost) throws Exception {
		ByteArrayOutputStream baos = null;
		if (fFromNode) {
			baos = new ByteArrayOutputStream(2048);
			element.normalize();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element), new StreamResult(baos));
		}

		HttpParams httpParameters = new BasicHttpParams();
		final int connectionTimeoutMillisec = 10000;
		final int socketTimeoutMillisec = 10000; 

		HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeoutMillisec); 
		HttpConnectionParams.setSoTimeout(httpParameters, socketTimeoutMillisec); 

        HttpClient lvHttpClient;
		
		// For https a client is built with a scheme registry covering port 80 for http and port
		// 443 for https, using KeyStoreSocketFactory over a default-type keystore initialized by
		// load(null, null).
		if(url.startsWith("https://")){
	     	 //https连接定义
	         KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	         trustStore.load(null, null);
	         
	         KeyStoreSocketFactory socketFactory = new KeyStoreSocketFactory(trustStore);                 
	         socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);         

	         SchemeRegistry registry = new SchemeRegistry();                 
	         registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));                 
	         registry.register(new Scheme("https", socketFactory, 443));                   
	         ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, registry);
	         lvHttpClient = new DefaultHttpClient(cm, httpParameters);  
		}else{        
			//http连接定义
			lvHttpClient= new DefaultHttpClient(httpParameters);
		}
		try {
		HttpResponse response = null;
		// Every request failure is logged and turned into null, and the finally block below still
		// shuts down the connection manager.
		try{
		     //是否使用Post方法连接服务器
		     if (fPost) {
		    	 HttpPost httppost = new HttpPost(url);
		    	 if (baos != null) {
		    		 ByteArrayEntity byteArrayEntity = new ByteArrayEntity(baos.toByteArray());
		    		 httppost.setEntity(byteArrayEntity);
		    	 }
		    	 response = lvHttpClient.execute(httppost);
		     }
		     else 
		    	 response = lvHttpClient.execute(new HttpGet(url));
		 } catch (ClientProtocolException e) {
		     LogUtil.d("queryServer", ""+e.getMessage());
		     return null;
		 }
		 catch (IOException e) {
			 LogUtil.d("queryServer", ""+e.getMessage());
		     return null;
		 }
		catch (Exception e) {
			 LogUtil.d("queryServer", ""+e.getMessage());
		     return null;
		 }
		
		if (response == null)
			return null;
		
		HttpEntity entity = response.getEntity();
		XmlDomContext context = null;
		
		// With fContext the body is parsed as XML. Otherwise the body is read whole and stored as
		// the text of a fixed <x> root, so a non-XML reply still comes back as a Node whose
		// getValue(null) returns the body.
		if (fContext) {
			context = new XmlDomContext(entity.getContent());
		}
		else {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			entity.writeTo(stream);
			
			StringReader input = new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?><x></x>");
			context = new XmlDomContext(input);
			context.putValue(null, stream.toString());
		}
		
		// A reply that failed to parse, which leaves element null, yields null instead of an
		// unusable context.
		if (!context.isValid())
			return null;
		
		return context;
		} finally {
			// Both branches above read the entity completely before this shutdown runs.
			lvHttpClient.getConnectionManager().shutdown();
		}
	}
	
	@Override
	public boolean isEmpty() {
		// Any child node counts, so an element that holds only whitespace text is not empty.
		if (element.hasAttributes())
			return false;
		
		return !element.hasChildNodes();
	}

	@Override
	public com.renlalio.common.Node findNode(String expression) {
		// The XPath is evaluated relative to this element, and each matching element is
		// deep-copied under a new <search> root, while attribute and text matches are skipped. For
		// example, "item" against three <item> children yields <search> holding three detached
		// copies. No match, a result that is not a node set, or any error gives null.
		StringReader input = new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?><search></search>");
		XmlDomContext result = new XmlDomContext(input);
		
		if (!result.isValid())
			return null;
		
		try {
			XPath xPath =  XPathFactory.newInstance().newXPath();
			XPathExpression expr = xPath.compile(expression);
			
			int nCount = 0;
			NodeList list = (NodeList) expr.evaluate(element, XPathConstants.NODESET);
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
			    if (Node.ELEMENT_NODE == node.getNodeType()) {
			    	Node entity = result.element;
			    	Node copy = entity.getOwnerDocument().importNode(node, true);
			    	entity.appendChild(copy);
			    	nCount++;
			    }
			}
			
			if (nCount != 0)
				return result;
		}
		catch (DOMException e) {
			System.out.println(e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public com.renlalio.common.Node getChild(String strPath) {
		// Each slash-separated segment is resolved with findChild. A leading '$' is stripped, and
		// the last segment carrying it marks where missing elements start being created. With
		// "a/$b/c", a missing a gives null, while a missing b or c is created. Only a string made
		// solely of slashes splits into zero segments.
		String[] paths = strPath.split("/");
		if (paths.length == 0)
			return null;
		
		int startCreating = paths.length;
		for (int i = 0; i < paths.length; i++) {
			if (paths[i].length() > 0 && paths[i].charAt(0) == '$') {
				paths[i] = paths[i].substring(1);
				startCreating = i;
			}
		}
		
		Element child = element;
		for (int i = 0; i < paths.length && child != null; i++) {
			Element next = findChild(child, paths[i]);
			if (next == null && i >= startCreating)
				next = createChild(child, paths[i]);
			
			child = next;
		}
		
		if (child != null)
			return new XmlDomContext(child);
		
		return null;
	}

	@Override
	public String getName() {
		return element.getTagName();
	}

	@Override
	public String getValue(String key) {
	    // A null or empty key returns the trimmed text of the whole subtree, with the text of
	    // descendants joined together; any other key returns the attribute, which DOM gives as an
	    // empty string when it is absent.
	    if (TextUtils.isEmpty(key))
	        return element.getTextContent().trim();
	    
	    return element.getAttribute(key);
	}

	@Override
    public com.renlalio.common.Node getChildAt(int index) {
        // The index counts element children only, and an index equal to or beyond that count gives
        // null.
        cacheChildren();
        
        int nCount = childElements.size();
        if (nCount > 0 && index < nCount) {
            return new XmlDomContext(childElements.elementAt(index));
        }
        
        return null;
    }

	@Override
	public com.renlalio.common.Node transform(com.renlalio.common.Node from) {
		// This context's document acts as the XSLT stylesheet and the other node's element as its
		// input; the output is parsed into a new context, and any failure gives null.
		if (!(from instanceof XmlDomContext)) 
			return null;
		
		try {
			XmlDomContext node = (XmlDomContext)from;
			Source xmlSource = new DOMSource(node.element);
		
			Source template = new DOMSource(document);
			Transformer transformer = TransformerFactory.newInstance().newTransformer(template);
	
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			transformer.transform(xmlSource, new StreamResult(baos));

			return new XmlDomContext(new ByteArrayInputStream(baos.toByteArray()));
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// Extension
	protected int cacheChildren() {
		// A cached list is reused without scanning again. Each wrapper keeps its own cache, so
		// changes made through another XmlDomContext around the same element stay unseen here
		// until clearChildCache runs.
		if (childElements != null)
			return childElements.size();
			
		childElements = new Vector<Element>();
		
		NodeList list = element.getChildNodes();

		int nCount = list.getLength();			
		for (int i = 0; i < nCount; i++) {
			Node child = list.item(i);
			
			if (Node.ELEMENT_NODE == child.getNodeType())
				childElements.add((Element)child);
		}		
		
		return childElements.size();
	}
	
	public boolean isValid() {
		return element != null;
	}


	protected void clearChildCache() {
		childElements = null;
	}

    @Override
    public Bundle toBundle() {
        // Only descendants are copied; the root's own name, attributes and text are not.
        Bundle bundle = new Bundle();
        fillBundle(bundle, this);

        return bundle;
    }

    // Constructors
	public XmlDomContext() {
	}

	/**
	 * Used for the fixed skeleton documents in queryServer and findNode.
	 */
	private XmlDomContext(StringReader input) {
		InputSource source = new InputSource();
		source.setCharacterStream(input);
		
		parseSource(source);
	}
	
	/**
	 * A null stream is rejected at once, while a parse error does not throw and only leaves
	 * isValid false.
	 */
	public XmlDomContext(InputStream is) {
		if (is == null) 
			throw new IllegalArgumentException("InputStream cannot be null");
		
		parseSource(new InputSource(is));
	}

	/**
	 * Wraps the element without copying it, so every change lands in the tree it belongs to.
	 */
	public XmlDomContext(Element element) {
		this.element = element;
	}
}
