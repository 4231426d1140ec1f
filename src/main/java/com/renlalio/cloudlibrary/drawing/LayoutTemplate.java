/*
 * Holds the statistics of one layout (element counts, area, size, start point and angle, related
 * sizes) and a segment string, and writes them out as XML. countSegments fills the count fields
 * from a GridCell list, buildSegString turns such a list into "col,row;" text behind a
 * "-99,count;" header, and parseSegString reads that text back into a list. copyFrom copies every
 * field from another template. exportXml loads an XML asset template, appends one child per field
 * with its value in attribute "v", and writes the tree to a file, so counts and segString must be
 * built before exporting.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;
import android.content.res.AssetManager;

import com.renlalio.common.Node;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

//----------------------------------------------------
// 布局模板：统计信息与分段字符串，可基于 XML 模板导出
//----------------------------------------------------
public class LayoutTemplate {

	/**
	 * Exported with %d, so 0x0003 is written as "3".
	 */
	short version = 0x0003;
	/**
	 * Stored as a short holding the character code, so exportXml writes 65 rather than the letter.
	 */
	short type = 'A';

	float area = 0.0f;

	int flags;
	short gridCount;
	short columnCount;
	short doorCount;
	short windowCount;
	short cornerWindowCount;
	short protrudingWindowCount;
	short wallCount;
	/**
	 * Step count and scale start at 1, not 0; they are only copied and exported here.
	 */
	short doorWindowStepCount = 1;
	short doorWindowStepScale = 1;

	float maxIdleLength;


	float width = 0.0f;
	float height = 0.0f;

	float[] startPoint = new float[2];
	float startAngle;
	String segString = null;
	String auxString = null;

	float relateWidth;
	float relateHeight;
	float relateArea;

	LayoutTemplate() {
		// Replaces the null initial values so both strings are non-null until copyFrom assigns
		// another template's strings.
		segString = new String();
		auxString = new String();
	}

	void countSegments(ArrayList<GridCell> segments) {

		// Resets the five counts this method owns; cornerWindowCount and wallCount keep their
		// values.
		columnCount = gridCount = doorCount = windowCount = protrudingWindowCount = 0;
		for (int i = 0; i < segments.size(); ++i) {
			int c = segments.get(i).col;

			// Codes are tested in order: 31 column, 41 grid, 8 skipped, 0/6/7 window (6 also
			// protruding), remaining 1..10 door, anything else ignored. Example: codes 0, 6, 3, 31
			// give 2 windows, 1 protruding, 1 door, 1 column.
			if (c == 31) {
				++columnCount;
			} else if (c == 41) {
				++gridCount;
			} else if (c == 8) {
				// 类型 8 不计数
			} else if (c == 0 || c == 6 || c == 7 || c == 8) {
				++windowCount;
				if (c == 6)
					++protrudingWindowCount;
			} else if (c > 0 && c <= 10) {
				++doorCount;
			}
		}
	}
	
	void buildSegString(ArrayList<GridCell> segments) {

		segString = "";

		int segCount = segments.size();
		if (segCount == 0)
			return;

		// The loop bound is realCount itself, so the first col above 30 at index i sets realCount
		// to i and ends the loop; with none it stays the list size. Example: cols -99, 2, 0, 31,
		// 41 give 3, then 2 after the header skip below.
		int realCount = segCount;
		for (int i = 0; i < realCount; ++i)
			if (segments.get(i).col > 30)
				realCount = i;

		int s = 0;

		// 首段为 -99 标记时跳过
		if (segments.get(0).col == -99) {
			--realCount;
			s = 1;
		}

		// The header counts only the cells before the first code above 30, while the loop below
		// still writes every cell from s onward.
		segString = String.format("-99,%d;", realCount);

		for (int i = s; i < segments.size(); ++i) {

			GridCell cell = segments.get(i);

			String entry = String.format("%d,%d;", cell.col, cell.row);

			segString += entry;
		}
	}


	/**
	 * Appends to the given list without clearing it, and keeps the header itself as the first
	 * cell. Example: "-99,2;5,1;0,3;" adds (-99,2), (5,1), (0,3). A list without a leading -99
	 * cell therefore comes back with one in front.
	 */
	void parseSegString(ArrayList<GridCell> segments) {
		String[] cells = segString.split(";");
		if (cells.length == 0)
			return;

		for (int i = 0; i < cells.length; ++i) {
			String[] faultData = cells[i].split(",");
			if (faultData.length==0)
				return;
			Integer co = Integer.valueOf(faultData[0]);
			// Text whose first entry is not a -99 header adds nothing.
			if (i == 0 && co != -99)
				return;
			Integer ro = Integer.valueOf(faultData[1]);

			segments.add(new GridCell(co, ro));
			// A header count of 0 means no entries follow, so only the header cell is added.
			if (i == 0 && ro == 0)
				return;
		}
	}

	/**
	 * 从另一个模板复制全部字段
	 */
	//---------------------------------------------------------------------------
	void copyFrom(LayoutTemplate inTmpl) {

		version = inTmpl.version;
		type = inTmpl.type;
		area = inTmpl.area;

		flags = inTmpl.flags;
		gridCount = inTmpl.gridCount;
		columnCount = inTmpl.columnCount;
		doorCount = inTmpl.doorCount;
		windowCount = inTmpl.windowCount;
		cornerWindowCount = inTmpl.cornerWindowCount;
		protrudingWindowCount = inTmpl.protrudingWindowCount;
		wallCount = inTmpl.wallCount;
		doorWindowStepCount = inTmpl.doorWindowStepCount;
		doorWindowStepScale = inTmpl.doorWindowStepScale;

		maxIdleLength = inTmpl.maxIdleLength;

		segString = inTmpl.segString;
		auxString = inTmpl.auxString;

		width = inTmpl.width;
		height = inTmpl.height;

		// Copies the elements into this object's own array, so the two templates do not share
		// startPoint.
		startPoint[0] = inTmpl.startPoint[0];
		startPoint[1] = inTmpl.startPoint[1];

		startAngle = inTmpl.startAngle;
		relateWidth = inTmpl.relateWidth;
		relateHeight = inTmpl.relateHeight;
		relateArea = inTmpl.relateArea;
	}

	/**
	 * 基于 xoctempl.xml 模板把布局信息导出到文件
	 */
	//---------------------------------------------------------------------------
	public void exportXml(Context mContext, String inFile) {
		// Any failure, such as a missing asset or unwritable path, is caught and printed; the
		// caller gets no signal.
		try {

			AssetManager am = mContext.getResources().getAssets();
			InputStream is = am.open("xoctempl.xml");

			com.renlalio.common.Node root = com.renlalio.common.NodeFactory.read(is);

			Node node = null;
			node = root.addChild("nVersion", false);
			node.putValue("v", String.format("%d", version));
			node = root.addChild("nType", false);
			node.putValue("v", String.format("%d", type));
			node = root.addChild("fArea", false);
			// Locale.US keeps '.' as the decimal separator whatever the device locale; area keeps
			// 3 decimals, sizes none, start point 1, angle 4.
			node.putValue("v", String.format(Locale.US, "%.3f", area));
			node = root.addChild("fWidth", false);
			node.putValue("v", String.format(Locale.US, "%.0f", width));
			node = root.addChild("fHeight", false);
			node.putValue("v", String.format(Locale.US, "%.0f", height));
			node = root.addChild("nNumGrid", false);
			node.putValue("v", String.format("%d", gridCount));
			node = root.addChild("nNumColu", false);
			node.putValue("v", String.format("%d", columnCount));
			node = root.addChild("nNumDoor", false);
			node.putValue("v", String.format("%d", doorCount));
			node = root.addChild("nNumWin", false);
			node.putValue("v", String.format("%d", windowCount));
			node = root.addChild("nNumProWin", false);
			node.putValue("v", String.format("%d", protrudingWindowCount));
			node = root.addChild("nNumCorWin", false);
			node.putValue("v", String.format("%d", cornerWindowCount));
			node = root.addChild("nNumWall", false);
			node.putValue("v", String.format("%d", wallCount));
			node = root.addChild("nNumDWinStep", false);
			node.putValue("v", String.format("%d", doorWindowStepCount));
			node = root.addChild("nDWinStepScale", false);
			node.putValue("v", String.format("%d", doorWindowStepScale));
			node = root.addChild("fMaxIdleLen", false);
			node.putValue("v", String.format(Locale.US, "%.0f", maxIdleLength));
			node = root.addChild("ptStart0", false);
			node.putValue("v", String.format(Locale.US, "%.1f", startPoint[0]));
			node = root.addChild("ptStart1", false);
			node.putValue("v", String.format(Locale.US, "%.1f", startPoint[1]));
			node = root.addChild("fAngleStart", false);
			node.putValue("v", String.format(Locale.US, "%.4f", startAngle));
			node = root.addChild("fRelateWidth", false);
			node.putValue("v", String.format(Locale.US, "%.0f", relateWidth));
			node = root.addChild("fRelateHeight", false);
			node.putValue("v", String.format(Locale.US, "%.0f", relateHeight));
			node = root.addChild("fRelateArea", false);
			node.putValue("v", String.format(Locale.US, "%.3f", relateArea));

			// segment string
			root.addChild("sSegString", false).putValue("v", segString);

			// Creates or overwrites the file at inFile.
			FileOutputStream stream = new FileOutputStream(inFile);
			com.renlalio.common.NodeFactory.write(root, stream);
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
