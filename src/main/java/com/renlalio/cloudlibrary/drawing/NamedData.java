/*
 * Wraps a data context parsed from an XML stream and serves it to a drawing host as a
 * ResourceParser. Each lookup runs against dc_. splitValues reads one named value from every
 * child. formatPair and withParam build an attribute search string, and withParam wraps the match
 * as a narrower NamedData for further lookups. createPanel hands this object to a
 * NamedDataAdapter, which reads the "key" and "locale" columns once at construction. Its panel
 * methods and spinner adapter then index those two arrays by the same position.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlalio.common.DataContextBuilder;
import com.renlalio.common.IDataContext;

import java.io.InputStream;

/**
 * Wraps an XML data tree; each direct child is one record whose named values are read by splitValues,
 * formatPair and withParam (the old data model's twin of XmlResourceReader).
 */
public class NamedData implements DrawingHost.ResourceParser {
	/**
	 * dc_ is the context every lookup searches. The private constructor lets withParam wrap an
	 * already found sub-context without parsing again.
	 */
	private IDataContext dc_ = null;
	private NamedData(IDataContext dc) { dc_ = dc; }
	public NamedData(InputStream is) {
		dc_ = DataContextBuilder.newXmlDomDC(is);
	}
	/**
	 * Returns null, not an empty array, when there are no children, so callers must check for
	 * null. NamedDataAdapter replaces that null with an empty array. Slot i always holds child i's
	 * value, so arrays read for different names line up by position.
	 */
	public String[] splitValues(String name) {
		int n = dc_.getChildCount();
		String[] res;
		if(n==0) {
			res = null;
		}
		else {
			res = new String[n];
			for(int i=0;i<n;++i) {
				IDataContext dc2 = dc_.getChild(i);
				res[i] = dc2.getValue(name);
			}
		}
		return res;
	}
	public String formatPair(String key, String name) {
		String s = "data[@key=\"";
		s += key;
		s += "\"]";
		IDataContext dc2 = dc_.search(s);
		if(dc2==null) return "";
		return dc2.getChild(0).getValue(name);
	}
	public DrawingHost.ResourceParser withParam(String name,String val){
		String s = "data[@";
		s += name;
		s += "=\"";
		s += val;
		s += "\"]";
		IDataContext dc2 = dc_.search(s);
		return dc2==null ? null : new NamedData(dc2);
	}
	public DrawingHost.ResourceParser.ListPanel createPanel(Context context) {
		return new NamedDataAdapter(context,this);
	}

	/**
	 * List panel built by createPanel. It keeps record labels in keys_ and displayed values in
	 * values_, where index i of both arrays comes from the same child.
	 */
	class NamedDataAdapter implements DrawingHost.ResourceParser.ListPanel  {
		private Context context_ = null;
		private NamedData namedData_ = null;
		private InternalAdapter internalAdapter_ = null;
		private String[] keys_ = null;
		private String[] values_ = null;
		public NamedDataAdapter(Context context, NamedData namedData) {
			context_ = context;
			namedData_ = namedData;
			// Both columns are read in the same child order. A null result becomes an empty array,
			// so the length-based loops and getCount never see null.
			keys_ = namedData_.splitValues("key");
			if(keys_==null) keys_ = new String[0];
			values_ = namedData_.splitValues("locale");
			if(values_==null) values_ = new String[0];
		}
		public BaseAdapter createAdapter() {
			if(internalAdapter_==null) {
				internalAdapter_ = new InternalAdapter();
			}
			return internalAdapter_;
		}
		public String getLabelAt(int pos) { return keys_[pos]; }
		/**
		 * Case-insensitive linear search over the labels. When no key matches it returns 0, the
		 * first entry, not -1 as positionOf does.
		 */
		public int indexOfKey(String key) {
			int n = keys_.length;
			for(int i=0;i<n;++i) {
				if(keys_[i].equalsIgnoreCase(key)) return i;
			}
			return 0;
		}
		public String getValueAt(int pos) { return values_[pos]; }
		/**
		 * Case-insensitive search over the values. Returns -1 when nothing matches.
		 */
		public int positionOf(String value) {
			int n = values_.length;
			for(int i=0;i<n;++i) {
				if(values_[i].equalsIgnoreCase(value)) return i;
			}
			return -1;
		}
		class InternalAdapter extends BaseAdapter {
			/**
			 * The row count comes from keys_ while items and views come from values_. Both arrays
			 * must therefore have the same length for every position to be valid.
			 */
			public int getCount() { return keys_.length; }
			public long getItemId(int position) { return 0; }
			public Object getItem(int position) { return values_[position]; }
			public View getView(int position, View convertView, ViewGroup parent) {
				String s = values_[position];
				TextView tv;
				// Reuses the recycled row when one is passed in. Otherwise it inflates the
				// platform simple_spinner_item layout without attaching it to the parent.
				if(convertView==null) {
					tv = (TextView)LayoutInflater.from(context_).inflate(
							android.R.layout.simple_spinner_item, parent, false);
				}
				else {
					tv = (TextView)convertView;
				}
				tv.setText(s);
				return tv;
			}
		}
	}
}
